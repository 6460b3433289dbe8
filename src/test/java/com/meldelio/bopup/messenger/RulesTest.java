/*
 * Checks the rules beneath the screens: name formatting and error text, ContactRoster counts, and
 * ClientState history bookkeeping seen through App's methods. It also checks how stacked
 * notifications are titled and which intent their tap holds. Tests that need history build a real
 * ClientService with Robolectric, install it as app.clientService and fill its messageStore
 * directly. They then read the unread-icon broadcasts the app sent. The @After hook destroys that
 * service so the next test starts without it.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.settings.contacts.ClientState;
import app.settings.contacts.ContactRoster;
import app.settings.contacts.ConversationEntry;

import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.GroupStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.PresenceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import util.text.name.format.NameFormatter;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set only by history(), so it stays null in tests that need no service, which stopService
     * checks.
     */
    ServiceController<ClientService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    static MessageStruct message(String key, MessageType type, String sender, String recipient, String group) {
        MessageStruct m = new MessageStruct();
        m.key = key;
        m.type = type;
        m.sender = sender;
        m.recipient = recipient;
        m.typeName = group;
        // The text follows the key, e.g. "text k1", so entries can be told apart.
        m.message = "text " + key;
        return m;
    }

    // The service's history, holding the given entries, unread as given
    ClientState history(ConversationEntry... entries) {
        // create() runs only onCreate; the service is neither started nor bound.
        service = Robolectric.buildService(ClientService.class).create();
        // App's methods such as markRead and copyMessages read app.clientService, so the service
        // is installed before any of them is called.
        app.clientService = service.get();
        ClientState store = app.clientService.messageStore;
        for (ConversationEntry entry : entries) {
            // Entries go through addEntry, so counting and broadcasts happen as they do for live
            // messages.
            store.addEntry(entry);
        }
        return store;
    }

    List<Intent> unreadBroadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the unread-icon action is kept; any other broadcast the app sent is ignored.
            if ("com.meldelio.bopup.messenger.app.showunreadicon".equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }

    // Names fall back to what is there, in either order, and group labels use message_group
    @Test
    public void namesFallBack() {
        // Blank or missing parts are dropped and kept parts trimmed: "" gives "Baker", " Bob "
        // gives "Bob", and with both blank the account name "bob" is used.
        assertEquals("Baker", NameFormatter.formatFirstLast("bob", "", "Baker"));
        assertEquals("Bob", NameFormatter.formatFirstLast("bob", " Bob ", null));
        assertEquals("bob", NameFormatter.formatFirstLast("bob", null, " "));
        assertEquals("Baker Bob", NameFormatter.formatLastFirst("bob", "Bob", "Baker"));
        // The five-argument form adds the message_group text and the group name after the name.
        assertEquals("Baker Bob in #team",
                NameFormatter.formatLastFirst("bob", "Bob", "Baker", "team", app.getString(R.string.message_group)));
    }

    // A known error code has its own text, any other the general one with its number
    @Test
    public void errorMessages() {
        assertEquals(app.getString(R.string.error_account_disabled), NameFormatter.errorMessage(app, 143));
        // 149 has no text of its own, so the general form with the number is used.
        assertEquals("Error 149", NameFormatter.errorMessage(app, 149));
    }

    // The roster counts contacts by presence, replaces and removes them, and keeps groups when cleared
    @Test
    public void rosterCounts() {
        ContactRoster roster = new ContactRoster();
        roster.addGroup(new GroupStruct((byte) 1, "team", "all"));
        roster.addContact(new ContactStruct(PresenceStatus.Online, "alice", "Alice", "Archer"));
        roster.addContact(new ContactStruct(PresenceStatus.Offline, "bob", "Bob", "Baker"));
        // Adding alice again replaces her entry instead of adding one, so the count stays 2. Her
        // new Offline status moves her from online (0 left) to offline (2).
        roster.addContact(new ContactStruct(PresenceStatus.Offline, "alice", "Alice", "Archer"));
        assertEquals("2 0 2", roster.count + " " + roster.onlineCount + " " + roster.offlineCount);
        assertEquals(PresenceStatus.Offline, roster.findEntry(3, "alice").contactStruct.status);
        roster.remove(3, "bob");
        assertEquals("1 0 1", roster.count + " " + roster.onlineCount + " " + roster.offlineCount);
        assertTrue(roster.contains(2, "team"));
        // Lookup matches the kind number as well as the name, so team is found under 2 only.
        assertFalse(roster.contains(3, "team"));
        roster.clearPersonalEntries();
        // Clearing drops the contacts and their counts but keeps the group entry, the very same
        // object.
        assertEquals("0 0 0", roster.count + " " + roster.onlineCount + " " + roster.offlineCount);
        assertEquals(1, roster.items.size());
        assertSame(roster.items.get(0), roster.findEntry(2, "team"));
    }

    // Storing an unread entry counts it and broadcasts the unread mark; a sent one does neither
    @Test
    public void addEntryCountsUnread() {
        ClientState store = history(new ConversationEntry(message("k1", MessageType.Group, "bob", null, "team")),
                new ConversationEntry(message("k2", MessageType.User, "alice", "bob", null), ConversationEntry.Direction.Outgoing));
        // Two entries are stored but only one is unread: the outgoing one is not.
        assertEquals("2 1", store.count + " " + store.unreadCount);
        List<Intent> sent = unreadBroadcasts();
        // Only the incoming group entry broadcasts, with TYPE Group, NAME team and UNREAD true.
        assertEquals(1, sent.size());
        assertEquals("Group team true", sent.get(0).getStringExtra("TYPE") + " " + sent.get(0).getStringExtra("NAME")
                + " " + sent.get(0).getBooleanExtra("UNREAD", false));
    }

    // MarkRead reads each matching entry once, counts down and broadcasts it read
    @Test
    public void markReadOncePerEntry() {
        ClientState store = history(new ConversationEntry(message("k1", MessageType.User, "bob", "alice", null)),
                new ConversationEntry(message("k2", MessageType.Group, "carol", null, "team")),
                new ConversationEntry(message("k3", MessageType.User, "carol", "alice", null)));
        assertTrue(app.hasUnreadFrom(MessageType.User, "bob"));
        // Broadcasts from addEntry are cleared, so only those from markRead are counted.
        shadowOf(app).clearBroadcastIntents();
        // The duplicate k1 and the null key read nothing more: k1 and k2 are read once each, and
        // the unread count goes from 3 to 1.
        app.markRead(new ArrayList<>(Arrays.asList("k1", "k1", "k2", null)));
        assertEquals(1, store.unreadCount);
        List<Intent> sent = unreadBroadcasts();
        // One broadcast per entry actually read, each carrying UNREAD false.
        assertEquals(2, sent.size());
        assertEquals("bob false", sent.get(0).getStringExtra("NAME") + " " + sent.get(0).getBooleanExtra("UNREAD", true));
        assertEquals("team", sent.get(1).getStringExtra("NAME"));
        assertFalse(app.hasUnreadFrom(MessageType.User, "bob"));
        assertFalse(app.hasUnreadFrom(MessageType.Group, "team"));
        assertTrue(app.hasUnreadFrom(MessageType.User, "carol"));
        // k3 is still unread and has alice as recipient, yet it does not count for alice: unread
        // lookup for a user matches the sender.
        assertFalse(app.hasUnreadFrom(MessageType.User, "alice"));
    }

    // The last message date is the last matching entry's, a user matching as sender or recipient
    @Test
    public void lastMessageDate() {
        ConversationEntry fromBob = new ConversationEntry(message("k1", MessageType.User, "bob", "alice", null));
        ConversationEntry toBob = new ConversationEntry(message("k2", MessageType.User, "alice", "bob", null),
                ConversationEntry.Direction.Outgoing);
        ConversationEntry inTeam = new ConversationEntry(message("k3", MessageType.Group, "bob", null, "team"));
        ConversationEntry news = new ConversationEntry(message("k4", MessageType.News, "admin", null, "news"));
        // Dates are set by hand so the expected maximum is known: 1000, 2000 and 3000 ms.
        fromBob.date = new Date(1000);
        toBob.date = new Date(2000);
        inTeam.date = new Date(3000);
        history(fromBob, toBob, inTeam, news);
        // bob matches fromBob as sender (1000) and toBob as recipient (2000); the later one, 2000,
        // wins.
        assertEquals(toBob.date, app.getLastMessageDate(MessageType.User, "bob"));
        assertEquals(inTeam.date, app.getLastMessageDate(MessageType.Group, "team"));
        // The news entry exists but its lookup gives null.
        assertNull(app.getLastMessageDate(MessageType.News, "news"));
    }

    // CopyMessages appends copies of every entry and answers the whole list's size
    @Test
    public void copyMessagesAppendsClones() {
        ConversationEntry entry = new ConversationEntry(message("k1", MessageType.User, "bob", "alice", null));
        history(entry, new ConversationEntry(message("k2", MessageType.User, "alice", "bob", null),
                ConversationEntry.Direction.Outgoing));
        ArrayList<ConversationEntry> list = new ArrayList<>();
        list.add(entry);
        // One entry plus two appended copies gives 3.
        assertEquals(3, app.copyMessages(list));
        assertNotSame(entry, list.get(1));
        // Each copy is a new entry that shares the same MessageStruct and keeps the original's
        // unread flag: true for the incoming one, false for the outgoing one.
        assertSame(entry.data, list.get(1).data);
        assertTrue(list.get(1).unread);
        assertFalse(list.get(2).unread);
    }

    Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    // The title the app gave; the shown one also names the latest sender
    String title() {
        return posted().extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString();
    }

    static Intent tapTarget(Notification notification) {
        // The first intent saved in the tap's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntents()[0];
    }

    // Robolectric merges the extras that FLAG_UPDATE_CURRENT replaces on a device, so each call
    // gets a fresh PendingIntent, holding just the intent that call built
    void notifyFrom(String name, String label) {
        Notification last = posted();
        if (last != null) {
            last.contentIntent.cancel();
        }
        app.notifyMessage(MessageType.User, name, label, "hi " + name);
    }

    // One sender's messages keep the conversation in the tap; a second sender drops it; the title counts
    @Test
    public void notificationsStack() {
        notifyFrom("alice", "Alice Archer");
        // The first notification's title is the plain notification_new_message text.
        assertEquals(app.getString(R.string.notification_new_message), title());
        notifyFrom("alice", "Alice Archer");
        Intent tap = tapTarget(posted());
        assertEquals("User alice", tap.getStringExtra("TYPE") + " " + tap.getStringExtra("NAME"));
        // A second message from the same sender keeps TYPE and NAME in the tap and counts 2 in the
        // title.
        assertEquals("2 new messages", title());
        notifyFrom("bob", "Bob Baker");
        tap = tapTarget(posted());
        // A different sender removes both extras from the tap while the count goes on to 3.
        assertFalse(tap.hasExtra("TYPE") || tap.hasExtra("NAME"));
        assertEquals("3 new messages", title());
    }
}
