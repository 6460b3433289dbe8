package com.meldelio.bopup.types;

/**
 * Application's constants.
 */
public final class Constants {
	/*
	 * Values used in session flags.
	 */

	/** Confirmation mode. */
	public static final long	SessionFlag_ConfirmationMode	= 0x0002;
	/** File transfers are disabled. */
	public static final long	SessionFlag_FileTransferDisabled	= 0x0004;
	/** Server branding enabled. */
	public static final long	SessionFlag_BrandingEnabled	= 0x0008;
	/** User is not allowed to modify the contact list. */
	public static final long	SessionFlag_CannotChangeContacts	= 0x0010;
	/** User is allowed to send priority messages. */
	public static final long	SessionFlag_CanSendPriorityMessages	= 0x0020;
	/** User is allowed to use MessageFlag_Confirmation. */
	public static final long	SessionFlag_CanSendConfirmMessages	= 0x0040;
	/** Configuration file is enabled. */
	public static final long	SessionFlag_ConfigFileEnabled	= 0x0080;
	/** Typing events are disabled. */
	public static final long	SessionFlag_TypingEventDisabled	= 0x0100;
	/** Client is not allowed to change password. */
	public static final long	SessionFlag_CannotChangePassword	= 0x1000;

	/*
	 * Values used in ContactListStruct.flags.
	 */

	/** Structured list. */
	public static final long	ContactListFlag_Structured	= 0x0001;
	/** Collapsed groups. */
	public static final long	ContactListFlag_CollapsedOU	= 0x0002;
	/** Locked status. */
	public static final long	ContactListFlag_Locked	= 0x0004;
	/** Only known contacts can send messages to the user. */
	public static final long	ContactListFlag_OnlyKnown	= 0x0008;

	/*
	 * Values used in MessageStruct.textStyle.
	 */

	/** BOLD style. */
	public static final long	TextStyle_Bold	= 0x02;
	/** Italic style. */
	public static final long	TextStyle_Italic	= 0x04;

	/*
	 * Default body's font and colour.
	 */

	/** Default font. */
	public static final String		MessageText_DefaultFont	= "Arial";
	/** Default font height. */
	public static final short	MessageText_DefaultSize	= -13;
	/** Default colour. */
	public static final long	MessageText_DefaultColor	= 0;

	/*
	 * Values used in MessageStruct.flags.
	 */

	/** Priority message. */
	public static final long	MessageFlag_Urgent	= 0x0001;
	/** Send message if user is offline. */
	public static final long	MessageFlag_AsOffline	= 0x0002;
	/** Confirmation message. */
	public static final long	MessageFlag_Confirmation	= 0x0004;
	/** Automatic response message. */
	public static final long	MessageFlag_AutoResponse	= 0x0008;

	/*
	 * Values used in account and contact field flags.
	 */

	/** Account name is present in the data. */
	public static final long	AccountFieldFlag_Account	= 0x0002;
	/** Account's first name is present in the data. */
	public static final long	AccountFieldFlag_FirstName	= 0x0004;
	/** Account's last name is present in the data. */
	public static final long	AccountFieldFlag_LastName	= 0x0008;
	/** Account's description is present in the data. */
	public static final long	AccountFieldFlag_Description	= 0x0020;
	/** Account's title is present in the data. */
	public static final long	AccountFieldFlag_Title	= 0x0040;
	/** Account's department is present in the data. */
	public static final long	AccountFieldFlag_Department	= 0x0080;
	/** Account's e-mail address is present in the data. */
	public static final long	AccountFieldFlag_Email	= 0x0400;
	/** Account's phone number is present in the data. */
	public static final long	AccountFieldFlag_Phone	= 0x0200;
	/** Account's WWW is present in the data. */
	public static final long	AccountFieldFlag_WWW	= 0x0800;
	/** Account's notes are present in the data. */
	public static final long	AccountFieldFlag_Notes	= 0x2000;

