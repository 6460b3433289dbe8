/*
 * One row of the contact list, chosen by kind: only the struct that matches kind is set, so
 * readers test kind before touching contactStruct or groupStruct. ContactListFragment and
 * ContactRoster both build and read these rows.
 */
package app.settings.contacts;

import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.GroupStruct;

/**
 * A row of the contacts: a group (kind 2), a contact (kind 3) or a header (any other kind).
 */
public class Contact {
    public int kind;
    public ContactStruct contactStruct;
    public GroupStruct groupStruct;

    public Contact() {
    }

    public Contact(ContactStruct contactStruct) {
        this.kind = 3;
        this.contactStruct = contactStruct;
    }

    public Contact(GroupStruct groupStruct) {
        this.kind = 2;
        this.groupStruct = groupStruct;
    }

    @Override
    public Contact clone() {
        // Shallow copy: the structs are shared, so a change made through one row's struct shows in
        // the other.
        Contact contact = new Contact();
        contact.kind = kind;
        contact.contactStruct = contactStruct;
        contact.groupStruct = groupStruct;
        return contact;
    }
}
