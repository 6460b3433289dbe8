/*
 * Runs the messenger's main screen: login, contacts and messages tabs whose fragments stay in the
 * fragment manager and are only shown or hidden, plus a broadcast receiver that reacts to the
 * client service's connection and message broadcasts. onCreate starts and binds ClientService
 * through the shared App object, builds the tabs or reattaches them after recreation, registers
 * the receiver, and may open a conversation named in the launching intent. Conversations open in
 * the contacts fragment's child ConversationFragment when one exists, otherwise in a
 * ConversationActivity started with request code 1, whose RESULT_OK result leads to confirmExit.
 * The login tab is removed once connected and put back at position 0 when the connection closes.
 */
package com.meldelio.bopup.messenger;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.settings.contacts.ChatListener;
import app.settings.contacts.Contact;
import app.settings.contacts.ConversationEntry;
import app.settings.contacts.AboutFragment;
import app.settings.contacts.ContactListFragment;
import app.settings.contacts.LoginFragment;
import app.settings.contacts.SetPasswordFragment;
import app.settings.contacts.TodayMessagesFragment;

import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.PresenceStatus;

import util.text.name.format.NameFormatter;

/**
 * Implements ChatListener, which is where openConversation and onMessageSelected come from, so
 * fragments can hand conversation requests to this activity.
 */
public class MainActivity extends AppCompatActivity implements ChatListener {
    // For connection monitoring
    public BroadcastReceiver connectionReceiver;

    // Tabs
    public ActionBar.Tab loginTab;
    /**
     * messagesTab and contactsTab are created on every path through onCreate; loginTab stays null
     * when the activity starts while connected or connecting, and is then created lazily by the
     * receiver.
     */
    public ActionBar.Tab messagesTab;
    public ActionBar.Tab contactsTab;

    /**
     * Set from getApplication() in onCreate; holds the service intent, the service binding, the
     * connection flags and a reference to any open ConversationActivity.
     */
    public App app;
    /**
     * On a fresh start these are new instances; after recreation they are looked up by tab-title
     * tag, so any fragment that was never added (login, when started connected) comes back null.
     */
    public LoginFragment loginFragment;
    public TodayMessagesFragment messagesFragment;
    public ContactListFragment contactsFragment;

    /**
     * Only read during recreation, where it decides whether the login tab is rebuilt; filled from
     * the "isConnectedPreviously" key written in onSaveInstanceState.
     */
    public boolean wasConnected = false;

    // Stops the client service and quits the app;
    // while connected, the user is asked first
    public final void confirmExit() {
        // While connected the user must confirm in a dialog; "no" passes a null listener, so the
        // dialog just closes and nothing stops. When not connected the app quits straight away.
        if (app.isConnected()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.exit_title)
                    .setMessage(R.string.exit_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // clientService is null until the binding completes, so the session is
                            // closed only when the service is actually bound.
                            if (app.clientService != null) {
                                app.clientService.closeSession();
                            }

                            // Stops the service that onCreate started through the application
                            // context; the same shutdown steps run in the disconnected branch
                            // below.
                            app.stopService(app.serviceIntent);

                            // finishAndRemoveTask exists from API 21 (Lollipop) and also drops the
                            // task from recents; older platforms fall back to plain finish().
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask();
                            }
                            else {
                                finish();
                            }

                            // Ends the whole process after the activity finishes, so no other
                            // component of the app keeps running.
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        else {
            // Not connected: no session to close, so the service is stopped and the app quits
            // without asking.
            app.stopService(app.serviceIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
            else {
                finish();
            }

            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the AppCompat action
        // bar would not pick it up.
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);


        app = (App) getApplication();
        // Cleared every time this activity is created, including recreation after a configuration
        // change.
        app.ready = false;

        // Always explicitly initialize the preferences
        PreferenceManager.setDefaultValues(this, R.xml.pref_simple, false);


        // Intent used to start and bind the client service
        app.serviceIntent = new Intent(this, ClientService.class);


        // See if the service is already running
        boolean isServiceRunning = false;
        // Scans running services by class name; on newer platforms getRunningServices reports only
        // the caller's own services, which is enough here since only ClientService is looked for.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (ClientService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
                break;
            }
        }
        // A non-null static ClientService.instance also counts as running, which covers cases the
        // scan above does not report.
        if (!isServiceRunning && ClientService.instance != null) {
            isServiceRunning = true;
        }

