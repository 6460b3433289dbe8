/*
 * Stand-in for the chat server behind the native client library, for running and testing the app
 * on Robolectric. One in-memory server per process (per Robolectric sandbox), loaded from
 * /server.json; ShadowServerClient forwards every native call of ServerClient here, with the
 * client's handle first. All state is kept under this object's lock; each session has its own
 * blocking queue of events, which StartService hands to the ServerClient's on... methods.
 */
package stub;

import android.os.Parcel;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.*;

import org.json.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import static com.meldelio.bopup.types.Constants.*;

public final class ChatServer {
    /** Event codes, as in the broadcast actions of ServerClient. */
    static final long NEW = 250, FORWARD = 400, TYPING = 500, STATUS = 300, CONTACTS_CHANGED = 256,
            GROUP_ADDED = 320, GROUP_CHANGED = 321, GROUP_REMOVED = 322, CLOSED = 340, PING = 341,
            CLOSED_AS_EXISTING = 342, PASSWORD_RESET = 350;
    private static final long NAME_FLAGS = AccountFieldFlag_Account | AccountFieldFlag_FirstName | AccountFieldFlag_LastName;
    private static final AtomicLong HANDLES = new AtomicLong(), KEYS = new AtomicLong();
    private static final Event END = new Event(-1, null);
    private static ChatServer instance;

    private static final class Event {
        final long code;
        final Object payload;
        Event(long code, Object payload) { this.code = code; this.payload = payload; }
    }

    private static final class Account {
        final String name;
        String password;
        long flags;
        boolean resetPending;
        List<String> contacts = new ArrayList<>();
        final List<MessageStruct> offline = new ArrayList<>();
        final AccountStruct record = new AccountStruct(true, null);
        Account(String name, String password) { this.name = name; this.password = password; record.account = name; }
    }

    private static final class Group {
        String name, description;
        byte permissions;
        final List<String> members;
        Group(String name, String description, int permissions, List<String> members) {
            this.name = name; this.description = description; this.permissions = (byte) permissions; this.members = members;
        }
    }

    private static final class Client {
        boolean inited;
        ClientType type = ClientType.Full;
        Session session, last; // the open session; the latest one, whose events StartService runs
    }

