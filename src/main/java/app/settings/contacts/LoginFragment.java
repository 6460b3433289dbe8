/*
 * Collects a server, account and password, checks them, and runs a background login. The login
 * initializes the server client, opens a session, then loads groups, contacts, account info and
 * license info into the shared App object. The background task reports progress through
 * broadcasts. A receiver registered in onCreate and unregistered in onDestroy turns them into
 * status text. onCreate must run before onCreateView, because the view setup reads saved
 * credentials through the context field set there. Only one LoginTask runs at a time, and on
 * success the credentials are saved and a connection-opened broadcast is sent.
 */
package app.settings.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.ClientService;
import com.meldelio.bopup.messenger.R;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.Constants;

import java.util.ArrayList;

import util.text.name.format.NameFormatter;

public class LoginFragment extends Fragment
{
	public App app;
	public Context context;
	public View view;

	public TextView captionView;
	public TextView brandView;
	public TextView statusView;
	public EditText serverEdit;
	public EditText accountEdit;
	public EditText passwordEdit;
	public ProgressBar progressBar;
	public CheckBox rememberCheckBox;
	public Button connectButton;

	/**
	 * Registered on the application context in onCreate and paired with unregisterReceiver in
	 * onDestroy, so its lifetime follows the fragment rather than the view.
	 */
	public BroadcastReceiver statusReceiver;

	/**
	 * Trimmed values captured by attemptLogin. The background task reads these instead of the
	 * widgets, and onPostExecute saves them.
	 */
	public String server;
	public String account;
	public String password;
	/**
	 * Non-null while a login runs. attemptLogin returns early when it is set, so repeated taps or
	 * menu presses never start a second task.
	 */
	public LoginTask loginTask;

	@Override
	public void onResume()
	{
		super.onResume();

		// Put focus on empty fields
		if (serverEdit.getText().length() > 0)
		{
			// Each later check overrides the earlier focus. With server and account filled and the
			// password empty, the password field gets focus; with all three filled, the connect
			// button does.
			accountEdit.requestFocus();
		}
		if (accountEdit.getText().length() > 0)
		{
			passwordEdit.requestFocus();
		}
		if (passwordEdit.getText().length() > 0)
		{
			connectButton.requestFocus();
		}
	}

