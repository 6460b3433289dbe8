/*
 * Bridges Java code to a native client library. A static block loads the library, and each
 * instance creates a native handle while its fields are initialised. Every public request method
 * passes that handle to a native call and returns the numeric result unchanged. Methods that read
 * single values pass a fresh SingleValuesStruct to native code and append its strings to builders
 * the caller supplies. The on* methods turn incoming events into Android broadcasts limited to
 * this app's package, each with its own action string and, where given, the event object as an
 * extra.
 */
package com.meldelio.bopup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.LocaleList;

import com.meldelio.bopup.types.AccountStruct;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.ContactListStruct;
import com.meldelio.bopup.types.ContactStruct;
import com.meldelio.bopup.types.MessageStruct;
import com.meldelio.bopup.types.MessageTypingEventStruct;
import com.meldelio.bopup.types.MultipleMessageStruct;
import com.meldelio.bopup.types.MultipleRecipientStruct;
import com.meldelio.bopup.types.NotifyGroupStruct;
import com.meldelio.bopup.types.OuStruct;
import com.meldelio.bopup.types.SingleValuesStruct;
import com.meldelio.bopup.types.StatusStruct;

import java.util.Locale;

public final class ServerClient {
    /**
     * The handle is created before the constructor body runs, and each wrapper below passes it to
     * native code. It is a plain public long, so assigning it changes the handle that every later
     * call uses.
     */
    public long cppClient = _Initialize();
    public Context appContext;

    // Load native library
    static {
        // Runs once when the class is initialised, before any instance exists, so the native call
        // in the field initialiser finds its library already loaded.
        System.loadLibrary("ServerClient");
    }

