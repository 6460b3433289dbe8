/*
 * Keeps process-wide state for the messenger. It binds to ClientService through a
 * ServiceConnection made in onCreate, caches account and licence values copied from the service,
 * and reads the service's conversation store and contact rosters. While clientService is null,
 * each query returns a default such as null, false, 0 or an empty string. notifyMessage collects
 * incoming messages in pendingMessages and rebuilds one notification from all of them until
 * cancelNotifications clears the list. A timer marks the app as in the background two seconds
 * after startTimer unless stopTimer runs first.
 */
package com.meldelio.bopup.messenger;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Person;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.settings.contacts.ClientState;
import app.settings.contacts.Contact;
import app.settings.contacts.ContactRoster;
import app.settings.contacts.ConversationEntry;

import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class App extends Application {

    /**
     * Non-static inner class holding one line of the pending-message notification. label is the
     * sender name shown for the line, and text is its body.
     */
    public class MessageEntry {
        public MessageEntry(MessageType messageType, String strName, String strLabel, String strText) {
            type = messageType;
            name = strName;
            label = strLabel;
            text = strText;

            // group and news messages get a prefixed name as label
            switch (type) {
                // For example, name "sales" becomes "#sales" here and "@sales"
                // below. Other types keep strLabel.
                case Group:
                    label = String.format("#%s", strName);
                    break;
                case News:
                    label = String.format("@%s", strName);
                    break;
            }
        }

        public MessageType type;
        public String name;
        public String label;
        public String text;
    }

    /**
     * Filled by notifyMessage and emptied only by cancelNotifications and onTerminate. Its size
     * drives the notification title, and its entries make up the notification lines.
     */
    public ArrayList<MessageEntry> pendingMessages;
    public String startupText;
    public String channelId;
    public Timer timer;
    public TimerTask timerTask;
    /**
     * True from onCreate and again two seconds after startTimer; stopTimer sets it false.
     */
    public boolean inBackground;
    public String userAccount;
    public String accountName;
    public String displayName;
    public long sessionFlags;
    public String license;
    public String licenseExpiration;
    /**
     * Set by updateConnectionState from the bound service's session state.
     */
    public boolean ready;
    /**
     * Null until the binder arrives, and null again after a disconnect or a null binding.
     */
    public ClientService clientService;
    public ServiceConnection serviceConnection;
    public Intent serviceIntent;
    public ConversationActivity conversationActivity = null;

    public void notifyMessage(MessageType messageType, String strName, String strLabel, String strText) {
        boolean bStacked = false;
        // The new entry is added before the scan, so it always matches itself. bStacked becomes
        // true only if some pending entry differs in type or name. For example, a pending User
        // alice plus a new User alice stays unstacked, while an earlier Group sales makes it
        // stacked.
        pendingMessages.add(new MessageEntry(messageType, strName, strLabel, strText));
        for (MessageEntry entry : pendingMessages) {
            if (entry.type == messageType && entry.name.equals(strName)) {
                continue;
            }
            bStacked = true;
            break;
        }

        Intent conversationIntent = new Intent(App.this, MainActivity.class);
        // Only a notification from a single conversation carries TYPE and NAME, so tapping it
        // opens that conversation. A mixed one opens MainActivity without them.
        if (!bStacked) {
            conversationIntent.putExtra("TYPE", messageType.toString());
            conversationIntent.putExtra("NAME", strName);
        }
        Notification notification = null;
        NotificationManager notificationManager = null;
        Context context = getApplicationContext();
        // A task stack holding only the conversation intent; its first intent starts a fresh task above Home.
        ArrayList<Intent> stackIntents = new ArrayList<Intent>();
        stackIntents.add(conversationIntent);
        if (stackIntents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] intents = stackIntents.toArray(new Intent[stackIntents.size()]);
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent conversationPendingIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the tap target always reflects the latest call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            conversationPendingIntent = PendingIntent.getActivities(context, 0, intents,
                    PendingIntent.FLAG_UPDATE_CURRENT, null);
        else
            conversationPendingIntent = PendingIntent.getActivities(context, 0, intents,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        String strTitle = getResources().getString(R.string.notification_new_message);
        // With three pending messages, the title is the plural resource formatted with 3; a single
        // message uses the singular text.
        if (pendingMessages.size() > 1) {
            strTitle = String.format(getResources().getString(R.string.notification_new_messages),
                    pendingMessages.size());
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.MessagingStyle messagingStyle = new Notification.MessagingStyle("You");

            messagingStyle.setConversationTitle(strTitle);
            // Every line is stamped with the current time rather than its arrival time, because
            // MessageEntry stores no time.
            for (int i = 0; i < pendingMessages.size(); i++) {
                messagingStyle.addMessage(pendingMessages.get(i).text, System.currentTimeMillis(), pendingMessages.get(i).label);
            }

            notification = new Notification.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(strTitle)
                    .setContentText(strText)
                    .setContentIntent(conversationPendingIntent)
                    .setStyle(messagingStyle)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created, with the same text as id and name, before notify is called
            // below. On API 26 and later, a notification posted to a channel that does not exist
            // is not shown.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));

        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle("You");

            messagingStyle.setConversationTitle(strTitle);

            for (int i = 0; i < pendingMessages.size(); i++) {
                Person.Builder personBuilder = new Person.Builder();
                personBuilder.setName(pendingMessages.get(i).label);
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
                        pendingMessages.get(i).text, System.currentTimeMillis(), personBuilder.build()));
                // no more than 25 messages in a notification
                if (messagingStyle.getMessages().size() > 25) {
                    // Trimming runs after each add, so the style keeps only the newest 25 lines.
                    // With 27 pending entries, entries 1 and 2 are dropped. pendingMessages itself
                    // is not trimmed.
                    messagingStyle.getMessages().remove(0);
                }
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setSmallIcon(R.drawable.ic_notify);
            notificationBuilder.setContentTitle(strTitle);
            notificationBuilder.setContentText(strText);
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(conversationPendingIntent);
            notificationBuilder.setStyle(messagingStyle);

            notification = notificationBuilder.build();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            // Before Jelly Bean no style is applied, so only the title and the latest text are
            // shown.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setSmallIcon(R.drawable.ic_notify);
            notificationBuilder.setContentTitle(strTitle);
            notificationBuilder.setContentText(strText);
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(conversationPendingIntent);

            notification = notificationBuilder.build();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Every call uses id 0, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        boolean screenOff = false;
        // screenOff holds true when the device is not interactive. Only then is a screen wake lock
        // taken, and its 3000 ms timeout releases it without an explicit release.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH)
            screenOff = !powerManager.isInteractive();
        else
            screenOff = !powerManager.isScreenOn();
        if (screenOff) {
            android.os.PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "App:notificationLock");
            wakeLock.acquire(3000);
        }
    }

    /**
     * For each unread conversation entry, the guid list is searched for the entry's key. On a
     * match the entry is marked read and the inner loop breaks, so an entry is counted once even
     * if its guid appears twice. Null keys or guids never match.
     */
    public void markRead(ArrayList<String> guidList) {
        if (clientService != null) {
            ClientState messageStore = clientService.messageStore;
            for (ConversationEntry entry : messageStore.entries) {
                for (String guid : guidList) {
                    if (entry.unread) {
                        String key = entry.data.key;
                        if (key != null && guid != null && key.equals(guid)) {
                            entry.unread = false;
                            // The counter never drops below zero, and the showunreadicon broadcast
                            // is sent only when it was decremented. NAME is the sender for User
                            // messages and typeName for every other type.
                            if (messageStore.unreadCount > 0) {
                                messageStore.unreadCount--;
                                Intent intent = new Intent("com.meldelio.bopup.messenger.app.showunreadicon");
                                intent.putExtra("TYPE", entry.data.type.toString());
                                MessageStruct message = entry.data;
                                intent.putExtra("NAME", message.type == MessageType.User ? message.sender : message.typeName);
                                intent.putExtra("UNREAD", false);
                                intent.setPackage(getPackageName());
                                messageStore.context.sendBroadcast(intent);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void clearGroups() {
        if (clientService != null) {
            ContactRoster contacts = clientService.contacts;
            // The unread count is reset, and every roster item whose kind equals 2 is removed.
            // Iterator.remove is used because removing from the list during a for-each over it
            // would throw ConcurrentModificationException.
            contacts.unreadCount = 0;
            Iterator<Contact> iterator = contacts.items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().kind == 2) {
                    iterator.remove();
                }
            }
        }
    }

    public String getSdkVersion() { return clientService != null ? clientService.serverClient.GetSDKVersion() : ""; }
    public boolean isConnected() { return clientService != null ? clientService.sessionOpen : false; }
    public boolean isConnecting() { return clientService != null ? clientService.connecting : false; }

    public Date getLastMessageDate(MessageType type, String strName) {
        if (clientService != null) {
            ClientState messageStore = clientService.messageStore;
            // Scanning from the highest index returns the last matching entry. Because && binds
            // tighter than ||, a User entry matches when its sender or recipient equals strName,
            // and a Group entry when its typeName or recipient does. Entries of any other type
            // never match. Returns null if nothing matches or no service is bound.
            for (int i = messageStore.entries.size() - 1; i >= 0; i--) {
                MessageStruct message = messageStore.entries.get(i).data;
                if (message.type == type
                        && (type == MessageType.User && (message.sender.equals(strName) || message.recipient.equals(strName))
                        || type == MessageType.Group && (message.typeName.equals(strName) || message.recipient.equals(strName)))) {
                    return messageStore.entries.get(i).date;
                }
            }
        }
        return null;
    }

    public boolean hasUnreadFrom(MessageType type, String strName) {
        if (clientService != null) {
            ClientState messageStore = clientService.messageStore;
            for (int i = messageStore.entries.size() - 1; i >= 0; i--) {
                ConversationEntry entry = messageStore.entries.get(i);
                // Unlike getLastMessageDate, only sender (for User) or typeName (for Group) is
                // compared, never recipient, and the entry must still be unread.
                if (entry.data.type == type && entry.unread
                        && (type == MessageType.User && entry.data.sender.equals(strName)
                        || type == MessageType.Group && entry.data.typeName.equals(strName))) {
                    return true;
                }
            }
        }
        return false;
    }

    public short copyMessages(ArrayList<ConversationEntry> entries) {
        if (clientService != null) {
            // Appends entry.clone() results rather than the store's own entries. The returned
            // count is entries.size(), which includes anything the list already held, and the cast
            // to short wraps past 32767.
            for (ConversationEntry entry : clientService.messageStore.entries) {
                entries.add(entry.clone());
            }
            return (short) entries.size();
        }
        return 0;
    }

    /**
     * Because pendingMessages is cleared here, the next notifyMessage starts a new notification
     * with one line.
     */
    public void cancelNotifications() { ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); pendingMessages.clear(); }
    /**
     * hasEntry checks only the main roster, while findEntry below also falls back to strangers.
     */
    public boolean hasEntry(int entryType, String strName) { return clientService != null ? clientService.contacts.contains(entryType, strName) : false; }

    public Contact findEntry(int entryType, String strName) {
        if (clientService == null) {
            return null;
        }
        // strangers is searched only when the main roster has no match.
        Contact entry = clientService.contacts.findEntry(entryType, strName);
        if (entry == null) {
            entry = clientService.strangers.findEntry(entryType, strName);
        }
        return entry;
    }

    public void clearCache() { if (clientService != null) { clientService.contacts.clearPersonalEntries(); } }
    public long getContactListFlags() { return clientService != null ? clientService.contacts.flags : 0; }

    // After a connection change: ready follows the connection, and a connected service's state is copied
    public void updateConnectionState() {
        ready = isConnected();
        if (ready) {
            copyServiceState();
        }
    }

    public void copyServiceState() {
        // Without a bound service, the cached fields keep their previous values.
        if (clientService != null) {
            accountName = clientService.accountName;
            displayName = clientService.accountDisplayName;
            sessionFlags = clientService.sessionFlags;
            license = clientService.licenseId;
            licenseExpiration = clientService.licenseExpiration;
        }
    }

    /**
     * A cancelled Timer cannot be reused, so each start builds a new one. After 2000 ms the task
     * sets inBackground on the timer's own thread.
     */
    public void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                inBackground = true;
            }
        };
        timer.schedule(timerTask, 2000);
    }

    public void stopTimer() {
        // Cancelling the task stops a run that has not yet happened from setting inBackground
        // after this call; the flag is then cleared at once.
        if (timerTask != null) {
            timerTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }

        inBackground = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The app starts marked as in the background until stopTimer runs.
        inBackground = true;
        pendingMessages = new ArrayList<MessageEntry>();
        startupText = getResources().getString(R.string.notification_startup);
        // The localised notification string serves as the channel id, so the id follows the device
        // language.
        channelId = getResources().getString(R.string.notification_new_message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // These fixed channel ids are deleted at every start on API 26 and later. Startup is
            // deleted only when the default locale's display language is not English.
            notificationManager.deleteNotificationChannel("my_channel_01");
            notificationManager.deleteNotificationChannel("Bopup Messenger");
            if (Locale.getDefault().getDisplayLanguage().compareTo("English") != 0) {
                notificationManager.deleteNotificationChannel("Startup");
            }
        }

        {
            clientService = null;
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The cast expects the binder to be ClientService's LocalBinder. The
                    // connectedtoservice broadcast, limited to this package, tells listeners that
                    // the query methods can now reach the service.
                    ClientService.LocalBinder b = (ClientService.LocalBinder) binder;
                    clientService = b.getService();
                    Intent intent = new Intent("com.meldelio.bopup.messenger.app.connectedtoservice");
                    intent.setPackage(getPackageName());
                    getApplicationContext().sendBroadcast(intent);
                }

                @Override
                public void onNullBinding(ComponentName className) {
                    // Both callbacks clear the reference, so the null checks elsewhere fall back
                    // to their defaults.
                    clientService = null;
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    clientService = null;
                }
            };
        }
    }

    @Override
    public void onTerminate() {
        pendingMessages.clear();
        super.onTerminate();
    }
}
