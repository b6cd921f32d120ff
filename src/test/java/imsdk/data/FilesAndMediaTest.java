package imsdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTTool;
import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.file.IMSDKFile;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.stub.Files;
import imsdk.stub.Users;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Photos, voice, files and main photos, through the file stand-in. */
public class FilesAndMediaTest extends IMSDKTestCase {
	/**
	 * Starts with the AMR file header line, so the bytes are treated as an AMR voice.
	 */
	private static final byte[] VOICE = "#!AMR\n voice bytes".getBytes();

	@Test
	public void photosGoBothWays() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		final AtomicReference<Uri> received = new AtomicReference<Uri>();
		IMMyself.OnReceivedMessageListener listener = new MessagingTest.ReceivedMessages() {
			@Override
			public void onReceivedBitmapFinish(Uri uri, String messageID, String fromCustomUserID, long time) {
				received.set(uri);
			}
		};
		IMMyself.setOnReceivedMessageListener(listener);
		// download progress is kept in a locale that writes decimals with a comma
		Locale locale = Locale.getDefault();
		// Restored in the finally block below, because the default locale is shared by every test
		// in the JVM.
		Locale.setDefault(Locale.GERMANY);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			AtomicReference<String> result = new AtomicReference<String>();
			// Waits out the spacing between two sends, so the photo is not refused as too soon
			// after an earlier send.
			waitForSendInterval();
			IMMyself.sendBitmap(bitmap(), Users.byUid(peer.uid).cid, 20, progress(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			// 3 is the message type the peer receives for a photo, the same type it uses when
			// sending its own photo further down.
			JSONObject push = nextPush(peer, 3);
			JSONObject photo = new JSONObject(push.getString("msgcontent"));
			assertEquals(8, photo.getInt("width"));
			byte[] jpeg = Files.get(photo.getString("fileID"));
			// 0xFF 0xD8 is the JPEG start marker, so the SDK uploaded the bitmap as a JPEG.
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);

			// a photo of the peer's own, which this device has not seen yet
			photo.put("fileID", Files.put(jpeg));
			peer.request(30101, new JSONObject().put("msgtype", 3).put("touid", Users.byCid(APP_KEY, me).uid)
					.put("msgcontent", photo.toString()));
			waitFor(() -> received.get() != null);
		} finally {
			Locale.setDefault(locale);
			IMMyself.removeReceivedMessageListener(listener);
		}
	}

	@Test
	public void voiceIsRecordedSentReceivedAndPlayed() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		final AtomicReference<Uri> received = new AtomicReference<Uri>();
		IMMyself.OnReceivedMessageListener listener = new MessagingTest.ReceivedMessages() {
			@Override
			public void onReceivedAudioFinish(Uri uri, String messageID, String fromCustomUserID, long time) {
				received.set(uri);
			}
		};
		IMMyself.setOnReceivedMessageListener(listener);
		// download progress is kept in a locale that writes decimals with a comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			// Must succeed before the recorder's output file exists to be written below.
			assertTrue(IMMyself.startRecording(peerID));
			// the microphone: the recorder's output file gets its bytes
			try (FileOutputStream out = new FileOutputStream(recordingPath())) {
				out.write(VOICE);
			}
			AtomicReference<String> result = new AtomicReference<String>();
			waitForSendInterval();
			// true means the recording is sent when it stops.
			IMMyself.stopRecording(true, 20, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			// 2 is the voice message type, matching the type the peer sends below.
			JSONObject push = nextPush(peer, 2);
			JSONObject voice = new JSONObject(push.getString("msgcontent"));
			assertArrayEquals(VOICE, Files.get(voice.getString("fileID")));

			// a voice of the peer's own, which this device has not downloaded yet
			voice.put("fileID", Files.put(VOICE));
			peer.request(30101, new JSONObject().put("msgtype", 2).put("touid", Users.byCid(APP_KEY, me).uid)
					.put("msgcontent", voice.toString()));
			waitFor(() -> received.get() != null);
			// Index 0 in this chat history is the peer's voice just received, which isRecv
			// confirms.
			IMUserMsg userMsg = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(peerID).getUserMsg(0);
			assertTrue(userMsg.isRecv());
			// Robolectric's shadow media player needs media info, here 1000 ms long, registered
			// for a data source before that file can be played.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.get().getPath()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
			assertTrue(IMAudioPlayer.getInstance().play(userMsg, null));
		} finally {
			Locale.setDefault(locale);
			IMMyself.removeReceivedMessageListener(listener);
			// Stopping here keeps a playing voice from carrying into the next test.
			IMAudioPlayer.getInstance().stop();
		}
	}

	@Test
	public void aFileIsUploadedAndDownloaded() {
		login(newUserID("me"), "pw");
		final byte[] data = "a file's bytes".getBytes();
		final AtomicReference<String> fileID = new AtomicReference<String>();
		final AtomicReference<Object> downloaded = new AtomicReference<Object>();
		IMSDKFile.upload(data, new IMSDKFile.onUploadFileListener() {
			@Override
			public void onSuccess(String fileId) {
				fileID.set(fileId);
			}

			@Override
			public void onProgress(double percent) {
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				fileID.set("failed: " + errorMessage);
			}
		});
		waitFor(() -> fileID.get() != null);
		assertArrayEquals(data, Files.get(fileID.get()));

		IMSDKFile.onDownloadFileListener download = new IMSDKFile.onDownloadFileListener() {
			@Override
			public void onSuccess(byte[] fileByteArr) {
				downloaded.set(fileByteArr);
			}

			@Override
			public void onProgress(double percent) {
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				downloaded.set(errorCode + " " + errorMessage);
			}
		};
		IMSDKFile.downloadFile(fileID.get(), download);
		waitFor(() -> downloaded.get() != null);
		assertArrayEquals(data, (byte[]) downloaded.get());

		// Cleared so that the next wait is ended only by this download's callback.
		downloaded.set(null);
		IMSDKFile.downloadFile("nosuchfile", download);
		waitFor(() -> downloaded.get() != null);
		assertEquals("1001 Illegal FileID", downloaded.get());
	}

	@Test
	public void mainPhotosAreUploadedAndRequested() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		AtomicReference<String> result = new AtomicReference<String>();
		IMSDKMainPhoto.upload(bitmap(), 20, progress(result));
		waitFor(() -> result.get() != null);
		assertEquals("ok", result.get());
		String fileID = IMSDKMainPhoto.getFileID(me);
		assertNotNull(Files.get(fileID));

		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap().compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
			String peerPhoto = Files.put(jpeg.toByteArray());
			// The peer sets its own main photo: 10104 carries base info as Base64 of a JSON with
			// the file id under "p", as the final check on getFileID confirms.
			peer.request(10104, new JSONObject().put("baseinfo",
					DTTool.getBase64EncodedString(new JSONObject().put("p", peerPhoto).toString())));
			final AtomicReference<Bitmap> photo = new AtomicReference<Bitmap>();
			String peerID = Users.byUid(peer.uid).cid;
			IMSDKMainPhoto.request(peerID, 20, new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
				@Override
				public void onProgress(double progress) {
				}

				@Override
				public void onSuccess(Bitmap mainPhoto, byte[] imageBuffer) {
					photo.set(mainPhoto);
				}

				@Override
				public void onFailure(String error) {
					// Throws inside the callback so that a failed request surfaces as an error
					// rather than a silent timeout.
					throw new AssertionError(error);
				}
			});
			waitFor(() -> photo.get() != null);
			assertEquals(8, photo.get().getWidth());
			assertEquals(peerPhoto, IMSDKMainPhoto.getFileID(peerID));
		}
	}

	@Test
	public void aMainPhotoUploadEndsWellWhenTheUserChangesMeanwhile() {
		login(newUserID("me"), "pw");
		final String next = newUserID("next");
		final AtomicReference<String> result = new AtomicReference<String>();
		// The progress callback changes the user partway through the upload; the upload must still
		// end in onSuccess.
		IMSDKMainPhoto.upload(bitmap(), 20, new IMMyself.OnActionProgressListener() {
			@Override
			public void onProgress(double progress) {
				// the user logs out and a new one starts to log in while the photo uploads
				if (!next.equals(IMMyself.getCustomUserID())) {
					IMMyself.logout();
					IMMyself.setCustomUserID(next);
				}
			}

			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure(String error) {
				result.set(error);
			}
		});
		waitFor(() -> result.get() != null);
		assertEquals("ok", result.get());
	}
}
