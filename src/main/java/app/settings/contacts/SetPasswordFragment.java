/*
 * Dialog for setting a new account password. onClick checks the two fields on the UI thread, then
 * SetPasswordTask sends the new password to the server in the background while showProgress hides
 * the form. On success the locally saved password is updated and the dialog closes; on failure the
 * form comes back with an error toast. The task reads the password from the newPassword field, so
 * that field must be set before execute.
 */
package app.settings.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.R;
import com.meldelio.bopup.types.Constants;

import util.text.name.format.NameFormatter;

public class SetPasswordFragment extends DialogFragment implements View.OnClickListener
{
    // The task representing the background operation while changing the password
    public SetPasswordTask saveTask;

    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public Button   saveButton;
    public Button   cancelButton;
    public TextView captionText;
    public ProgressBar progressBar;

    /**
     * Copies of the field text taken when save is pressed; the background task sends newPassword
     * and onPostExecute stores it.
     */
    public String   newPassword;
    public String   confirmPassword;

    /**
     * Called to create a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.password_title);
        View view = inflater.inflate(R.layout.set_password_fragment, container, false);
        newPasswordField = (EditText) view.findViewById(R.id.newPassword);
        confirmPasswordField = (EditText) view.findViewById(R.id.confirmPassword);
        saveButton = (Button) view.findViewById(R.id.btnSave);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        captionText = (TextView) view.findViewById(R.id.textCaption);
        progressBar = (ProgressBar) view.findViewById(R.id.progressStatus);

        // Hook button handlers
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    /**
     * Update the display according to current busy status.
     */
    public final void showProgress(final boolean show) {
        // While busy only the progress bar shows, so the save button cannot be pressed twice.
        getDialog().setTitle(!show ? R.string.password_title : R.string.password_title_progress);
        newPasswordField.setVisibility(!show ? View.VISIBLE : View.GONE);
        confirmPasswordField.setVisibility(!show ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(!show ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(!show ? View.VISIBLE : View.GONE);
        captionText.setVisibility(!show ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Click handler to dismiss the dialog page
     */
    @Override
    public void onClick(View v) {
        if (v == saveButton)
        {
            newPassword = newPasswordField.getText().toString();
            confirmPassword = confirmPasswordField.getText().toString();
            boolean canceled = false;
            View focusView = null;

            // Requires at least 4 characters: "abc" is rejected here, while "abcd" goes on to the
            // confirmation check. The confirmation is checked only once this first field passes.
            if (TextUtils.isEmpty(newPassword) || newPassword.length() < 4) {
                newPasswordField.setError(getContext().getString(R.string.password_error_length));
                canceled = true;
                focusView = newPasswordField;
            }
            else {
                // Clearing the marker here removes an error left from an earlier failed attempt.
                newPasswordField.setError(null);
                // The confirmation must be non-empty and match exactly, including case.
                if (TextUtils.isEmpty(confirmPassword) || !TextUtils.equals(newPassword, confirmPassword)) {
                    confirmPasswordField.setError(getContext().getString(R.string.password_error_length));
                    canceled = true;
                    focusView = confirmPasswordField;
                }
                else {
                    confirmPasswordField.setError(null);
                }
            }

            // focusView is always set when canceled is true, so focus moves to the field that
            // failed.
            if (canceled) {
                focusView.requestFocus();
            }
            else {
                showProgress(true);
                saveTask = new SetPasswordTask();
                saveTask.execute();
            }
        } else
        {
            dismiss();
        }
    }

    /**
     * Represents an asynchronous task used to change the account password
     */
    public class SetPasswordTask extends AsyncTask<Void, Void, Long> {
        @Override
        public Long doInBackground(Void... params) {
            long result = Constants.ERROR_NOT_CONNECTED;

            // Get App reference.
            App app = (App) getActivity().getApplication();
            if (app.isConnected()) {
                // The old-password argument is always an empty string.
                String oldPass = "";
                String newPass = newPassword;

                if (app.clientService != null)
                {
                    // Zero means success; any other value is an error code that onPostExecute
                    // turns into a message.
                    long ret = app.clientService.serverClient.SetAccountPassword(oldPass, newPass);
                    result = ret;
                }
                else {
                    result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(final Long result) {
            saveTask = null;

            if(result == 0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.password_error_success, Toast.LENGTH_LONG).show();
                // The saved password is kept in the app's private preferences under the "password"
                // key.
                SharedPreferences prefs = getActivity().getSharedPreferences("bopup", Context.MODE_PRIVATE);
                // Update the stored password only if one is saved.
                String oldPass = prefs.getString("password", "");
                if (!TextUtils.isEmpty(oldPass)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("password", newPassword);
                    editor.commit();
                }
                dismiss();
            }
            else {
                // The fields keep what was typed, so the user can correct it and save again.
                showProgress(false);

                // Display error message
                String msg = NameFormatter.errorMessage (getActivity(), result);
                Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            saveTask = null;
            showProgress(false);
        }
    }

}
