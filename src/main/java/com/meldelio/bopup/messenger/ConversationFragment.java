/*
 * Shows one conversation, either with a user, a group or a news channel, picked by messageType and
 * recipient, and lets the user send into it. onCreate builds the shared state that onCreateView
 * needs. onCreateView wires the views, starts two timers and registers a receiver whose broadcasts
 * add rows to the messages list, which MessageAdapter renders. Sending runs through
 * SendMessageTask, and typing notices run through TypingNotifyTask; each keeps its running
 * instance in a field so that only one runs at a time. onDestroyView stops the timers, tasks and
 * receiver that onCreateView started.
 */
package com.meldelio.bopup.messenger;

import android.support.v4.app.Fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.contacts.Contact;
import app.settings.contacts.ConversationEntry;

import com.meldelio.bopup.types.Constants;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageType;
import com.meldelio.bopup.types.MessageTypingEventStruct;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import util.text.name.format.NameFormatter;

/**
 * The public fields are shared state that the inner classes, the timer callbacks and the receiver
 * all read and write. messageType and recipient must be set by whoever creates the fragment before
 * the view is built, because every filter below compares against them.
 */
public class ConversationFragment extends Fragment {
    public App app;
    public Context context;
    public Timer typingTimer;
    public Timer uiTimer;
    public MessageType messageType;
    public String recipient;
    public TextView typingText;
    public ListView listConversations;
    public TextView noConversationsText;
    /**
     * This holds this fragment's own filtered copy of the conversation and is the list the adapter
     * reads. Rows are appended by the receiver and by SendMessageTask, and loadMessages rebuilds
     * it in full.
     */
    public ArrayList<ConversationEntry> messages;
    public MessageAdapter adapter;
    public ProgressBar sendProgress;
    public BroadcastReceiver receiver;
    /**
     * Non-null only while a typing notice is in flight. The typing timer checks this to avoid
     * starting a second task, and the task resets it when it finishes or is cancelled.
     */
    public TypingNotifyTask typingTask;
    public String typingSenderName;
    public ImageView typingImage;

    /**
     * Renders the fragment's messages list directly, with no copy of its own, so
     * notifyDataSetChanged must follow every change to that list.
     */
    public class MessageAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;

