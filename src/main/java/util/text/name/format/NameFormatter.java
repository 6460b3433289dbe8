/*
 * Helpers that turn an account and first and last names into display text, place that text in a
 * group label format, and map the client's error codes to string resources. The ContactStruct
 * variants supply the contact list's sorting and row names. The last-first forms reuse the
 * first-last one with the arguments swapped.
 */
package util.text.name.format;

import android.content.Context;
import android.text.TextUtils;

import com.meldelio.bopup.messenger.R;
import com.meldelio.bopup.types.ContactStruct;

/**
 * Names of users and groups as the lists show them, and the text of the client's error codes.
 */
public final class NameFormatter {

    // "First Last"; the account when both names are empty
    public static String formatFirstLast(String account, String first, String last) {
        // Each part is trimmed and joined with a space, then the result is trimmed so a missing
        // part leaves no stray space. Example: first " X " and last null give "X " and then "X".
        // Both empty give " ", which trims to empty, so the account is returned.
        String name = (TextUtils.isEmpty(first) ? "" : first.trim()) + " " + (TextUtils.isEmpty(last) ? "" : last.trim());
        return TextUtils.isEmpty(name.trim()) ? account : name.trim();
    }

    // "Last First"; the account when both names are empty
    public static String formatLastFirst(String account, String first, String last) {
        // Swapping the arguments puts the last name first, with the same trimming and fallback.
        return formatFirstLast(account, last, first);
    }

    // A group message's label: the format gets the sender's name and the group
    public static String formatFirstLast(String account, String first, String last, String group, String format) {
        return String.format(format, formatFirstLast(account, first, last), group);
    }

    public static String formatLastFirst(String account, String first, String last, String group, String format) {
        return String.format(format, formatLastFirst(account, first, last), group);
    }

    public static String contactFirstLast(ContactStruct contact) {
        return formatFirstLast(contact.account, contact.firstName, contact.lastName);
    }

    public static String contactLastFirst(ContactStruct contact) {
        return formatLastFirst(contact.account, contact.firstName, contact.lastName);
    }

    // The message for an error code of Constants, or a general one with the number
    public static String errorMessage(Context context, long code) {
        int id;
        // The code is narrowed to int for matching. Unknown codes fall through to the general
        // message, which is formatted with the full long code.
        switch ((int) code) {
            case 120: id = R.string.error_not_connected; break;
            case 123: id = R.string.error_authentication_password; break;
            case 128: id = R.string.error_unknown; break;
            case 132: id = R.string.error_cannot_connect; break;
            case 141: id = R.string.error_account_invalid; break;
            case 143: id = R.string.error_account_disabled; break;
            case 5000: id = R.string.error_local_service; break;
            default: return String.format(context.getString(R.string.error_general), code);
        }
        return context.getString(id);
    }
}
