/*
 * Holds the session's conversation entries in arrival order, with running totals. addEntry is the
 * only method here that changes them. It appends the entry and raises count. For an unread entry
 * it also raises unreadCount and sends a broadcast limited to this package. ContactListFragment
 * registers for that broadcast action and reloads its rows to redraw the unread marks.
 */
package app.settings.contacts;

import android.content.Context;
import android.content.Intent;

import com.meldelio.bopup.types.MessageType;

import java.util.ArrayList;

/**
 * The message history of the running session.
 */
public class ClientState {
    public Context context;
    public ArrayList<ConversationEntry> entries = new ArrayList<ConversationEntry>();
    public int count;
    public int unreadCount;

    public ClientState(Context context) {
        this.context = context;
    }

    // Stores the entry; an unread one is counted and announced as App.markRead announces a read one
    public void addEntry(ConversationEntry entry) {
        entries.add(entry);
        count++;
        if (entry.unread) {
            unreadCount++;
            Intent intent = new Intent("com.meldelio.bopup.messenger.app.showunreadicon");
            intent.putExtra("TYPE", entry.data.type.toString());
            // User messages are labelled by their sender, every other type by typeName.
            intent.putExtra("NAME", entry.data.type == MessageType.User ? entry.data.sender : entry.data.typeName);
            intent.putExtra("UNREAD", true);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
