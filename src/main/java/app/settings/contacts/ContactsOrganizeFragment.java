/*
 * Dialog that lets the user choose which available server contacts belong to their contact list.
 * onCreate reads the sort order and builds the adapter, and onCreateView wires the views and
 * starts LoadContactsTask, which fetches and sorts the available contacts in the background, marks
 * those already present and fills allItems. visibleItems is what the list shows: either a shallow
 * copy of allItems or, while a search is active, clones of the matching items, so every checkbox
 * handler writes changes back to allItems by account. Saving runs ApplyContactsTask, which
 * rebuilds the local contact and stranger lists from allItems and sends the new contact list to
 * the server.
 */
package app.settings.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.R;
import com.meldelio.bopup.types.Constants;
import com.meldelio.bopup.types.ContactListStruct;
import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.OuStruct;
import com.meldelio.bopup.types.PresenceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import util.text.name.format.NameFormatter;

public class ContactsOrganizeFragment extends DialogFragment implements View.OnClickListener {

    // The task representing the background operation while loading contacts
    public LoadContactsTask loadTask;

    // The task representing the background operation while applying contact selection
    public ApplyContactsTask applyTask;

    public Button cancelButton;
    public Button saveButton;
    public TextView captionText;
    public ProgressBar progressBar;
    public ListView contactsList;
    public CheckBox selectAllBox;
    public EditText searchEdit;
    public ImageView clearButton;
    public LinearLayout searchLayout;

    /**
     * Every contact from the last successful load, in sorted order, with its selection flag;
     * ApplyContactsTask reads selection only from here, so this list holds the state that gets
     * saved.
     */
    public ArrayList<ContactItem> allItems;
    /**
     * Rows the adapter shows. With no filter it shares its ContactItem objects with allItems; with
     * a filter it holds clones, so a change made through a row must be copied back to allItems by
     * account.
     */
    public ArrayList<ContactItem> visibleItems;

    /**
     * Raw text from the search field; applyFilter trims and lowercases it before matching, and it
     * must stay non-null because trim is called on it.
     */
    public String  searchText;
    /**
     * Sort and display mode: "firstName", "lastName", or any other value for account order;
     * ContactComparator and getView both branch on it.
     */
    public String  sortOrder;

    public ContactsAdapter	adapter;

    /**
     * Apply filter to the list view.
     */
    public static void applyFilter (ContactsOrganizeFragment owner)
    {
        // A contact matches when its account, first name or last name starts with the filter. For
        // example, "jo" keeps a contact with account "JOHN.S" and one whose last name is "Jones".
        // Null names are skipped.
        String filter = owner.searchText.trim().toLowerCase();
        owner.visibleItems.clear();
        if (filter.length() > 0) {
            for (ContactItem item : owner.allItems) {
                boolean found = false;
                if (item.contact.account.toLowerCase().startsWith(filter)) {
                    found = true;
                }
                else {
                    if (item.contact.firstName != null || item.contact.lastName != null) {
                        if (item.contact.firstName != null && item.contact.firstName.toLowerCase().startsWith(filter)) {
                            found = true;
                        }
                        else if (item.contact.lastName != null) {
                            if (item.contact.lastName.toLowerCase().startsWith(filter)) {
                                found = true;
                            }
                        }
                    }
                }
                if (found) {
                    // Matches are added as clones, so ticking a box in a filtered view changes
                    // only the copy until the handler copies the flag back into allItems.
                    owner.visibleItems.add(item.clone());
                }
            }
        }
        else {
            // An empty or all-blank filter restores the full list as a new list object whose
            // ContactItem entries are the same objects as in allItems.
            owner.visibleItems = (ArrayList<ContactItem>) owner.allItems.clone();
        }
        // Needed after either branch, since the adapter reads visibleItems directly and the
        // reference may just have been replaced.
        owner.adapter.notifyDataSetChanged();
    }

