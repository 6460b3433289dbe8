/*
 * Runs a foreground Android service that keeps one messaging session open with the server through
 * ServerClient and mirrors server events into in-memory state. connect reads stored credentials,
 * initializes the client, opens a session and loads groups, contacts, account and license details.
 * openSession starts SessionRunnable on a fresh single-thread executor and takes a wake lock, and
 * closeSession ends both. Server events arrive as app broadcasts that update the contact roster,
 * the stranger roster and the message store, while network events drive reconnects and teardowns
 * through the shared flags sessionOpen, connecting and networkAvailable.
 */
package com.meldelio.bopup.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import app.settings.contacts.ClientState;
import app.settings.contacts.Contact;
import app.settings.contacts.ContactRoster;
import app.settings.contacts.ConversationEntry;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.Constants;
import com.meldelio.bopup.types.ContactListStruct;
import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.GroupStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.NotifyGroupStruct;
import com.meldelio.bopup.types.OuStruct;
import com.meldelio.bopup.types.PresenceStatus;
import com.meldelio.bopup.types.SingleValuesStruct;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.text.name.format.NameFormatter;

public class ClientService extends Service {
	/**
	 * Returned from onBind, so bound clients in the same process reach the service object directly
	 * through getService.
	 */
	public class LocalBinder extends Binder {
		public ClientService getService() {
			return ClientService.this;
		}
	}

	/**
	 * Runs ServerClient.StartService and then StopService on the session's executor thread, and
	 * clears sessionOpen once they return.
	 */
	public class SessionRunnable implements Runnable {
		public void run() {
			// openSession assigns executor before calling execute, so this captures the executor
			// of the session this run serves.
			ExecutorService own = executor;
			serverClient.StartService();
			serverClient.StopService();

			// A session opened since then stays open
			if (executor == own)
				sessionOpen = false;
		}
	}

	public App app;
	public Context context;

	public BroadcastReceiver messageReceiver;
	public BroadcastReceiver networkReceiver;
	public ConnectivityManager.NetworkCallback networkCallback;
	
	public PowerManager.WakeLock wakeLock;
	public SessionRunnable sessionRunnable;
	public ExecutorService executor;

	public LocalBinder binder = new ClientService.LocalBinder();

	/**
	 * Set when a network event starts a reconnect or a teardown, and cleared when openSession
	 * succeeds or closeSession runs.
	 */
	public boolean connecting;
	public boolean sessionOpen;
	/**
	 * Guards the network handlers so that repeated availability events start only one connect
	 * until the network is reported lost again.
	 */
	public boolean networkAvailable;
	/**
	 * Networks reported by the callback and not yet lost; onLost picks one of them to reconnect
	 * through.
	 */
	public Set<Network> networks = new HashSet<Network>();

	public long sessionFlags;

	public ServerClient serverClient;
	public ClientState messageStore;

	public ContactRoster contacts;
	/**
	 * Senders of incoming messages who are not in contacts; loadContacts drops any that later
	 * appear as roster contacts.
	 */
	public ContactRoster strangers;

	public String accountName;
	public String accountDisplayName;

