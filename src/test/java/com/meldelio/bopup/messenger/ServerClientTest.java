/*
 * Drives ServerClient end to end against the in-process ChatServer under Robolectric. Most tests
 * log clients in through login, call one client method at a time, and check both its answer code
 * and what the server stored or queued for another session. Queued events are read back with
 * ChatServer.pendingEvents, which lists each event's struct, or its code as a Long when it carries
 * none. The last test calls the client's event handlers directly, with no session, and reads the
 * broadcasts they send from the application's shadow.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.AccountStruct;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.Constants;
import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.MultipleMessageStruct;
import com.meldelio.bopup.types.MultipleRecipientStruct;
import com.meldelio.bopup.types.NotifyGroupStruct;
import com.meldelio.bopup.types.PresenceStatus;
import com.meldelio.bopup.types.StatusStruct;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    /**
     * Every ServerClient here is built on this application, and the broadcast test reads the
     * intents it sent from this same object.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Initialize must come before OpenSession, because ChatServer refuses a session to a client
     * that is not initialized and answers not connected. ClientType.Full matters because
     * ChatServer delivers messages, status and ping events only to Full sessions.
     */
    ServerClient login(String account, String password) {
        ServerClient client = new ServerClient(app);
        assertEquals(0, client.Initialize("localhost", (short) 0, ClientType.Full, "1.0"));
        assertEquals(0, client.OpenSession(AuthenticationMode.Password, account, password, null));
        return client;
    }

    // An account is created, read back and changed
    @Test
    public void accountsCreateViewModify() {
        ServerClient bob = login("bob", "bob123");
        // CreateAccount copies every field of the struct in ChatServer, so the first name is
        // stored whatever the flags say.
        AccountStruct erin = new AccountStruct(true, "erin");
        erin.firstName = "Erin";
        erin.modifiedFieldFlags = Constants.AccountFieldFlag_FirstName;
        assertEquals(0, bob.CreateAccount(erin));
        // The change flags only the last name, so the first name set at creation must survive.
        // ChatServer treats flags of 0 as every field, which would overwrite firstName with null.
        AccountStruct change = new AccountStruct(true, "erin");
        change.lastName = "Evans";
        change.modifiedFieldFlags = Constants.AccountFieldFlag_LastName;
        assertEquals(0, bob.ModifyAccount(change));
        // A fresh struct holding only the account name: ViewAccount fills it from the stored
        // record, so both names read back prove that creation and change were merged.
        AccountStruct seen = new AccountStruct(false, "erin");
        assertEquals(0, bob.ViewAccount(seen));
        assertEquals("Erin", seen.firstName);
        assertEquals("Evans", seen.lastName);
    }

    // A status set with UpdateSession is what another user reads, and a ping comes back as an event
    @Test
    public void presenceAndPing() {
        ServerClient bob = login("bob", "bob123");
        ServerClient carol = login("carol", "carol123");
        // The status lives on bob's Full session, so bob must stay logged in for carol to read it;
        // with no Full session the answer would be Offline.
        assertEquals(0, bob.UpdateSession(new StatusStruct(PresenceStatus.Away, "bob", "at lunch")));
        // Status and text start as null, so the checks below prove that GetAccountStatus wrote
        // them.
        StatusStruct status = new StatusStruct(null, "bob", null);
        assertEquals(0, carol.GetAccountStatus(status));
        assertEquals(PresenceStatus.Away, status.status);
        assertEquals("at lunch", status.statusText);
        assertEquals(0, bob.PingPongSession());
        // The ping has no payload, so pendingEvents lists its code boxed as a Long. The literal
        // must therefore be 341L: an int 341 boxes to Integer and never equals it.
        assertTrue(ChatServer.get().pendingEvents("bob").contains(341L));
    }

    // One message to several recipients reaches each of them
    @Test
    public void multipleRecipientsEachGetTheMessage() {
        ServerClient bob = login("bob", "bob123");
        // alice and carol need open Full sessions, or ChatServer stores the message offline and it
        // never shows in pendingEvents.
        login("alice", "alice123");
        login("carol", "carol123");
        MultipleMessageStruct message = new MultipleMessageStruct();
        message.message = "stand-up at ten";
        message.recipientsCount = 2;
        MultipleRecipientStruct[] to = {
                new MultipleRecipientStruct(MessageType.User, "alice"), new MultipleRecipientStruct(MessageType.User, "carol")};
        // The overall answer stays ERROR_MESSAGE_SENT unless some recipient fails with an answer
        // other than sent or sent-offline.
        assertEquals(Constants.ERROR_MESSAGE_SENT, bob.SendMultipleMessage(message, to));
        for (String account : new String[] {"alice", "carol"}) {
            MessageStruct got = null;
            // Status announcements from the logins may be queued beside the message, so only the
            // last MessageStruct is kept and Long codes are skipped.
            for (Object event : ChatServer.get().pendingEvents(account)) {
                got = event instanceof MessageStruct ? (MessageStruct) event : got;
            }
            // The server stamps each delivered copy with the sending account's name, so sender
            // reads "bob".
            assertEquals("bob: stand-up at ten", got.sender + ": " + got.message);
        }
    }

    // A group's member count, then its members
    @Test
    public void groupMembers() {
        ServerClient bob = login("bob", "bob123");
        // GetGroupContacts answers the member count and stores the resolved members on the session
        // for the next EnumGroupContacts call. The type is passed as an ordinal, and any ordinal
        // but News's looks up ordinary groups.
        assertEquals(3, bob.GetGroupContacts("team", (short) MessageType.Group.ordinal()));
        // EnumGroupContacts writes into existing structs, no more than the array holds, in the
        // group's member order. The array is therefore sized to the count and pre-filled.
        ContactStruct[] members = {new ContactStruct(), new ContactStruct(), new ContactStruct()};
        assertEquals(0, bob.EnumGroupContacts(members));
        assertEquals("alice bob carol", members[0].account + " " + members[1].account + " " + members[2].account);
    }

    // The text getters append to the caller's builder; event codes have descriptions
    @Test
    public void sessionKeyServerVersionAndDescriptions() {
        ServerClient bob = login("bob", "bob123");
        // The prefix shows that the getter appends rather than replaces. The check against a
        // trailing "null" catches a missing key being appended as text.
        StringBuilder key = new StringBuilder("key:");
        assertEquals(0, bob.GetSessionKey(key));
        assertTrue(key.length() > 4 && key.toString().startsWith("key:") && !key.toString().endsWith("null"));
        StringBuilder version = new StringBuilder("v");
        assertEquals(0, bob.GetServerVersion(version));
        // The stub server always reports 1.0.0, so the builder ends as "v1.0.0".
        assertEquals("v1.0.0", version.toString());
        assertEquals("An event raised on a ping.", bob.GetEventDescription(341));
        assertEquals("The account has already been created.", bob.GetEventDescription(Constants.ERROR_ACCOUNT_EXISTS));
    }

    // UnInitialize ends the session: calls then need a connection and the user shows offline
    @Test
    public void unInitializeEndsSession() {
        ServerClient bob = login("bob", "bob123");
        ServerClient carol = login("carol", "carol123");
        // After UnInitialize the client has neither a session nor the initialized state. Even a
        // good OpenSession answers not connected until Initialize runs again.
        bob.UnInitialize();
        assertEquals(Constants.ERROR_NOT_CONNECTED, bob.PingPongSession());
        assertEquals(Constants.ERROR_NOT_CONNECTED, bob.OpenSession(AuthenticationMode.Password, "bob", "bob123", null));
        StatusStruct status = new StatusStruct(null, "bob", null);
        // bob's only Full session has ended, so his presence is computed as Offline.
        carol.GetAccountStatus(status);
        assertEquals(PresenceStatus.Offline, status.status);
    }

    // Contact and group events become the matching broadcasts, groups and a forward to several
    // recipients with their struct; other codes send nothing
    @Test
    public void serverEventsMapToBroadcasts() {
        // No Initialize or session is made: the handlers are called directly, as the event loop
        // would call them.
        ServerClient client = new ServerClient(app);
        // Clears broadcasts sent earlier in this application, so the indices below count from this
        // test's first event.
        shadowOf(app).clearBroadcastIntents();
        // Only four of these six contact codes send a broadcast, so the size check fails if an
        // unmapped code starts broadcasting.
        for (long code = 255; code <= 260; code++) {
            client.onContacts(code);
        }
        NotifyGroupStruct group = new NotifyGroupStruct();
        group.group = "sales";
        for (long code = 319; code <= 323; code++) {
            client.onGroups(group, code);
        }
        // 330 is outside the group codes and must send nothing.
        client.onGroups(group, 330);
        MessageStruct forwarded = new MessageStruct();
        forwarded.message = "fyi";
        client.onMessageMultipleForward(forwarded);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String[] expected = {Constants.EVENT_CONTACTS_CHANGED, Constants.EVENT_CONTACTS_NEED_TO_BE_REBUILT,
                Constants.EVENT_CONTACTS_ADDED, Constants.EVENT_CONTACTS_REBUILT,
                Constants.EVENT_GROUP_ADDED, Constants.EVENT_GROUP_CHANGED, Constants.EVENT_GROUP_REMOVED,
                Constants.EVENT_MESSAGE_FORWARD_MULTIPLE};
        assertEquals(expected.length, sent.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sent.get(i).getAction());
            // Each broadcast is limited to the app's own package.
            assertEquals(app.getPackageName(), sent.get(i).getPackage());
        }
        // Indices 4 to 6 are the three group broadcasts, and each carries the NotifyGroupStruct
        // under its class's canonical name.
        for (int i = 4; i < 7; i++) {
            NotifyGroupStruct attached = sent.get(i).getParcelableExtra(NotifyGroupStruct.class.getCanonicalName());
            assertEquals("sales", attached.group);
        }
        assertEquals("fyi", sent.get(7).<MessageStruct>getParcelableExtra(MessageStruct.class.getCanonicalName()).message);
    }
}