    /**
     * Update the display according to current busy status.
     */
    public final void showProgress(final boolean show) {
        // Switches the whole dialog between busy and idle: while show is true only the progress
        // bar is visible and the title changes to the progress string, and the save button is
        // gone, so it cannot be pressed again mid-task.
        getDialog().setTitle(!show ? R.string.organize_contacts_title : R.string.organize_contacts_title_progress);
        selectAllBox.setVisibility(!show ? View.VISIBLE : View.GONE);
        captionText.setVisibility(!show ? View.VISIBLE : View.GONE);
        contactsList.setVisibility(!show ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(!show ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(!show ? View.VISIBLE : View.GONE);
        searchLayout.setVisibility(!show ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Click handler.
     */
    @Override
    public void onClick(View v) {
        // Only the save and cancel buttons use this listener, so any other view reaching here is
        // cancel, which closes the dialog without changing contacts.
        if (v == saveButton)
        {
            // Progress is shown before the task starts, so the list and its checkboxes are hidden
            // while ApplyContactsTask reads allItems.
            showProgress(true);
            applyTask = new ApplyContactsTask();
            applyTask.execute();
        } else
        {
            dismiss();
        }
    }

    /**
     * Called to create a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.organize_contacts_title);

        View view = inflater.inflate(R.layout.organize_contacts_fragment, container, false);
        saveButton = (Button) view.findViewById(R.id.btnSave);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        captionText = (TextView) view.findViewById(R.id.textCaption);
        progressBar = (ProgressBar) view.findViewById(R.id.progressStatus);
        contactsList = (ListView) view.findViewById(R.id.listView);
        selectAllBox = (CheckBox) view.findViewById(R.id.checkAll);
        searchEdit = (EditText) view.findViewById(R.id.editSearch);
        clearButton = (ImageView) view.findViewById(R.id.imageClear);
        ImageView searchButton = (ImageView) view.findViewById(R.id.imageSearch);
        searchLayout = (LinearLayout) view.findViewById(R.id.layoutSearch);

        // Hook button handlers
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Attach data model to the list
        contactsList.setAdapter(this.adapter);

        // Handle search string change events
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                // The clear icon shows only while there is text. Each change refilters the full
                // list from scratch, not the current visible rows.
                clearButton.setVisibility( (s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
                searchText = s.toString();
                applyFilter(ContactsOrganizeFragment.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Handle "select all" check.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View bv) {
                // Applies the box's new state to every row now shown, so with a search active only
                // the matching contacts change; each one is also found in allItems by account,
                // ignoring case, which costs shown rows times all rows.
                boolean check = selectAllBox.isChecked();
                for (int i = 0; i < ContactsOrganizeFragment.this.adapter.getCount(); i++) {
                    ContactItem ci = (ContactItem) contactsList.getItemAtPosition(i);
                    ci.selected = check;
                    // Update source list.
                    for (ContactItem it: ContactsOrganizeFragment.this.allItems) {
                        if (it.contact.account.equalsIgnoreCase(ci.contact.account)) {
                            it.selected = ci.selected;
                        }
                    }
                }
                ContactsOrganizeFragment.this.adapter.notifyDataSetChanged();
            }
        });

        // Handle search text field (clear) button
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which already resets searchText and
                // refilters; the following call runs the same filter again.
                searchEdit.setText("");
                applyFilter(ContactsOrganizeFragment.this);
            }
        });

        // The list stays hidden until LoadContactsTask finishes; its onPostExecute or onCancelled
        // switches back to the idle view.
        showProgress(true);

        // Load contacts
        loadTask = new LoadContactsTask();
        loadTask.execute();

        return view;
    }

    /**
     * Called on fragment creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create contacts adapter
        allItems = new ArrayList<ContactItem>();
        visibleItems = new ArrayList<ContactItem>();
        // Created after the two lists because its methods read visibleItems; its constructor calls
        // getActivity() to get the layout inflater.
        adapter = new ContactsAdapter();

        // Read application settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Falls back to "firstName" when no sort preference has been saved.
        sortOrder = prefs.getString("contacts_sorting_listbox", "firstName");

        // Starts empty so the first applyFilter call shows every contact.
        searchText = "";
    }

    // -----------------------------------------------------------------------------------------
    public class ContactItem {
        /**
         * Selection state of one row; it stays false with the no-argument constructor and comes
         * from the load otherwise.
         */
        public boolean selected = false;
        public ContactStruct contact;

        public ContactItem () {
        }

        public ContactItem (ContactStruct contactStruct, boolean sel)
        {
            selected = sel;
            contact = contactStruct;
        }

        @Override
        public ContactItem clone ()
        {
            // Builds an independent copy: the selection flag and a new ContactStruct with account,
            // names, status, flags and ouId, so changing the copy's flag never reaches the source
            // item. Any other ContactStruct fields keep whatever the no-argument constructor gives
            // them.
            ContactItem newItem = new ContactItem();
            newItem.selected = selected;
            newItem.contact = new ContactStruct();
            newItem.contact.account = contact.account;
            newItem.contact.firstName = contact.firstName;
            newItem.contact.lastName = contact.lastName;
            newItem.contact.status = contact.status;
            newItem.contact.flags = contact.flags;
            newItem.contact.ouId  = contact.ouId;
            return newItem;
        }
    }
    // -----------------------------------------------------------------------------------------
    public class ContactsAdapter extends BaseAdapter {

        public LayoutInflater	inflater;

        public int getCount() {
            // Row count follows visibleItems, so filtering changes what the list shows without
            // touching allItems.
            return visibleItems.size();
        }

        public Object getItem (int position) {
            return visibleItems.get(position);
        }

        public long getItemId (int position) {
            // Ids are positions, so the same contact gets a different id after the filter changes.
            return position;
        }

        public ContactsAdapter() {
            this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getViewTypeCount() {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each checkbox
            // gets a fresh listener bound to the current item.
            ContactItem item = visibleItems.get(position);

            // Create the new row view we want to display.
            View view = inflater.inflate(R.layout.organize_contacts_item, null);
            if (view != null) {

                // Initialize the view.
                TextView textContact = (TextView) view.findViewById(R.id.textContact);
                if (item.contact != null) {
                    if (item.contact.account != null) {
                        // Text depends on sortOrder. The two name modes show the formatted name on
                        // top with the account beneath. Account mode shows the account on top with
                        // the first-last name beneath. The second line is filled only when the
                        // name differs from the account.
                        if (sortOrder.equals("firstName")) {
                            String name = NameFormatter.contactFirstLast(item.contact);
                            textContact.setText(name);
                            if (!name.equals(item.contact.account)) {
                                TextView accountText = (TextView) view.findViewById(R.id.textAccount);
                                accountText.setText(item.contact.account);
                            }
                        }
                        else if (sortOrder.equals("lastName")) {
                            String name = NameFormatter.contactLastFirst(item.contact);
                            textContact.setText(name);
                            if (!name.equals(item.contact.account)) {
                                TextView accountText = (TextView) view.findViewById(R.id.textAccount);
                                accountText.setText(item.contact.account);
                            }
                        }
                        else {
                            textContact.setText(item.contact.account);
                            String name = NameFormatter.contactFirstLast(item.contact);
                            if (!name.equals(item.contact.account)) {
                                TextView accountText = (TextView) view.findViewById(R.id.textAccount);
                                accountText.setText(name);
                            }
                        }

                        // Set icon according to users status.
                        ImageView icon = (ImageView) view.findViewById(R.id.imageIcon);
                        if (icon != null) {
                            // Online maps to ic_user, Away to ic_user_away, and every other status
                            // to the offline icon.
                            icon.setImageResource(
                                item.contact.status == PresenceStatus.Online ?
                                        R.drawable.ic_user : ( item.contact.status == PresenceStatus.Away ?
                                        R.drawable.ic_user_away : R.drawable.ic_user_offline));
                        }
                    }
                }

                CheckBox selectedBox = (CheckBox) view.findViewById(R.id.checkBox);
                // The tag ties the checkbox to the exact ContactItem shown, which may be a clone
                // made by applyFilter.
                selectedBox.setTag(item);
                selectedBox.setChecked(item.selected);
                selectedBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        ContactItem ci = (ContactItem) cb.getTag();
                        ci.selected = cb.isChecked();
                        // Update source list.
                        for (ContactItem it: allItems) {
                            // Copies the new state to every allItems entry whose account matches,
                            // ignoring case, because the tagged item may be a filtered copy that
                            // ApplyContactsTask never reads.
                            if (it.contact.account.equalsIgnoreCase(ci.contact.account)) {
                                it.selected = ci.selected;
                            }
                        }
                    }
                });
            }
            return view;
        }
    }

    /**
     * Represents an asynchronous loading task used to load list of contacts.
     */
    public class LoadContactsTask extends AsyncTask<Void, Void, Long> {

        /**
         * Set in doInBackground and used by onPostExecute to set the select-all box. It is true
         * only when every loaded contact is already present, which includes a successful load of
         * zero contacts (0 == 0).
         */
        public boolean allSelected;

        // Owning fragment, read by ContactComparator
        final ContactsOrganizeFragment fragment = ContactsOrganizeFragment.this;

        /**
         * Loads available contacts.
         */
        @Override
        public Long doInBackground(Void... params) {
            // Starts as the not-connected error and is returned unchanged when the app reports no
            // connection.
            long result = Constants.ERROR_NOT_CONNECTED;

            // Get App reference.
            App app = (App) getActivity().getApplication();
            if (app.isConnected()) {

                // Both lists are emptied before the fetch, so a failed load after connecting
                // leaves the dialog with no rows.
                allItems.clear();
                visibleItems.clear();

                ArrayList<ContactStruct> contacts = new ArrayList<ContactStruct>();
                ArrayList<ContactStruct> selected = new ArrayList<ContactStruct>();

                if (app.clientService != null) {

                    // Get contact list
                    ContactListStruct contactList = new ContactListStruct();
                    // Two-step fetch: the counts read from contactList after this call size the
                    // arrays, which are pre-filled with empty structs and then populated by
                    // EnumAvailableContacts. For example, ouCount 2 and contactsCount 5 give two
                    // OuStruct and five ContactStruct slots.
                    result = app.clientService.serverClient.GetAvailableContacts(contactList);
                    if (result == 0) {
                        OuStruct[] ous = null;
                        if (contactList.ouCount > 0) {
                            ous = new OuStruct[contactList.ouCount];
                            for (int i = 0; i < contactList.ouCount; i++) {
                                ous[i] = new OuStruct();
                            }
                        }

                        ContactStruct[] conts = null;
                        if (contactList.contactsCount > 0) {
                            conts = new ContactStruct[contactList.contactsCount];
                            for (int i = 0; i < contactList.contactsCount; i++) {
                                conts[i] = new ContactStruct();
                            }
                        }

                        // When both counts are zero no enumeration is made and result stays 0,
                        // giving a successful empty load; the OU array is fetched but not used
                        // further.
                        if (contactList.ouCount > 0 || contactList.contactsCount > 0) {
                            result = app.clientService.serverClient.EnumAvailableContacts(ous, conts);
                            if (result == 0 && conts != null) {
                                for (ContactStruct contactStruct : conts) {
                                    contacts.add(contactStruct);
                                }
                            }
                        }
                    }
                }
                else {
                    result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;
                }

                if (result == 0) {
                    // Sort contacts list according to sorting conditions
                    Collections.sort(contacts, new ContactComparator(LoadContactsTask.this));
                    // Sorting happens before items are built, so allItems, and the unfiltered copy
                    // made from it, keep the comparator's order.
                    allSelected = false;
                    int numSelected = 0;
                    for (ContactStruct contact: contacts) {
                        // A contact starts ticked when the app already holds an entry of kind 3
                        // for its account.
                        boolean has = app.hasEntry(3, contact.account);
                        // Add contact to a list
                        allItems.add(new ContactItem (contact, has));
                        if (has) {
                            numSelected++;
                        }
                    }

                    if (numSelected == allItems.size()) {
                        allSelected = true;
                    }

                    // Search text typed while loading is not applied here, so the full list is
                    // shown until the text changes again.
                    visibleItems = (ArrayList<ContactItem>) allItems.clone();
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(final Long result) {
            // Clearing the reference marks that no load is running.
            loadTask = null;
            showProgress(false);
            // Runs on failure too, where allSelected keeps its previous value, false on a first
            // load.
            selectAllBox.setChecked(allSelected);
            if (result == 0) {
                adapter.notifyDataSetChanged();
            }
            else {
                String msg = NameFormatter.errorMessage(getActivity(), result);
                Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled load still restores the idle view but leaves the lists as they were.
            loadTask = null;
            showProgress(false);
        }
    }

    /**
     * Represents an asynchronous task used to apply the changed list of contacts.
     */
    public class ApplyContactsTask extends AsyncTask<Void, Void, Long> {
        @Override
        public Long doInBackground(Void... params) {
            long result = Constants.ERROR_NOT_CONNECTED;

            // Get App reference.
            App app = (App) getActivity().getApplication();
            if (app.isConnected()) {
                // Before the list is rebuilt, collects every kind 3 contact that has at least one
                // user message from that account in the message store, so those people can be kept
                // as strangers if they are dropped from the contact list.
                ArrayList<ContactStruct> myChats = new ArrayList<>();
                if (null != app.clientService) {
                    for (Contact c: app.clientService.contacts.items) {
                        if (3 == c.kind) {
                            // Look for user messages from this contact in the history
                            boolean exists = false;
                            Iterator<ConversationEntry> iterator = app.clientService.messageStore.entries.iterator();
                            while (iterator.hasNext()) {
                                MessageStruct message = iterator.next().data;
                                if (message.type == MessageType.User && message.sender.equals(c.contactStruct.account)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) {
                                myChats.add(c.contactStruct);
                            }
                        }
                    }
                }

                app.clearCache();

                // Stage 0: add selected contacts
                for (ContactItem ci: allItems) {
                    // Stage 0 adds every ticked contact from allItems, not just the visible rows,
                    // so ticks made under different searches are all saved.
                    if (ci.selected) {
                        if (null != app.clientService) {
                            app.clientService.contacts.addContact(ci.contact);
                        }
                    }
                }

                // Clear strangers
                if (null != app.clientService) {
                    // Any kind 3 contact now in the list is removed from strangers, so nobody is
                    // held in both lists.
                    for (Contact c: app.clientService.contacts.items) {
                        if (3 == c.kind) {
                            app.clientService.strangers.remove(
                                    3, c.contactStruct.account);
                        }
                    }
                }

                // Contacts with message history that did not end up in the contact list are added
                // back as strangers.
                for (ContactStruct contact: myChats) {
                    if ((null != app.clientService) &&
                            !app.clientService.contacts.contains(3, contact.account))
                    {
                        app.clientService.strangers.addContact(contact);
                    }
                }

                // Stage 1: Set contact list
                if (null != app.clientService) {
                    // The array is sized by contacts.count but filled only with the accounts of
                    // kind 3 entries, in list order, and both the array and that count are sent to
                    // SetContactList.
                    int counter = 0;
                    String[] arr = null;
                    if (app.clientService.contacts.count > 0) {
                        arr = new String[app.clientService.contacts.count];
                    }
                    for (Contact c: app.clientService.contacts.items) {
                        if (3 == c.kind) {
                            arr[counter++] = c.contactStruct.account;
                        }
                    }

                    result = app.clientService.serverClient.SetContactList(arr,
                            app.clientService.contacts.count);
                }
                else {
                    result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;
                }

            }
            return result;
        }

        @Override
        public void onPostExecute(final Long result) {
            applyTask = null;

            // On success it shows a message, sends the contacts-reorganized broadcast and closes
            // the dialog. On failure it returns to the editable list with the ticks kept, so the
            // user can try again.
            if (result == 0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.organize_contacts_error_success, Toast.LENGTH_LONG).show();

                // Signal UI that contacts are reorganized
                Intent intent = new Intent("com.meldelio.bopup.broadcast.server.contacts.reorganized.260");
                getActivity().getApplicationContext().sendBroadcast(intent);

                dismiss();
            }
            else {
                showProgress(false);

                // Display error message
                String msg = NameFormatter.errorMessage(getActivity(), result);
                Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            applyTask = null;
            showProgress(false);
        }
    }
}