    static final class Session {
        final Account account;
        final ClientType type;
        final Client client;
        final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        final String key = UUID.randomUUID().toString();
        PresenceStatus status = PresenceStatus.Online;
        String statusText;
        Thread loop;
        List<Account> groupMembers = new ArrayList<>();
        Session(Account account, ClientType type, Client client) { this.account = account; this.type = type; this.client = client; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Client> clients = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    private String host, locale;
    private Group news;

    private ChatServer() {
        try (InputStream in = ChatServer.class.getResourceAsStream("/server.json")) {
            if (in == null) throw new IllegalStateException("server.json is not on the class path");
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            host = data.getString("host");
            JSONArray list = data.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Account a = new Account(o.getString("account"), o.getString("password"));
                a.record.firstName = o.optString("firstName");
                a.record.lastName = o.optString("lastName");
                a.record.modifiedFieldFlags = NAME_FLAGS;
                a.flags = o.optLong("flags");
                a.contacts = strings(o.optJSONArray("contacts"));
                accounts.put(lower(a.name), a);
            }
            list = data.getJSONArray("groups");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Group g = new Group(o.getString("name"), o.optString("description"), o.getInt("permissions"),
                        strings(o.getJSONArray("members")));
                groups.put(lower(g.name), g);
            }
            JSONObject o = data.getJSONObject("news");
            news = new Group(o.getString("name"), o.optString("description"), 1, strings(o.getJSONArray("members")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read server.json", e);
        }
    }

    /** The server of this process, loaded from server.json on first use. */
    public static synchronized ChatServer get() {
        if (instance == null) instance = new ChatServer();
        return instance;
    }

    /** Drops the server, ending all its sessions; the next get() loads it afresh. */
    static void reset() {
        ChatServer old;
        synchronized (ChatServer.class) {
            old = instance;
            instance = null;
        }
        if (old != null) {
            synchronized (old) {
                for (Session s : new ArrayList<>(old.sessions)) old.end(s, 0, false);
            }
        }
    }

    /** A call that needs the client's open session; it runs under the server's lock. */
    interface Call {
        long on(ChatServer server, Session session);
    }

    /** Runs the call with the client's open session, or answers ERROR_NOT_CONNECTED without one. */
    synchronized long withSession(long handle, Call call) {
        Session s = client(handle).session;
        return s == null ? ERROR_NOT_CONNECTED : call.on(this, s);
    }

    long newClient() {
        long handle = HANDLES.incrementAndGet();
        synchronized (this) { clients.put(handle, new Client()); }
        return handle;
    }

    synchronized long init(long handle, String host, ClientType type) {
        Client c = client(handle);
        c.inited = testConnection(host);
        c.type = type == null ? ClientType.Full : type;
        return c.inited ? ERROR_SUCCESS : ERROR_CANNOT_CONNECT;
    }

    /**
     * Initialize only compares the name with the host in server.json, with no port. The real
     * client library opens a network connection, which never happens in this stub.
     */
    boolean testConnection(String host) { return this.host.equalsIgnoreCase(host); }

    synchronized boolean uninit(long handle) {
        closeSession(handle);
        client(handle).inited = false;
        return true;
    }

    synchronized long openSession(long handle, String user, String password) {
        Client c = client(handle);
        if (!c.inited) return ERROR_NOT_CONNECTED;
        Account a = account(user);
        if (a == null) return ERROR_ACCOUNT_INVALID;
        if (!a.password.equals(password)) return ERROR_AUTHENTICATION_PASSWORD;
        if (c.session != null) end(c.session, 0, true);
        Session older = full(a);
        if (c.type == ClientType.Full && older != null) end(older, CLOSED_AS_EXISTING, false);
        Session s = new Session(a, c.type, c);
        c.session = c.last = s;
        sessions.add(s);
        if (s.type == ClientType.Full) {
            for (MessageStruct m : a.offline) s.events.add(new Event(NEW, m));
            a.offline.clear();
            announce(a);
        }
        return ERROR_SUCCESS;
    }

    synchronized boolean closeSession(long handle) {
        Session s = client(handle).session;
        if (s != null) end(s, 0, true);
        return s != null;
    }

    /** Runs the events of the client's latest session on this thread until that session ends. */
    void startService(long handle, ServerClient owner) {
        Session s;
        synchronized (this) {
            s = client(handle).last;
            if (s == null || s.loop != null) return;
            s.loop = Thread.currentThread();
        }
        try {
            for (Event e = s.events.take(); e != END; e = s.events.take()) dispatch(owner, e);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the open session whose events run on this thread, if any. */
    synchronized void stopService() {
        for (Session s : new ArrayList<>(sessions)) if (s.loop == Thread.currentThread()) end(s, 0, true);
    }

    synchronized long getServerVersion(long handle, SingleValuesStruct val) {
        if (!client(handle).inited) return ERROR_NOT_CONNECTED;
        // The version is always 1.0.0 in this stub, where a real server reports its own.
        val.stringValue1 = "1.0.0";
        return ERROR_SUCCESS;
    }

    synchronized void setLocale(String localeCode) { locale = localeCode; }

    long updateSession(Session s, StatusStruct status) {
        if (status == null || status.status == null) return ERROR_INVALID_PARAM;
        s.status = status.status;
        s.statusText = status.statusText;
        if (s.type == ClientType.Full) announce(s.account);
        return ERROR_SUCCESS;
    }

    long pingPong(Session s) {
        s.events.add(new Event(PING, null));
        return ERROR_SUCCESS;
    }

    long getAccountStatus(Session s, StatusStruct status) {
        Account a = status == null ? null : account(status.account);
        if (a == null) return ERROR_ACCOUNT_INVALID;
        status.status = presence(a);
        status.statusText = full(a) == null ? null : full(a).statusText;
        return ERROR_SUCCESS;
    }

    long createAccount(Session s, AccountStruct record) {
        if (record == null || record.account == null || record.account.isEmpty()) return ERROR_INVALID_PARAM;
        if (account(record.account) != null) return ERROR_ACCOUNT_EXISTS;
        Account a = new Account(record.account, "");
        merge(a.record, record, ~0L);
        a.record.modifiedFieldFlags = record.modifiedFieldFlags | AccountFieldFlag_Account;
        accounts.put(lower(a.name), a);
        return ERROR_SUCCESS;
    }

    long saveAccount(Session s, AccountStruct record) {
        return record != null && account(record.account) == null ? createAccount(s, record) : modifyAccount(s, record);
    }

    long modifyAccount(Session s, AccountStruct record) {
        Account a = record == null ? null : account(record.account);
        if (a == null) return ERROR_ACCOUNT_INVALID;
        merge(a.record, record, record.modifiedFieldFlags == 0 ? ~0L : record.modifiedFieldFlags);
        a.record.modifiedFieldFlags |= record.modifiedFieldFlags;
        return ERROR_SUCCESS;
    }

    long viewAccount(Session s, AccountStruct record) {
        Account a = record == null ? null : account(record.account);
        if (a == null) return ERROR_ACCOUNT_INVALID;
        merge(record, a.record, ~0L);
        record.modifiedFieldFlags = a.record.modifiedFieldFlags;
        return ERROR_SUCCESS;
    }

    long setAccountPassword(Session s, String oldPassword, String newPassword) {
        if (newPassword == null) return ERROR_INVALID_PARAM;
        if (!s.account.resetPending && !s.account.password.equals(oldPassword)) return ERROR_AUTHENTICATION_PASSWORD;
        s.account.password = newPassword;
        s.account.resetPending = false;
        return ERROR_SUCCESS;
    }

    /** stringValue1 is the last name and stringValue2 the first, as ClientService reads them. */
    long getAccountInformation(Session s, SingleValuesStruct val) {
        val.stringValue1 = s.account.record.lastName;
        val.stringValue2 = s.account.record.firstName;
        return ERROR_SUCCESS;
    }

    long getSessionKey(Session s, SingleValuesStruct val) {
        val.stringValue1 = s.key;
        return ERROR_SUCCESS;
    }

    long getContactList(Session s, ContactListStruct list) {
        list.flags = s.account.flags;
        list.ouCount = 0;
        list.contactsCount = (short) resolve(s.account.contacts).size();
        return ERROR_CONTACTS_OK;
    }

    long enumContactList(Session s, ContactStruct[] contacts) {
        fill(contacts, resolve(s.account.contacts));
        return ERROR_SUCCESS;
    }

    long getAvailableContacts(Session s, ContactListStruct list) {
        list.ouCount = 0;
        list.contactsCount = (short) (accounts.size() - 1);
        return ERROR_SUCCESS;
    }

    long enumAvailableContacts(Session s, ContactStruct[] contacts) {
        List<Account> others = new ArrayList<>(accounts.values());
        others.remove(s.account);
        fill(contacts, others);
        return ERROR_SUCCESS;
    }

    /** Replaces the contact list with the known accounts among the first count names. */
    long setContactList(Session s, String[] names, short count) {
        if (count > 0 && (names == null || names.length < count)) return ERROR_INVALID_PARAM;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Account a = account(names[i]);
            if (a != null && a != s.account && !list.contains(a.name)) list.add(a.name);
        }
        s.account.contacts = list;
        for (Session other : sessions) if (other.account == s.account && other != s) other.events.add(new Event(CONTACTS_CHANGED, null));
        return ERROR_SUCCESS;
    }

    long getGroups(Session s, SingleValuesStruct val) {
        val.shortValue = (short) groupsOf(s.account).size();
        return ERROR_SUCCESS;
    }

    long enumGroups(Session s, GroupStruct[] arr) {
        List<Group> mine = groupsOf(s.account);
        for (int i = 0; arr != null && i < arr.length && i < mine.size(); i++) {
            arr[i].group = mine.get(i).name;
            arr[i].description = mine.get(i).description;
            arr[i].permissions = mine.get(i).permissions;
            arr[i].flags = 0;
        }
        return ERROR_SUCCESS;
    }

    /** Answers the member count of the group (of the news group for type MessageType.News.ordinal()). */
    long getGroupContacts(Session s, String name, short type) {
        Group g = findGroup(type == MessageType.News.ordinal() ? MessageType.News : MessageType.Group, name);
        s.groupMembers = g == null ? new ArrayList<>() : resolve(g.members);
        return s.groupMembers.size();
    }

    long enumGroupContacts(Session s, ContactStruct[] contacts) {
        fill(contacts, s.groupMembers);
        return ERROR_SUCCESS;
    }

    long sendMessage(Session s, MessageStruct m) {
        if (m == null) return ERROR_INVALID_PARAM;
        m.key = "M" + KEYS.incrementAndGet();
        return send(s, m, m.type == MessageType.User ? m.recipient : m.typeName);
    }

    long sendMultipleMessage(Session s, MultipleMessageStruct mm, MultipleRecipientStruct[] to) {
        if (mm == null || to == null) return ERROR_INVALID_PARAM;
        mm.key = "M" + KEYS.incrementAndGet();
        long result = ERROR_MESSAGE_SENT;
        for (MultipleRecipientStruct r : to) {
            MessageStruct m = new MessageStruct();
            m.key = mm.key; m.type = r.type; m.flags = mm.flags; m.message = mm.message;
            m.font = mm.font; m.textSize = mm.textSize; m.textStyle = mm.textStyle; m.textColor = mm.textColor;
            long one = send(s, m, r.recipient);
            if (one != ERROR_MESSAGE_SENT && one != ERROR_MESSAGE_SENT_OFFLINE && result == ERROR_MESSAGE_SENT) result = one;
        }
        return result;
    }

    long sendTypingEvent(Session s, MessageTypingEventStruct event) {
        Account to = event == null ? null : account(event.recipient);
        if (to == null) return ERROR_ACCOUNT_INVALID;
        Session target = full(to);
        if (target != null) target.events.add(new Event(TYPING, new MessageTypingEventStruct(event.flags, s.account.name)));
        return ERROR_SUCCESS;
    }

    /** Delivers a copy of m, from s's account, to the user or group named to. */
    private long send(Session s, MessageStruct m, String to) {
        if (m.type != MessageType.User && m.type != MessageType.Group && m.type != MessageType.News) return ERROR_INVALID_PARAM;
        Account from = s.account;
        MessageStruct out = copy(m);
        out.sender = from.name;
        out.senderFirstName = from.record.firstName;
        out.senderLastName = from.record.lastName;
        long result = ERROR_MESSAGE_SENT;
        if (m.type == MessageType.User) {
            Account r = account(to);
            if (r == null) return ERROR_ACCOUNT_INVALID;
            out.recipient = r.name;
            Session target = full(r);
            if (target != null) {
                target.events.add(new Event(NEW, out));
            } else {
                out.flags |= MessageFlag_AsOffline;
                out.originalDate = dateFormat.format(new Date());
                r.offline.add(out);
                result = ERROR_MESSAGE_SENT_OFFLINE;
            }
        } else {
            Group g = findGroup(m.type, to);
            if (g == null) return ERROR_GROUP_NOT_EXIST;
            if (g.permissions == 0 || !resolve(g.members).contains(from)) return ERROR_GROUP_NO_PERMISSION;
            out.typeName = g.name;
            for (Account r : resolve(g.members)) {
                Session target = r == from ? null : full(r);
                if (target != null) target.events.add(new Event(NEW, copy(out)));
            }
        }
        Session own = s.type == ClientType.Oneway ? full(from) : null;
        if (own != null) own.events.add(new Event(FORWARD, copy(out)));
        return result;
    }

    /** Adds a group; its online members get 320. */
    public synchronized void addGroup(String name, String description, int permissions, String... members) {
        Group g = new Group(name, description, permissions, new ArrayList<>(Arrays.asList(members)));
        groups.put(lower(name), g);
        notifyMembers(g, GROUP_ADDED, null);
    }

    /** Renames and changes a group; its online members get 321 with oldGroup set. False if unknown. */
    public synchronized boolean changeGroup(String oldName, String newName, String description, int permissions) {
        Group g = groups.remove(lower(oldName));
        if (g == null) return false;
        g.name = newName;
        g.description = description;
        g.permissions = (byte) permissions;
        groups.put(lower(newName), g);
        notifyMembers(g, GROUP_CHANGED, oldName);
        return true;
    }

    /** Removes a group; its online members get 322 (group and oldGroup both its name). False if unknown. */
    public synchronized boolean removeGroup(String name) {
        Group g = groups.remove(lower(name));
        if (g != null) notifyMembers(g, GROUP_REMOVED, g.name);
        return g != null;
    }

    /** Marks the account's password as reset (the next SetAccountPassword needs no old one); its sessions get 350. */
    public synchronized boolean resetPassword(String account) {
        Account a = account(account);
        if (a == null) return false;
        a.resetPending = true;
        for (Session s : sessions) if (s.account == a) s.events.add(new Event(PASSWORD_RESET, null));
        return true;
    }

    /** Closes every session of the account: each gets 340 and ends. False if it had none. */
    public synchronized boolean closeSession(String account) {
        boolean any = false;
        Account a = account(account);
        for (Session s : new ArrayList<>(sessions)) {
            if (a != null && s.account == a) {
                end(s, CLOSED, true);
                any = true;
            }
        }
        return any;
    }

    /**
     * What the account's open session (its Full one, else any) has queued and not yet handed to
     * StartService: each event's struct, or its code (a Long) when it carries none.
     */
    public synchronized List<Object> pendingEvents(String account) {
        List<Object> out = new ArrayList<>();
        Account a = account(account);
        Session s = a == null ? null : full(a);
        for (Session any : sessions) if (s == null && any.account == a) s = any;
        if (s != null) for (Event e : s.events) if (e != END) out.add(e.payload != null ? e.payload : e.code);
        return out;
    }

    private void end(Session s, long code, boolean announce) {
        if (!sessions.remove(s)) return;
        if (s.client.session == s) s.client.session = null;
        if (code == 0) s.events.clear(); else s.events.add(new Event(code, null));
        s.events.add(END);
        if (announce && s.type == ClientType.Full) announce(s.account);
    }

    /** Tells the Full sessions of the accounts that list a its current presence. */
    private void announce(Account a) {
        for (Session w : sessions) {
            if (w.type == ClientType.Full && w.account != a && resolve(w.account.contacts).contains(a)) {
                w.events.add(new Event(STATUS, contact(new ContactStruct(), a)));
            }
        }
    }

    private void notifyMembers(Group g, long code, String oldName) {
        for (Account a : resolve(g.members)) {
            Session s = full(a);
            if (s == null) continue;
            NotifyGroupStruct n = new NotifyGroupStruct();
            n.group = g.name;
            n.description = g.description;
            n.permissions = g.permissions;
            n.oldGroup = oldName;
            s.events.add(new Event(code, n));
        }
    }

    private static void dispatch(ServerClient c, Event e) {
        switch ((int) e.code) {
            case (int) NEW: c.onMessageNew((MessageStruct) e.payload); break;
            case (int) FORWARD: c.onMessageForward((MessageStruct) e.payload); break;
            case (int) TYPING: c.onMessageTypingEvent((MessageTypingEventStruct) e.payload); break;
            case (int) STATUS: c.onContactStatus((ContactStruct) e.payload); break;
            case (int) GROUP_ADDED: case (int) GROUP_CHANGED: case (int) GROUP_REMOVED:
                c.onGroups((NotifyGroupStruct) e.payload, e.code); break;
            case (int) PASSWORD_RESET: c.onAccountPasswordReset(); break;
            case (int) PING: c.onSessionPingPong(); break;
            case (int) CLOSED: c.onSessionClosed(); break;
            case (int) CLOSED_AS_EXISTING: c.onSessionClosedAsExisting(); break;
            default: c.onContacts(e.code);
        }
    }

    private Client client(long handle) { return clients.computeIfAbsent(handle, h -> new Client()); }

    private Account account(String name) { return name == null ? null : accounts.get(lower(name)); }

    private Session full(Account a) {
        for (Session s : sessions) if (s.account == a && s.type == ClientType.Full) return s;
        return null;
    }

    private PresenceStatus presence(Account a) {
        Session s = full(a);
        return s == null ? PresenceStatus.Offline : s.status;
    }

    private Group findGroup(MessageType type, String name) {
        if (type == MessageType.News) return name == null || news.name.equalsIgnoreCase(name) ? news : null;
        return name == null ? null : groups.get(lower(name));
    }

    private List<Group> groupsOf(Account a) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (resolve(g.members).contains(a)) out.add(g);
        return out;
    }

    private List<Account> resolve(List<String> names) {
        List<Account> out = new ArrayList<>();
        for (String n : names) if (account(n) != null) out.add(account(n));
        return out;
    }

    private void fill(ContactStruct[] arr, List<Account> list) {
        for (int i = 0; arr != null && i < arr.length && i < list.size(); i++) contact(arr[i], list.get(i));
    }

    private ContactStruct contact(ContactStruct c, Account a) {
        c.flags = NAME_FLAGS;
        c.ouId = 0;
        c.status = presence(a);
        c.account = a.name;
        c.firstName = a.record.firstName;
        c.lastName = a.record.lastName;
        return c;
    }

    private static void merge(AccountStruct to, AccountStruct from, long fields) {
        to.isActive = from.isActive;
        if ((fields & AccountFieldFlag_FirstName) != 0) to.firstName = from.firstName;
        if ((fields & AccountFieldFlag_LastName) != 0) to.lastName = from.lastName;
        if ((fields & AccountFieldFlag_Title) != 0) to.title = from.title;
        if ((fields & AccountFieldFlag_Department) != 0) to.department = from.department;
        if ((fields & AccountFieldFlag_Description) != 0) to.description = from.description;
        if ((fields & AccountFieldFlag_Notes) != 0) to.notes = from.notes;
        if ((fields & AccountFieldFlag_Email) != 0) to.email = from.email;
        if ((fields & AccountFieldFlag_Phone) != 0) to.phone = from.phone;
        if ((fields & AccountFieldFlag_WWW) != 0) to.www = from.www;
    }

    private static MessageStruct copy(MessageStruct m) {
        Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        p.setDataPosition(0);
        MessageStruct c = MessageStruct.CREATOR.createFromParcel(p);
        p.recycle();
        return c;
    }

    private static List<String> strings(JSONArray arr) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(arr.getString(i));
        return out;
    }

    private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }
}
