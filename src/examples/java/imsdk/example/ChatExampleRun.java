/*
 * A Robolectric test that plays both sides of the conversation: StubPeer acts as PEER and the
 * example Activity as ME. It waits for PEER to receive the greeting, answers twice, and checks
 * that the example first logs the reply and then shows a chat list of three rows. Finally it saves
 * a screenshot to target/example-chat.png.
 */
package imsdk.example;

import static org.junit.Assert.assertTrue;

import imsdk.IMSDKTestRunner;
import imsdk.StubPeer;
import imsdk.stub.Users;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example under Robolectric, the host here, with the stand-ins on 127.0.0.1; bob, the
 * other party, is a plain client of the stand-in who answers alice's text.
 * Start it with: mvn -q test -Dtest=ChatExampleRun
 */
@RunWith(IMSDKTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatExampleRun {
	@Test
	public void run() throws Exception {
		// try-with-resources closes the peer even when an assertion fails.
		try (StubPeer bob = new StubPeer(ChatExample.APP_KEY, ChatExample.PEER, "bob's password")) {
			// setup() drives the Activity through onCreate and the following lifecycle steps,
			// which starts the SDK, the login and the greeting.
			ChatExample example = Robolectric.buildActivity(ChatExample.class).setup().get();
			// A one-element array lets the lambda below store the push it polled, since a lambda
			// can only capture effectively final variables.
			final JSONObject[] text = new JSONObject[1];
			assertTrue(IMSDKTestRunner.waitFor(() -> (text[0] = bob.pollPush()) != null, 20));
			System.out.println("[example] " + ChatExample.PEER + " got: " + text[0].getString("msgcontent"));
			// The reply is addressed by the uid that Users.byCid finds for the app key and ME's
			// custom ID.
			bob.sendText(Users.byCid(ChatExample.APP_KEY, ChatExample.ME).uid, "Hello, alice!");
			assertTrue(IMSDKTestRunner.waitFor(() -> example.getLog().contains("bob says"), 20));
			bob.sendText(Users.byCid(ChatExample.APP_KEY, ChatExample.ME).uid, "How are you? {smile}");
			// getChatView is checked first because rows looks for the list inside the chat view,
			// which exists only after the first received text; the wait ends once the list's
			// adapter reports exactly 3 rows.
			assertTrue(IMSDKTestRunner.waitFor(() -> example.getChatView() != null
					&& rows(example) == 3, 20));
			saveScreen(example, new File("target/example-chat.png"));
		}
	}

	/** Draws the window into a PNG, so that what the example shows can be looked at */
	private static void saveScreen(Activity activity, File file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; drawing into it yields real pixels
		// because the class runs in native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[example] the screen is in " + file.getAbsolutePath());
	}

	/** The rows that the chat view's list holds */
	private static int rows(Activity activity) {
		// The list's id is resolved by its name at run time from the app's resources.
		ListView list = activity.findViewById(activity.getResources().getIdentifier("im_chat_list", "id",
				activity.getPackageName()));
		// A list with no adapter yet counts as 0 rows, so the wait keeps polling instead of
		// failing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}
}