	public String licenseId;
	public String licenseExpiration;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is live.
	 */
	public static ClientService instance = null;

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onCreate() {
		super.onCreate();
		instance = this;
		app = (App)getApplication();
		context = getApplicationContext();
		Notification notification;
		final Notification.Builder builder;
		// From Android O a notification channel must exist before posting; app.startupText serves
		// as both the channel id and its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(app.startupText, app.startupText, NotificationManager.IMPORTANCE_MIN);
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, app.startupText);
			builder.setSmallIcon(R.drawable.ic_launcher);
			notification = builder.build();
		} else {
			builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.ic_launcher);
			// Builder.build exists only from Jelly Bean, so older releases call getNotification
			// instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				notification = builder.getNotification();
			else
				notification = builder.build();
		}
		startForeground(1, notification);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(new Intent(this, HideNotificationService.class));
		}
		// The service starts with no session and no known network, so the first network event
		// triggers the first network-driven connect.
		connecting = false;
		sessionOpen = false;
		networkAvailable = false;
		serverClient = new ServerClient(context);
		messageStore = new ClientState(context);
		contacts = new ContactRoster();
		strangers = new ContactRoster();
		wakeLock = null;
		sessionRunnable = new SessionRunnable();
		messageReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Open, ping and password reset events need no state change in the service.
				if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.opened") || intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.ping.341")) {
					return;
				} if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.closed.340") || intent.getAction().equals("com.meldelio.bopup.broadcast.server.connection.closedasexisting.342")) {
					// A closed or replaced connection ends the session and empties the roster,
					// which loadGroups and loadContacts refill on the next connect.
					closeSession();
					contacts.clear();
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.account.passwordreset.350")) {
					return;
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.new.250")) {
					MessageStruct messageStruct = intent.getParcelableExtra(MessageStruct.class.getCanonicalName());

					if (messageStruct != null) {
						ConversationEntry conversationEntry;
						// Messages sent by the signed-in account are not stored again here, but
						// can still raise a notification below.
						if (!messageStruct.sender.equals(app.userAccount)) {
							conversationEntry = new ConversationEntry(messageStruct);
							messageStore.addEntry(conversationEntry);
							// An unknown sender is kept as an offline stranger so the conversation
							// has a name to show; a sender already in either roster is not added
							// twice.
							if (!contacts.contains(3, messageStruct.sender) && !strangers.contains(3, messageStruct.sender)) {
								ContactStruct contact = new ContactStruct(PresenceStatus.Offline, messageStruct.sender, messageStruct.senderFirstName, messageStruct.senderLastName);
								strangers.addContact(contact);
							}
						}
						// Notifications appear only while the app is in the background; user
						// messages are keyed and titled by sender, other types use typeName for
						// both, e.g. typeName sales gives key sales and title sales.
						if (app.inBackground) {
							String title;
							if (messageStruct.type == MessageType.User)
								title = NameFormatter.formatFirstLast(messageStruct.sender, messageStruct.senderFirstName, messageStruct.senderLastName);
							else
								title = messageStruct.typeName;
							app.notifyMessage(messageStruct.type, messageStruct.type == MessageType.User ? messageStruct.sender : messageStruct.typeName, title, messageStruct.message);
						}
					}
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.forward.400")) {
					MessageStruct messageStruct = intent.getParcelableExtra(MessageStruct.class.getCanonicalName());
					if (messageStruct != null) {
						ConversationEntry conversationEntry;
						// Forwarded messages go into the conversation log as outgoing entries.
						conversationEntry = new ConversationEntry(messageStruct, ConversationEntry.Direction.Outgoing);
						messageStore.addEntry(conversationEntry);
					}
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.contact.status.300")) {
					ContactStruct contactStruct;
					Iterator<Contact> iterator;
					Contact contact;

					contactStruct = intent.getParcelableExtra(ContactStruct.class.getCanonicalName());
					if (contactStruct != null) {
						// Only the first roster contact with the same account gets the new
						// presence status; if none matches, the update is dropped.
						for (iterator = contacts.items.iterator(); iterator.hasNext(); ) {
							contact = iterator.next();
							// kind 3 entries hold a contact
							if (contact.kind == 3 && contact.contactStruct.account.equals(contactStruct.account)) {
								contact.contactStruct.status = contactStruct.status;
								break;
							}
						}
					}
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.group.added.320")) {
					NotifyGroupStruct notifyGroupStruct;
					GroupStruct group;

					notifyGroupStruct = intent.getParcelableExtra(NotifyGroupStruct.class.getCanonicalName());
					if (notifyGroupStruct != null) {
						// Copies the notification's fields into a new GroupStruct, giving the
						// roster an entry of the same shape as those from loadGroups.
						group = new GroupStruct();
						group.group = notifyGroupStruct.group;
						group.description = notifyGroupStruct.description;
						group.permissions = notifyGroupStruct.permissions;
						group.flags = notifyGroupStruct.flags;
						contacts.addGroup(group);
					}
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.group.changed.321")) {
					NotifyGroupStruct notifyGroupStruct;
					Iterator<Contact> iterator;
					Contact contact;

					notifyGroupStruct = intent.getParcelableExtra(NotifyGroupStruct.class.getCanonicalName());
					if (notifyGroupStruct != null) {
						for (iterator = contacts.items.iterator(); iterator.hasNext(); ) {
							contact = iterator.next();
							// kind 2 entries hold a group
							if (contact.kind == 2 && contact.groupStruct.group.equals(notifyGroupStruct.oldGroup)) {
								contact.groupStruct.group = notifyGroupStruct.group;
								contact.groupStruct.description = notifyGroupStruct.description;
								contact.groupStruct.permissions = notifyGroupStruct.permissions;
								contact.groupStruct.flags = notifyGroupStruct.flags;
								break;
							}
						}
					}
				} else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.group.removed.322")) {
					NotifyGroupStruct notifyGroupStruct;

					notifyGroupStruct = intent.getParcelableExtra(NotifyGroupStruct.class.getCanonicalName());
					if (notifyGroupStruct != null) {
						// The group entry is removed by its previous name.
						contacts.remove(2, notifyGroupStruct.oldGroup);
					}
				}
			}
		};
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.connection.opened");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.connection.closed.340");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.connection.closedasexisting.342");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.connection.ping.341");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.message.new.250");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.message.forward.400");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.account.passwordreset.350");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.contact.status.300");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.group.added.320");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.group.changed.321");
		messageFilter.addAction("com.meldelio.bopup.broadcast.server.group.removed.322");
		// From Tiramisu a runtime receiver must declare whether it is exported; a non-exported
		// receiver gets no broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(messageReceiver, messageFilter);
		// Up to Pie the service follows the connectivity broadcast, on later releases a network
		// callback; onDestroy unregisters whichever was chosen by the same test.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			networkReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					// Connected or connecting counts as available; only the change from
					// unavailable starts a connect, and only when no session is open.
					if (netInfo != null && (netInfo.isConnectedOrConnecting() || netInfo.getState() == NetworkInfo.State.CONNECTED)) {
						if (!networkAvailable) {
							networkAvailable = true;
							if (!sessionOpen) {
								connecting = true;
								Intent networkIntent = new Intent("com.meldelio.bopup.messenger.app.networkconnected");
								sendBroadcast(networkIntent);
								connect(null);
							}
						}
					} else {
						// Without an active network the session is torn down: sessionOpen is
						// cleared, connecting set to show a pending reconnect, and the roster
						// emptied.
						networkAvailable = false;
						if (sessionOpen) {
							sessionOpen = false;
							closeSession();
							connecting = true;
							contacts.clear();
							Intent networkIntent = new Intent("com.meldelio.bopup.messenger.app.networkdisconnected");
							sendBroadcast(networkIntent);
						}
					}
				}
			};
			IntentFilter networkFilter = new IntentFilter();
			networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkReceiver, networkFilter);
		} else {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			networkCallback = new ConnectivityManager.NetworkCallback() {
				public void onAvailable(Network network) {
					// Every network is recorded, even while a session is open, so onLost can fall
					// back to it.
					networks.add(network);
					if (!networkAvailable) {
						networkAvailable = true;
						if (!sessionOpen) {
							connecting = true;
							Intent networkIntent = new Intent("com.meldelio.bopup.messenger.app.networkconnected");
							sendBroadcast(networkIntent);
							connect(null);
						}
					}
				}
				public void onLost(Network network) {
					networks.remove(network);
					// Any loss clears networkAvailable even if others remain; e.g. with two
					// networks up, losing one closes the session, then onAvailable on the other
					// sees the flag false and reconnects.
					networkAvailable = false;
					if (sessionOpen) {
						sessionOpen = false;
						closeSession();
						connecting = true;
						contacts.clear();
						Intent networkIntent = new Intent("com.meldelio.bopup.messenger.app.networkdisconnected");
						sendBroadcast(networkIntent);
					}
					// Another network is still there: connect again through it
					if (!networks.isEmpty())
						onAvailable(networks.iterator().next());
				}
			};
			// A request built with no extra criteria is used, so the callback follows every
			// network matching the builder's default capabilities.
			cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
		}
	}

	/**
	 * Closes the session before releasing the receivers and the callback that onCreate registered.
	 */
	public void onDestroy() {
		super.onDestroy();
		closeSession();
		unregisterReceiver(messageReceiver);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			unregisterReceiver(networkReceiver);
		else {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			cm.unregisterNetworkCallback(networkCallback);
		}
		instance = null;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Every start command tries to connect; START_STICKY lets the system recreate the service and
	 * call this with a null intent, which then connects from stored settings only.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		connect(intent);
		return Service.START_STICKY;
	}

	/**
	 * Returns 0 once a session is open and the initial lists are loaded, otherwise a ServerClient
	 * error code, or Constants.ERROR_UNKNOWN when settings are incomplete and no autorun flag is
	 * set.
	 */
	public final long connect(Intent intent) {
		long result;
		String serverAddr = null, serverAccount = null, serverPass = null;
		String appVersion = null;
		ClientType clientType = ClientType.Full;

		SharedPreferences settings = context.getSharedPreferences("bopup", Context.MODE_PRIVATE);
		serverAddr = settings.getString("server", "");
		serverAccount = settings.getString("account", "");
		serverPass = settings.getString("password", "");
		// An autorun intent attempts a connect even if some stored settings are empty; otherwise
		// server, account and password must all be set.
		if ((intent != null && intent.getBooleanExtra("autorun", false)) || ((!TextUtils.isEmpty(serverAddr)) && (!TextUtils.isEmpty(serverAccount)) && (!TextUtils.isEmpty(serverPass)))) {
			try {
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// Without package info, the version string is the SDK version followed by a fixed
				// suffix.
				appVersion = serverClient.GetSDKVersion() + ".221225";
			}
			// A non-zero result skips login and goes straight to the error message below.
			result = serverClient.Initialize(serverAddr, (short)0, clientType, appVersion);
			if (result == 0) {
				AuthenticationMode auth = AuthenticationMode.Password;
				int loginCount = 0;
				// error 123 is retried, four attempts in all
				while (true) {
					result = openSession(auth, serverAccount, serverPass, null);
					if (result == 0) {
						// App groups and cache are cleared before the lists reload, and the opened
						// broadcast is sent only after loading; the load results themselves are
						// not checked.
						app.userAccount = serverAccount;
						app.clearGroups();
						app.clearCache();
						loadGroups();
						loadContacts();
						loadAccountInfo();
						loadLicenseInfo();
						Intent messageIntent = new Intent("com.meldelio.bopup.broadcast.server.connection.opened");
						sendBroadcast(messageIntent);
						return result;
					}
					// Any other error stops retrying and is reported through
					// NameFormatter.errorMessage; after the fourth password failure loginCount is
					// 3, so the method returns without that report.
					if (result != Constants.ERROR_AUTHENTICATION_PASSWORD)
						break;
					auth = AuthenticationMode.Password;
					if (loginCount >= 3)
						return result;
					loginCount++;
				}
			}
			NameFormatter.errorMessage(context, result);
		} else {
			result = Constants.ERROR_UNKNOWN;
		}
		return result;
	}

	/**
	 * Reads the display name and account name into builders; an empty result or the literal text
	 * null is stored as an empty string.
	 */
	public void loadAccountInfo() {
		StringBuilder displayBuilder;
		StringBuilder accountBuilder;

		displayBuilder = new StringBuilder();
		accountBuilder = new StringBuilder();

		serverClient.GetAccountInformation(0, displayBuilder, accountBuilder);
		accountDisplayName = displayBuilder.length() > 0 && !displayBuilder.toString().equals("null") ? displayBuilder.toString() : "";
		accountName = accountBuilder.length() > 0 && !accountBuilder.toString().equals("null") ? accountBuilder.toString() : "";
	}

	/**
	 * Fetches the list in two calls: GetContactList reports counts, then arrays of that size are
	 * preallocated and filled by EnumContactList; e.g. ouCount 2 and contactsCount 5 give two
	 * OuStruct and five ContactStruct slots, and only the five contacts join the roster.
	 */
	public long loadContacts() {
		ContactListStruct contactListStruct;
		OuStruct outArray[];
		ContactStruct contactArray[];
		long result;

		contactListStruct = new ContactListStruct();

		result = serverClient.GetContactList(contactListStruct);
		// Only these three codes lead to enumeration; when both counts are zero, that code is
		// returned rather than 0.
		if (result == Constants.ERROR_CONTACTS_OK || result == Constants.ERROR_CONTACTS_ADDED || result == Constants.ERROR_CONTACTS_CHANGED) {
			outArray = null;
			contactArray = null;
			if (contactListStruct.ouCount > 0) {
				outArray = new OuStruct[contactListStruct.ouCount];
				for (int i = 0; i < contactListStruct.ouCount; i++)
					outArray[i] = new OuStruct();
			}
			if (contactListStruct.contactsCount > 0) {
				contactArray = new ContactStruct[contactListStruct.contactsCount];
				for (int i = 0; i < contactListStruct.contactsCount; i++)
					contactArray[i] = new ContactStruct();
			}
			if (contactListStruct.ouCount > 0 || contactListStruct.contactsCount > 0) {
				result = serverClient.EnumContactList(outArray, contactArray);
				if (result == 0 && contactArray != null) {
					for (ContactStruct contactStruct : contactArray)
						contacts.addContact(contactStruct);
				}
			}
			// Roster flags come from the list header even when enumeration fails.
			contacts.flags = contactListStruct.flags;
			for ( Contact contact : contacts.items) {
				// Strangers who are now roster contacts are dropped from the stranger roster, so a
				// sender is not listed twice.
				if (contact.kind == 3) {
					strangers.remove(3, contact.contactStruct.account);
				}
			}
		}
		return result;
	}

	/**
	 * GetGroups puts the group count in shortValue, then EnumGroups fills that many preallocated
	 * GroupStruct slots, which join the roster only when it returns 0.
	 */
	public long loadGroups() {
		GroupStruct groups[];
		SingleValuesStruct values;
		long result;

		values = new SingleValuesStruct();

		result = serverClient.GetGroups(values);
		if (result == 0) {
			if (values.shortValue > 0) {
				groups = new GroupStruct[values.shortValue];
				for (int i = 0; i < values.shortValue; i++) {
					groups[i] = new GroupStruct();
				}
				result = serverClient.EnumGroups(groups);
				if (result == 0) {
					for (GroupStruct groupStruct : groups)
						contacts.addGroup(groupStruct);
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern as loadAccountInfo: an empty result or the text null is stored as an empty
	 * string.
	 */
	public void loadLicenseInfo() {
		StringBuilder licenseIdBuilder;
		StringBuilder licenseExpirationBuilder;

		licenseIdBuilder = new StringBuilder();
		licenseExpirationBuilder = new StringBuilder();

		serverClient.GetLicenseInformation(licenseIdBuilder, licenseExpirationBuilder);
		licenseId = licenseIdBuilder.length() > 0 && !licenseIdBuilder.toString().equals("null") ? licenseIdBuilder.toString() : "";
		licenseExpiration = licenseExpirationBuilder.length() > 0 && !licenseExpirationBuilder.toString().equals("null") ? licenseExpirationBuilder.toString() : "";
	}

	/**
	 * On success marks the session open, runs SessionRunnable on a new executor and takes a
	 * partial wake lock, which keeps the CPU running with the screen off.
	 */
	public long openSession(AuthenticationMode authenticationMode, String user, String password, String authDetails) {
		long result = serverClient.OpenSession(authenticationMode, user, password, authDetails);

		if (result == 0) {
			connecting = false;
			sessionOpen = true;
			executor = Executors.newSingleThreadExecutor();
			executor.execute(sessionRunnable);
			// shutdown lets the queued runnable finish and then ends the thread; each session gets
			// its own executor, which SessionRunnable compares to see whether it is still current.
			executor.shutdown();
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clientservice:wakelock.acquire");
			wakeLock.acquire();
		}
		return result;
	}

	/**
	 * Passes the current sessionOpen to CloseSession before clearing it; any exception from
	 * releasing the wake lock is swallowed, so repeated calls do not throw.
	 */
	public void closeSession() {
		serverClient.CloseSession(sessionOpen);
		sessionOpen = false;
		connecting = false;
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (Throwable th) {

			}
		}
	}
}
