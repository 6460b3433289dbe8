package com.meldelio.bopup.messenger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of
 * application settings. On handset devices, settings are presented as a single
 * list. On extra-large screens, settings are split by category, with category
 * headers shown to the left of the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Shows all settings in a single list when the screen is not
	 * extra-large.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only the single-pane layout loads every setting here. Each key must exist in
		// pref_simple, because findPreference returns null for a missing key and the chained call
		// would then throw.
		if (isSinglePane(this)) {
			addPreferencesFromResource(R.xml.pref_simple);
			findPreference("general_startup_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("general_conversation_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("notifications_vibrate_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("notifications_ringtone_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("contacts_online_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("contacts_sorting_listbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
		}
	}

	/**
	 * Determines whether settings are shown as a single list.
	 */
	public static boolean isSinglePane(Context context) {
		return !isLargeScreen(context);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	@SuppressLint("InlinedApi")
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits of screenLayout, so only extra-large screens count as
		// large. Large, normal and small screens all get the single list.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Only the settings fragments of this activity may be loaded.
	 */
	@Override
	public boolean isValidFragment(String fragmentName) {
		// Only these three fragment class names may be loaded through this activity; any other
		// name is refused. A new settings fragment must be added here too.
		return GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| NotificationPreferenceFragment.class.getName().equals(fragmentName)
				|| ContactsPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBuildHeaders(List<Header> target) {
		// In single-pane mode no headers are added, so the list built in onPostCreate is shown
		// instead.
		if (!isSinglePane(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// isSinglePane is defined as !isLargeScreen, so this is true exactly when isLargeScreen is
		// true.
		return (isLargeScreen(this) && !isSinglePane(this));
	}

	/**
	 * One shared listener, created in the static block below, is attached to every preference in
	 * both layouts.
	 */
	public static Preference.OnPreferenceChangeListener	preferenceChangeListener;

	/**
	 * Handles callbacks when a preference value is changed; changes to the
	 * contacts preferences are broadcast to the application.
	 */
	static {
		preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// value is used without a null check.
				String stringValue = value.toString();
				Intent PreferenceActivityIntent = null;

				// Only the two contacts keys set an intent. Changes to the other keys are saved
				// without a broadcast.
				if (preference instanceof CheckBoxPreference) {
					if (preference.getKey().equals("general_startup_checkbox")) {

					}

					else if (preference.getKey().equals("general_conversation_checkbox")) {

					}
					else if (preference.getKey().equals("notifications_vibrate_checkbox")
							|| preference.getKey().equals("notifications_ringtone_checkbox")) {

					}
					else if (preference.getKey().equals("contacts_online_checkbox")) {
						PreferenceActivityIntent = new Intent(
								"com.meldelio.bopup.messenger.app.preferencecontacts");
					}
				}
				else if (preference instanceof ListPreference) {
					if (preference.getKey().equals("contacts_sorting_listbox")) {
						PreferenceActivityIntent = new Intent(
								"com.meldelio.bopup.messenger.app.preferencecontacts");

						// For list preferences, look up the correct display
						// value in
						// the preference's 'entries' list.
						ListPreference listPreference = (ListPreference) preference;
						// This returns -1 when the value is not one of the entry values, for
						// example the empty default, and the summary is then cleared.
						int index = listPreference.findIndexOfValue(stringValue);

						// Set the summary to reflect the new value.
						preference.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);
					}
				}
				// The broadcast goes out through the preference's own context, so it works the
				// same in both layouts.
				if (PreferenceActivityIntent != null) {
					Context context = preference.getContext();
					context.sendBroadcast(PreferenceActivityIntent);
				}

				// Returning true lets the new value be saved; false would reject the change.
				return true;
			}
		};
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			findPreference("general_startup_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("general_conversation_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
		}
	}

	/**
	 * This fragment shows notification preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
			findPreference("notifications_vibrate_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("notifications_ringtone_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
		}
	}

	/**
	 * This fragment shows contacts preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ContactsPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_contacts);
			Preference preference = findPreference("contacts_sorting_listbox");
			preference.setOnPreferenceChangeListener(SettingsActivity.preferenceChangeListener);
			// Running the listener once by hand with the stored value fills in the sorting summary
			// when the fragment opens. With no stored value it gets "" and the summary stays
			// empty. This also sends a contacts broadcast every time the fragment is created.
			SettingsActivity.preferenceChangeListener.onPreferenceChange(
					preference,
					PreferenceManager.getDefaultSharedPreferences(preference.getContext())
							.getString(preference.getKey(), ""));
			findPreference("contacts_online_checkbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
			findPreference("contacts_sorting_listbox").setOnPreferenceChangeListener(
					preferenceChangeListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer starts when settings leave the foreground and stops in onResume. The cast
		// assumes the application object is an App.
		App app = (App) getApplication();
		app.startTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		((App) getApplication()).stopTimer();
	}
}
