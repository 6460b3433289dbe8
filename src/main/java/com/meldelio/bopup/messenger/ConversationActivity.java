/*
 * Shows one conversation in a single ConversationFragment, taking its type, recipient and title
 * from the launching intent or from showConversation. While in front it is registered with App,
 * and onResume and onPause stop and start the App timer. The options menu opens settings or the
 * about dialog, or closes the screen.
 */
package com.meldelio.bopup.messenger;

import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.settings.contacts.AboutFragment;

import com.meldelio.bopup.types.MessageType;

public class ConversationActivity extends AppCompatActivity {

	public App app;

	@Override
    public void onDestroy() {
		// Clears the App reference only if it still points here, since a newer conversation screen
		// may have registered itself in its own onResume.
		if (app.conversationActivity != null && app.conversationActivity.equals(this))
			app.conversationActivity = null;
        super.onDestroy();
    }

	@Override
    public void onResume() {
        super.onResume();
        // Returning while the app counts as backgrounded cancels pending message notifications.
        if (app.inBackground)
        	app.cancelNotifications();
        app.stopTimer();
        app.conversationActivity = this;
    }
    
 	@Override
    public void onPause() {
        super.onPause();
        app.startTimer();
    }
	
    /**
     * Reuses the shown fragment for another conversation: users are titled by name, groups and
     * news by the recipient after # or @, e.g. recipient sales as a group gives #sales;
     * typingSenderName changes only for user chats.
     */
    public void showConversation(MessageType messageType, String recipient, String name, String displayName) {
    	ConversationFragment fragment;

		fragment = (ConversationFragment)getSupportFragmentManager().findFragmentById(R.id.conversation_fragment);
        if (fragment != null) {
        	if (messageType == MessageType.User) {
        		setTitle(name);
        	} else if (messageType == MessageType.Group) {
        		setTitle("#" + recipient);
        	} else if (messageType == MessageType.News) {
        		setTitle("@" + recipient);
        	}
        	fragment.messageType = messageType;
       		fragment.recipient = recipient;
       		if (messageType == MessageType.User)
       			fragment.typingSenderName = displayName;
   			fragment.skipNextMessage = true;
   			fragment.loadMessages();
		}
    }

 	@Override
    public void onCreate(Bundle savedInstanceState) {
		String type;
		String title, name, display;
		ConversationFragment fragment;
		Intent intent;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		app = (App)getApplication();
		intent = getIntent();
		// If the intent is null, the screen finishes without building a conversation.
		try {
			type = intent.getStringExtra("TYPE");
			name = intent.getStringExtra("NAME");
			title = intent.getStringExtra("TITLE");
			display = intent.getStringExtra("DISPLAY");
		} catch (NullPointerException e) {
			finish();
			return;
		}
		// TYPE must hold a MessageType constant name; valueOf is evaluated again for each test.
		if (MessageType.valueOf(type) == MessageType.User) {
			setTitle(title);
		} else if (MessageType.valueOf(type) == MessageType.Group) {
			setTitle("#" + name);
		} else if (MessageType.valueOf(type) == MessageType.News) {
			setTitle("@" + name);
		}
		fragment = (ConversationFragment)getSupportFragmentManager().findFragmentById(R.id.conversation_fragment);
        if (fragment != null) {
        	fragment.messageType = MessageType.valueOf(type);
       		fragment.recipient = name;
        	if (MessageType.valueOf(type) == MessageType.User) {
       			fragment.typingSenderName = display;
    		}
    		fragment.loadMessages();
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.menu_settings) {
    		Intent intent = new Intent(ConversationActivity.this, SettingsActivity.class);
    		startActivity(intent);
    		return true;
    	}
    	if (item.getItemId() == R.id.menu_about) {
    		new AboutFragment().show(getSupportFragmentManager(), "about");
    		return true;
    	}
    	if (item.getItemId() == R.id.menu_quit) {
    		// Quit reports RESULT_OK with no data before finishing.
    		setResult(RESULT_OK, null);
    		finish();
    		return true;
    	}
        return super.onOptionsItemSelected(item);
    }
}
