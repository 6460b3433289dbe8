/*
 * Shows the contacts tab as one list built from the app's client service: sorted groups, then
 * sorted contacts, then a header row followed by the people outside the contact list. onCreateView
 * wires the list and adapter, loads the rows, and registers a receiver whose every broadcast leads
 * to reloadItems. onDestroyView unregisters that receiver, so the two calls must stay paired. Row
 * taps go to the host activity through ChatListener, and the options menu opens the organize
 * dialog. The adapter reads items directly, so items may only change on the main thread, followed
 * by notifyDataSetChanged.
 */
package app.settings.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.R;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.PresenceStatus;

import util.text.name.format.NameFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The contacts tab: groups, contacts and the people outside the contact list who wrote to us.
 */
public class ContactListFragment extends Fragment {

    public App app;
    public Context context;
    /**
     * Rows as shown, rebuilt by reloadItems only from clones or new header rows, so the roster's
     * own list object is never held here.
     */
    public ArrayList<Contact> items;
    /**
     * Row count after the last reload; the tests wait for it to become non-zero.
     */
    public int itemCount;
    /**
     * Index of the strangers header row, or -1 when the last reload found no strangers.
     */
    public int nonContactHeaderPosition = -1;
    public ContactAdapter adapter;
    public ListView listView;
    public TextView noContactsText;
    public BroadcastReceiver receiver;
    /**
     * Set in onAttach; row taps are ignored while it is null.
     */
    public ChatListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the container activity implemented the callback interface
        try {
            // A failing cast is rethrown with the activity's description in the message, so the
            // crash names the host that lacks the callbacks.
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListItemSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The App cast gives access to clientService, hasUnreadFrom and isConnected. The
        // application context is kept because the receiver is registered and unregistered on it.
        this.app = (App) getActivity().getApplication();
        this.context = getActivity().getApplicationContext();
        this.items = new ArrayList<Contact>();
        this.adapter = new ContactAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu add the organize item.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.contact_list_fragment, container, false);
        this.listView = (ListView) v.findViewById(R.id.listContacts);
        this.noContactsText = (TextView) v.findViewById(R.id.textNoContacts);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The size check guards a click position beyond the current rows. Header rows, of
                // any other kind, do nothing.
                if (position < items.size() && listener != null) {
                    Contact contact = items.get(position);
                    if (contact.kind == 2 || contact.kind == 3)
                        listener.openConversation(contact);
                }
            }
        });
        // Fills the rows before the receiver exists, so the first view is current even if no
        // broadcast arrives.
        reloadItems();

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // let the other receivers of the broadcast (the roster) update first
                if (listView != null) {
                    // Inside the runnable, getView() is checked because the view can be destroyed
                    // between the post and the run. Without that check, a reload would touch a
                    // detached list.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null)
                                reloadItems();
                        }
                    });
                }
            }
        };

        // The receiver never inspects the action: any of these triggers a full reload, so adding
        // an action here is enough to refresh on it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.opened");
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.closed.340");
        filter.addAction("com.meldelio.bopup.broadcast.server.connection.closedasexisting.342");
        filter.addAction("com.meldelio.bopup.messenger.app.networkdisconnected");
        filter.addAction("com.meldelio.bopup.messenger.app.connectedtoservice");
        filter.addAction("com.meldelio.bopup.broadcast.server.contact.status.300");
        filter.addAction("com.meldelio.bopup.broadcast.server.group.added.320");
        filter.addAction("com.meldelio.bopup.broadcast.server.group.changed.321");
        filter.addAction("com.meldelio.bopup.broadcast.server.group.removed.322");
        filter.addAction("com.meldelio.bopup.broadcast.server.contacts.reorganized.260");
        filter.addAction("com.meldelio.bopup.messenger.app.preferencecontacts");
        filter.addAction("com.meldelio.bopup.messenger.app.showunreadicon");
        filter.addAction("com.meldelio.bopup.broadcast.server.message.new.250");
        // RECEIVER_NOT_EXPORTED exists from API 33, older versions register without flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so only broadcasts from this app reach the receiver. These include the
            // one ClientState sends with setPackage.
            this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.receiver, filter);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. Without it, every recreated view would add
        // another live receiver and another reload per broadcast.
        this.context.unregisterReceiver(this.receiver);
    }

    // name shown for a row, following the sorting preference
    public String displayName(Contact contact, String sortOrder) {
        // Example: a contact with first name "X" and last name "Y" shows "X Y" under firstName and
        // "Y X" under lastName. Any other sortOrder shows the account. Headers get an empty
        // string, and a null name also becomes empty, so the comparator never compares null.
        String name;
        if (contact.kind == 2)
            name = contact.groupStruct.group;
        else if (contact.kind != 3)
            name = "";
        else if (sortOrder.equals("firstName"))
            name = NameFormatter.contactFirstLast(contact.contactStruct);
        else if (sortOrder.equals("lastName"))
            name = NameFormatter.contactLastFirst(contact.contactStruct);
        else
            name = contact.contactStruct.account;
        return name != null ? name : "";
    }

    /**
     * Rebuilds every row from scratch. The header index is reset first because the header is only
     * re-added when a stranger is found below.
     */
    public void reloadItems() {
        items.clear();
        nonContactHeaderPosition = -1;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Defaults: first-name order, with offline contacts shown.
        final String sortOrder = settings.getString("contacts_sorting_listbox", "firstName");
        boolean onlineOnly = settings.getBoolean("contacts_online_checkbox", false);

        // Without a client service the list stays empty and the no-contacts text shows.
        if (app.clientService != null) {
            ArrayList<Contact> groups = new ArrayList<Contact>();
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            for (Contact c : app.clientService.contacts.items) {
                // Entries with a null struct are skipped, so displayName, getView and selectEntry
                // can dereference without checks. The online-only filter applies to contacts,
                // never to groups.
                if (c.kind == 2 && c.groupStruct != null) {
                    groups.add(c);
                } else if (c.kind == 3 && c.contactStruct != null) {
                    if (onlineOnly && c.contactStruct.status == PresenceStatus.Offline)
                        continue;
                    contacts.add(c);
                }
            }

            // Compares the displayed names ignoring case, so the order matches what the user
            // reads. The names are recomputed on every comparison.
            Comparator<Contact> byName = new Comparator<Contact>() {
                @Override
                public int compare(Contact c1, Contact c2) {
                    return displayName(c1, sortOrder).compareToIgnoreCase(displayName(c2, sortOrder));
                }
            };
            Collections.sort(groups, byName);
            Collections.sort(contacts, byName);

            // Groups come first, then contacts. Each row is a clone, so later adds and removes in
            // the roster leave the shown rows unchanged until the next reload.
            groups.addAll(contacts);
            for (Contact c : groups)
                items.add(c.clone());

            // people who wrote to us but are not in the contact list, under a header row
            for (Contact c : app.clientService.strangers.items) {
                if (c.kind != 3 || c.contactStruct == null)
                    continue;
                // The header goes in only before the first valid stranger, so it is absent when
                // there are none. Example: two groups and two contacts put the header at 4 and the
                // first stranger at 5. Strangers ignore the online-only setting.
                if (nonContactHeaderPosition == -1) {
                    nonContactHeaderPosition = items.size();
                    items.add(new Contact());
                }
                items.add(c.clone());
            }
        }
        itemCount = items.size();

        // The null check covers a reload that runs without a created view; the adapter is still
        // notified.
        adapter.notifyDataSetChanged();
        if (listView != null) {
            listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            noContactsText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    // checks the row of a contact (User) or a group (Group)
    public void selectEntry(MessageType type, String name) {
        // Switches the list to single choice and checks the first row whose account (User) or
        // group name (Group) equals name. Nothing happens without a view or name, or when no row
        // matches.
        if (listView == null || name == null)
            return;
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < items.size(); i++) {
            Contact c = items.get(i);
            // contactStruct and groupStruct are non-null here because reloadItems skipped rows
            // without them.
            if ((type == MessageType.User && c.kind == 3 && name.equals(c.contactStruct.account))
                    || (type == MessageType.Group && c.kind == 2 && name.equals(c.groupStruct.group))) {
                listView.setItemChecked(i, true);
                return;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The organize item is only added while connected. The findItem check keeps a repeated
        // call from adding it twice.
        if (app.isConnected() && menu.findItem(R.id.menu_organize) == null) {
            inflater.inflate(R.menu.contact_list_fragment, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_organize) {
            // The tag "organize" is how the dialog is later found in the fragment manager.
            new ContactsOrganizeFragment().show(getActivity().getSupportFragmentManager(), "organize");
            return true;
        }
        return false;
    }

    /**
     * Reads the fragment's items on every call, so it must be notified after each change to them.
     */
    public class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        /**
         * Ids are positions, so they are not stable across reloads.
         */
        @Override
        public long getItemId(int position) { return position; }

        /**
         * Returning false makes the list ask isEnabled for each row, so header rows cannot be
         * clicked or selected.
         */
        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public boolean isEnabled(int position) {
            int kind = items.get(position).kind;
            return kind == 2 || kind == 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call and ignores convertView, so no state from a
            // recycled row can carry over. The cost is one inflate per row drawn.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
            Contact contact = items.get(position);
            ImageView icon = (ImageView) v.findViewById(R.id.imageIcon);
            TextView textName = (TextView) v.findViewById(R.id.textName);
            ImageView unread = (ImageView) v.findViewById(R.id.imageUnread);

            // The sort preference is read per row, so a changed name order shows at the next draw,
            // even before a reload re-sorts the rows.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String sortOrder = settings.getString("contacts_sorting_listbox", "firstName");
            boolean hasUnread = false;

            if (contact.kind == 2) {
                icon.setImageResource(R.drawable.ic_group);
                textName.setText(displayName(contact, sortOrder));
                // The unread mark comes from the app, looked up by group or account name, not from
                // the row itself.
                hasUnread = app.hasUnreadFrom(MessageType.Group, contact.groupStruct.group);
            } else if (contact.kind == 3) {
                PresenceStatus status = contact.contactStruct.status;
                // Online and Away have their own icons; every other status shows the offline icon.
                icon.setImageResource(status == PresenceStatus.Online ? R.drawable.ic_user
                        : (status == PresenceStatus.Away ? R.drawable.ic_user_away : R.drawable.ic_user_offline));
                textName.setText(displayName(contact, sortOrder));
                hasUnread = app.hasUnreadFrom(MessageType.User, contact.contactStruct.account);
            } else {
                // header of the people outside the contact list
                icon.setVisibility(View.GONE);
                textName.setText(R.string.contacts_strangers);
            }
            unread.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
            return v;
        }
    }
}
