/*
 * Builds SettingsActivity under Robolectric on a phone-sized and an extra-large screen. On a phone
 * every key in KEYS sits in one preference list. On xlarge the activity itself holds none, builds
 * three headers instead, and each header opens its own PreferenceFragment.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Every preference the single-list layout must hold. A key that goes missing fails the first
     * test, with the key as the failure message.
     */
    static final String[] KEYS = {"general_startup_checkbox", "general_conversation_checkbox", "general_ampm_checkbox",
            "notifications_vibrate_checkbox", "notifications_ringtone_checkbox", "contacts_online_checkbox",
            "contacts_sorting_listbox"};

    // One list with every setting; a sorting change shows its name and tells the contacts
    @Test
    public void phoneListsEverySettingAndBroadcastsSortingChange() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : KEYS) {
            assertNotNull(key, activity.findPreference(key));
        }
        ListPreference sorting = (ListPreference) activity.findPreference("contacts_sorting_listbox");
        // The change listener is called directly, as a user's pick would call it. The summary must
        // then show the label for the "lastName" value.
        sorting.getOnPreferenceChangeListener().onPreferenceChange(sorting, "lastName");
        assertEquals("Last name", sorting.getSummary().toString());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, because setup may have sent others earlier.
        assertEquals("com.meldelio.bopup.messenger.app.preferencecontacts", sent.get(sent.size() - 1).getAction());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void extraLargeScreenShowsHeadersWithTheirSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // On xlarge the preferences live in fragments, so the activity's own lookup finds nothing.
        assertNull(activity.findPreference("general_startup_checkbox"));
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        assertEquals(3, headers.size());
        for (PreferenceActivity.Header header : headers) {
            activity.switchToHeader(header);
        }
        // Each switch queues a fragment transaction that idling the main looper applies. Only one
        // fragment remains, so each switch replaced the one before it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Fragment shown = activity.getFragmentManager().getFragments().get(0);
        assertEquals(SettingsActivity.ContactsPreferenceFragment.class, shown.getClass());
        assertNotNull(((android.preference.PreferenceFragment) shown).findPreference("contacts_online_checkbox"));
    }
}