        public MessageAdapter(Context context) {
            this.inflater = (LayoutInflater) ConversationFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        public int getCount() {
            return ConversationFragment.this.messages.size();
        }

        /**
         * Returning false for every position makes the rows non-clickable and non-selectable.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        public Object getItem(int position) {
            return ConversationFragment.this.messages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Ignores convertView and inflates a fresh row on each call, so the colours and
         * visibilities set here always start from the layout defaults and need no reset. Four
         * layouts exist, one for each combination of group or non-group and incoming or outgoing.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationEntry entry = ConversationFragment.this.messages.get(position);
            View view;
            if (entry.data.type == MessageType.Group) {
                view = this.inflater.inflate((entry.direction == ConversationEntry.Direction.Incoming) ? R.layout.conversation_group_item : R.layout.conversation_group_outgoing_item, null);
            } else {
                view = this.inflater.inflate((entry.direction == ConversationEntry.Direction.Incoming) ? R.layout.conversation_item : R.layout.conversation_outgoing_item, null);
            }

            // The background follows a priority order: the urgent flag wins, then the message
            // type. Outgoing news has no branch, so it keeps the layout's default background.
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.layoutItem);
            if (itemLayout != null) {
                // Flag 1 marks an urgent message
                if (entry.direction == ConversationEntry.Direction.Incoming) {
                    if ((entry.data.flags & Constants.MessageFlag_Urgent) >= 1) {
                        itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation_urgent));
                    } 
                    else if (entry.data.type == MessageType.User) {
                        itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation));
                    } 
                    else if (entry.data.type == MessageType.Group) {
                        itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation_group));
                    } 
                    else if (entry.data.type == MessageType.News) {
                        itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation_news));
                    }
                } 
                else if ((entry.data.flags & Constants.MessageFlag_Urgent) >= 1) {
                    itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation_urgent_outgoing));
                } 
                else if (entry.data.type == MessageType.User) {
                    itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation_outgoing));
                } 
                else if (entry.data.type == MessageType.Group) {
                    itemLayout.setBackgroundDrawable(ConversationFragment.this.getResources().getDrawable(R.drawable.conversation_group_outgoing));
                }
            }

            // Only incoming group rows name the sender, because in a user or news conversation the
            // other party is already known from the conversation itself.
            if (entry.data.type == MessageType.Group && entry.direction == ConversationEntry.Direction.Incoming) {
                TextView fromText = (TextView) view.findViewById(R.id.textFrom);
                if (fromText != null) {
                    fromText.setText(NameFormatter.formatFirstLast(entry.data.sender, entry.data.senderFirstName, entry.data.senderLastName));
                    // White text on the urgent background
                    if ((entry.data.flags & Constants.MessageFlag_Urgent) >= 1)
                        fromText.setTextColor(ConversationFragment.this.getResources().getColor(R.color.White));
                }
            }

            ((TextView) view.findViewById(R.id.textMessage)).setText(entry.data.message);
            // The preference defaults to true, so the 12-hour clock is used when it was never set.
            // For example, 14:05 shows as "2:05 PM", or as "14:05" when the preference is off.
            boolean ampm = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("general_ampm_checkbox", true);
            String pattern;
            if (ampm) {
                pattern = "h:mm a";
            } else {
                pattern = "HH:mm";
            }
            // Locale.US keeps the AM/PM marker in English whatever the device language is.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            ((TextView) view.findViewById(R.id.textTime)).setText(formatter.format(entry.date));
            if ((entry.data.flags & Constants.MessageFlag_Urgent) >= 1) {
                ((ImageView) view.findViewById(R.id.imagePriority)).setVisibility(View.VISIBLE);
            }

            // Flag 2 marks an offline message
            if ((entry.data.flags & Constants.MessageFlag_AsOffline) >= 1) {
                // For incoming offline messages, the original send time is shown. For outgoing
                // user messages, only the offline label becomes visible, with the layout's own
                // text.
                if (entry.direction != ConversationEntry.Direction.Outgoing) {
                    if (!TextUtils.isEmpty(entry.data.originalDate)) {
                        try {
                            ParsePosition parsePosition = new ParsePosition(0);
                            SimpleDateFormat offlineFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            SimpleDateFormat displayFormat;
                            if (ampm) {
                                displayFormat = new SimpleDateFormat("MMMM d, yyyy h:mm a");
                            } else {
                                displayFormat = new SimpleDateFormat("MMMM d, yyyy HH:mm");
                            }
                            // If originalDate does not match "MM/dd/yyyy HH:mm:ss", parse returns
                            // null and displayFormat.format throws NullPointerException. The empty
                            // catch absorbs that, so the offline line stays hidden for that row.
                            Date date = offlineFormat.parse(entry.data.originalDate, parsePosition);
                            TextView offlineText = (TextView) view.findViewById(R.id.textOffline);
                            offlineText.setText(String.format(ConversationFragment.this.getResources().getString(R.string.conversation_offline), displayFormat.format(date)));
                            offlineText.setVisibility(View.VISIBLE);
                        } catch (NullPointerException e) {
                        }
                    }
                } else if (entry.data.type == MessageType.User) {
                    ((TextView) view.findViewById(R.id.textOffline)).setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }

    /**
     * Built in SendMessageTask.doInBackground and read again in its onPostExecute. It is replaced
     * on each send.
     */
    public MessageStruct outgoingMessage;
    public String messageText;
    public EditText messageEdit;
    public Button sendButton;
    /**
     * Set from outside this file when the conversation is switched. While true, the next
     * new-message broadcast triggers a full reload instead of an append.
     */
    public boolean skipNextMessage;
    /**
     * Updated by the TextWatcher on every edit of the message box. The typing timer compares it
     * against a 3000 ms window.
     */
    public long lastTypedTime;
    /**
     * Set when a typing broadcast for this conversation arrives. The UI timer hides the indicator
     * once it is more than 2000 ms old.
     */
    public long lastTypingTime;
    public LinearLayout typingLayout;
    public SendMessageTask sendTask;

    /**
     * Called when the fragment will start interacting with the user.
     * Removes the pending notification of this conversation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the first pending entry that matches both type and name is removed. Its
        // notification is cancelled by using the recipient name as the tag and 0 as the id.
        for (int i = 0; i < app.pendingMessages.size(); i++) {
            if (app.pendingMessages.get(i).type == messageType && app.pendingMessages.get(i).name.equals(recipient)) {
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(app.pendingMessages.get(i).name, 0);
                app.pendingMessages.remove(i);
                break;
            }
        }
        listConversations.requestFocus();
    }

    /**
     * Loads all messages of this conversation.
     */
    public void loadMessages() {
        // The list is cleared before the null check, so a fragment without a recipient shows an
        // empty list. The return also skips the visibility updates below.
        messages.clear();
        if (recipient == null) {
            return;
        }

        ArrayList<ConversationEntry> allMessages = new ArrayList<>();
        // Filtering works on a copy taken from app, so the loop below does not walk the app's own
        // collection.
        app.copyMessages(allMessages);

        for (ConversationEntry entry : allMessages) {
            // User conversations take incoming entries from the recipient and outgoing entries to
            // them. Group and news conversations match on typeName. For groups, an incoming entry
            // whose sender is the own account is dropped. For example, your own group message
            // echoed back by the server is not shown twice, while your outgoing entry is still
            // kept.
            if (entry.data.type == messageType && (
                    (messageType == MessageType.User && entry.direction == ConversationEntry.Direction.Incoming && entry.data.sender.equals(recipient)) ||
                            (messageType == MessageType.User && entry.direction == ConversationEntry.Direction.Outgoing && entry.data.recipient.equals(recipient)) ||
                            (messageType == MessageType.Group && entry.data.typeName.equals(recipient) && (!entry.data.sender.equals(app.userAccount) || entry.direction != ConversationEntry.Direction.Incoming)) ||
                            (messageType == MessageType.News && entry.data.typeName.equals(recipient))
            )) {
                // Each entry is cloned so that this list owns its own objects, apart from the ones
                // app gave out.
                messages.add(entry.clone());
                }
            }

        adapter.notifyDataSetChanged();
        listConversations.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
        noConversationsText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        // Scrolls to the newest entry at the end. With an empty list this passes -1.
        listConversations.setSelection(adapter.getCount() - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup below must succeed before the timers start, because their callbacks
        // touch typingText, typingImage and typingLayout.
        this.setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.conversation_fragment, container, false);
        this.listConversations = (ListView) rootView.findViewById(R.id.listConversations);
        this.noConversationsText = (TextView) rootView.findViewById(R.id.textNoConversations);
        this.typingText = (TextView) rootView.findViewById(R.id.textTyping);
        this.typingImage = (ImageView) rootView.findViewById(R.id.imageTyping);
        this.typingLayout = (LinearLayout) rootView.findViewById(R.id.layoutTyping);
        this.sendButton = (Button) rootView.findViewById(R.id.btnSend);
        this.messageEdit = (EditText) rootView.findViewById(R.id.editMessage);
        this.sendProgress = (ProgressBar) rootView.findViewById(R.id.progressStatus);
        // Runs every 3000 ms on the Timer thread. A typing event goes out only in a user
        // conversation, with no TypingNotifyTask pending, with sessionFlags bit 256 clear, and with a
        // keystroke in the last 3000 ms. Continuous typing therefore sends at most one event per
        // tick.
        this.typingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                ConversationFragment fragment = ConversationFragment.this;
                // Sends a typing event while the user has typed within the last 3 seconds
                if ((fragment.messageType == MessageType.User) && (fragment.typingTask == null) &&
                        ((fragment.app.sessionFlags & Constants.SessionFlag_TypingEventDisabled) != Constants.SessionFlag_TypingEventDisabled) &&
                        ((now - fragment.lastTypedTime) <= 3000))
                    {
                        fragment.typingTask = new TypingNotifyTask();
                        fragment.typingTask.execute(new Void[]{});
                    }
            }
        }, 0, 3000L);
        // Created here, on the thread running onCreateView, so the posted Runnables run where the
        // views may be touched.
        final Handler handler = new Handler();
        // Timer callbacks run off the thread that owns the views, so changes are posted through a
        // Handler bound to the thread running onCreateView(). With a 1000 ms tick and a 2000 ms window, the
        // indicator disappears 2 to 3 seconds after the last typing event.
        this.uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        long now = System.currentTimeMillis();
                        ConversationFragment.this.typingText.setVisibility((now - ConversationFragment.this.lastTypingTime) > 2000 ? View.GONE : View.VISIBLE);
                        ConversationFragment.this.typingImage.setVisibility((now - ConversationFragment.this.lastTypingTime) > 2000 ? View.GONE : View.VISIBLE);
                        ConversationFragment.this.typingLayout.setVisibility((now - ConversationFragment.this.lastTypingTime) > 2000 ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }, 0, 1000L);
        // When the session disables typing events, no listener is added. lastTypedTime then never
        // advances, which keeps the typing timer idle as well.
        if ((this.app.sessionFlags & Constants.SessionFlag_TypingEventDisabled) != Constants.SessionFlag_TypingEventDisabled) {
            this.messageEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    ConversationFragment.this.lastTypedTime = System.currentTimeMillis();
                }

                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }
            });
        }

        // The checks run in a fixed order: news conversations cannot be sent to, a running send
        // blocks any new one, and the recipient must be set. Only then is the text checked and the
        // permissions and contact list consulted.
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConversationFragment.this.messageType == MessageType.News) {
                    ConversationFragment.this.messageEdit.setError(ConversationFragment.this.getResources().getString(R.string.conversation_error_news));
                    ConversationFragment.this.messageEdit.requestFocus();
                } else if (ConversationFragment.this.sendTask != null) {
                    // A message is already being sent
                } else if (TextUtils.isEmpty(ConversationFragment.this.recipient)) {
                    ConversationFragment.this.messageEdit.setError(ConversationFragment.this.getResources().getString(R.string.conversation_error_recipient));
                    ConversationFragment.this.messageEdit.requestFocus();
                } else {
                    ConversationFragment.this.messageEdit.setError(null);
                    // trim removes leading and trailing whitespace, newlines included. For
                    // example, "  hi\n" becomes "hi".
                    ConversationFragment.this.messageText = ConversationFragment.this.messageEdit.getText().toString().trim();

                    int length = ConversationFragment.this.messageText.length();
                    int newlineCount = 0;

                    // This counts the trailing '\n' characters, stopping at index 0. When the
                    // count is greater than zero, the substring below cuts that many characters
                    // plus one more off the end.
                    for (int index = length - 1; index > 0 && ConversationFragment.this.messageText.charAt(index) == '\n'; ++newlineCount) {
                        --index;
                    }

                    if (newlineCount > 0) {
                        ConversationFragment.this.messageText = ConversationFragment.this.messageText.substring(0, length - newlineCount - 1);
                    }

                    if (TextUtils.isEmpty(ConversationFragment.this.messageText)) {
                        ConversationFragment.this.messageEdit.setError(ConversationFragment.this.getResources().getString(R.string.conversation_error_message));
                        ConversationFragment.this.messageEdit.requestFocus();
                    } else {
                        ConversationFragment.this.messageEdit.setError(null);
                        Contact contact;
                        // Group sends are refused only when the group entry is found and its
                        // permissions equal 0. A missing entry lets the send go ahead.
                        if (ConversationFragment.this.messageType == MessageType.Group) {
                            contact = ConversationFragment.this.app.findEntry(2, ConversationFragment.this.recipient);
                            if (contact != null && contact.groupStruct.permissions == 0) {
                                ConversationFragment.this.messageEdit.setError(ConversationFragment.this.getResources().getString(R.string.conversation_error_grouppermissions));
                                ConversationFragment.this.messageEdit.requestFocus();
                                return;
                            }
                        } else {
                            // When bits 4 and 8 of this value are both set, a user recipient must
                            // also pass hasEntry(3, recipient). Otherwise the recipient
                            // error is shown.
                            long contactListFlags = ConversationFragment.this.app.getContactListFlags();
                            if ((contactListFlags & Constants.ContactListFlag_Locked) == Constants.ContactListFlag_Locked && (contactListFlags & Constants.ContactListFlag_OnlyKnown) ==
                                    Constants.ContactListFlag_OnlyKnown) {
                                if (!ConversationFragment.this.app.hasEntry(3, ConversationFragment.this.recipient)) {
                                    ConversationFragment.this.messageEdit.setError(ConversationFragment.this.getResources().getString(R.string.conversation_error_recipient));
                                    ConversationFragment.this.messageEdit.requestFocus();
                                    return;
                                }
                            }
                        }

                        ConversationFragment.this.messageEdit.setError(null);
                        // The progress bar replaces the edit box and button until the task's
                        // onPostExecute or onCancelled restores them. sendTask being non-null
                        // blocks repeated clicks in the meantime.
                        ConversationFragment.this.showSendProgress(true);
                        ConversationFragment.this.sendTask = new SendMessageTask();
                        ConversationFragment.this.sendTask.execute(new Void[0]);
                    }
                }
            }
        });
        // The adapter must be attached before loadMessages, which calls notifyDataSetChanged and
        // setSelection on it.
        this.listConversations.setAdapter(this.adapter);
        this.loadMessages();
        this.listConversations.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Both position arguments are replaced with the list's first and last visible
            // positions, and the visible unread entries are gathered by key. markRead is called
            // only when at least one key was found, once per scroll callback.
            public void onScroll(AbsListView view, int first, int last, int totalItemCount) {
                first = ConversationFragment.this.listConversations.getFirstVisiblePosition();
                last = ConversationFragment.this.listConversations.getLastVisiblePosition();
                ArrayList<String> keys = new ArrayList<String>();
                // Marks the visible unread messages as read
                while (first <= last) {
                    if (messages.get(first).unread) {
                        keys.add(messages.get(first).data.key);
                    }
                    first++;
                }

                if (keys.size() > 0) {
                    app.markRead(keys);
                    keys.clear();
                }
            }
        });

        // Runs on the main thread. All of its list and view changes therefore happen on the same
        // thread as the adapter.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConversationEntry newEntry;
                if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.new.250")) {
                    // While skipNextMessage is set, exactly one new-message broadcast is not added
                    // but reloads the conversation just switched to, whose history may not have held
                    // it yet. The flag is cleared below either way.
                    if (!skipNextMessage) {
                        MessageStruct struct = intent.getParcelableExtra(MessageStruct.class.getCanonicalName());
                        // Incoming user messages match on sender, while group and news messages
                        // match on typeName. Group messages sent by the own account are skipped,
                        // which mirrors the filter in loadMessages.
                        if (struct != null && (
                                    (messageType == MessageType.User && struct.type == MessageType.User && recipient.equals(struct.sender)) ||
                                    (messageType == MessageType.Group && struct.type == MessageType.Group && recipient.equals(struct.typeName) && !struct.sender.equals(app.userAccount)) ||
                                    (messageType == MessageType.News && struct.type == MessageType.News && recipient.equals(struct.typeName))
                            )){
                            newEntry = new ConversationEntry(struct);
                            messages.add(newEntry);
                            adapter.notifyDataSetChanged();
                            if (!messages.isEmpty()) {
                                listConversations.setVisibility(View.VISIBLE);
                                noConversationsText.setVisibility(View.GONE);
                            }
                            // A message that arrives while this conversation is open is marked
                            // read at once and by its own key. That keeps it from waiting for a
                            // scroll.
                            ArrayList<String> keys = new ArrayList<String>();
                            keys.add(struct.key);
                            app.markRead(keys);
                            keys.clear();
                            listConversations.setSelection(adapter.getCount() - 1);
                            listConversations.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        }
                    } else {
                        loadMessages();
                    }

                    skipNextMessage = false;
                } else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.forward.400")) {
                    MessageStruct struct = intent.getParcelableExtra(MessageStruct.class.getCanonicalName());
                    // Forwarded messages are shown as outgoing. In user conversations they are
                    // matched on their recipient rather than on their sender.
                    if (struct != null && (
                            (messageType == MessageType.User && struct.type == MessageType.User && recipient.equals(struct.recipient)) ||
                            (messageType == MessageType.Group && struct.type == MessageType.Group && recipient.equals(struct.typeName) && !struct.sender.equals(app.userAccount)) ||
                            (messageType == MessageType.News && struct.type == MessageType.News && recipient.equals(struct.typeName))
                            )){
                        ConversationEntry entry = new ConversationEntry(struct, ConversationEntry.Direction.Outgoing);
                        messages.add(entry);
                        adapter.notifyDataSetChanged();
                        if (!messages.isEmpty()) {
                            listConversations.setVisibility(View.VISIBLE);
                            noConversationsText.setVisibility(View.GONE);
                        }
                        listConversations.setSelection(adapter.getCount() - 1);
                    }
                } else if (intent.getAction().equals("com.meldelio.bopup.broadcast.server.message.typing.500")) {
                    MessageTypingEventStruct struct = intent.getParcelableExtra(MessageTypingEventStruct.class.getCanonicalName());
                    // Only user conversations show the typing indicator. The text is set only
                    // while the fragment is attached, because getResources needs an activity, but
                    // the timestamp is updated either way.
                    if (struct != null && (messageType == MessageType.User && recipient.equals(struct.recipient))){
                        if (getActivity() != null && isAdded())
                        {
                                String typingMessage = String.format(getResources().getString(R.string.conversation_typing), typingSenderName);
                                typingText.setText(typingMessage);
                            }
                            lastTypingTime = System.currentTimeMillis();
                        }

                    } else if (intent.getAction().equals("com.meldelio.bopup.messenger.app.connectedtoservice")) {
                        // After the app connects to its service, the history is reloaded, because
                        // copyMessages may have returned less before that.
                        loadMessages();
                    }
                }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meldelio.bopup.broadcast.server.message.new.250");
        filter.addAction("com.meldelio.bopup.broadcast.server.message.forward.400");
        filter.addAction("com.meldelio.bopup.broadcast.server.message.typing.500");
        filter.addAction("com.meldelio.bopup.messenger.app.connectedtoservice");
        // From Android 13 on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        // Older versions have no such flag and use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.receiver, filter);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView() uses app, context, adapter, messages and both timers, so all of them must be set
        // before it runs. The adapter gets the application context, which it uses to read
        // preferences.
        this.app = (App) this.getActivity().getApplication();
        this.context = this.getActivity().getApplicationContext();
        this.messages = new ArrayList<>();
        this.adapter = new ConversationFragment.MessageAdapter(this.context);
        this.typingTimer = new Timer();
        this.uiTimer = new Timer();
        // Starts false, so the first new-message broadcast is appended instead of triggering a
        // reload.
        this.skipNextMessage = false;
    }

    /**
     * The send button and edit box swap places with the progress bar, so exactly one side is
     * visible at a time.
     */
    public final void showSendProgress(boolean show) {
        this.sendButton.setVisibility(show ? View.GONE : View.VISIBLE);
        this.messageEdit.setVisibility(show ? View.GONE : View.VISIBLE);
        this.sendProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled Timer rejects further schedule calls, so onCreateView() must not run again on this
        // instance until onCreate() has created new timers.
        this.typingTimer.cancel();
        this.uiTimer.cancel();
        // A task still running is cancelled so that its onPostExecute does not touch views that
        // are gone. onCancelled then clears the field.
        if (this.sendTask != null) {
            this.sendTask.cancel(true);
        }

        if (this.typingTask != null) {
            this.typingTask.cancel(true);
        }

        // Pairs with the registration in onCreateView(). Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        this.context.unregisterReceiver(this.receiver);
    }

    /**
     * Sends the current messageText in the background and adds the sent message to the list on the
     * main thread. It returns a status code that onPostExecute compares against the two success
     * codes.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, Long> {
        @Override
        public Long doInBackground(Void... voidObject) {
            long result;
            // Without a connection nothing is built, and ERROR_NOT_CONNECTED is returned for
            // onPostExecute to report.
            if (app.isConnected()) {
                // outgoingMessage is built here and read again in onPostExecute, so it must not
                // change while a send runs. Its sender is app.userAccount; recipient or typeName is
                // filled by conversation type, and news fills neither.
                outgoingMessage = new MessageStruct();
                outgoingMessage.type = messageType;
                outgoingMessage.message = messageText;
                outgoingMessage.sender = app.userAccount;
                outgoingMessage.senderFirstName = app.accountName;
                outgoingMessage.senderLastName = app.displayName;
                outgoingMessage.font = "Arial";

                if (messageType == MessageType.User) {
                    outgoingMessage.recipient = recipient;
                } 
                else if (messageType == MessageType.Group) {
                    outgoingMessage.typeName = recipient;
                }

                // The service is read into a local once, so the null check and the call both use
                // the same reference.
                ClientService service = app.clientService;
                if (service != null) {
                    result = service.serverClient.SendMessage(outgoingMessage);
                } else {
                    result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;
                }
            }
            else {
                result = Constants.ERROR_NOT_CONNECTED;
            }
            return result;
        }

        @Override
        public void onPostExecute(Long result) {
            // This runs on every result, so the edit box comes back whether the send succeeded or
            // failed.
            showSendProgress(false);
            // 160: sent, 161: sent as an offline message
            if (result != Constants.ERROR_MESSAGE_SENT && result != Constants.ERROR_MESSAGE_SENT_OFFLINE) {
                // Any other code becomes a user-facing text through NameFormatter.errorMessage and
                // is shown as a long toast. The typed text stays in the box, so the user can
                // retry.
                String error = NameFormatter.errorMessage(ConversationFragment.this.getActivity(), result);
                Toast.makeText(ConversationFragment.this.getActivity().getApplicationContext(), error, Toast.LENGTH_LONG).show();
            } else {

                // A message the server accepted for later delivery gets the offline flag. The row
                // then shows its offline label through the adapter.
                if (result == Constants.ERROR_MESSAGE_SENT_OFFLINE) {
                    outgoingMessage.flags |= Constants.MessageFlag_AsOffline;
                }
                // The entry is added to the visible list and handed to the service's messageStore,
                // when a service is present. Both get the same entry object.
                ConversationEntry entry = new ConversationEntry(outgoingMessage, ConversationEntry.Direction.Outgoing);
                messages.add(entry);
                if (!messages.isEmpty()) {
                    listConversations.setVisibility(View.VISIBLE);
                    noConversationsText.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
                listConversations.setSelection(adapter.getCount() - 1);
                // The box is cleared only after a successful send.
                messageEdit.getEditableText().clear();
                ClientService service = app.clientService;
                if (service != null) {
                    service.messageStore.addEntry(entry);
                }
                listConversations.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            }
            messageEdit.requestFocus();
            // Clearing the field allows the next click to start a new send.
            sendTask = null;
        }

        @Override
        public void onCancelled() {
            showSendProgress(false);
            messageEdit.requestFocus();
            sendTask = null;
        }
    }

    /**
     * Sends one typing notice to the recipient. typingTask is non-null only while the notice is in
     * flight, and the typing timer relies on that to avoid overlapping notices.
     */
    public class TypingNotifyTask extends AsyncTask<Void, Void, Long> {
        @Override
        public Long doInBackground(Void... voidObject) {
            // The result stays 0 when there is no connection. No caller reads the result, because
            // onPostExecute only resets the field.
            long result = 0L;
            if (app.isConnected()) {
                MessageTypingEventStruct event = new MessageTypingEventStruct();
                event.recipient = recipient;
                ClientService service = app.clientService;
                if (service != null) {
                    result = service.serverClient.SendMessageTypingEvent(event);
                } else {
                    result = Constants.ERROR_LOCAL_SERVICE_NOT_CONNECTED;
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(Long result) {
            // This makes the next timer tick, at most 3000 ms later, free to send another notice.
            typingTask = null;
        }

        @Override
        public void onCancelled() {
            typingTask = null;
        }
    }
}
