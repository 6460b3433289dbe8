/*
 * Shows a list of incoming messages, each as a card with sender, time, text and an optional
 * offline-delivery note. Items come from the App snapshot in reloadItems and from live broadcasts
 * handled by the receiver. MessageAdapter renders the shared items list: one entry per list row on
 * normal screens, three per row on extra-large ones. onCreate must run before onCreateView,
 * because the view code uses the items list, the adapter and the context set there. The receiver
 * registered in onCreateView is unregistered in onDestroyView. Scrolling marks visible unread
 * entries as read through App.
 */
package app.settings.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelio.bopup.messenger.App;
import com.meldelio.bopup.messenger.R;
import com.meldelio.bopup.types.Constants;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import util.text.name.format.NameFormatter;

/**
 * Fragment whose host activity must implement ChatListener; a tapped message is passed to that
 * listener in both the single-column and three-column layouts.
 */
public class TodayMessagesFragment extends android.support.v4.app.Fragment {

    /**
     * Application object, cast from the activity's application in onCreate; supplies the message
     * snapshot, the user's own account name, read marking and notification cancelling.
     */
    public App app;
    /**
     * Application context, not the activity; the receiver is registered and unregistered on it,
     * and the adapter inflates and reads preferences through it.
     */
    public Context context;
    /**
     * Backing list shared with the adapter; every change must be followed by
     * adapter.notifyDataSetChanged so the ListView matches it. Entries are in arrival order, with
     * the newest last.
     */
    public ArrayList<ConversationEntry> items;
    public MessageAdapter adapter;
    /**
     * Name-order preference read once in onCreate; only the exact value "lastName" selects
     * last-first ordering, and any other value gives first-last.
     */
    public String sortOrder;
    /**
     * Shown instead of the list whenever items is empty; the two views are always toggled
     * together.
     */
    public TextView noMessagesView;
    public ListView listView;
    /**
     * Created in onCreateView and unregistered in onDestroyView; the field keeps the same instance
     * for both calls.
     */
    public BroadcastReceiver messageReceiver;
    /**
     * Host activity cast in onAttach; it receives the entry a user taps.
     */
    public ChatListener listener;

