/*
 * Starts MainActivity through Host.start and checks the first screen and the login form. It covers
 * the tabs, the foreground service bound to App, automatic connection from saved credentials, a
 * good and a refused login, and the form's own field checks. saveLogin, tabs and fill are helpers
 * that the package's other tests also call.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.ActionBar;

import app.settings.contacts.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Writes the "bopup" preferences that startup reads. commit stores them synchronously, so they
     * are in place before the activity starts.
     */
    static void saveLogin(String account, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("bopup", Context.MODE_PRIVATE).edit()
                .putString("server", "localhost").putString("account", account).putString("password", password).commit();
    }

    /**
     * Tab titles in order, separated by spaces, with "*" before the selected one. With Login first
     * and selected this gives "*Login Contacts Messages".
     */
    static String tabs(MainActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            names.append(bar.getTabAt(i) == bar.getSelectedTab() ? "*" : "").append(bar.getTabAt(i).getText()).append(' ');
        }
        return names.toString().trim();
    }

    // Three tabs with the login form, the service in the foreground and bound to App
    @Test
    public void startShowsTabsAndBindsForegroundService() {
        MainActivity activity = Host.start();
        assertEquals("*Login Contacts Messages", tabs(activity));
        assertTrue(activity.loginFragment.isVisible());
        // The service App holds must be the very instance Host started, not a second one.
        assertSame(Host.service.get(), activity.app.clientService);
        assertNotNull(shadowOf(Host.service.get()).getLastForegroundNotification());
    }

    // Saved credentials connect at once and the login tab goes
    @Test
    public void savedCredentialsConnectAtOnce() {
        saveLogin("alice", "alice123");
        MainActivity activity = Host.start();
        // The connection completes off the main thread, so the test polls until both the
        // connection and the dropped Login tab are visible.
        assertTrue(Host.waitFor(() -> activity.app.isConnected() && tabs(activity).equals("*Contacts Messages")));
        assertEquals("alice", activity.app.userAccount);
    }

    /**
     * Sets all three fields and returns the fragment so the caller can click connect.
     */
    static LoginFragment fill(MainActivity activity, String server, String account, String password) {
        LoginFragment login = activity.loginFragment;
        login.serverEdit.setText(server);
        login.accountEdit.setText(account);
        login.passwordEdit.setText(password);
        return login;
    }

    // A good login keeps the password when asked and brings up the contacts tab alone
    @Test
    public void goodLoginDropsLoginTab() {
        MainActivity activity = Host.start();
        LoginFragment login = fill(activity, "localhost", "alice", "alice123");
        // With remember checked, a good login must write the password into the preferences, as
        // checked below.
        login.rememberCheckBox.setChecked(true);
        login.connectButton.performClick();
        // A null loginTask means the login has finished.
        assertTrue(Host.waitFor(() -> login.loginTask == null && tabs(activity).equals("*Contacts Messages")));
        assertTrue(activity.app.isConnected());
        assertEquals("alice123", activity.getSharedPreferences("bopup", 0).getString("password", ""));
        assertTrue(activity.contactsFragment.itemCount > 0);
    }

    // A refused login shows the server's error and keeps the login tab
    @Test
    public void wrongPasswordShowsError() {
        MainActivity activity = Host.start();
        LoginFragment login = fill(activity, "localhost", "alice", "wrong-password");
        login.connectButton.performClick();
        assertTrue(Host.waitFor(() -> login.loginTask == null));
        // The toast shows the app's own text for the server's wrong-password answer.
        assertEquals(activity.getString(R.string.error_authentication_password), ShadowToast.getTextOfLatestToast());
        assertEquals("*Login Contacts Messages", tabs(activity));
    }

    // The form checks its fields before connecting
    @Test
    public void formChecksFields() {
        MainActivity activity = Host.start();
        // Each invalid field stops the click with an error on that field, before any login task
        // starts.
        LoginFragment login = fill(activity, "", "alice", "alice123");
        login.connectButton.performClick();
        assertEquals(activity.getString(R.string.login_error_servername), login.serverEdit.getError().toString());
        fill(activity, "localhost", "", "alice123").connectButton.performClick();
        assertEquals(activity.getString(R.string.login_error_accountname), login.accountEdit.getError().toString());
        fill(activity, "localhost", "alice", "").connectButton.performClick();
        assertEquals(activity.getString(R.string.login_error_password), login.passwordEdit.getError().toString());
        // A three-character password is refused for its length, so the form's minimum is above
        // three.
        fill(activity, "localhost", "alice", "abc").connectButton.performClick();
        assertEquals(activity.getString(R.string.login_error_passwordlength), login.passwordEdit.getError().toString());
        // None of the four clicks started a login.
        assertEquals(null, login.loginTask);
    }
}