    public ServerClient(Context context) {
        appContext = context;
        // The default locale's country is set first so that native code always receives a value;
        // the block below may replace it.
        SetLocale(Locale.getDefault().getCountry());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = LocaleList.getDefault();
            // Runs only when the device lists more than one locale. The first locale whose display
            // language is not English (ignoring case) replaces the earlier setting. For example, a
            // list of en-US then de-DE first sets US, then DE. A single-locale list keeps the
            // first setting.
            if (list.size() > 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).getDisplayLanguage().equalsIgnoreCase("English")) {
                        SetLocale(list.get(i).getCountry());
                        break;
                    }
                }
            }
        }
    }

    // Native C++ Functions
    private native long _Initialize();
    /**
     * Every native method except _Initialize, _StopService and _SetLocale takes the handle from
     * _Initialize as its first argument.
     */
    private native boolean _UnInitialize(long lClientPtr);
    private native boolean _TestConnection(long lClientPtr, String host, short sPort);
    private native void _StartService(long lClientPtr);
    private native void _StopService();
    private native long _Init(long lClientPtr, String host, short sPort, com.meldelio.bopup.types.ClientType type, String serialNumber);
    private native long _OpenSession(long lClientPtr, com.meldelio.bopup.types.AuthenticationMode mode, String strUserName, String strAccessCode, String licenseOwner);
    private native boolean _CloseSession(long lClientPtr, boolean killSession);
    private native long _UpdateSession(long lClientPtr, com.meldelio.bopup.types.StatusStruct status);
    private native long _PingPongSession(long lClientPtr);
    private native long _CreateAccount(long lClientPtr, com.meldelio.bopup.types.AccountStruct account);
    private native long _SaveAccount(long lClientPtr, com.meldelio.bopup.types.AccountStruct account);
    private native long _ModifyAccount(long lClientPtr, com.meldelio.bopup.types.AccountStruct account);
    private native long _ViewAccount(long lClientPtr, com.meldelio.bopup.types.AccountStruct account);
    private native long _SetAccountPassword(long lClientPtr, String oldPassword, String newPassword);
    private native long _GetSessionKey(long lClientPtr, com.meldelio.bopup.types.SingleValuesStruct val);
    private native long _GetAccountInformation(long lClientPtr, long userId, com.meldelio.bopup.types.SingleValuesStruct val);
    private native long _GetServerVersion(long lClientPtr, com.meldelio.bopup.types.SingleValuesStruct val);
    private native long _GetLicenseInformation(long lClientPtr, com.meldelio.bopup.types.SingleValuesStruct val);
    private native long _EnumAvailableContacts(long lClientPtr, com.meldelio.bopup.types.OuStruct[] arrOu, com.meldelio.bopup.types.ContactStruct[] arrContacts);
    private native long _EnumContactList(long lClientPtr, com.meldelio.bopup.types.OuStruct[] arrOu, com.meldelio.bopup.types.ContactStruct[] arrContacts);
    private native long _EnumGroupContacts(long lClientPtr, com.meldelio.bopup.types.ContactStruct[] arrContacts);
    private native long _EnumGroups(long lClientPtr, com.meldelio.bopup.types.GroupStruct[] arrGroups);
    private native long _GetAvailableContacts(long lClientPtr, com.meldelio.bopup.types.ContactListStruct ouStruct);
    private native long _GetContactList(long lClientPtr, com.meldelio.bopup.types.ContactListStruct ouStruct);
    private native long _SetContactList(long lClientPtr, String[] arrAccount, short sCount);
    private native long _GetAccountStatus(long lClientPtr, com.meldelio.bopup.types.StatusStruct statusStruct);
    private native long _SendMessage(long lClientPtr, com.meldelio.bopup.types.MessageStruct messageStruct);
    private native long _SendMultipleMessage(long lClientPtr, com.meldelio.bopup.types.MultipleMessageStruct multipleMessageStruct, com.meldelio.bopup.types.MultipleRecipientStruct[] multipleRecipientStruct);
    private native long _SendMessageTypingEvent(long lClientPtr, com.meldelio.bopup.types.MessageTypingEventStruct typingEventStruct);
    private native long _GetGroups(long lClientPtr, com.meldelio.bopup.types.SingleValuesStruct val);
    private native long _GetGroupContacts(long lClientPtr, String groupName, short sGroupType);
    private native String _GetEventDescription(long lClientPtr, long lEventKey);
    private native String _GetSDKVersion(long lClientPtr);
    private native void _SetLocale(String localeCode);

    // Client functions wrappers
    public long Initialize(String server, short port, ClientType type, String serialNumber) {
        // Calls _Init on the handle made at construction rather than creating a new one. The
        // server, port, client type and serial number go to native code as given.
        return _Init(cppClient, server, port, type, serialNumber);
    }

    public void UnInitialize() {
        // The native boolean result is not returned to the caller.
        _UnInitialize(cppClient);
    }

    public void StartService() {
        _StartService(cppClient);
    }

    public void StopService() {
        // Unlike the other wrappers, this call passes no handle.
        _StopService();
    }

    public long OpenSession(AuthenticationMode mode, String username, String pwd, String licenseOwner) {
        return _OpenSession(cppClient, mode, username, pwd, licenseOwner);
    }

    public boolean CloseSession(boolean force) {
        // force is passed as the native killSession flag, and the boolean result comes straight
        // back.
        return _CloseSession(cppClient, force);
    }

    public long UpdateSession(com.meldelio.bopup.types.StatusStruct status) {
        return _UpdateSession(cppClient, status);
    }

    public long PingPongSession() {
        return _PingPongSession(cppClient);
    }

    public long CreateAccount(AccountStruct account) {
        return _CreateAccount(cppClient, account);
    }

    public long SaveAccount(AccountStruct account) {
        return _SaveAccount(cppClient, account);
    }

    public long ModifyAccount(AccountStruct account) {
        return _ModifyAccount(cppClient, account);
    }

    public long ViewAccount(AccountStruct account) {
        return _ViewAccount(cppClient, account);
    }

    public long SetAccountPassword(String oldPassword, String newPassword) {
        return _SetAccountPassword(cppClient, oldPassword, newPassword);
    }

    public long GetSessionKey(StringBuilder key) {
        // Native code fills a new struct, and its first string is appended, not assigned. A
        // builder that already holds text keeps that text in front. If the field is left null,
        // append adds the four characters null.
        SingleValuesStruct val = new SingleValuesStruct();
        long retCode = _GetSessionKey(cppClient, val);
        key.append(val.stringValue1);
        return retCode;
    }

    public long GetServerVersion(StringBuilder version) {
        SingleValuesStruct val = new SingleValuesStruct();
        long retCode = _GetServerVersion(cppClient, val);
        version.append(val.stringValue1);
        return retCode;
    }

    public long GetLicenseInformation(StringBuilder license, StringBuilder expiration) {
        // Same pattern with two outputs: stringValue1 goes to license and stringValue2 to
        // expiration. Both appends happen whatever retCode is, and retCode is then returned.
        SingleValuesStruct val = new SingleValuesStruct();
        long retCode = _GetLicenseInformation(cppClient, val);
        license.append(val.stringValue1);
        expiration.append(val.stringValue2);
        return retCode;
    }

    public long GetAccountInformation(long userId, StringBuilder userName, StringBuilder baseDn) {
        // userId selects the account. stringValue1 and stringValue2 are appended to userName and
        // baseDn before the native code is returned.
        SingleValuesStruct val = new SingleValuesStruct();
        long retCode = _GetAccountInformation(cppClient, userId, val);
        userName.append(val.stringValue1);
        baseDn.append(val.stringValue2);
        return retCode;
    }

    public long EnumAvailableContacts(OuStruct[] arrOu, com.meldelio.bopup.types.ContactStruct[] arrStruct) {
        // The arrays go to native code as the caller built them. This wrapper adds no length or
        // null checks and returns the native code unchanged.
        return _EnumAvailableContacts(cppClient, arrOu, arrStruct);
    }

    public long EnumContactList(OuStruct[] arrOu, com.meldelio.bopup.types.ContactStruct[] arrContacts) {
        return _EnumContactList(cppClient, arrOu, arrContacts);
    }

    public long EnumGroupContacts(com.meldelio.bopup.types.ContactStruct[] arrContact) {
        return _EnumGroupContacts(cppClient, arrContact);
    }

    public long EnumGroups(com.meldelio.bopup.types.GroupStruct[] arrGroup) {
        return _EnumGroups(cppClient, arrGroup);
    }

    public long GetAvailableContacts(ContactListStruct struct) {
        return _GetAvailableContacts(cppClient, struct);
    }

    public long GetContactList(ContactListStruct struct) {
        return _GetContactList(cppClient, struct);
    }

    public long SetContactList(String[] arrId, short sCount) {
        // sCount is passed as given and is not derived from arrId.length, so the caller keeps the
        // two consistent.
        return _SetContactList(cppClient, arrId, sCount);
    }

    public long GetAccountStatus(StatusStruct status) {
        return _GetAccountStatus(cppClient, status);
    }

    public long SendMessage(MessageStruct message) {
        return _SendMessage(cppClient, message);
    }

    public long SendMultipleMessage(MultipleMessageStruct struct, MultipleRecipientStruct[] arrRecipients) {
        return _SendMultipleMessage(cppClient, struct, arrRecipients);
    }

    public long SendMessageTypingEvent(MessageTypingEventStruct typingEventStruct) {
        return _SendMessageTypingEvent(cppClient, typingEventStruct);
    }

    public long GetGroups(SingleValuesStruct val) {
        // Unlike the getters above, the caller supplies the struct and reads its fields directly.
        return _GetGroups(cppClient, val);
    }

    public long GetGroupContacts(String strParent, short sGroupType) {
        return _GetGroupContacts(cppClient, strParent, sGroupType);
    }

    public String GetEventDescription(long key) {
        // Returns the native description for the given key, passed through unchanged.
        return _GetEventDescription(cppClient, key);
    }

    public String GetSDKVersion() {
        return _GetSDKVersion(cppClient);
    }

    public void SetLocale(String localeCode) {
        // Needs no handle, which is why the constructor can call it. Each call passes the code
        // straight to native code.
        _SetLocale(localeCode);
    }

    private void broadcast(Intent intent) {
        // Setting the package restricts delivery to receivers inside this app.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    public void onMessageNew(MessageStruct message) {
        // Receivers read the message under the extra key equal to MessageStruct's canonical class
        // name. The other events below that carry a payload use the same kind of key.
        Intent intent = new Intent("com.meldelio.bopup.broadcast.server.message.new.250");
        intent.putExtra(MessageStruct.class.getCanonicalName(), message);
        broadcast(intent);
    }

    public void onMessageForward(MessageStruct message) {
        Intent intent = new Intent("com.meldelio.bopup.broadcast.server.message.forward.400");
        intent.putExtra(MessageStruct.class.getCanonicalName(), message);
        broadcast(intent);
    }

    public void onMessageMultipleForward(MessageStruct message) {
        Intent intent = new Intent("com.meldelio.bopup.broadcast.server.message.forwardmulitple.401");
        intent.putExtra(MessageStruct.class.getCanonicalName(), message);
        broadcast(intent);
    }

    public void onMessageTypingEvent(MessageTypingEventStruct struct) {
        // The typing event travels under MessageTypingEventStruct's canonical class name, so
        // receivers must use that key rather than the message key.
        Intent intent = new Intent("com.meldelio.bopup.broadcast.server.message.typing.500");
        intent.putExtra(MessageTypingEventStruct.class.getCanonicalName(), struct);
        broadcast(intent);
    }

    public void onContacts(long event) {
        // Maps the event number to an action string; for example, 258 sends the action ending in
        // contacts.added.258. Any value outside 256 through 259 leaves the string null, and
        // nothing is broadcast. These broadcasts carry no extras.
        String strBroadcastMessage = null;

        if (event == 256L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.contacts.changed.256";
        } else if (event == 257L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.contacts.needtoberebuilt.257";
        } else if (event == 258L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.contacts.added.258";
        } else if (event == 259L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.contacts.rebuilt.259";
        }

        if (strBroadcastMessage != null) {
            broadcast(new Intent(strBroadcastMessage));
        }
    }

    public void onContactStatus(ContactStruct contact) {
        Intent intent = new Intent("com.meldelio.bopup.broadcast.server.contact.status.300");
        // The contact travels under ContactStruct's canonical class name.
        intent.putExtra(ContactStruct.class.getCanonicalName(), contact);
        broadcast(intent);
    }

    public void onGroupsByUser() {
    }

    public void onGroups(NotifyGroupStruct struct, long lEventKey) {
        // Only keys 320, 321 and 322 produce a broadcast, each carrying struct under
        // NotifyGroupStruct's canonical name. Any other key sends nothing and drops struct.
        String strBroadcastMessage = null;

        if (lEventKey == 320L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.group.added.320";
        } else if (lEventKey == 321L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.group.changed.321";
        } else if (lEventKey == 322L) {
            strBroadcastMessage = "com.meldelio.bopup.broadcast.server.group.removed.322";
        }

        if (strBroadcastMessage != null) {
            Intent intent = new Intent(strBroadcastMessage);
            intent.putExtra(NotifyGroupStruct.class.getCanonicalName(), struct);
            broadcast(intent);
        }
    }

    public void onAccountPasswordReset() {
        // Sent without extras, like the three session broadcasts below, so receivers tell these
        // events apart only by action.
        Intent intent = new Intent("com.meldelio.bopup.broadcast.server.account.passwordreset.350");
        broadcast(intent);
    }

    public void onSessionPingPong() {
        broadcast(new Intent("com.meldelio.bopup.broadcast.server.connection.ping.341"));
    }

    public void onSessionClosed() {
        broadcast(new Intent("com.meldelio.bopup.broadcast.server.connection.closed.340"));
    }

    public void onSessionClosedAsExisting() {
        broadcast(new Intent("com.meldelio.bopup.broadcast.server.connection.closedasexisting.342"));
    }

}