	public void attemptLogin()
	{
		// The status text is cleared even when a task is already running and the call returns
		// right after.
		statusView.setText("");

		if (loginTask != null)
		{
			return;
		}

		// Values are trimmed before the checks, so a password of only spaces counts as empty and
		// surrounding spaces are never sent.
		server = serverEdit.getText().toString().trim();
		account = accountEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();

		// Checks run in field order and stop at the first failure, which gets the error and the
		// focus. Fields that pass have any earlier error removed.
		if (TextUtils.isEmpty(server))
		{
			serverEdit.setError(getResources().getString(R.string.login_error_servername));
			serverEdit.requestFocus();
			return;
		}
		else
		{
			serverEdit.setError(null);
		}

		if (TextUtils.isEmpty(account))
		{
			accountEdit.setError(getResources().getString(R.string.login_error_accountname));
			accountEdit.requestFocus();
			return;
		}
		else
		{
			accountEdit.setError(null);
		}

		if (TextUtils.isEmpty(password))
		{
			passwordEdit.setError(getResources().getString(R.string.login_error_password));
			passwordEdit.requestFocus();
			return;
		}
		else if (password.length() < 4)
		{
			// The minimum is four characters after trimming, so "abc" is rejected while "abcd"
			// passes.
			passwordEdit.setError(getResources().getString(R.string.login_error_passwordlength));
			passwordEdit.requestFocus();
			return;
		}
		else
		{
			passwordEdit.setError(null);
		}

		// The form is hidden and the progress views shown before the task starts; onPostExecute
		// and onCancelled restore the form.
		setConnecting(true);

		loginTask = new LoginTask();
		loginTask.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

		view = inflater.inflate(R.layout.login_fragment, container, false);

		captionView = (TextView) view.findViewById(R.id.textCaption);
		brandView = (TextView) view.findViewById(R.id.textBopupme);
		statusView = (TextView) view.findViewById(R.id.textStatus);
		serverEdit = (EditText) view.findViewById(R.id.editServer);
		accountEdit = (EditText) view.findViewById(R.id.editAccount);
		passwordEdit = (EditText) view.findViewById(R.id.editPassword);
		progressBar = (ProgressBar) view.findViewById(R.id.progressStatus);
		rememberCheckBox = (CheckBox) view.findViewById(R.id.checkRemember);
		connectButton = (Button) view.findViewById(R.id.buttonConnect);

		connectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				attemptLogin();
			}
		});

		brandView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the brand text fills the server field with a fixed host name.
				serverEdit.setText("chat.example");
			}
		});

		// Reads through context, which onCreate sets. A missing key yields an empty string.
		SharedPreferences preferences = context.getSharedPreferences("bopup", Context.MODE_PRIVATE);

		server = preferences.getString("server", "");
		account = preferences.getString("account", "");
		password = preferences.getString("password", "");

		serverEdit.setText(server);
		accountEdit.setText(account);
		passwordEdit.setText(password);

		// Remember starts checked only when all three values were stored. Since onPostExecute
		// removes the password when the box is unchecked, a saved password means the box starts
		// checked.
		if (!TextUtils.isEmpty(server) && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password))
		{
			rememberCheckBox.setChecked(true);
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflated only when the connect item is absent, so creating the menu again never adds a
		// duplicate item.
		if (menu.findItem(R.id.menu_connect) == null)
		{
			inflater.inflate(R.menu.login_fragment, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == R.id.menu_connect)
		{
			attemptLogin();
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (App) getActivity().getApplication();
		context = getActivity().getApplicationContext();

		// Each action maps to one status string. LoginTask sends them in the order init, groups,
		// contacts, info.
		statusReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				if (action.equals("com.meldelio.bopup.messenger.loginfragment.init"))
				{
					statusView.setText(getResources().getString(R.string.login_status_initializing));
				}
				else if (action.equals("com.meldelio.bopup.messenger.loginfragment.contacts"))
				{
					statusView.setText(getResources().getString(R.string.login_status_contacts));
				}
				else if (action.equals("com.meldelio.bopup.messenger.loginfragment.groups"))
				{
					statusView.setText(getResources().getString(R.string.login_status_groups));
				}
				else if (action.equals("com.meldelio.bopup.messenger.loginfragment.info"))
				{
					statusView.setText(getResources().getString(R.string.login_status_info));
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.meldelio.bopup.messenger.loginfragment.init");
		filter.addAction("com.meldelio.bopup.messenger.loginfragment.contacts");
		filter.addAction("com.meldelio.bopup.messenger.loginfragment.groups");
		filter.addAction("com.meldelio.bopup.messenger.loginfragment.info");

		context.registerReceiver(statusReceiver, filter);
	}

	public final void setConnecting(boolean connecting)
	{
		// One flag swaps two sets of views. While connecting, the input form is hidden and the
		// status, caption and progress bar are shown; passing false does the reverse.
		brandView.setVisibility((connecting ? View.GONE : View.VISIBLE));
		serverEdit.setVisibility((connecting ? View.GONE : View.VISIBLE));
		accountEdit.setVisibility((connecting ? View.GONE : View.VISIBLE));
		passwordEdit.setVisibility((connecting ? View.GONE : View.VISIBLE));
		rememberCheckBox.setVisibility((connecting ? View.GONE : View.VISIBLE));
		connectButton.setVisibility((connecting ? View.GONE : View.VISIBLE));
		statusView.setVisibility((connecting ? View.VISIBLE : View.GONE));
		captionView.setVisibility((connecting ? View.VISIBLE : View.GONE));
		progressBar.setVisibility((connecting ? View.VISIBLE : View.GONE));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		context.unregisterReceiver(statusReceiver);
	}

	public class LoginTask extends AsyncTask<Void, Void, Long>
	{
		@Override
		public Long doInBackground(Void... params)
		{
			// Stays ERROR_LOCAL_SERVICE_NOT_CONNECTED if no try ever reaches the service.
			long result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;

			ClientType clientType = ClientType.Full;

			String appVersion;

			try {
				PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

				appVersion = pInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Same fallback version string as the one shown in the about dialog.
				appVersion = app.getSdkVersion() + ".221225";
			}

			// Account of the previous session
			String previous = app.userAccount;

			// Up to three attempts: 5000 from initialization waits before the next one, 123 from authentication retries
			for(int tries = 0; tries < 3; ++tries)
			{
				// Every try starts with the init broadcast, so the status text returns to
				// initializing on each retry.
				Intent statusIntent = new Intent("com.meldelio.bopup.messenger.loginfragment.init");
				context.sendBroadcast(statusIntent);

				result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;

				// The service is read again from App before each use and checked for null. An
				// absent service yields ERROR_LOCAL_SERVICE_NOT_CONNECTED instead of a call.
				ClientService service = app.clientService;

				if (service != null)
				{
					result = service.serverClient.Initialize(server, (short) 0, clientType, appVersion);
				}

				if (result == 0L)
				{
					AuthenticationMode authMode = AuthenticationMode.Password;

					result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;

					service = app.clientService;

					if (service != null)
					{
						result = service.openSession(authMode, account, password, null);
					}

					// Set before the result is checked, so userAccount holds this account even
					// after the session fails to open.
					app.userAccount = account;

					if (result == 0L)
					{
						statusIntent = new Intent("com.meldelio.bopup.messenger.loginfragment.groups");
						context.sendBroadcast(statusIntent);

						// The comparison runs only when a previous account existed. A different
						// account clears the roster counts and items, the strangers and the stored
						// conversations. The same account clears groups and cache instead. With no
						// previous account, nothing is cleared.
						if (!TextUtils.isEmpty(previous))
						{
							if (!previous.equals(app.userAccount))
							{
								if (app.clientService != null)
								{
									ContactRoster contacts = app.clientService.contacts;
									contacts.count = 0;
									contacts.onlineCount = 0;
									contacts.offlineCount = 0;

									ArrayList<Contact> items = contacts.items;

									if (items != null)
									{
										items.clear();
									}

									app.clientService.strangers.clear();

									ClientState messageStore = app.clientService.messageStore;
									messageStore.count = 0;

									ArrayList<ConversationEntry> entries = messageStore.entries;

									if (entries != null)
									{
										entries.clear();
									}
								}
							}
							else
							{
								app.clearGroups();
								app.clearCache();
							}
						}

						// Loading runs in the order groups, contacts, account info, license info.
						// Each step follows its status broadcast and checks the service for null
						// again.
						if (app.clientService != null)
						{
							app.clientService.loadGroups();
						}

						statusIntent = new Intent("com.meldelio.bopup.messenger.loginfragment.contacts");
						context.sendBroadcast(statusIntent);

						if (app.clientService != null)
						{
							app.clientService.loadContacts();
						}

						statusIntent = new Intent("com.meldelio.bopup.messenger.loginfragment.info");
						context.sendBroadcast(statusIntent);

						if (app.clientService != null)
						{
							app.clientService.loadAccountInfo();
							// Copied into App, where AboutFragment reads license and
							// licenseExpiration.
							app.accountName = app.clientService.accountName;
							app.displayName = app.clientService.accountDisplayName;
							app.sessionFlags = app.clientService.sessionFlags;
						}

						if (app.clientService != null)
						{
							app.clientService.loadLicenseInfo();
							app.license = app.clientService.licenseId;
							app.licenseExpiration = app.clientService.licenseExpiration;
						}

						break;
					}
					else if (result != Constants.ERROR_AUTHENTICATION_PASSWORD)
					{
						// Any session error other than ERROR_AUTHENTICATION_PASSWORD is final and
						// ends the loop. A wrong password falls through to the next try instead.
						if (isAdded())
						{
							NameFormatter.errorMessage(context, result);
						}

						break;
					}
				}
				else if (result == Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED)
				{
					// Only an unreachable local service waits two seconds before the next try;
					// other initialization errors retry at once. Three unbound tries sleep about
					// six seconds in all, one sleep coming after the last try. When the tries run
					// out, the last result is returned.
					try { Thread.sleep(2000); } catch (InterruptedException e) { }
				}
			}

			return result;
		}

		@Override
		public void onPostExecute(final Long result)
		{
			// Cleared first so a new attempt is allowed whatever the result.
			loginTask = null;

			if (result == 0L)
			{
				SharedPreferences preferences = context.getSharedPreferences("bopup", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString("server", server);
				editor.putString("account", account);

				// Server and account are always saved after a success. The password is stored only
				// when Remember is checked and removed otherwise.
				if (rememberCheckBox.isChecked())
				{
					editor.putString("password", password);
				}
				else
				{
					editor.remove("password");
				}

				// commit writes synchronously on the main thread, so the values are stored before
				// the connection-opened broadcast goes out.
				editor.commit();

				Intent statusIntent = new Intent("com.meldelio.bopup.broadcast.server.connection.opened");
				context.sendBroadcast(statusIntent);
			}
			else if (isAdded())
			{
				// The toast is shown only while the fragment is still added.
				String message = NameFormatter.errorMessage(context, result.longValue());
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}

			// The form is restored in every case, including success.
			setConnecting(false);
		}

		@Override
		public void onCancelled()
		{
			// Cancelling also clears the task and restores the form, so a new login can start.
			loginTask = null;

			setConnecting(false);
		}
	}
}