        // Start the service if it's not already started
        if (!isServiceRunning) {
            // Starting the service, not just binding it, keeps it alive after every client
            // unbinds; only the stopService calls in confirmExit end it.
            app.startService(app.serviceIntent);
        }


        // Bind to the service
        try {
            // Binding goes through the application context, so it is not tied to this activity's
            // lifetime; app.serviceConnection receives the binder, and until then
            // app.clientService may still be null.
            app.bindService(app.serviceIntent, app.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex) { }


        // Restore the connection state saved in onSaveInstanceState
        if (savedInstanceState != null) {
            // The "isRunPreviously" flag stored beside this key is written but never read in this
            // class.
            wasConnected = savedInstanceState.getBoolean("isConnectedPreviously");

        }


        // Set up the action bar for tabs
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs are not restored with the saved state, so both branches below rebuild them when the
        // action bar has none.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);


        // A fresh start?
        if (savedInstanceState == null) {

            // Create tabs & corresponding fragments
            loginFragment = new LoginFragment();
            // Each fragment is added to the container, hidden, by its TabListener, tagged with the
            // tab's title string; that tag is how recreation and the receiver find the fragments
            // again.
            messagesFragment = new TodayMessagesFragment();
            contactsFragment = new ContactListFragment();


            // Create login tab
            if ((!app.isConnected() && !app.isConnecting())){
                // The login tab is built only when neither connected nor connecting; otherwise the
                // login fragment is never added, and findFragmentByTag later returns null for it.
                loginTab = getSupportActionBar().newTab();
                loginTab.setText(R.string.tab_login);
                loginTab.setTabListener(new TabListener(loginFragment, getResources().getString(R.string.tab_login)));
                getSupportActionBar().addTab(loginTab);
            }


            // Create contacts tab
            contactsTab = getSupportActionBar().newTab();
            // Tabs are added as login (if present), contacts, messages; the receiver's check for a
            // tab count of 3 depends on this order and count.
            contactsTab.setText(R.string.tab_contacts);
            contactsTab.setTabListener(new TabListener(contactsFragment, getResources().getString(R.string.tab_contacts)));
            getSupportActionBar().addTab(contactsTab);


            // Create messages tab
            messagesTab = getSupportActionBar().newTab();
            messagesTab.setText(R.string.tab_messages);
            messagesTab.setTabListener(new TabListener(messagesFragment, getResources().getString(R.string.tab_messages)));
            getSupportActionBar().addTab(messagesTab);
        }

        // Restoring: find the existing fragments
        else {
            // The cast targets must match the classes the fresh-start branch added under these
            // tags; a tag that was never added yields null.
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_login));
            contactsFragment = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_contacts));
            messagesFragment = (TodayMessagesFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_messages));


            // No tabs yet?
            if (getSupportActionBar().getTabCount() == 0) {

                // Create login tab
                if (!wasConnected) {
                    // TabListener reuses a fragment already in the manager under the login tag, so
                    // the rebuilt tab attaches to the restored fragment instead of adding a second
                    // one.
                    loginTab = getSupportActionBar().newTab();
                    loginTab.setText(R.string.tab_login);
                    loginTab.setTabListener(new TabListener(loginFragment, getResources().getString(R.string.tab_login)));
                    getSupportActionBar().addTab(loginTab);
                }
                else if (loginFragment != null){
                    // When connected before recreation no login tab is rebuilt, but the restored
                    // login fragment is hidden so it does not stay visible in the container.
                    FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
                    ftrans.hide(loginFragment);
                    ftrans.commit();
                }


                // Create contacts tab
                contactsTab = getSupportActionBar().newTab();
                // Contacts and messages tabs are rebuilt in the same order as on a fresh start,
                // keeping the tab count of 3 that the receiver checks.
                contactsTab.setText(R.string.tab_contacts);
                contactsTab.setTabListener(new TabListener(contactsFragment, getResources().getString(R.string.tab_contacts)));
                getSupportActionBar().addTab(contactsTab);


                // Create messages tab
                messagesTab = getSupportActionBar().newTab();
                messagesTab.setText(R.string.tab_messages);
                messagesTab.setTabListener(new TabListener(messagesFragment, getResources().getString(R.string.tab_messages)));
                getSupportActionBar().addTab(messagesTab);
            }
        }


        // For connection monitoring
        connectionReceiver = new BroadcastReceiver() {
            // Dispatches on the action string. Only "connection opened" and "connected to service"
            // fall through to app.updateConnectionState at the end; every other branch returns
            // early.
            @Override
            public void onReceive(final Context context, Intent intent) {

                // Connection opened?
                if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.opened")) {
                    // Drop the login tab once connected
                    if (app.isConnected()) {
                        // A count of 3 means the login tab is still present next to contacts and
                        // messages; checking it stops a second removal when both "opened" and
                        // "connected to service" arrive.
                        if (loginTab != null && getSupportActionBar().getTabCount() == 3) {
                            getSupportActionBar().removeTab(loginTab);
                        }
                    }
                }

                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.closedasexisting.342")) {
                    // Still reconnecting; nothing to show (ClientService closes the session itself)
                    if (app.isConnecting()) {
                        // While a reconnect is in progress the tabs are left as they are, so the
                        // login tab does not flicker back in.
                        return;
                    }

                    // loginTab is null when the activity started while connected, so the tab is
                    // created here the first time a close arrives.
                    if (loginTab == null) {
                        loginTab = getSupportActionBar().newTab();
                        loginTab.setText(R.string.tab_login);
                        loginTab.setTabListener(new TabListener(loginFragment, getResources().getString(R.string.tab_login)));
                    }

                    // INVALID_POSITION means the tab is not in the action bar. For example, tabs
                    // [contacts, messages] become [login, contacts, messages], and the login tab
                    // is selected.
                    if (loginTab.getPosition() == ActionBar.Tab.INVALID_POSITION) {
                        getSupportActionBar().addTab(loginTab, 0, true);
                    }

                    return;
                }
                // Connection closed?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.closed.340")) {
                    // Still reconnecting; nothing to show (ClientService closes the session itself)
                    if (app.isConnecting()) {
                        return;
                    }

                    // Bring back the login tab
                    if (loginTab == null) {
                        // Same lazy creation as for the "closed as existing" action above; this is
                        // also the action the Disconnect menu item broadcasts.
                        loginTab = getSupportActionBar().newTab();
                        loginTab.setText(R.string.tab_login);
                        loginTab.setTabListener(new TabListener(loginFragment, getResources().getString(R.string.tab_login)));
                    }

                    // Re-adding only when absent keeps repeated close broadcasts from inserting
                    // the login tab twice.
                    if (loginTab.getPosition() == ActionBar.Tab.INVALID_POSITION) {
                        getSupportActionBar().addTab(loginTab, 0, true);
                    }

                    return;
                }

                // Server asks for a new password?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.account.passwordreset.350")) {
                    // A new dialog fragment, tagged "setpassword", is created and shown for every
                    // such broadcast.
                    SetPasswordFragment setPassFragment = new SetPasswordFragment();
                    setPassFragment.show(getSupportFragmentManager(), "setpassword");
                    return;
                }

                // Received a new message?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.new.250")) {
                    // The message travels as a Parcelable extra keyed by MessageStruct's canonical
                    // class name; when it is missing, the branch does nothing and returns.
                    MessageStruct message = intent.getParcelableExtra(MessageStruct.class.getCanonicalName());
                    if (message != null) {
                        // Already in the contacts list?
                        boolean inCLV = true; // (for short)
                        // Messages whose sender is the user's own account count as listed; other
                        // senders are looked up among the app's entries of kind 3 and then among
                        // the service's strangers.
                        if (!message.sender.equals(app.userAccount)) {
                            inCLV = app.hasEntry(3, message.sender);
                            if (!inCLV && app.clientService != null)
                                inCLV = app.clientService.strangers.contains(3, message.sender);
                        }

                        // If the message is from a stranger, then make an entry in the
                        // contacts list
                        if (!inCLV) {
                            // An unlisted sender becomes an Offline ContactStruct built from the
                            // sender's account and names.
                            ContactStruct cs = new ContactStruct(PresenceStatus.Offline,
                                                                 message.sender,
                                                                 message.senderFirstName,
                                                                 message.senderLastName);

                            // Display the new stranger on the contact listing
                            ContactListFragment listFragment = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_contacts));
                            if (listFragment != null) {
                                Contact c = new Contact(cs);
                                // The header entry is added once, at the current end of the list;
                                // -1 means none yet. Example: itemCount 5 gives a header at index
                                // 5, then itemCount 6, the stranger at index 6 and itemCount 7.
                                if (c.kind == 3) {
                                    if (listFragment.nonContactHeaderPosition == -1) {
                                        Contact header = new Contact();
                                        listFragment.items.add(header);
                                        listFragment.nonContactHeaderPosition = listFragment.itemCount++;
                                    }

                                    // A clone is stored, so the list entry does not share the
                                    // Contact object built just above.
                                    listFragment.items.add(c.clone());
                                    listFragment.itemCount++;
                                }

                                listFragment.adapter.notifyDataSetChanged();

                                // The list and the "no contacts" text are toggled as opposites,
                                // based on whether the list is empty after the insert.
                                listFragment.listView.setVisibility(listFragment.items.isEmpty() ? View.GONE : View.VISIBLE);
                                listFragment.noContactsText.setVisibility(listFragment.items.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                        }



                        // Check to see if we're in a conversation window with the sender
                        ConversationFragment cf = null;
                        // Looks for an open conversation fragment in order: inside the contacts
                        // fragment, then in this activity's manager, then in an open
                        // ConversationActivity.
                        ContactListFragment clf = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_contacts));
                        if (clf != null)
                            cf = (ConversationFragment) clf.getChildFragmentManager().findFragmentById(R.id.conversation_fragment);
                        if (cf == null)
                            cf = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation_fragment);
                        if (cf == null && app.conversationActivity != null)
                            cf = (ConversationFragment) app.conversationActivity.getSupportFragmentManager().findFragmentById(R.id.conversation_fragment);

                        // True only when the fragment's type matches and its recipient equals the
                        // sender for User messages or the typeName for other types; an empty
                        // recipient never matches.
                        boolean inConversation = false;

                        if (cf != null && !TextUtils.isEmpty(cf.recipient))
                            if (cf.messageType == message.type)
                                inConversation = cf.recipient.equals(message.type == MessageType.User ? message.sender : message.typeName);



                        // Load the preferences object
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        // Open to the message conversation specified in the notification?
                        // Only do this if:
                        //
                        // 1) It's enabled in preferences.
                        // 2) We're not already in a conversation with the sender.
                        // 3) The message isn't a "News" message.
                        //
                        if (prefs.getBoolean("general_conversation_checkbox", false) && !inConversation && message.type != MessageType.News) {

                            // Get the contact sorting preferences
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // prefs now points at the default preferences through the application
                            // context; the sound and vibrate checks further down read this same
                            // object.
                            String contactSort = prefs.getString("contacts_sorting_listbox", "firstName");

                            // Stays empty for non-User messages, which are passed on without a
                            // title.
                            String displayName = "";

                            if (message.type == MessageType.User) {
                                // The sorting preference picks the name format; any value other
                                // than "firstName" or "lastName" falls back to the bare account
                                // name.
                                if (contactSort.equals("firstName"))
                                    displayName = NameFormatter.formatFirstLast(message.sender, message.senderFirstName, message.senderLastName);
                                else if (contactSort.equals("lastName"))
                                    displayName = NameFormatter.formatLastFirst(message.sender, message.senderFirstName, message.senderLastName);
                                else
                                    displayName = message.sender;
                            }



                            // If we have an existing conversation fragment, just set the parameters,
                            // change the tab and load the messages
                            if (cf != null) {
                                // Just to double-make sure, let's make sure we're set to the
                                // contacts tab
                                ActionBar.Tab currentTab = getSupportActionBar().getSelectedTab();
                                // If switching to the contacts tab throws IllegalStateException,
                                // the tab that was selected before is selected again, and a second
                                // failure is ignored.
                                try {
                                    if (!currentTab.equals(contactsTab))
                                        getSupportActionBar().selectTab(contactsTab);
                                }

                                catch (IllegalStateException ex) {
                                    try {
                                        getSupportActionBar().selectTab(currentTab);
                                    }
                                    catch (IllegalStateException isx) { }
                                }


                                // An open ConversationActivity takes priority; otherwise the
                                // inline fragment is updated, with loadMessages last so it reads
                                // the new type and recipient.
                                if (app.conversationActivity != null)
                                    app.conversationActivity.showConversation(message.type, message.type == MessageType.User ? message.sender : message.typeName, displayName, displayName);
                                else if (clf != null) {
                                    clf.selectEntry(message.type, message.type == MessageType.User ? message.sender : message.typeName);
                                    cf.messageType = message.type;
                                    cf.recipient = message.type == MessageType.User ? message.sender : message.typeName;
                                    if (message.type == MessageType.User)
                                        cf.typingSenderName = displayName;
                                    cf.loadMessages();
                                }
                            }

                            // Create and launch a ConversationActivity
                            else {
                                // No fragment was found, so an existing ConversationActivity is
                                // reused or a new one is launched.
                                if (app.conversationActivity != null)
                                    app.conversationActivity.showConversation(message.type, message.type == MessageType.User ? message.sender : message.typeName, displayName, displayName);
                                else {
                                    // TYPE carries the enum's name and NAME the sender or
                                    // typeName; TITLE and DISPLAY are set only for User messages.
                                    // Request code 1 ties the result to onActivityResult.
                                    Intent intent1 = new Intent(context, ConversationActivity.class);
                                    intent1.putExtra("TYPE", message.type.toString());
                                    intent1.putExtra("NAME", message.type == MessageType.User ? message.sender : message.typeName);
                                    if (message.type == MessageType.User) {
                                        intent1.putExtra("TITLE", displayName);
                                        intent1.putExtra("DISPLAY", displayName);
                                    }
                                    startActivityForResult(intent1, 1);
                                }
                            }
                        }

                        // Sound and vibration depend only on inConversation, so they still fire
                        // when the conversation was just opened automatically above.
                        if (!inConversation) {
                            // Play the notification sound?
                            if (prefs.getBoolean("notifications_ringtone_checkbox", false)) {
                                try {
                                    // Any failure fetching or playing the default notification
                                    // ringtone, including a null Ringtone, is printed and the
                                    // handler carries on.
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                                    r.play();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            if (prefs.getBoolean("notifications_vibrate_checkbox", false)) {
                                // Vibrates for 500 ms when the vibrate preference is set.
                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);
                            }
                        }
                    }
                    return;
                }

                // Sent a message?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.forward.400")) {
                    // These actions are in the filter but end here without touching the tabs or
                    // calling updateConnectionState.
                    return;
                }

                // Received a contact status message?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.contact.status.300")) {
                    return;
                }

                // Received a group added notification?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.group.added.320")) {
                    return;
                }

                // Received a group changed notification?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.group.changed.321")) {
                    return;
                }

                // Received a group removed notification?
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.group.removed.322")) {
                    return;
                }

                // Received a ping notification
                else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.ping.341")) {
                    return;
                }

                // Received a connected to service message
                else if (intent.getAction().equals("com.meldelio.bopup.messenger.app.connectedtoservice")) {
                    // Drop the login tab if already connected
                    if (app.isConnected()) {
                        // Same removal as for "connection opened", for the case where the service
                        // connects after the session is already open.
                        if (loginTab != null && getSupportActionBar().getTabCount() == 3) {
                            getSupportActionBar().removeTab(loginTab);
                        }
                    }
                }

                // Any other action needs no handling
                else {
                    // Any other action, including the registered networkconnected and
                    // networkdisconnected actions, ends here.
                    return;
                }

                // Reached only after the "connection opened" and "connected to service" branches.
                app.updateConnectionState();
            }
        };

        // Register our connection filters
        IntentFilter filter = new IntentFilter();
        // Every action the receiver branches on must be listed here, or it is never delivered.
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.opened");
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.closed.340");
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.closedasexisting.342");
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.ping.341");
        filter.addAction("com.meldelio.bopup.broadcast.server.message.new.250");
        filter.addAction("com.meldelio.bopup.broadcast.server.message.forward.400");
        filter.addAction("com.meldelio.bopup.broadcast.server.account.passwordreset.350");
        filter.addAction("com.meldelio.bopup.broadcast.server.contact.status.300");
        filter.addAction("com.meldelio.bopup.broadcast.server.group.added.320");
        filter.addAction("com.meldelio.bopup.broadcast.server.group.changed.321");
        filter.addAction("com.meldelio.bopup.broadcast.server.group.removed.322");
        filter.addAction("com.meldelio.bopup.messenger.app.connectedtoservice");
        filter.addAction("com.meldelio.bopup.messenger.app.networkconnected");
        filter.addAction("com.meldelio.bopup.messenger.app.networkdisconnected");

        // From API 33 (Tiramisu) a context-registered receiver can be declared not exported, so
        // broadcasts from other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(connectionReceiver, filter);
        }


        // Open to a contact?
        try {
            // The launching intent may name a conversation: "News" selects the messages tab,
            // "Group" maps to entry kind 2 and anything else to kind 3.
            Intent intent = getIntent();
            String typeName = intent.getStringExtra("TYPE");
            int type = 0;
            String recipient = intent.getStringExtra("NAME");

            if (!TextUtils.isEmpty(typeName) && !TextUtils.isEmpty(recipient)) {
                if (typeName.equals("News"))
                    type = 0;
                else if (typeName.equals("Group"))
                    type = 2;
                else
                    type = 3;


                // A NullPointerException anywhere in this block, for example from a null contact
                // reaching openConversation, ends it silently.
                if (type != 0) {
                    Contact contact = app.findEntry(type, recipient);
                    openConversation(contact);
                }
                else {
                    getSupportActionBar().selectTab(messagesTab);
                }
            }
        }

        // No recipient passed
        catch (NullPointerException ex) { /* eat it */ }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picks one of two menus depending on whether the app is connected when the menu is
        // created.
        getMenuInflater().inflate(app.isConnected() ? R.menu.activity_main_connected : R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the session and then broadcasts the "closed" action, so the receiver brings back
        // the login tab. With no return here, the call falls through to
        // super.onOptionsItemSelected.
        if (item.getItemId() == R.id.menu_disconnect) {
            if (app.clientService != null) {
                app.clientService.closeSession();
            }

            Intent intent = new Intent("com.meldelio.bopup.broadcast.server.connection.closed.340");
            // Sent through the application context with no target package; this app's own
            // not-exported receiver still gets it.
            getApplicationContext().sendBroadcast(intent);
        }

        else if (item.getItemId() == R.id.menu_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        }

        else if (item.getItemId() == R.id.menu_about) {
            // Shown as a dialog fragment tagged "about".
            AboutFragment aboutFragment = new AboutFragment();
            aboutFragment.show(getSupportFragmentManager(), "about");
            return true;
        }

        else if (item.getItemId() == R.id.menu_quit) {
            // Quit goes through the same confirmation and shutdown path that onActivityResult
            // uses.
            confirmExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openConversation(Contact contact) {
        // If we have an existing conversation fragment, just set the parameters
        // and load the messages
        ContactListFragment clf = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_contacts));

        // Unlike the receiver, this looks for the conversation fragment only inside the contacts
        // fragment's child manager.
        ConversationFragment cf = null;
        if (clf != null)
            cf = (ConversationFragment) clf.getChildFragmentManager().findFragmentById(R.id.conversation_fragment);

        // Load the preferences object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Get the contact sorting preferences
        String contactSort = prefs.getString("contacts_sorting_listbox", "firstName");


        // Only kind 3 entries, which carry a contactStruct, get a display name; kind 2 entries
        // carry a groupStruct and need none.
        String displayName = "";

        if (contact.kind == 3) {
            if (contactSort.equals("firstName"))
                displayName = NameFormatter.contactFirstLast(contact.contactStruct);
            else if (contactSort.equals("lastName"))
                displayName = NameFormatter.contactLastFirst(contact.contactStruct);
            else
                displayName = contact.contactStruct.account;
        }


        // Entries of kinds other than 2 or 3 leave the fragment's fields unchanged, but the
        // messages are still reloaded.
        if (cf != null) {
            if (contact.kind == 2) {
                cf.messageType = MessageType.Group;
                cf.recipient = contact.groupStruct.group;
            }
            else if (contact.kind == 3) {
                cf.messageType = MessageType.User;
                cf.recipient = contact.contactStruct.account;
                cf.typingSenderName = displayName;
            }
            // The contacts fragment is looked up again by the same tag so its selection highlights
            // the opened entry before the messages load.
            clf = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_contacts));
            if (clf != null)
                clf.selectEntry(contact.kind == 3 ? MessageType.User : MessageType.Group,
                      contact.kind == 3 ? contact.contactStruct.account : contact.groupStruct.group);
            cf.loadMessages();
        }

        // Create and launch a ConversationActivity
        else {
            // Stays null for entries of kinds other than 2 or 3, so nothing is launched for them.
            Intent intent = null;
            if (contact.kind == 2) {
                intent = new Intent(this, ConversationActivity.class);
                intent.putExtra("TYPE", "Group");
                intent.putExtra("NAME", contact.groupStruct.group);
            }
            else if (contact.kind == 3) {
                intent = new Intent(this, ConversationActivity.class);
                intent.putExtra("TYPE", "User");
                intent.putExtra("NAME", contact.contactStruct.account);
                intent.putExtra("TITLE", displayName);
                intent.putExtra("DISPLAY", displayName);
            }

            if (intent != null)
                startActivityForResult(intent, 1);
        }
    }

    // Opens the conversation that the entry belongs to
    @Override
    public void onMessageSelected(ConversationEntry entry) {
        // News messages are not opened in a conversation
        if (entry.data.type == MessageType.News)
            return;

        // Without the contacts fragment the selection is dropped, even though the
        // ConversationActivity path below would not need it.
        ContactListFragment clf = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_contacts));

        if (clf == null)
            return;

        // Load the preferences object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Get the contact sorting preferences
        String contactSort = prefs.getString("contacts_sorting_listbox", "firstName");

        // Built the same way as in the receiver: the sorting preference picks the format and
        // non-User entries keep an empty name.
        String displayName = "";

        if (entry.data.type == MessageType.User) {
            if (contactSort.equals("firstName"))
                displayName = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);
            else if (contactSort.equals("lastName"))
                displayName = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);
            else
                displayName = entry.data.sender;
        }

        // Get the conversation fragment and set data and messages
        ConversationFragment cf = (ConversationFragment) clf.getChildFragmentManager().findFragmentById(R.id.conversation_fragment);
        // Switches to the contacts tab first so the inline conversation is visible, then sets the
        // fields, and loads messages last.
        if (cf != null) {
            getSupportActionBar().selectTab(contactsTab);
            cf.messageType = entry.data.type;
            cf.recipient = entry.data.type == MessageType.User ? entry.data.sender : entry.data.typeName;
            if (entry.data.type == MessageType.User)
                cf.typingSenderName = displayName;
            clf.selectEntry(entry.data.type, entry.data.type == MessageType.User ? entry.data.sender : entry.data.typeName);
            cf.loadMessages();
        }
        else {
            // The extras match those the receiver builds, so ConversationActivity gets the same
            // TYPE, NAME, TITLE and DISPLAY in every launch path.
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("TYPE", entry.data.type.toString());
            intent.putExtra("NAME", entry.data.type == MessageType.User ? entry.data.sender : entry.data.typeName);
            if (entry.data.type == MessageType.User) {
                intent.putExtra("TITLE", displayName);
                intent.putExtra("DISPLAY", displayName);
            }
            startActivityForResult(intent, 1);
        }
    }

    /**
     * All three launch sites use request code 1; any other code or a result other than RESULT_OK
     * is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A conversation finished with RESULT_OK: quit the app
        if (requestCode == 1 && resultCode == RESULT_OK)
            confirmExit();
    }

    /**
     * Each tab owns one fragment that is added once to fragment_container under the tab's title as
     * tag; selection then only shows or hides it, never replaces or removes it.
     */
    public class TabListener implements ActionBar.TabListener {
        /**
         * Either the fragment passed in or one already in the manager under the same tag, which
         * takes priority.
         */
        public Fragment fragment;

        public TabListener(Fragment fragment, String title) {
            // After recreation the manager already holds a fragment with this tag; it is reused
            // and hidden, and the fragment passed in is discarded.
            Fragment culledFragment = getSupportFragmentManager().findFragmentByTag(title);
            if (culledFragment != null) {
                this.fragment = culledFragment;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // fade transition
                ft.hide(culledFragment);
                ft.commit();
            }
            else {
                // New fragments start hidden. When the first tab is added the action bar selects
                // it, and onTabSelected shows its fragment.
                this.fragment = fragment;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // fade transition
                ft.add(R.id.fragment_container, fragment, title);
                ft.hide(fragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The action bar supplies this transaction and commits it, so it must not be committed
            // here.
            ft.show(fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.hide(fragment);
        }

        /**
         * Selecting the current tab again changes nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Registered in onCreate and removed only here, so the receiver keeps handling broadcasts
        // while the activity is paused or in the background.
        this.unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("isRunPreviously", true);
        // Read back in onCreate as wasConnected, which decides whether the login tab is rebuilt
        // after recreation.
        savedInstanceState.putBoolean("isConnectedPreviously", app.isConnected());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The app's timer runs from pause until the next resume, when stopTimer cancels it.
        app.startTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notifications are cancelled on resume only while the app's inBackground flag is set.
        if (app.inBackground)
            app.cancelNotifications();

        app.stopTimer();
    }
}
