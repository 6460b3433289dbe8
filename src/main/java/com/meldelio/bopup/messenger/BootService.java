package com.meldelio.bopup.messenger;

import a.b.c.a.g0;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootService extends g0 {
    /**
     * Every enqueue passes this same component and the fixed value 1000.
     */
    public static void enqueue(Context context, Intent work) { g0.a(context, new ComponentName(context, BootService.class), 1000, work); }
    @Override
    public void onDestroy() { super.onDestroy(); }
}
