/*
 * Stand-in for the native client library behind ServerClient, for running and testing the app on
 * Robolectric: a shadow of every private native method, each forwarding to the in-memory
 * ChatServer with the client's handle. No library is loaded (see __staticInitializer__).
 */
package stub;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(value = ServerClient.class, isInAndroidSdk = false)
public class ShadowServerClient {
    /** The texts of the result and event codes in Constants. */
    private static final Map<Long, String> DESCRIPTIONS = new HashMap<>();
    static {
        String[] table = {
            "0", "The operation was completed successfully.", "117", "Connection closed as an existing connection exists.",
            "118", "Operation not supported.", "119", "Already connected.", "120", "Operation requires an open connection.",
            "121", "Invalid parameters for current operation.", "122", "Simple authentication failed.",
            "123", "Password authentication failed.", "124", "Windows authentication failed.", "125", "Authentication failed.",
            "126", "Server is busy.", "127", "Specified timeout period expired before the response arrived.",
            "128", "Unknown error.", "129", "SQL error.", "130", "Secure connection error.",
            "131", "Function failed during execution.", "132", "Cannot connect to the server.",
            "133", "An error occurred while sending to peer.", "134", "An error occurred while receiving from peer.",
            "135", "Protocol error.", "136", "Service can't start.", "137", "Connection limit reached.",
            "138", "License expired.", "139", "Package update required.", "140", "Session doesn't exist.",
            "141", "Specified account is not acceptable.", "142", "Specified account is not recognized but new can be created.",
            "143", "Specified account not allowed (disabled).", "144", "Account is read-only.",
            "145", "Specified account not recognized remotely.", "146", "Specified account not allowed remotely.",
            "147", "Specified account is not recognized but new can be created by the provided email.",
            "148", "Client is not allowed to log on using other credentials.", "149", "The account has already been created.",
            "150", "The group name is invalid.", "151", "The group doesn't exist on the server.",
            "152", "The group can't be modified.", "153", "Group operation is not allowed.",
            "160", "Message sent.", "161", "Message sent in MessageFlag_AsOffline mode.",
            "170", "Contact list is not defined.", "171", "Contacts are ready.", "172", "Contacts changed.",
            "173", "Contacts need to be rebuilt.", "174", "New contacts added.", "175", "Contacts were rebuilt.",
            "5000", "Local service is not connected.",
            "250", "An event raised when a new text message was received.",
            "256", "An event raised when the contacts list has been changed.",
            "257", "An event raised when the contacts list has to be rebuilt.",
            "258", "An event raised when contacts were added to the contacts list.",
            "259", "An event raised when the contacts list has been rebuilt.",
            "260", "An event raised when the contacts list has been reorganized.",
            "300", "An event raised when a contact has changed its status.",
            "320", "An event raised when a group has been added.", "321", "An event raised when a group has been changed.",
            "322", "An event raised when a group has been removed.",
            "330", "An event raised when multiple groups have been added.",
            "331", "An event raised when multiple groups have been changed.",
            "332", "An event raised when multiple groups have been removed.",
            "340", "An event raised when the connection has been closed.", "341", "An event raised on a ping.",
            "342", "An event raised when the connection has been closed as an existing connection exists.",
            "350", "An event raised when the user's password has been reset.",
            "400", "An event raised when a text message was forwarded.",
            "401", "An event raised when a text message to multiple recipients was forwarded.",
            "500", "An event raised when a text message is being typed.",
        };
        for (int i = 0; i < table.length; i += 2) DESCRIPTIONS.put(Long.parseLong(table[i]), table[i + 1]);
    }

    @RealObject ServerClient client;

    private static ChatServer server() { return ChatServer.get(); }

    /** A call that needs the client's open session (ERROR_NOT_CONNECTED without one). */
    private static long in(long ptr, ChatServer.Call call) { return ChatServer.get().withSession(ptr, call); }

    /** Stands in for System.loadLibrary: there is no library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Starts the server afresh from its data, ending every open session. */
    @Resetter
    public static void reset() {
        ChatServer.reset();
    }

