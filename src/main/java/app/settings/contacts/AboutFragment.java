/*
 * Shows a dialog, closable by a touch outside it, with the app version, the SDK library version
 * and, when connected with license data, the license id and its expiration date. Every value is
 * read from the App object and the package manager each time the view is created.
 */
package app.settings.contacts;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class AboutFragment extends DialogFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.about_title);
		getDialog().setCanceledOnTouchOutside(true);

		View view = inflater.inflate(R.layout.about_fragment, container, false);

		TextView versionView = (TextView) view.findViewById(R.id.textVersion);
		TextView libraryView = (TextView) view.findViewById(R.id.textLibrary);
		TextView licenseView = (TextView) view.findViewById(R.id.textLicense);
		TextView expirationView = (TextView) view.findViewById(R.id.textExpiration);

		LinearLayout licenseLayout = (LinearLayout) view.findViewById(R.id.layoutLicense);

		App app = (App) getActivity().getApplication();

		// The license block starts hidden. It is shown only when the app is connected and both the
		// license and expiration strings are non-empty.
		licenseLayout.setVisibility(View.GONE);

		if (app.isConnected() && !TextUtils.isEmpty(app.license) && !TextUtils.isEmpty(app.licenseExpiration))
		{
			licenseLayout.setVisibility(View.VISIBLE);

			licenseView.setText(app.license);

			try {
				// Parsing with a ParsePosition returns null instead of throwing when the text does
				// not match the input pattern. Formatting that null throws the
				// NullPointerException caught below, which leaves the expiration field with its
				// layout text.
				ParsePosition pos = new ParsePosition(0);
				SimpleDateFormat inputFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				SimpleDateFormat outputFormatter = new SimpleDateFormat("MMMM d, yyyy");
				String expires = outputFormatter.format(inputFormatter.parse(app.licenseExpiration, pos));

				expirationView.setText(expires);
			}
			catch (NullPointerException e) {}
		}

		try {
			PackageInfo pInfo = getActivity().getApplicationContext().getPackageManager()
				.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);

			versionView.setText(String.format(getActivity().getResources().getString(R.string.about_version), pInfo.versionName));
			libraryView.setText(String.format(getActivity().getResources().getString(R.string.about_library), app.getSdkVersion()));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Without package info, the version shown is the SDK version with a fixed suffix. The
			// library line is the same in both branches.
			versionView.setText(String.format(getActivity().getResources().getString(R.string.about_version), app.getSdkVersion() + ".221225"));
			libraryView.setText(String.format(getActivity().getResources().getString(R.string.about_library), app.getSdkVersion()));
		}

		return view;
	}
}
