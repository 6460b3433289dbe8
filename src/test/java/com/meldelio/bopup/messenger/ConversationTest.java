/*
 * Drives alice's conversation screens under Robolectric against the stub chat server: history
 * display and read marking, sending, send refusals, offline labelling, typing events both ways,
 * and the quit confirmation. Static helpers log alice in through MainActivity and open extra
 * ServerClient sessions as other users. They then build ConversationActivity either from the
 * intent MainActivity started or from a hand-made intent. Server-side effects are checked by
 * reading the events ChatServer still holds queued for an account, because those extra clients
 * never consume them. Almost every step is asynchronous, so assertions poll with Host.waitFor
 * before reading state, and MessagesTest reuses these helpers.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.MessageTypingEventStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ChatServer;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    // alice logged in with her saved credentials, her contacts loaded
    static MainActivity alice() {
        // Credentials are saved before Host.start so the activity launches with them. The wait
        // needs both a live connection and at least one contact row, so later findEntry calls have
        // entries to find.
        StartTest.saveLogin("alice", "alice123");
        MainActivity a = Host.start();
        assertTrue(Host.waitFor(() -> a.app.isConnected() && a.contactsFragment.itemCount > 0));
        return a;
    }

    // another user on the same server, whose events stay queued there
    static ServerClient user(String account, String password) {
        ServerClient c = new ServerClient(RuntimeEnvironment.getApplication());
        c.Initialize("localhost", (short) 0, ClientType.Full, "1.0");
        // OpenSession must answer 0, or the helper fails here at once instead of leaving a later
        // wait to time out.
        assertEquals(0, c.OpenSession(AuthenticationMode.Password, account, password, null));
        return c;
    }

    static void send(ServerClient from, MessageType type, String to, String text) {
        MessageStruct m = new MessageStruct();
        m.type = type;
        m.message = text;
        // User messages are addressed by recipient, while Group and News messages carry the group
        // or news name in typeName. For example, send(bob, Group, "team", ...) sets typeName to
        // team and leaves recipient unset.
        if (type == MessageType.User) m.recipient = to; else m.typeName = to;
        from.SendMessage(m);
    }

    static ConversationFragment fragment(ConversationActivity c) {
        return (ConversationFragment) c.getSupportFragmentManager().findFragmentById(R.id.conversation_fragment);
    }

    // the conversation that the main screen starts
    static ConversationActivity started(MainActivity a) {
        // Taking the intent removes it from Robolectric's started list, so each launch is consumed
        // once. The class check fails early if the main screen started something else.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the fragment and its views exist before the
        // caller reads them.
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    static ConversationFragment open(MainActivity a, int kind, String name) {
        // Goes through openConversation so the intent the app itself builds is what gets tested.
        a.openConversation(a.app.findEntry(kind, name));
        return fragment(started(a));
    }

    static ConversationFragment open(String type, String name) {
        // Hand-built intent with the same extras, for conversations that have no roster entry to
        // open, such as news or dave.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("TYPE", type).putExtra("NAME", name).putExtra("TITLE", name).putExtra("DISPLAY", name);
        return fragment(Robolectric.buildActivity(ConversationActivity.class, intent).setup().get());
    }

    static View row(ConversationFragment f, int position) {
        // A null convertView makes the adapter inflate and bind a fresh row for that position.
        return f.adapter.getView(position, null, f.listConversations);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void type(ConversationFragment f, String text) {
        f.messageEdit.setText(text);
        f.sendButton.performClick();
    }

    static long sent(String account, String text) {
        // Counts queued MessageStruct events whose text matches exactly; because the queue is
        // never drained, a result of 1 means one delivery and no duplicate.
        return ChatServer.get().pendingEvents(account).stream()
                .filter(e -> e instanceof MessageStruct && text.equals(((MessageStruct) e).message)).count();
    }

    // The history is shown and read; a sent message reaches bob and is added as a row
    @Test
    public void historyShownAndSendReachesBob() {
        MainActivity a = alice();
        ServerClient bob = user("bob", "bob123");
        send(bob, MessageType.User, "alice", "Hi Alice");
        // Waits until bob's message is stored unread before opening, so the conversation loads it
        // as history.
        assertTrue(Host.waitFor(() -> a.app.clientService.messageStore.unreadCount == 1));

        ConversationFragment f = open(a, 3, "bob");
        assertEquals(1, f.adapter.getCount());
        assertEquals("Hi Alice", text(row(f, 0), R.id.textMessage));
        assertEquals(View.VISIBLE, f.listConversations.getVisibility());
        // Opening the conversation reads its history: the unread count drops back to 0 and the
        // stored entry's flag is cleared.
        assertTrue(Host.waitFor(() -> a.app.clientService.messageStore.unreadCount == 0));
        assertFalse(a.app.clientService.messageStore.entries.get(0).unread);

        // The padded text only matches sent("bob", "Hello Bob") if spaces and the newline are
        // trimmed before sending.
        type(f, "  Hello Bob\n");
        // sendTask returning to null marks the send as finished; 2 rows are the history message
        // plus the new one.
        assertTrue(Host.waitFor(() -> f.sendTask == null && f.adapter.getCount() == 2));
        assertEquals(1, sent("bob", "Hello Bob"));
        assertEquals("Hello Bob", text(row(f, 1), R.id.textMessage));
        // bob holds an open session, so the row's offline label stays hidden.
        assertEquals(View.GONE, row(f, 1).findViewById(R.id.textOffline).getVisibility());
        assertEquals("", f.messageEdit.getText().toString());
    }

    // News, empty text, a read-only group and, under the only-known list, a stranger are refused; a group is not
    @Test
    public void sendRefusalsShowTheirErrors() {
        MainActivity a = alice();
        // bob's session is opened so the team message sent later has a queue to land in.
        user("bob", "bob123");
        ConversationFragment news = open("News", "news");
        type(news, "Hello");
        // Refusals are reported through setError on the edit field.
        assertEquals(a.getString(R.string.conversation_error_news), news.messageEdit.getError().toString());

        ConversationFragment toBob = open(a, 3, "bob");
        // Text made only of spaces and newlines counts as empty.
        type(toBob, " \n ");
        assertEquals(a.getString(R.string.conversation_error_message), toBob.messageEdit.getError().toString());

        ConversationFragment board = open(a, 2, "board");
        type(board, "To the board");
        assertEquals(a.getString(R.string.conversation_error_grouppermissions), board.messageEdit.getError().toString());

        // The flags are set straight on the running service's contacts. Under them dave, who has
        // no roster entry, is refused, while the team group below still sends.
        Host.service.get().contacts.flags = 4 | 8;
        ConversationFragment toDave = open("User", "dave");
        type(toDave, "Hello Dave");
        assertEquals(a.getString(R.string.conversation_error_recipient), toDave.messageEdit.getError().toString());
        ConversationFragment team = open(a, 2, "team");
        type(team, "Hello team");
        assertNull(team.messageEdit.getError());
        assertTrue(Host.waitFor(() -> team.adapter.getCount() == 1 && sent("bob", "Hello team") == 1));

        // Every refused send started no task and added no row.
        for (ConversationFragment f : new ConversationFragment[] {news, board, toDave}) {
            assertNull(f.sendTask);
            assertEquals(0, f.adapter.getCount());
        }
    }

    // A message to carol, who is offline, is sent as an offline one and labelled so
    @Test
    public void messageToOfflineUserIsLabelledOffline() {
        MainActivity a = alice();
        // No session is ever opened for carol, so the server treats her as offline.
        ConversationFragment f = open(a, 3, "carol");
        type(f, "Call me");
        assertTrue(Host.waitFor(() -> f.sendTask == null && f.adapter.getCount() == 1));
        assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.textOffline).getVisibility());
        assertEquals(a.getString(R.string.conversation_offline_sent), text(row(f, 0), R.id.textOffline));
    }

    // Bob's typing shows in alice's conversation, and alice's typing reaches bob
    @Test
    public void typingShownBothWays() {
        MainActivity a = alice();
        ServerClient bob = user("bob", "bob123");
        ConversationFragment f = open(a, 3, "bob");
        bob.SendMessageTypingEvent(new MessageTypingEventStruct(0, "alice"));
        assertTrue(Host.waitFor(() -> f.typingText.getVisibility() == View.VISIBLE));
        // The indicator uses bob's display name, not his account name.
        assertEquals("Bob Baker is typing…", f.typingText.getText().toString());
        // No further event is sent, so the indicator must hide again by itself.
        assertTrue(Host.waitFor(() -> f.typingText.getVisibility() == View.GONE));

        // alice keeps typing until bob is told
        assertTrue(Host.waitFor(() -> {
            // Each poll appends one more character, so alice keeps typing until bob's queue holds
            // a typing event whose recipient field reads alice.
            f.messageEdit.append("x");
            return ChatServer.get().pendingEvents("bob").stream().anyMatch(e -> e instanceof MessageTypingEventStruct
                    && "alice".equals(((MessageTypingEventStruct) e).recipient));
        }));
    }

    // Quitting while connected asks first, and No keeps the app connected; a conversation's Quit asks the same
    @Test
    public void quitAsksFirstAndNoKeepsRunning() {
        MainActivity a = alice();
        // While connected, confirmExit shows the exit dialog instead of finishing.
        a.confirmExit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle runs the work the click posted before the dialog and activity are checked.
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());
        assertTrue(a.app.isConnected());

        a.openConversation(a.app.findEntry(3, "bob"));
        // Peeking leaves the intent in place for started() to take; this copy is passed to
        // receiveResult later so the result matches the request.
        Intent intent = shadowOf(a).peekNextStartedActivity();
        ConversationActivity c = started(a);
        // The conversation's Quit finishes it with RESULT_OK and leaves the quitting to the main
        // screen.
        assertTrue(shadowOf(c).clickMenuItem(R.id.menu_quit));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        // Delivering that result makes the main screen show a new exit dialog. Nothing has been
        // confirmed, so the connection stays up.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals(a.getString(R.string.exit_title), shadowOf(again).getTitle().toString());
        assertTrue(a.app.isConnected());
    }
}
