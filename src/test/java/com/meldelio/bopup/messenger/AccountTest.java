/*
 * Robolectric tests of the account features, run with the test chat server and host. They cover
 * the about dialog's version and licence lines, and the password dialog that a server-side reset
 * opens. Helpers log in with a saved test account and wait for the connection. They open each
 * dialog through its menu item or server trigger and find it by fragment tag, then drive its
 * fields and buttons. A saved password is checked by opening a fresh session with it and by
 * reading the remembered preference.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import app.settings.contacts.AboutFragment;
import app.settings.contacts.SetPasswordFragment;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ChatServer;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static MainActivity connected() {
        // Credentials are saved before start so the app logs in by itself; waitFor polls until the
        // session is connected.
        StartTest.saveLogin("alice", "alice123");
        MainActivity a = Host.start();
        assertTrue(Host.waitFor(() -> a.app.isConnected()));
        return a;
    }

    static View about(MainActivity a) {
        // clickMenuItem returns false when the item is missing. idle lets the dialog fragment
        // attach before it is looked up by its tag.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_about));
        Host.idle();
        AboutFragment about = (AboutFragment) a.getSupportFragmentManager().findFragmentByTag("about");
        assertTrue(about.getDialog().isShowing());
        return about.getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // The versions of the app and the library, no licence lines as the server gives none
    @Test
    public void aboutShowsVersionsWithoutLicence() {
        View view = about(connected());
        assertEquals("Version 1.0", text(view, R.id.textVersion));
        assertEquals("Library version 1.0.0", text(view, R.id.textLibrary));
        // With no licence in the session, the whole licence layout is hidden rather than shown
        // empty.
        assertEquals(View.GONE, view.findViewById(R.id.layoutLicense).getVisibility());
    }

    // Licence lines appear once the connected session holds a licence and its expiry
    @Test
    public void aboutShowsLicenceWhenGiven() {
        MainActivity a = connected();
        // Set directly on the app before the dialog opens, because the dialog reads these values
        // when shown. The expiry is expected back in a long written form.
        a.app.license = "LIC-42";
        a.app.licenseExpiration = "01/31/2030 00:00:00";
        View view = about(a);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutLicense).getVisibility());
        assertEquals("LIC-42", text(view, R.id.textLicense));
        assertEquals("January 31, 2030", text(view, R.id.textExpiration));
    }

    static SetPasswordFragment resetDialog(MainActivity a) {
        // The server resets the password, and the client opens the dialog in response, so the test
        // waits for the tag to appear.
        ChatServer.get().resetPassword("alice");
        assertTrue(Host.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("setpassword") != null));
        Host.idle();
        return (SetPasswordFragment) a.getSupportFragmentManager().findFragmentByTag("setpassword");
    }

    static void save(SetPasswordFragment dialog, String password, String confirmation) {
        dialog.newPasswordField.setText(password);
        dialog.confirmPasswordField.setText(confirmation);
        dialog.saveButton.performClick();
    }

    // The server's reset opens the dialog, which refuses a short password and a mismatch
    @Test
    public void resetOpensDialogThatChecksPasswords() {
        MainActivity a = connected();
        SetPasswordFragment dialog = resetDialog(a);
        assertTrue(dialog.getDialog().isShowing());
        String error = a.getString(R.string.password_error_length);
        // Three characters fail the length check, and the error is set on the first field.
        save(dialog, "abc", "abc");
        assertEquals(error, dialog.newPasswordField.getError().toString());
        // A differing four-character pair passes the first check, which clears the first field's
        // error. The error text then moves to the confirmation field.
        save(dialog, "abcd", "abce");
        assertNull(dialog.newPasswordField.getError());
        assertEquals(error, dialog.confirmPasswordField.getError().toString());
        // Failed checks never start a save task.
        assertNull(dialog.saveTask);
    }

    // A good save changes the password on the server and the remembered one
    @Test
    public void goodSaveChangesPassword() {
        MainActivity a = connected();
        SetPasswordFragment dialog = resetDialog(a);
        save(dialog, "secret9", "secret9");
        // The dialog leaving the fragment manager marks the end of the save.
        assertTrue(Host.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("setpassword") == null));
        assertEquals("secret9", a.getSharedPreferences("bopup", 0).getString("password", ""));
        // A separate client confirms the server took the new password; OpenSession returning 0 is
        // a successful login.
        ServerClient other = new ServerClient(a.app);
        other.Initialize("localhost", (short) 0, ClientType.Oneway, "1.0");
        assertEquals(0, other.OpenSession(AuthenticationMode.Password, "alice", "secret9", null));
    }

    // A save while disconnected is refused and the remembered password stays
    @Test
    public void saveWhileDisconnectedIsRefused() {
        MainActivity a = connected();
        SetPasswordFragment dialog = resetDialog(a);
        // Closing the session after the dialog is shown makes the save run while disconnected.
        a.app.clientService.closeSession();
        save(dialog, "secret9", "secret9");
        // The task clears itself when finished. The toast carries the not-connected message, and
        // the remembered password stays as saved at login.
        assertTrue(Host.waitFor(() -> dialog.saveTask == null));
        assertEquals(a.getString(R.string.error_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("alice123", a.getSharedPreferences("bopup", 0).getString("password", ""));
    }
}
