/*
 * A stored message with its direction, a local creation time and a read flag. Each new entry takes
 * the device's current time when constructed. clone keeps the original time and read state and
 * shares the same message struct.
 */
package app.settings.contacts;

import com.meldelio.bopup.types.MessageStruct;

import java.util.Date;

/**
 * One message of the history, with its direction, the time it was stored and its read state.
 */
public class ConversationEntry {
    public enum Direction { Incoming, Outgoing }

    public MessageStruct data;
    public Direction direction;
    public Date date;
    public boolean unread;

    // A received message, not yet read
    public ConversationEntry(MessageStruct data) {
        this(data, Direction.Incoming);
        this.unread = true;
    }

    public ConversationEntry(MessageStruct data, Direction direction) {
        this.data = data;
        this.direction = direction;
        this.date = new Date();
    }

    @Override
    public ConversationEntry clone() {
        ConversationEntry entry = new ConversationEntry(data, direction);
        entry.date = date;
        entry.unread = unread;
        return entry;
    }
}
