/*
 * Callbacks to the host activity; ContactListFragment calls openConversation for a tapped group or
 * contact row.
 */
package app.settings.contacts;

/**
 * Implemented by the activity that hosts the contact list and the messages tab.
 */
public interface ChatListener {
    void openConversation(Contact contact);
    void onMessageSelected(ConversationEntry entry);
}