	/** The operation was completed successfully. */
	public static final long	ERROR_SUCCESS	= 0;
	/** Invalid parameters for current operation. */
	public static final long	ERROR_INVALID_PARAM	= 121;
	/** Already connected. */
	public static final long	ERROR_ALREADY_CONNECTED	= 119;
	/** Function failed during execution. */
	public static final long	ERROR_INTERNAL	= 131;
	/** Cannot connect to the server. */
	public static final long	ERROR_CANNOT_CONNECT	= 132;
	/** Operation requires an open connection. */
	public static final long	ERROR_NOT_CONNECTED	= 120;
	/** Connection closed as an existing connection exists. */
	public static final long	ERROR_CONNECTION_CLOSED_AS_EXISTING	= 117;
	/** Operation not supported. */
	public static final long	ERROR_NOT_SUPPORTED	= 118;
	/** Specified account is not acceptable. */
	public static final long	ERROR_ACCOUNT_INVALID	= 141;
	/**
	 * Specified account is not recognized but new can be
	 * created.
	 */
	public static final long	ERROR_ACCOUNT_INVALID_MAY_CREATE	= 142;
	/**
	 * Specified account is not recognized but new can be
	 * created by the provided email.
	 */
	public static final long	ERROR_ACCOUNT_INVALID_MAY_CREATE_EMAIL	= 147;
	/** Specified account not allowed (disabled). */
	public static final long	ERROR_ACCOUNT_DISABLED	= 143;
	/** Account is read-only. */
	public static final long	ERROR_ACCOUNT_READONLY	= 144;
	/** Specified account not recognized remotely. */
	public static final long	ERROR_ACCOUNT_REMOTE_INVALID	= 145;
	/** Specified account not allowed remotely. */
	public static final long	ERROR_ACCOUNT_REMOTE_DISABLED	= 146;
	/** Client is not allowed to log on using other credentials. */
	public static final long	ERROR_ACCOUNT_MULTIPLE_LOGONS	= 148;
	/** The account has already been created. */
	public static final long	ERROR_ACCOUNT_EXISTS	= 149;
	/** The group name is invalid. */
	public static final long	ERROR_GROUP_INVALID	= 150;
	/** The group doesn't exist on the server. */
	public static final long	ERROR_GROUP_NOT_EXIST	= 151;
	/** The group can't be modified. */
	public static final long	ERROR_GROUP_NO_PERMISSION	= 152;
	/** Group operation is not allowed. */
	public static final long	ERROR_GROUP_DISABLED	= 153;
	/** Contacts need to be rebuilt. */
	public static final long	ERROR_CONTACTS_NEEDS_TO_REBUILD	= 173;
	/** Contacts changed. */
	public static final long	ERROR_CONTACTS_CHANGED	= 172;
	/** Contacts are ready. */
	public static final long	ERROR_CONTACTS_OK	= 171;
	/** New contacts added. */
	public static final long	ERROR_CONTACTS_ADDED	= 174;
	/** Contacts were rebuilt. */
	public static final long	ERROR_CONTACTS_REBUILT	= 175;
	/** Contact list is not defined. */
	public static final long	ERROR_CONTACTS_NOT_DEFINED	= 170;
	/** Message sent. */
	public static final long	ERROR_MESSAGE_SENT	= 160;
	/** Message sent in MessageFlag_AsOffline mode. */
	public static final long	ERROR_MESSAGE_SENT_OFFLINE	= 161;
	/** Server is busy. */
	public static final long	ERROR_SERVER_BUSY	= 126;
	/** Specified timeout period expired before the response arrived. */
	public static final long	ERROR_TIMEOUT_EXPIRED	= 127;
	/** Unknown error. */
	public static final long	ERROR_UNKNOWN	= 128;
	/** SQL error. */
	public static final long	ERROR_SQL	= 129;
	/** Secure connection error. */
	public static final long	ERROR_SECURE	= 130;
	/** An error occurred while sending to peer. */
	public static final long	ERROR_SEND	= 133;
	/** An error occurred while receiving from peer. */
	public static final long	ERROR_RECEIVE	= 134;
	/** Protocol error. */
	public static final long	ERROR_PROTOCOL	= 135;
	/** Service can't start. */
	public static final long	ERROR_CANNOT_START	= 136;
	/** Connection limit reached. */
	public static final long	ERROR_CONNECTION_LIMIT	= 137;
	/** License expired. */
	public static final long	ERROR_LICENSE_EXPIRED	= 138;
	/** Package update required. */
	public static final long	ERROR_PACKAGE_UPDATE	= 139;
	/** Session doesn't exist. */
	public static final long	ERROR_SESSION_INVALID	= 140;
	/** Simple authentication failed. */
	public static final long	ERROR_AUTHENTICATION_SIMPLE	= 122;
	/** Windows authentication failed. */
	public static final long	ERROR_AUTHENTICATION_WINDOWS	= 124;
	/** Password authentication failed. */
	public static final long	ERROR_AUTHENTICATION_PASSWORD	= 123;
	/** Authentication failed. */
	public static final long	ERROR_AUTHENTICATION	= 125;

