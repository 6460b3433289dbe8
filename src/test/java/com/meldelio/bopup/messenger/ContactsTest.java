/*
 * Robolectric tests of the contacts tab and the organize dialog, run with the test chat server.
 * The server starts with two groups and two contacts for the logged-in account, plus one user
 * outside its list. Tests change presence, groups and messages from other sessions or from the
 * server. They then poll the rendered rows, drawn through the adapters into text, until these
 * match. The organize tests cover checking rows, search and saving, including a save while
 * disconnected.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.contacts.ContactListFragment;
import app.settings.contacts.ContactsOrganizeFragment;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.AccountStruct;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.ContactListStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.ChatServer;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    // Another user on the same server, logged in without its own event loop
    static ServerClient other(String account, String password) {
        ServerClient client = new ServerClient(RuntimeEnvironment.getApplication());
        client.Initialize("localhost", (short) 0, ClientType.Full, "1.0");
        assertEquals(0, client.OpenSession(AuthenticationMode.Password, account, password, null));
        return client;
    }

    static MainActivity login() {
        StartTest.saveLogin("alice", "alice123");
        MainActivity activity = Host.start();
        // Waits for both the connection and a first non-empty list, since the roster arrives after
        // the session opens.
        assertTrue(Host.waitFor(() -> activity.app.isConnected() && activity.contactsFragment.itemCount > 0));
        return activity;
    }

    // Each row as "icon name" ("-" for no icon), "*" when marked unread
    static String rows(ContactListFragment list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // Rows are built straight from the adapter, which inflates a fresh view each time, so
            // no layout pass of the list is needed.
            View row = list.adapter.getView(i, null, list.listView);
            ImageView icon = row.findViewById(R.id.imageIcon);
            // The icon is named by the resource it was created from; hidden icons, as on the
            // header, print a dash.
            out.append(icon.getVisibility() != View.VISIBLE ? "-" : list.getResources()
                    .getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
            out.append(' ').append(((TextView) row.findViewById(R.id.textName)).getText());
            out.append(row.findViewById(R.id.imageUnread).getVisibility() == View.VISIBLE ? " *|" : "|");
        }
        return out.toString();
    }

    // Groups then contacts, each sorted by the set name order, with status icons; follows status and groups
    @Test
    public void listFollowsStatusAndGroups() {
        // Last-name order: groups keep their own names while contacts read last name first.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("contacts_sorting_listbox", "lastName").commit();
        MainActivity activity = login();
        ContactListFragment list = activity.contactsFragment;
        // Groups sort ahead of contacts even where a contact's name would come first
        // alphabetically.
        assertEquals("ic_group board|ic_group team|ic_user_offline Baker Bob|ic_user_offline Cooper Carol|", rows(list));
        // Logging the second user in turns its icon to online. The server adds one group and
        // removes another, and each change arrives as a broadcast that reloads the list.
        other("bob", "bob123");
        ChatServer.get().addGroup("sales", "Sales", 1, "alice", "carol");
        ChatServer.get().removeGroup("board");
        assertTrue(Host.waitFor(() -> rows(list).equals(
                "ic_group sales|ic_group team|ic_user Baker Bob|ic_user_offline Cooper Carol|")));
    }

    // A stranger who writes is listed under a header, marked unread; a tap opens the conversation
    @Test
    public void strangerListedUnreadAndTapOpensConversation() {
        MainActivity activity = login();
        MessageStruct message = new MessageStruct();
        message.type = MessageType.User;
        message.recipient = "alice";
        message.message = "hello";
        // A user outside the list sends a message. They are listed as a stranger, and the message
        // broadcast reloads the rows.
        other("dave", "dave123").SendMessage(message);
        ContactListFragment list = activity.contactsFragment;
        assertTrue(Host.waitFor(() -> rows(list).endsWith(
                "Carol Cooper|- Not in your contact list|ic_user_offline Dave Dunn *|")));
        // Position 2 is the first contact row after the two groups, so the conversation opened is
        // that contact's, not the stranger's.
        list.listView.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        // The host starts the conversation activity with the message type, the account and a
        // first-last title.
        assertEquals("User bob Bob Baker", started.getStringExtra("TYPE") + " " + started.getStringExtra("NAME")
                + " " + started.getStringExtra("TITLE"));
    }

    static ContactsOrganizeFragment organize(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_organize);
        Host.idle();
        ContactsOrganizeFragment organize = (ContactsOrganizeFragment) activity.getSupportFragmentManager().findFragmentByTag("organize");
        // Waits until the dialog's view exists and its load task has cleared itself.
        assertTrue(Host.waitFor(() -> organize.getView() != null && organize.loadTask == null));
        return organize;
    }

    // The visible rows as "name account" with "+" when checked
    static String checks(ContactsOrganizeFragment organize) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < organize.adapter.getCount(); i++) {
            View row = organize.adapter.getView(i, null, organize.contactsList);
            out.append(((TextView) row.findViewById(R.id.textContact)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.textAccount)).getText())
                    .append(((CheckBox) row.findViewById(R.id.checkBox)).isChecked() ? " +|" : "|");
        }
        return out.toString();
    }

    // Organize lists everyone, the contact list checked; select all and save set the list and reload the tab
    @Test
    public void organizeSelectAllAndSave() {
        MainActivity activity = login();
        ContactsOrganizeFragment organize = organize(activity);
        // The dialog lists every account the server knows, with the current contacts checked.
        assertEquals("Bob Baker bob +|Carol Cooper carol +|Dave Dunn dave|", checks(organize));
        // Select all checks the remaining row. Saving writes the list and closes the dialog, and
        // the tab reloads with the former stranger as a plain contact with no header.
        organize.selectAllBox.performClick();
        assertEquals("Bob Baker bob +|Carol Cooper carol +|Dave Dunn dave +|", checks(organize));
        organize.saveButton.performClick();
        assertTrue(Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("organize") == null
                && rows(activity.contactsFragment).endsWith("Carol Cooper|ic_user_offline Dave Dunn|")));
        assertEquals(activity.getString(R.string.organize_contacts_error_success), ShadowToast.getTextOfLatestToast());
        ContactListStruct saved = new ContactListStruct();
        // Read back from the server: all three accounts are now on the list.
        activity.app.clientService.serverClient.GetContactList(saved);
        assertEquals(3, saved.contactsCount);
    }

    // Search matches a prefix of the account, first or last name in any case, also for a
    // mixed-case account or a contact without a first name
    @Test
    public void searchMatchesAccountAndNamePrefixesInAnyCase() {
        AccountStruct erin = new AccountStruct(true, "ErinE");
        erin.lastName = "Evans";
        // The new account has a mixed-case name and only a last name. It is created from another
        // session before login, so the dialog loads it.
        assertEquals(0, other("bob", "bob123").CreateAccount(erin));
        ContactsOrganizeFragment organize = organize(login());
        // Each pair is a query and the accounts expected to stay visible, space-separated. The
        // cases cover a last-name prefix in another case, a leading space, an account prefix, a
        // mixed-case account, a last-name-only match and a query matching nothing.
        String[][] cases = {{"BA", "bob"}, {" car", "carol"}, {"d", "dave"}, {"erin", "ErinE"}, {"Ev", "ErinE"}, {"x", ""}};
        for (String[] c : cases) {
            organize.searchEdit.setText(c[0]);
            StringBuilder found = new StringBuilder();
            for (ContactsOrganizeFragment.ContactItem item : organize.visibleItems) {
                found.append(found.length() > 0 ? " " : "").append(item.contact.account);
            }
            // The query is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], found.toString());
        }
    }

    // A save while disconnected is refused and the dialog stays
    @Test
    public void saveWhileDisconnectedIsRefused() {
        MainActivity activity = login();
        ContactsOrganizeFragment organize = organize(activity);
        // Closing the session after the load makes the save take the disconnected path.
        activity.app.clientService.closeSession();
        organize.saveButton.performClick();
        // The apply task clears itself; unlike after a successful save, the dialog is still there.
        assertTrue(Host.waitFor(() -> organize.applyTask == null));
        assertEquals(activity.getString(R.string.error_not_connected), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("organize"));
    }
}
