package shared.ui.fragment.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The app's base dialog: subclasses title its dialog, titleBar, in onCreateView.
 */
public class BaseFragment extends DialogFragment {
    public Dialog titleBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        titleBar = super.onCreateDialog(savedInstanceState);
        return titleBar;
    }

    public Context getHostContext() {
        return getContext();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public void dismiss(boolean allowStateLoss) {
        if (allowStateLoss)
            dismissAllowingStateLoss();
        else
            dismiss();
    }
}
