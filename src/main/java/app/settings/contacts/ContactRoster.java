/*
 * Keeps the session's groups and contacts as Contact rows. The total and per-status contact
 * counters are updated on every add and remove. An add first removes any row of the same kind and
 * name, so names stay unique within a kind. Counters track contacts only, and groups change items
 * alone. unreadCount and flags are held here but are not changed by these methods.
 */
package app.settings.contacts;

import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.GroupStruct;
import com.meldelio.bopup.types.PresenceStatus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Groups and contacts of the session, with the contact list's flags.
 */
public class ContactRoster {
    public ArrayList<Contact> items = new ArrayList<Contact>();
    public short count;
    public int onlineCount;
    public int offlineCount;
    public int unreadCount;
    public long flags;

    public void addContact(ContactStruct contact) {
        // Removing first keeps the counters right. When a contact comes back with a new status,
        // one is taken from its old status counter before the new one is raised, instead of the
        // contact being counted twice.
        remove(3, contact.account);
        items.add(new Contact(contact));
        count++;
        if (contact.status == PresenceStatus.Offline)
            offlineCount++;
        else
            onlineCount++;
    }

    public void addGroup(GroupStruct group) {
        remove(2, group.group);
        items.add(new Contact(group));
    }

    public boolean contains(int kind, String name) {
        return findEntry(kind, name) != null;
    }

    /**
     * A null name matches nothing. A row of the given kind must carry the matching struct, or the
     * name lookup throws.
     */
    public Contact findEntry(int kind, String name) {
        for (Contact contact : items) {
            if (contact.kind == kind && name != null
                    && name.equals(kind == 3 ? contact.contactStruct.account : contact.groupStruct.group))
                return contact;
        }
        return null;
    }

    public void remove(int kind, String name) {
        Contact contact = findEntry(kind, name);
        if (contact != null) {
            items.remove(contact);
            if (kind == 3) {
                count--;
                if (contact.contactStruct.status == PresenceStatus.Offline)
                    offlineCount--;
                else
                    onlineCount--;
            }
        }
    }

    public void clear() {
        items.clear();
        count = 0;
        onlineCount = 0;
        offlineCount = 0;
    }

    // Drops the contacts and keeps the groups
    public void clearPersonalEntries() {
        Iterator<Contact> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().kind == 3)
                iterator.remove();
        }
        // The counters drop to zero because they only ever count contacts.
        count = 0;
        onlineCount = 0;
        offlineCount = 0;
    }
}
