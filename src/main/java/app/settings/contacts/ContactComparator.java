/*
 * Orders contact records for the organize-contacts list by a display key picked from the owning
 * fragment's sortOrder setting. With "firstName" the key is the first name, falling back to the
 * last name and then the account. "lastName" swaps the first two, and any other value uses the
 * account alone. Keys compare ignoring case, and a contact whose key is still empty is placed
 * before those that have one.
 */
package app.settings.contacts;

import android.text.TextUtils;

import com.meldelio.bopup.types.ContactStruct;

import java.util.Comparator;

public class ContactComparator implements Comparator {

    /**
     * Task whose fragment supplies sortOrder; the setting is read again on every comparison, so
     * both contacts always use the same mode within one call.
     */
    public final ContactsOrganizeFragment.LoadContactsTask owner;

    public ContactComparator(ContactsOrganizeFragment.LoadContactsTask owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object o1, Object o2) {
        ContactStruct c1 = (ContactStruct)o1;
        ContactStruct c2 = (ContactStruct)o2;

        String name1;
        String name2;

        if (owner.fragment.sortOrder.equals("firstName")) {
            name1 = c1.firstName;
            if (TextUtils.isEmpty(name1)) {
                name1 = c1.lastName;
                if (TextUtils.isEmpty(name1)) {
                    name1 = c1.account;
                }
            }
        } else if (owner.fragment.sortOrder.equals("lastName")) {
            name1 = c1.lastName;
            if (TextUtils.isEmpty(name1)) {
                name1 = c1.firstName;
                if (TextUtils.isEmpty(name1)) {
                    name1 = c1.account;
                }
            }
        } else {
            name1 = c1.account;
        }

        if (owner.fragment.sortOrder.equals("firstName")) {
            name2 = c2.firstName;
            if (TextUtils.isEmpty(name2)) {
                name2 = c2.lastName;
                if (TextUtils.isEmpty(name2)) {
                    name2 = c2.account;
                }
            }
        } else if (owner.fragment.sortOrder.equals("lastName")) {
            name2 = c2.lastName;
            if (TextUtils.isEmpty(name2)) {
                name2 = c2.firstName;
                if (TextUtils.isEmpty(name2)) {
                    name2 = c2.account;
                }
            }
        } else {
            name2 = c2.account;
        }

        int res = 0;
        // Example: keys "bob" and "Alice" give a positive result, so Alice sorts first; "" against
        // "Alice" takes the else branch, compares false with true and returns -1; two empty keys
        // return 0.
        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            res = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
        }
        else {
            // An empty name sorts before every other one
            res = Boolean.compare(!TextUtils.isEmpty(name1), !TextUtils.isEmpty(name2));
        }
        return res;
    }
}
