/*
 * Checks how the app loses a session and gets one back: by the Disconnect menu, by the service
 * being destroyed, by the server closing or replacing the session, and by network callbacks. Each
 * test logs in through ContactsTest.login and triggers the end. It then polls with Host.waitFor
 * until loggedOut holds or the contacts reappear, since these changes happen off the test thread.
 * Holding ChatServer's lock keeps the ending session's event thread from finishing, so the app
 * must update its state without waiting for that thread.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.PowerManager;

import com.meldelio.bopup.types.ContactListStruct;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import stub.ChatServer;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Logged out needs three things together: App reports no connection, the tabs show Login first
     * and selected, and the contacts list is empty. A check on only one would pass while the
     * others still show the old session.
     */
    static boolean loggedOut(MainActivity activity) {
        return !activity.app.isConnected() && StartTest.tabs(activity).equals("*Login Contacts Messages")
                && activity.contactsFragment.itemCount == 0;
    }

    // Disconnect in the menu ends the session on the server and brings the Login tab back, once
    @Test
    public void disconnectBringsLoginBack() {
        MainActivity activity = ContactsTest.login();
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        assertTrue(Host.waitFor(() -> loggedOut(activity)));
        // A call that needs a session must fail afterwards, which proves the session was closed on
        // the server and not only in the UI.
        assertEquals(120, activity.app.clientService.serverClient.GetContactList(new ContactListStruct()));
        // A late close event arrives after the logout; 340 is the server's closed code. The tabs
        // must stay as they are, without a second Login tab.
        activity.sendBroadcast(new Intent("com.meldelio.bopup.broadcast.server.connection.closed.340"));
        Host.idle();
        assertEquals("*Login Contacts Messages", StartTest.tabs(activity));
    }

    // The service destroyed with a session open ends that session and releases the wake lock
    @Test
    public void destroyedServiceClosesSession() {
        MainActivity activity = ContactsTest.login();
        // The service and its wake lock are captured before destroy, because the checks read them
        // afterwards.
        ClientService service = Host.service.get();
        PowerManager.WakeLock lock = service.wakeLock;
        Host.service.destroy();
        assertFalse(lock.isHeld());
        assertEquals(120, service.serverClient.GetContactList(new ContactListStruct()));
    }

    // The server ends the session while that session's event thread, as a slow one might, is still
    // winding down: it waits for the server's lock in StopService meanwhile
    static void serverEnds(Runnable end) {
        MainActivity activity = ContactsTest.login();
        // The lock is held until the logout is seen. So the app must show the logout while the
        // ending session's thread is still stuck on the server.
        synchronized (ChatServer.get()) {
            end.run();
            assertTrue(Host.waitFor(() -> loggedOut(activity)));
        }
    }

    // The server closing the session brings the Login tab back
    @Test
    public void serverClosingBringsLoginBack() {
        // ChatServer queues 340 on alice's sessions and ends them.
        serverEnds(() -> ChatServer.get().closeSession("alice"));
    }

    // Another login taking the session over brings the Login tab back
    @Test
    public void takeoverBringsLoginBack() {
        // In ChatServer a Full login of the same account ends the older Full session with 342.
        serverEnds(() -> ContactsTest.other("alice", "alice123"));
    }

    // Losing the network closes the session and clears the contacts; its return connects again
    @Test
    public void networkLossClosesAndReturnReconnects() throws InterruptedException {
        MainActivity activity = ContactsTest.login();
        ClientService service = Host.service.get();
        // Kept so the test can later wait for the lost session's event thread to end.
        ExecutorService lost = service.executor;
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // onLost runs on this thread, so isConnected is already false on return, while the contact
        // list empties later, hence the waitFor.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        assertFalse(activity.app.isConnected());
        assertEquals(120, service.serverClient.GetContactList(new ContactListStruct()));
        assertTrue(Host.waitFor(() -> service.contacts.items.isEmpty() && activity.contactsFragment.itemCount == 0));
        // The lost session's event thread has ended by the time the network returns
        lost.shutdown();
        // shutdown lets the running task finish; awaitTermination fails the test if it still runs
        // after ten seconds.
        assertTrue(lost.awaitTermination(10, TimeUnit.SECONDS));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        // The four rows return only once a new session is open and its contact list has been read.
        assertTrue(Host.waitFor(() -> activity.contactsFragment.itemCount == 4));
        assertTrue(activity.app.isConnected());
        assertEquals("*Contacts Messages", StartTest.tabs(activity));
    }

    // Losing one of two networks connects again through the other; a loss while closed
    // is followed by a connection when the network returns
    @Test
    public void networkSwitchAndReturnWhileClosedReconnect() throws InterruptedException {
        MainActivity activity = ContactsTest.login();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Two distinct networks let the app tell which one was lost: losing wifi while cell stays
        // available must reconnect through cell instead of logging out.
        Network wifi = ShadowNetwork.newInstance(1);
        Network cell = ShadowNetwork.newInstance(2);
        ExecutorService lost = Host.service.get().executor;
        // The lost session's event thread, a slow one, ends only after the new session has opened
        synchronized (ChatServer.get()) {
            // With the lock held, the old session's thread cannot finish before these callbacks
            // return, so the new session opens while that thread is still alive.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(wifi);
                callback.onAvailable(cell);
                callback.onLost(wifi);
            }
        }
        assertTrue(lost.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(Host.waitFor(() -> activity.app.isConnected() && activity.contactsFragment.itemCount == 4));
        // A menu disconnect first, so the loss below arrives with no session open.
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        assertTrue(Host.waitFor(() -> loggedOut(activity)));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cell);
            callback.onAvailable(cell);
        }
        assertTrue(Host.waitFor(() -> activity.app.isConnected() && activity.contactsFragment.itemCount == 4));
    }
}