    @Implementation
    protected long _Initialize() { return server().newClient(); }
    @Implementation
    protected boolean _UnInitialize(long ptr) { return server().uninit(ptr); }
    @Implementation
    protected boolean _TestConnection(long ptr, String host, short port) { return server().testConnection(host); }
    @Implementation
    protected void _StartService(long ptr) { server().startService(ptr, client); }
    @Implementation
    protected void _StopService() { server().stopService(); }
    @Implementation
    protected long _Init(long ptr, String host, short port, ClientType type, String serialNumber) { return server().init(ptr, host, type); }
    @Implementation
    protected long _OpenSession(long ptr, AuthenticationMode mode, String user, String accessCode, String licenseOwner) {
        return server().openSession(ptr, user, accessCode);
    }
    @Implementation
    protected boolean _CloseSession(long ptr, boolean killSession) { return server().closeSession(ptr); }
    @Implementation
    protected long _UpdateSession(long ptr, StatusStruct status) { return in(ptr, (c, s) -> c.updateSession(s, status)); }
    @Implementation
    protected long _PingPongSession(long ptr) { return in(ptr, ChatServer::pingPong); }
    @Implementation
    protected long _CreateAccount(long ptr, AccountStruct account) { return in(ptr, (c, s) -> c.createAccount(s, account)); }
    @Implementation
    protected long _SaveAccount(long ptr, AccountStruct account) { return in(ptr, (c, s) -> c.saveAccount(s, account)); }
    @Implementation
    protected long _ModifyAccount(long ptr, AccountStruct account) { return in(ptr, (c, s) -> c.modifyAccount(s, account)); }
    @Implementation
    protected long _ViewAccount(long ptr, AccountStruct account) { return in(ptr, (c, s) -> c.viewAccount(s, account)); }
    @Implementation
    protected long _SetAccountPassword(long ptr, String oldPassword, String newPassword) {
        return in(ptr, (c, s) -> c.setAccountPassword(s, oldPassword, newPassword));
    }
    @Implementation
    protected long _GetSessionKey(long ptr, SingleValuesStruct val) { return in(ptr, (c, s) -> c.getSessionKey(s, val)); }
    @Implementation
    protected long _GetAccountInformation(long ptr, long userId, SingleValuesStruct val) {
        return in(ptr, (c, s) -> c.getAccountInformation(s, val));
    }
    @Implementation
    protected long _GetServerVersion(long ptr, SingleValuesStruct val) { return server().getServerVersion(ptr, val); }
    /** The server holds no licence: both strings empty. */
    @Implementation
    protected long _GetLicenseInformation(long ptr, SingleValuesStruct val) {
        val.stringValue1 = "";
        val.stringValue2 = "";
        return 0;
    }
    @Implementation
    protected long _EnumAvailableContacts(long ptr, OuStruct[] ous, ContactStruct[] contacts) {
        return in(ptr, (c, s) -> c.enumAvailableContacts(s, contacts));
    }
    @Implementation
    protected long _EnumContactList(long ptr, OuStruct[] ous, ContactStruct[] contacts) {
        return in(ptr, (c, s) -> c.enumContactList(s, contacts));
    }
    @Implementation
    protected long _EnumGroupContacts(long ptr, ContactStruct[] contacts) { return in(ptr, (c, s) -> c.enumGroupContacts(s, contacts)); }
    @Implementation
    protected long _EnumGroups(long ptr, GroupStruct[] groups) { return in(ptr, (c, s) -> c.enumGroups(s, groups)); }
    @Implementation
    protected long _GetAvailableContacts(long ptr, ContactListStruct list) { return in(ptr, (c, s) -> c.getAvailableContacts(s, list)); }
    @Implementation
    protected long _GetContactList(long ptr, ContactListStruct list) { return in(ptr, (c, s) -> c.getContactList(s, list)); }
    @Implementation
    protected long _SetContactList(long ptr, String[] accounts, short count) { return in(ptr, (c, s) -> c.setContactList(s, accounts, count)); }
    @Implementation
    protected long _GetAccountStatus(long ptr, StatusStruct status) { return in(ptr, (c, s) -> c.getAccountStatus(s, status)); }
    @Implementation
    protected long _SendMessage(long ptr, MessageStruct message) { return in(ptr, (c, s) -> c.sendMessage(s, message)); }
    @Implementation
    protected long _SendMultipleMessage(long ptr, MultipleMessageStruct message, MultipleRecipientStruct[] recipients) {
        return in(ptr, (c, s) -> c.sendMultipleMessage(s, message, recipients));
    }
    @Implementation
    protected long _SendMessageTypingEvent(long ptr, MessageTypingEventStruct event) {
        return in(ptr, (c, s) -> c.sendTypingEvent(s, event));
    }
    @Implementation
    protected long _GetGroups(long ptr, SingleValuesStruct val) { return in(ptr, (c, s) -> c.getGroups(s, val)); }
    @Implementation
    protected long _GetGroupContacts(long ptr, String groupName, short groupType) {
        return in(ptr, (c, s) -> c.getGroupContacts(s, groupName, groupType));
    }
    @Implementation
    protected String _GetEventDescription(long ptr, long eventKey) {
        String text = DESCRIPTIONS.get(eventKey);
        return text != null ? text : "Event " + eventKey + ".";
    }
    @Implementation
    protected String _GetSDKVersion(long ptr) { return "1.0.0"; }
    @Implementation
    protected void _SetLocale(String localeCode) { server().setLocale(localeCode); }
}
