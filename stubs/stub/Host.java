/*
 * The host's part, for running the app on Robolectric: what Android itself does when the app is
 * launched. Creates ClientService, hands its binder to App's bindService, launches MainActivity
 * and gives the service the start command that MainActivity asked for. Run as the start command
 * (`mvn test -Dtest=Host`), it prints what the main screen shows and saves a picture of it.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.ClientService;
import com.meldelio.bopup.messenger.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    public static ServiceController<ClientService> service;

    // Starts the app as Android would and returns its main screen
    public static MainActivity start() {
        App app = (App) RuntimeEnvironment.getApplication();
        // A new process: no service runs yet
        ClientService.instance = null;
        service = Robolectric.buildService(ClientService.class);
        // Android gets the binder from the service's onBind after onCreate and passes it to
        // onServiceConnected, but here the binder field is registered directly before the service
        // has been created, so onBind is never called.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClientService.class), service.get().binder);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // Android creates the service that MainActivity started and bound, and starts it
        service.create();
        // Android calls onStartCommand once for every startService call, with startId counting up
        // from 1, but this reads only the first started intent and delivers it with startId 1, so
        // any later start requests made during launch never reach the service.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        main.start().postCreate(null).resume().visible();
        idle();
        return main.get();
    }

    // Runs what is due on the main thread
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the main thread run until the condition holds, for at most 10 seconds
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    @Test
    public void show() throws Exception {
        MainActivity activity = start();
        ActionBar bar = activity.getSupportActionBar();
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            ActionBar.Tab tab = bar.getTabAt(i);
            tabs.append(tab == bar.getSelectedTab() ? " [" + tab.getText() + "]" : " " + tab.getText());
        }
        System.out.println(tabs);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                System.out.println("Showing " + fragment.getClass().getSimpleName() + ":");
                print(fragment.getView());
            }
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    // The texts and hints of the visible views
    public static void print(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