    // attached to the activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the container activity implemented the callback interface
        try {
            // A failed cast is rethrown with the activity named in the message, so a host without
            // the callback fails at attach time rather than on the first tap.
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListItemSelectedListener");
        }
    }

    // back in the foreground
    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment returns to the foreground, pending notifications are cleared,
        // since the messages are now on screen.
        this.app.cancelNotifications();
    }

    public static boolean isLargeScreen(Context contextArg) {
        // The masked screen-layout size is compared to XLARGE, so only extra-large screens get the
        // three-per-row layout; this check also picks the row count, the row layout branch and the
        // read-marking stride.
        if ((contextArg.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds items from scratch and resyncs the visibility of the list and the empty-state text,
     * so it can be called repeatedly, for example on every connected-to-service broadcast.
     */
    public final void reloadItems() {
        // reload items
        items.clear();
        // The App copies into a fresh temporary list rather than into items, so the filter below
        // decides what the adapter sees.
        ArrayList<ConversationEntry> rows = new ArrayList<ConversationEntry>();
        this.app.copyMessages(rows);

        for(ConversationEntry s : rows) {
            // Only incoming entries whose sender differs from the user's own account are kept;
            // each is cloned so later changes to an entry here do not touch the App's copy.
            if(s.direction  == ConversationEntry.Direction.Incoming && !s.data.sender.equals(this.app.userAccount))
                items.add(s.clone());
        }

        // Notify before touching the visibility and selection, so getCount reflects the new list
        // size.
        adapter.notifyDataSetChanged(); 
        listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        noMessagesView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Selects the last row so the newest message is in view; on large screens this is the last
        // three-entry row.
        listView.setSelection(adapter.getCount() - 1);
    }

    // creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.today_messages_fragment, container, false);

        this.listView = (ListView)v.findViewById(R.id.listMessages);
        this.noMessagesView = (TextView)v.findViewById(R.id.textNoMessages);
        // The adapter was built in onCreate on the same items list, so reloadItems below fills the
        // ListView directly.
        this.listView.setAdapter(adapter);
        reloadItems();

        // Repeats the empty-state toggle that reloadItems already applied, so the state holds even
        // if the order of these calls changes.
        if (items.isEmpty()) {
            this.listView.setVisibility(View.GONE);
            this.noMessagesView.setVisibility(View.VISIBLE);
        }

        // start at bottom
        this.listView.setSelection(adapter.getCount() - 1);

        // Whole-row taps are used only on normal screens; on extra-large screens a row holds three
        // cards, so getView puts a separate click listener on each card.
        if (!isLargeScreen(this.context)) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long rowId) {
                    // position indexes items directly here, because in single-column mode each
                    // list row is exactly one entry.
                    listener.onMessageSelected(items.get(position));
                }
            });
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The ListView's own visible positions are used rather than the callback
                // arguments; both are list-row positions, not item indexes.
                int firstListItemPosition = listView.getFirstVisiblePosition();
                int lastListItemPosition = listView.getLastVisiblePosition();

                ArrayList<String> keys = new ArrayList<String>();

                // Converts row positions to item indexes. With three entries per row and rows 2 to
                // 4 visible, i runs from 6 to 4*3+3-1 = 14, and it stops early at items.size().
                int boxes = isLargeScreen(context) ? 3 : 1;
                for (int i=firstListItemPosition*boxes;i<=lastListItemPosition*boxes+boxes-1 && i<items.size(); i++){

                    if(items.get(i).unread == true)
                        keys.add(items.get(i).data.key);
                }

                // markRead is called only when at least one visible entry is unread; since
                // onScroll fires often, this avoids empty calls while the user scrolls past read
                // items.
                if(keys.size() > 0)
                    app.markRead(keys);
            }
        });

        // Keeps the list live while the view exists: new messages are appended, and a connection
        // event triggers a full reload from the App.
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is read under the MessageStruct class's canonical name; a broadcast
                // without it is ignored entirely.
                if(intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.new.250")) {
                    MessageStruct msg = intent.getParcelableExtra(MessageStruct.class.getCanonicalName());
                    if(msg != null) {
                        // Messages sent from the user's own account are skipped, matching the
                        // filter in reloadItems; the new entry is built from the message and not
                        // cloned.
                        if(!msg.sender.equals(app.userAccount)) {
                            ConversationEntry entry = new ConversationEntry(msg);
                            items.add(entry);
                        }
                        // Runs even when the message was skipped, so the list is refreshed and
                        // scrolled to the bottom either way.
                        adapter.notifyDataSetChanged();
                        if(!items.isEmpty())
                        {
                            listView.setVisibility(View.VISIBLE);
                            noMessagesView.setVisibility(View.GONE);
                        }
                        // scroll to bottom
                        listView.setSelection(adapter.getCount() - 1);
                    }
                }
                else if(intent.getAction().equals("com.meldelio.bopup.messenger.app.connectedtoservice"))
                {
                    // After the connection to the service, the App snapshot may differ, so the
                    // whole list is rebuilt instead of patched.
                    reloadItems();
                }
            }
        };

        // Both actions share one receiver; onReceive tells them apart by the action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meldelio.bopup.broadcast.server.message.new.250");
        filter.addAction("com.meldelio.bopup.messenger.app.connectedtoservice");
        // RECEIVER_NOT_EXPORTED exists from API 33, older versions register without flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The not-exported flag keeps other apps from delivering these actions to this
            // receiver.
            this.context.registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(messageReceiver, filter);
        }

        return v;
    }

    // creates the options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the clear-all menu only when there is something to clear; the findItem check
        // stops a second copy when the menu is rebuilt while the item is already there.
        if(!items.isEmpty() && menu.findItem(R.id.menu_clearall) == null) {
            inflater.inflate(R.menu.today_messages_fragment, menu);

        }
    }

    // handles a selected options menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clearall:
                // confirm message
                new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the fragment's local list is emptied; no App method is called, so
                        // the next reloadItems fills it again from whatever app.copyMessages
                        // returns.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        noMessagesView.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

                // Returning true marks the clear-all item as handled; any other item returns false
                // so other handlers can process it.
                return true;
            default:
                return false;
        }
    }

    // creates the fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so app, context, items and adapter exist when the view is
        // built and the receiver is registered.
        this.app = (App)getActivity().getApplication();
        this.context = getActivity().getApplicationContext();
        this.items = new ArrayList<ConversationEntry>();
        // The adapter holds the same ArrayList instance as items; both fragment code and the
        // adapter's getCount read it directly.
        this.adapter = new MessageAdapter(this.context, R.layout.today_messages_item, this.items);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Read once per fragment instance with "firstName" as the default; a later preference
        // change is seen only when the fragment is recreated.
        this.sortOrder = settings.getString("contacts_sorting_listbox", "firstName");
    }

    // destroys the fragment's view
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView on the same context; a new view registers a
        // new receiver, so each view lifetime has exactly one registration.
        this.context.unregisterReceiver(messageReceiver);
    }

    /**
     * Renders items either one per row or three per row, depending on screen size. getCount and
     * getView both read the enclosing items list, so the two must stay consistent.
     */
    public class MessageAdapter extends ArrayAdapter<ConversationEntry> {
        public Context context;

        public MessageAdapter(Context context, int resource, ArrayList<ConversationEntry> messages) {
            super(context, resource, messages);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Normal screens use one list row per entry.
            if (!isLargeScreen(this.context)) {
                return items.size();
            }

            // three entries per row on large screens
            int itemCount = items.size() / 3;
            // Rounds up so a partial final row still appears: 7 entries give 7/3 = 2 full rows
            // plus 1, so 3 rows in all.
            if(items.size() % 3 > 0)
                itemCount++;
            return itemCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater vi = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // A fresh view is inflated on every call and convertView is not reused, so no card
            // state from an earlier row can carry over, for example a visible priority icon or
            // offline label.
            View v = vi.inflate(R.layout.today_messages_item, null);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
            // Read on every row render with true as the default, so a change to the 12/24-hour
            // setting shows on the next redraw.
            boolean ampm = settings.getBoolean("general_ampm_checkbox", true);

            if (!isLargeScreen(context)) {
                // position is an item index here, since single-column rows map one-to-one to
                // entries.
                final ConversationEntry entry = getItem(position);
                if (entry != null) {
                    LinearLayout layout = (LinearLayout)v.findViewById(R.id.layoutItem);
                    // The urgent flag takes precedence over the type-specific background and also
                    // shows the priority icon; a flag counts as set when the masked value is at
                    // least 1. A type outside User, Group and News keeps the layout's default
                    // background.
                    if(layout != null) {
                        // urgent message
                        if((entry.data.flags & Constants.MessageFlag_Urgent) >= 1L)
                        {
                            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_urgent));
                            ImageView imgPriority = (ImageView)v.findViewById(R.id.imagePriority);
                            imgPriority.setVisibility(View.VISIBLE);
                        }
                        else if(entry.data.type == MessageType.User)
                            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation));
                        else if(entry.data.type == MessageType.Group)
                            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_group));
                        else if(entry.data.type == MessageType.News)
                            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_news));
                    }
                    // The header text depends on the type: User entries show the sender's
                    // formatted name, Group entries add the group's typeName and the group label,
                    // and every other type uses the news string with typeName.
                    TextView textName = (TextView) v.findViewById(R.id.textFrom);
                    if (textName != null) {
                        String text;
                        if(entry.data.type == MessageType.User)
                        {
                            // Only the exact value "lastName" selects last-first order;
                            // "firstName", the default and any other value give first-last.
                            if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);
                            else
                                text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);

                            ImageView icon = (ImageView) v.findViewById(R.id.imageIcon);
                            if(icon != null)
                                icon.setImageResource(R.drawable.ic_user);
                        }
                        else if(entry.data.type == MessageType.Group)
                        {
                            if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));
                            else
                                text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));

                            ImageView icon = (ImageView) v.findViewById(R.id.imageIcon);
                            if(icon != null)
                                icon.setImageResource(R.drawable.ic_group);
                        }
                        else
                        {
                            // This else branch covers News and any other type, so an unrecognised
                            // type is shown with the news wording and icon.
                            text = String.format(getResources().getString(R.string.message_news), entry.data.typeName);

                            ImageView icon = (ImageView) v.findViewById(R.id.imageIcon);
                            if(icon != null)
                                icon.setImageResource(R.drawable.ic_news);


                        }
                        textName.setText(text);
                    }
                    TextView textTime = (TextView) v.findViewById(R.id.textTime);
                    if (textTime != null) {
                        // Locale.US keeps the AM/PM marker in English; a time at 15:07 shows as
                        // "3:07 PM" in 12-hour mode and "15:07" in 24-hour mode.
                        String timeFormat = ampm ? "h:mm a" : "HH:mm";
                        SimpleDateFormat sdfTime = new SimpleDateFormat(timeFormat, Locale.US);
                        textTime.setText(sdfTime.format(entry.date));
                    }
                    TextView textMessage = (TextView) v.findViewById(R.id.textMessage);
                    // The message body is set as is, without trimming or formatting.
                    if (textMessage != null)
                        textMessage.setText(entry.data.message);
                    // offline message with its original date
                    if((entry.data.flags & Constants.MessageFlag_AsOffline) >= 1L && !TextUtils.isEmpty(entry.data.originalDate)) {
                        // The offline note appears only when the offline flag is set and an
                        // original-date string exists; a failure anywhere in the block leaves the
                        // label hidden.
                        try {
                            // The ParsePosition overload of parse returns null on malformed input
                            // instead of throwing ParseException; formatting that null throws
                            // NullPointerException, and the catch below handles it.
                            ParsePosition pp = new ParsePosition(0);
                            SimpleDateFormat origInDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            String outFormat = ampm ? "MMMM d, yyyy h:mm a" : "MMMM d, yyyy HH:mm";
                            // No locale is given here, so the month name follows the device's
                            // default locale, unlike the time column.
                            SimpleDateFormat origOutDate = new SimpleDateFormat(outFormat);

                            Date d = origInDate.parse(entry.data.originalDate, pp);
                            String msg = String.format(getResources().getString(R.string.conversation_offline), origOutDate.format(d));

                            TextView txtStatus = (TextView) v.findViewById(R.id.textOffline);
                            txtStatus.setText(msg);
                            txtStatus.setVisibility(View.VISIBLE);
                        }
                        catch(NullPointerException e) {
                        }
                    }
                }
            }
            else {
                // Extra-large layout: list row position shows entries position*3, position*3+1 and
                // position*3+2 in the boxes numbered 1, 2 and 3.
                int boxIndex = 0;

                final int firstIndex = position * 3 + boxIndex;
                // Each box checks its own index against the list end, so the last row can hold one
                // or two cards; with 7 entries, row 2 fills only box 1 with entry 6, and its other
                // boxes keep their layout defaults.
                if (firstIndex <= items.size() - 1) {
                    // getItem reads the shared items list by item index, not by row position.
                    final ConversationEntry entry = getItem(firstIndex);
                    if (entry != null) {
                        LinearLayout layoutItem = (LinearLayout)v.findViewById(R.id.layoutItem1);
                        if(layoutItem != null) {
                            // urgent message
                            if((entry.data.flags & Constants.MessageFlag_Urgent) >= 1L)
                            {
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_urgent));
                                ImageView imgPriority1 = (ImageView)v.findViewById(R.id.imagePriority1);
                                imgPriority1.setVisibility(View.VISIBLE);
                            }
                            else            if(entry.data.type == MessageType.User)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation));
                            else if(entry.data.type == MessageType.Group)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_group));
                            else if(entry.data.type == MessageType.News)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_news));

                            // Each box has its own click target because no whole-row item click
                            // listener is set on large screens; the final entry captured here is
                            // the one passed to the ChatListener.
                            layoutItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onMessageSelected(entry);
                                }
                            });
                        }
                        TextView textName = (TextView) v.findViewById(R.id.textFrom1);
                        if (textName != null) {
                            String text;
                            if(entry.data.type == MessageType.User)
                            {
                                if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);
                                else
                                    text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon1);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_user);
                            }
                            else if(entry.data.type == MessageType.Group)
                            {
                                // Spells out the three name-order cases; the result matches the
                                // other boxes, with first-last used for any value other than
                                // "lastName".
                                if (sortOrder.equals("firstName"))
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));
                                else if (sortOrder.equals("lastName"))
                                    text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));
                                else
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon1);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_group);
                            }
                            else
                            {
                                text = String.format(getResources().getString(R.string.message_news), entry.data.typeName);

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon1);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_news);
                            }

                            textName.setText(text);
                        }
                        TextView textTime = (TextView) v.findViewById(R.id.textTime1);
                        if (textTime != null) {
                            String timeFormat = ampm ? "h:mm a" : "HH:mm";
                            SimpleDateFormat sdfTime = new SimpleDateFormat(timeFormat, Locale.US);
                            textTime.setText(sdfTime.format(entry.date));
                        }
                        TextView textMessage = (TextView) v.findViewById(R.id.textMessage1);
                        if (textMessage != null)
                            textMessage.setText(entry.data.message);
                        // offline message with its original date
                        if ((entry.data.flags & Constants.MessageFlag_AsOffline) >= 1L && !TextUtils.isEmpty(entry.data.originalDate)) {
                            try {
                                ParsePosition pp = new ParsePosition(0);
                                SimpleDateFormat origInDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                String outFormat = ampm ? "MMMM d, yyyy h:mm a" : "MMMM d, yyyy HH:mm";
                                SimpleDateFormat origOutDate = new SimpleDateFormat(outFormat);

                                Date d = origInDate.parse(entry.data.originalDate, pp);
                                String msg = String.format(getResources().getString(R.string.conversation_offline), origOutDate.format(d));

                                TextView txtStatus = (TextView) v.findViewById(R.id.textOffline1);
                                txtStatus.setText(msg);
                                txtStatus.setVisibility(View.VISIBLE);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
                // boxIndex advances the index by one per box, so box 2 shows firstIndex+1.
                boxIndex++;
                // Same bounds rule as box 1, checked against the current list size.
                if (firstIndex + boxIndex <= items.size() - 1) {
                    final ConversationEntry entry = getItem(firstIndex + boxIndex);
                    if (entry != null) {
                        LinearLayout layoutItem = (LinearLayout)v.findViewById(R.id.layoutItem2);
                        if(layoutItem != null) {
                            // urgent message
                            if((entry.data.flags & Constants.MessageFlag_Urgent) >= 1L)
                            {
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_urgent));
                                ImageView imgPriority2 = (ImageView)v.findViewById(R.id.imagePriority2);
                                imgPriority2.setVisibility(View.VISIBLE);
                            }
                            else            if(entry.data.type == MessageType.User)
                                    layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation));
                            else if(entry.data.type == MessageType.Group)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_group));
                            else if(entry.data.type == MessageType.News)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_news));


                            layoutItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onMessageSelected(entry);
                                }
                            });
                        }
                        TextView textName = (TextView) v.findViewById(R.id.textFrom2);
                        if (textName != null) {
                            String text;
                            if(entry.data.type == MessageType.User)
                            {
                                if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);
                                else
                                    text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon2);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_user);
                            }
                            else if(entry.data.type == MessageType.Group)
                            {
                                if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));
                                else
                                    text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon2);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_group);
                            }
                            else
                            {
                                text = String.format(getResources().getString(R.string.message_news), entry.data.typeName);

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon2);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_news);
                            }

                            textName.setText(text);
                        }
                        TextView textTime = (TextView) v.findViewById(R.id.textTime2);
                        if (textTime != null) {
                            String timeFormat = ampm ? "h:mm a" : "HH:mm";
                            SimpleDateFormat sdfTime = new SimpleDateFormat(timeFormat, Locale.US);
                            textTime.setText(sdfTime.format(entry.date));
                        }
                        TextView textMessage = (TextView) v.findViewById(R.id.textMessage2);
                        if (textMessage != null)
                            textMessage.setText(entry.data.message);
                        // offline message with its original date
                        if ((entry.data.flags & Constants.MessageFlag_AsOffline) >= 1L && !TextUtils.isEmpty(entry.data.originalDate)) {
                            try {
                                ParsePosition pp = new ParsePosition(0);
                                SimpleDateFormat origInDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                String outFormat = ampm ? "MMMM d, yyyy h:mm a" : "MMMM d, yyyy HH:mm";
                                SimpleDateFormat origOutDate = new SimpleDateFormat(outFormat);

                                Date d = origInDate.parse(entry.data.originalDate, pp);
                                String msg = String.format(getResources().getString(R.string.conversation_offline), origOutDate.format(d));

                                TextView txtStatus = (TextView) v.findViewById(R.id.textOffline2);
                                txtStatus.setText(msg);
                                txtStatus.setVisibility(View.VISIBLE);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
                boxIndex++;
                // Third box, at firstIndex+2; it is filled only when the row is complete, which is
                // when items.size() reaches at least position*3+3.
                if (firstIndex + boxIndex <= items.size() - 1) {
                    final ConversationEntry entry = getItem(firstIndex + boxIndex);
                    if (entry != null) {
                        LinearLayout layoutItem = (LinearLayout)v.findViewById(R.id.layoutItem3);
                        if(layoutItem != null) {
                            // urgent message
                            if((entry.data.flags & Constants.MessageFlag_Urgent) >= 1L)
                            {
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_urgent));
                                ImageView imgPriority3 = (ImageView)v.findViewById(R.id.imagePriority3);
                                imgPriority3.setVisibility(View.VISIBLE);
                            }
                            else            if(entry.data.type == MessageType.User)
                                    layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation));
                            else if(entry.data.type == MessageType.Group)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_group));
                            else if(entry.data.type == MessageType.News)
                                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_news));


                            layoutItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onMessageSelected(entry);
                                }
                            });
                        }
                        TextView textName = (TextView) v.findViewById(R.id.textFrom3);
                        if (textName != null) {
                            String text;
                            if(entry.data.type == MessageType.User)
                            {
                                if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);
                                else
                                    text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName);

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon3);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_user);
                            }
                            else if(entry.data.type == MessageType.Group)
                            {
                                if (sortOrder.equals("firstName") || !sortOrder.equals("lastName"))
                                    text = NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));
                                else
                                    text = NameFormatter.formatLastFirst(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName, entry.data.typeName, getResources().getString(R.string.message_group));

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon3);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_group);
                            }
                            else
                            {
                                text = String.format(getResources().getString(R.string.message_news), entry.data.typeName);

                                ImageView icon = (ImageView) v.findViewById(R.id.imageIcon3);
                                if(icon != null)
                                    icon.setImageResource(R.drawable.ic_news);
                            }

                            textName.setText(text);
                        }
                        TextView textTime = (TextView) v.findViewById(R.id.textTime3);
                        if (textTime != null) {
                            String timeFormat = ampm ? "h:mm a" : "HH:mm";
                            SimpleDateFormat sdfTime = new SimpleDateFormat(timeFormat, Locale.US);
                            textTime.setText(sdfTime.format(entry.date));
                        }
                        TextView textMessage = (TextView) v.findViewById(R.id.textMessage3);
                        if (textMessage != null)
                            textMessage.setText(entry.data.message);
                        // offline message with its original date
                        if ((entry.data.flags & Constants.MessageFlag_AsOffline) >= 1L && !TextUtils.isEmpty(entry.data.originalDate)) {
                            try {
                                ParsePosition pp = new ParsePosition(0);
                                SimpleDateFormat origInDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                String outFormat = ampm ?  "MMMM d, yyyy h:mm a" : "MMMM d, yyyy HH:mm";
                                SimpleDateFormat origOutDate = new SimpleDateFormat(outFormat);

                                Date d = origInDate.parse(entry.data.originalDate, pp);
                                String msg = String.format(getResources().getString(R.string.conversation_offline), origOutDate.format(d));

                                TextView txtStatus = (TextView) v.findViewById(R.id.textOffline3);
                                txtStatus.setText(msg);
                                txtStatus.setVisibility(View.VISIBLE);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
            }

            // Returns the freshly inflated view; in the three-column layout, boxes with no entry
            // are left as inflated.
            return v;
        }

    }
}