	/** Local service is not connected. */
	public static final long	ERROR_LOCAL_SERVICE_NOT_CONNECTED	= 5000;

	/**
	 * An event raised when the contacts list has been changed.
	 */
	public static final String		EVENT_CONTACTS_CHANGED	= "com.meldelio.bopup.broadcast.server.contacts.changed.256";

	/**
	 * An event raised when the contacts list has to be rebuilt.
	 */
	public static final String		EVENT_CONTACTS_NEED_TO_BE_REBUILT	= "com.meldelio.bopup.broadcast.server.contacts.needtoberebuilt.257";

	/**
	 * An event raised when contacts were added to the contacts list.
	 */
	public static final String		EVENT_CONTACTS_ADDED	= "com.meldelio.bopup.broadcast.server.contacts.added.258";

	/**
	 * An event raised when the contacts list has been rebuilt.
	 */
	public static final String		EVENT_CONTACTS_REBUILT	= "com.meldelio.bopup.broadcast.server.contacts.rebuilt.259";

	/**
	 * An event raised when the contacts list has been reorganized.
	 */
	public static final String		EVENT_CONTACTS_REORGANIZED	= "com.meldelio.bopup.broadcast.server.contacts.reorganized.260";

	/**
	 * An event raised when a contact has changed its status.
	 */
	public static final String		EVENT_CONTACT_STATUS	= "com.meldelio.bopup.broadcast.server.contact.status.300";

	/**
	 * An event raised when a new text message was received.
	 */
	public static final String		EVENT_MESSAGE_NEW	= "com.meldelio.bopup.broadcast.server.message.new.250";

	/**
	 * An event raised when a text message was forwarded.
	 */
	public static final String		EVENT_MESSAGE_FORWARD	= "com.meldelio.bopup.broadcast.server.message.forward.400";

	/**
	 * An event raised when a text message to multiple recipients was
	 * forwarded.
	 */
	public static final String		EVENT_MESSAGE_FORWARD_MULTIPLE	= "com.meldelio.bopup.broadcast.server.message.forwardmulitple.401";

	/**
	 * An event raised when a text message is being typed.
	 */
	public static final String		EVENT_MESSAGE_TYPING	= "com.meldelio.bopup.broadcast.server.message.typing.500";

	/**
	 * An event raised when a group has been added.
	 */
	public static final String		EVENT_GROUP_ADDED	= "com.meldelio.bopup.broadcast.server.group.added.320";

	/**
	 * An event raised when multiple groups have been added.
	 */
	public static final String		EVENT_GROUP_ADDED_MULTIPLE	= "com.meldelio.bopup.broadcast.server.group.addedmulitple.330";

	/**
	 * An event raised when a group has been changed.
	 */
	public static final String		EVENT_GROUP_CHANGED	= "com.meldelio.bopup.broadcast.server.group.changed.321";

	/**
	 * An event raised when multiple groups have been changed.
	 */
	public static final String		EVENT_GROUP_CHANGED_MULTIPLE	= "com.meldelio.bopup.broadcast.server.group.changedmulitple.331";

	/**
	 * An event raised when a group has been removed.
	 */
	public static final String		EVENT_GROUP_REMOVED	= "com.meldelio.bopup.broadcast.server.group.removed.322";

	/**
	 * An event raised when multiple groups have been removed.
	 */
	public static final String		EVENT_GROUP_REMOVED_MULTIPLE	= "com.meldelio.bopup.broadcast.server.group.removedmulitple.332";

	/**
	 * An event raised when the connection is opened.
	 */
	public static final String		EVENT_CONNECTION_OPENED	= "com.meldelio.bopup.broadcast.server.connection.opened";

	/**
	 * An event raised when the connection has been closed.
	 */
	public static final String		EVENT_CONNECTION_CLOSED	= "com.meldelio.bopup.broadcast.server.connection.closed.340";

	/**
	 * An event raised on a ping.
	 */
	public static final String		EVENT_CONNECTION_PING	= "com.meldelio.bopup.broadcast.server.connection.ping.341";

	/**
	 * An event raised when the connection has been closed as an existing
	 * connection exists.
	 */
	public static final String		EVENT_CONNECTION_CLOSED_AS_EXISTING	= "com.meldelio.bopup.broadcast.server.connection.closedasexisting.342";

	/**
	 * An event raised when the user's password has been reset.
	 */
	public static final String		EVENT_ACCOUNT_PASSWORD_RESET	= "com.meldelio.bopup.broadcast.server.account.passwordreset.350";
}
