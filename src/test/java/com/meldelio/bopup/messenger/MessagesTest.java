/*
 * Checks how incoming messages reach alice, starting with the service's stored history and its
 * list of strangers. It also covers background notifications and their tap, the settings that open
 * a conversation and vibrate, and the today's-messages tab with its labels, times, clear-all and
 * extra-large layout. Other users' sessions from ConversationTest send the messages, and each test
 * waits until the app's list or store catches up. aliceWithMessages always sends in the same
 * order: user, group, news, then extra user messages. The label and row assertions rely on that
 * order.
 */
package com.meldelio.bopup.messenger;

import static com.meldelio.bopup.messenger.ConversationTest.alice;
import static com.meldelio.bopup.messenger.ConversationTest.send;
import static com.meldelio.bopup.messenger.ConversationTest.started;
import static com.meldelio.bopup.messenger.ConversationTest.text;
import static com.meldelio.bopup.messenger.ConversationTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import app.settings.contacts.ClientState;
import app.settings.contacts.TodayMessagesFragment;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    // bob writes a user, a group and a news message to alice
    static MainActivity aliceWithMessages(int count) {
        MainActivity a = alice();
        ServerClient bob = user("bob", "bob123");
        send(bob, MessageType.User, "alice", "Hi Alice");
        send(bob, MessageType.Group, "team", "Hi team");
        send(bob, MessageType.News, "news", "Big news");
        // Three messages are already sent, so the loop starts at 3: count 3 adds none and count 4
        // adds "More 3". The wait needs items.size() to equal count, so callers must pass at least
        // 3.
        for (int i = 3; i < count; i++) send(bob, MessageType.User, "alice", "More " + i);
        assertTrue(Host.waitFor(() -> a.messagesFragment.items.size() == count));
        return a;
    }

    // Bob's message is stored unread, and dave, who is not a contact, is listed as a stranger
    @Test
    public void newMessageStoredAndStrangerListed() {
        alice();
        send(user("bob", "bob123"), MessageType.User, "alice", "Hi Alice");
        send(user("dave", "dave123"), MessageType.User, "alice", "Who am I?");
        // The store is read from the running service directly, not through the activity.
        ClientState store = Host.service.get().messageStore;
        assertTrue(Host.waitFor(() -> store.entries.size() == 2));
        assertEquals("Hi Alice", store.entries.get(0).data.message);
        assertTrue(store.entries.get(0).unread);
        // Both are counted unread, the stranger's message included.
        assertEquals(2, store.unreadCount);
        // dave has no roster entry and is listed as a stranger; bob is a contact and is not.
        assertTrue(Host.service.get().strangers.contains(3, "dave"));
        assertFalse(Host.service.get().strangers.contains(3, "bob"));
    }

    // In the background a message posts a notification whose tap opens that conversation
    @Test
    public void backgroundMessageNotifiesAndTapOpensConversation() {
        MainActivity a = alice();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        // The wait ensures the app has registered the pause before bob sends.
        assertTrue(Host.waitFor(() -> a.app.inBackground));
        send(user("bob", "bob123"), MessageType.User, "alice", "Are you there?");
        NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification(0) != null));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap target is MainActivity with TYPE and NAME extras, not ConversationActivity
        // itself.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("User", tap.getStringExtra("TYPE"));
        assertEquals("bob", tap.getStringExtra("NAME"));

        // Launching MainActivity with that intent makes it start the conversation, and opening it
        // removes notification 0.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ConversationActivity c = started(opened);
        assertEquals("bob", ConversationTest.fragment(c).recipient);
        assertEquals("Are you there?", ConversationTest.fragment(c).messages.get(0).data.message);
        assertNull(shadowOf(manager).getNotification(0));
    }

    // By the settings a new message opens its conversation, or switches the open one to it, and vibrates
    @Test
    public void settingsOpenConversationAndVibrate() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("general_conversation_checkbox", true).putBoolean("notifications_vibrate_checkbox", true).commit();
        MainActivity a = alice();
        send(user("bob", "bob123"), MessageType.User, "alice", "Open up");
        assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        ConversationFragment f = ConversationTest.fragment(started(a));
        assertEquals("Open up", f.messages.get(0).data.message);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow reports the length of the last vibration, 500 ms here.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        send(user("dave", "dave123"), MessageType.User, "alice", "Over here");
        // dave's message switches the already open fragment to him; no new activity is taken.
        assertTrue(Host.waitFor(() -> "dave".equals(f.recipient)));
        // idle lets the title update run before the title is read.
        Host.idle();
        assertEquals("Dave Dunn", f.getActivity().getTitle().toString());
        // A single row shows that bob's message was not carried into dave's conversation.
        assertEquals(1, f.adapter.getCount());
        assertEquals("Over here", f.messages.get(0).data.message);
    }

    // Today's messages with their labels and times; the rows turn read and a tap opens the
    // conversation; the list's receiver takes no other app's broadcasts
    @Test
    public void todaysMessagesLabelledAndTapOpens() {
        MainActivity a = aliceWithMessages(3);
        TodayMessagesFragment m = a.messagesFragment;
        a.getSupportActionBar().selectTab(a.messagesTab);
        Host.idle();
        // Expected labels in sending order: the sender's name for a user message, "in #team" added
        // for a group, and "News: " before the news name.
        String[] labels = {"Bob Baker", "Bob Baker in #team", "News: news"};
        for (int i = 0; i < 3; i++) {
            View row = m.adapter.getView(i, null, m.listView);
            assertEquals(labels[i], text(row, R.id.textFrom));
            // Each expected time is formatted from the item's own date with h:mm a in the US
            // locale, so the check does not depend on the clock.
            assertEquals(new SimpleDateFormat("h:mm a", Locale.US).format(m.items.get(i).date), text(row, R.id.textTime));
        }
        assertEquals("Big news", text(m.adapter.getView(2, null, m.listView), R.id.textMessage));
        // Showing the tab marks every listed message read.
        assertTrue(Host.waitFor(() -> Host.service.get().messageStore.unreadCount == 0));

        // Position 1 is the group message, so the opened conversation is titled #team.
        m.listView.performItemClick(m.listView.getChildAt(1), 1, 1);
        ConversationActivity c = started(a);
        assertEquals("#team", c.getTitle().toString());
        assertEquals("Hi team", ConversationTest.fragment(c).messages.get(0).data.message);
        boolean notExported = false;
        for (ShadowApplication.Wrapper w : shadowOf(a.getApplication()).getRegisteredReceivers()) {
            // Passes if any registration of the fragment's receiver carries RECEIVER_NOT_EXPORTED
            // among its flags.
            notExported |= w.broadcastReceiver == m.messageReceiver && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0;
        }
        assertTrue(notExported);
    }

    // Clear all empties the list after a confirmation
    @Test
    public void clearAllAfterConfirmation() {
        MainActivity a = aliceWithMessages(3);
        a.getSupportActionBar().selectTab(a.messagesTab);
        Host.idle();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_clearall));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After the menu click, the list still holds all three until the dialog is confirmed.
        assertEquals(3, a.messagesFragment.items.size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, a.messagesFragment.adapter.getCount());
        assertEquals(View.VISIBLE, a.messagesFragment.noMessagesView.getVisibility());
        // Once emptied, the empty-state view replaces the list.
        assertEquals(View.GONE, a.messagesFragment.listView.getVisibility());
    }

    // Three messages to a row on extra-large screens, all of them marked read when shown
    @Test
    @Config(qualifiers = "xlarge")
    public void threeToARowOnExtraLargeScreens() {
        MainActivity a = aliceWithMessages(4);
        TodayMessagesFragment m = a.messagesFragment;
        // Three messages per row: 4 messages need ceil(4 / 3) = 2 rows, leaving the second row's
        // middle slot with empty text.
        assertEquals(2, m.adapter.getCount());
        View first = m.adapter.getView(0, null, m.listView);
        assertEquals("Bob Baker", text(first, R.id.textFrom1));
        assertEquals("Bob Baker in #team", text(first, R.id.textFrom2));
        assertEquals("News: news", text(first, R.id.textFrom3));
        assertEquals("Big news", text(first, R.id.textMessage3));
        View second = m.adapter.getView(1, null, m.listView);
        assertEquals("More 3", text(second, R.id.textMessage1));
        assertEquals("", text(second, R.id.textMessage2));

        a.getSupportActionBar().selectTab(a.messagesTab);
        // The tab is selected only after the rows are checked; showing it then marks all four
        // read.
        assertTrue(Host.waitFor(() -> Host.service.get().messageStore.unreadCount == 0));
    }
}
