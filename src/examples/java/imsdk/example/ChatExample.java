/*
 * An Activity that drives the SDK end to end: onCreate initializes it, sets the account, registers
 * a message listener and logs in, and the login callback sends one text to PEER. Every outcome
 * goes through print into both standard output and an on-screen TextView log. The first text
 * received swaps that log for an IMChatView of the conversation with PEER, and picker results are
 * then forwarded to that view. getLog and getChatView let a test observe both stages.
 */
package imsdk.example;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.views.IMChatView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The host app's part, in short: start the SDK, log in, send a text, show the one that comes back,
 * then show the chat with the peer in an IMChatView. The SDK's setting (res/raw/imsdk_config) points it at the stand-ins on this machine.
 */
public class ChatExample extends Activity {
	public static final String APP_KEY = "exampleAppKey00000000001";
	public static final String ME = "alice";
	public static final String PEER = "bob";

	private TextView mLog;
	private IMChatView mChatView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog = new TextView(this);
		setContentView(mLog);

		IMSDK.init(getApplicationContext(), APP_KEY);
		IMMyself.setCustomUserID(ME);
		IMMyself.setPassword("alice's password");
		// The listener is registered before login starts, so a text arriving right after logging
		// in is not missed. Only onReceivedText acts; the bitmap and audio callbacks are left
		// empty.
		IMMyself.setOnReceivedMessageListener(new IMMyself.OnReceivedMessageListener() {
			@Override
			public void onReceivedText(String text, String fromCustomUserID, String messageID, long time) {
				print(fromCustomUserID + " says: " + text);
				// Every received text calls showChat, but only the first one changes the screen.
				showChat();
			}

			@Override
			public void onReceivedBitmap(String messageID, String fromCustomUserID, long time) {
			}

			@Override
			public void onReceivedBitmapProgress(double progress, String messageID, String fromCustomUserID, long time) {
			}

			@Override
			public void onReceivedBitmapFinish(android.net.Uri uri, String messageID, String fromCustomUserID, long time) {
			}

			@Override
			public void onReceivedAudio(String messageID, String fromCustomUserID, long time) {
			}

			@Override
			public void onReceivedAudioProgress(double progress, String messageID, String fromCustomUserID, long time) {
			}

			@Override
			public void onReceivedAudioFinish(android.net.Uri uri, String messageID, String fromCustomUserID, long time) {
			}
		});

		// The greeting is sent only from the login success callback, so sending never starts
		// before login has succeeded; a login failure ends the flow after it is logged.
		IMMyself.login(true, 10, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				print("logged in as " + IMMyself.getCustomUserID());
				IMMyself.sendText("Hello, " + PEER + "!", PEER, 10, new IMMyself.OnActionListener() {
					@Override
					public void onSuccess() {
						print("sent a text to " + PEER);
					}

					@Override
					public void onFailure(String error) {
						print("sending failed: " + error);
					}
				});
			}

			@Override
			public void onFailure(String error) {
				print("login failed: " + error);
			}
		});
	}

	/** After the first exchange, the chat with the peer takes the screen */
	private void showChat() {
		// mChatView doubles as the flag that the swap already happened, so later calls leave the
		// existing view in place.
		if (mChatView == null) {
			mChatView = new IMChatView(this, PEER);
			setContentView(mChatView);
		}
	}

	/** The chat view's photo button picks a photo through this Activity; its result goes back to the view */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Before the first received text there is no chat view, so a result arriving then is
		// dropped after the superclass call.
		if (mChatView != null) {
			mChatView.onActivityResult(requestCode, resultCode, data);
		}
	}

	public IMChatView getChatView() {
		return mChatView;
	}

	/**
	 * Returns every line print appended so far, one per event; the test polls it for expected
	 * text.
	 */
	public String getLog() {
		return mLog.getText().toString();
	}

	/**
	 * After showChat the TextView is no longer displayed but still collects lines, so getLog keeps
	 * working.
	 */
	private void print(String line) {
		System.out.println("[example] " + line);
		mLog.append(line + "\n");
	}
}
