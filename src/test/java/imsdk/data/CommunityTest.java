package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.CMTopicOptInfo;
import imsdk.data.community.CMUserInfo;
import imsdk.data.community.IMCommunity;
import imsdk.stub.Files;
import imsdk.stub.Relations;
import imsdk.stub.Users;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;

/** Topics, comments, likes and their lists, and community images, through the stand-in. */
public class CommunityTest extends IMSDKTestCase {
	/** What a read's listener was given: the value and "has next", or the error */
	private static final class Got<T> {
		/**
		 * Volatile and set last in ok and fail, so a waiter that reads it as true through this
		 * volatile read also sees the value, hasNext and error written before it.
		 */
		volatile boolean done;
		T value;
		boolean hasNext;
		/**
		 * Null unless onFailure ran; holds the code and message joined by a space, for example
		 * "1001 Illegal FileID".
		 */
		String error;

		void ok(T value, boolean hasNext) {
			this.value = value;
			this.hasNext = hasNext;
			done = true;
		}

		void fail(int code, String message) {
			error = code + " " + message;
			done = true;
		}

		/**
		 * Waits until a callback has run, fails the test if it was a failure, then returns the
		 * value, which can itself be null, as topicInfo gives for a deleted topic.
		 */
		T get() {
			waitFor(() -> done);
			assertNull(error);
			return value;
		}
	}

	/**
	 * Starts the list call with a recording listener and waits for it, returning the whole Got so
	 * the caller can check hasNext as well as the list.
	 */
	private static Got<List<CMTopicInfo>> topics(Consumer<IMCommunity.OnGetDynamicTopicsListener> call) {
		Got<List<CMTopicInfo>> got = new Got<>();
		call.accept(new IMCommunity.OnGetDynamicTopicsListener() {
			public void onSuccess(List<CMTopicInfo> topics, boolean isHasNext) {
				got.ok(topics, isHasNext);
			}

			public void onFailure(int errorCode, String errorMessage) {
				got.fail(errorCode, errorMessage);
			}
		});
		got.get();
		return got;
	}

	/**
	 * Same pattern as topics, for comment lists; the paging tests read hasNext from the result.
	 */
	private static Got<List<CMCommInfo>> comments(Consumer<IMCommunity.OnGetCommInfoListListener> call) {
		Got<List<CMCommInfo>> got = new Got<>();
		call.accept(new IMCommunity.OnGetCommInfoListListener() {
			public void onSuccess(List<CMCommInfo> comments, boolean isHasNext) {
				got.ok(comments, isHasNext);
			}

			public void onFailure(int errorCode, String errorMessage) {
				got.fail(errorCode, errorMessage);
			}
		});
		got.get();
		return got;
	}

	/**
	 * Same pattern as topics, for lists of users who liked or disliked something.
	 */
	private static Got<List<CMUserInfo>> users(Consumer<IMCommunity.OnGetUserInfoListListener> call) {
		Got<List<CMUserInfo>> got = new Got<>();
		call.accept(new IMCommunity.OnGetUserInfoListListener() {
			public void onSuccess(List<CMUserInfo> users, boolean isHasNext) {
				got.ok(users, isHasNext);
			}

			public void onFailure(int errorCode, String errorMessage) {
				got.fail(errorCode, errorMessage);
			}
		});
		got.get();
		return got;
	}

	/** The first (only) topic's comments of a batch comment list */
	private static CMTopicCommInfo batchComments(int recordNums, long topicId) {
		// The batch listener gives no "has next", so false is stored; paging state is read from
		// the item's isOver instead.
		Got<List<CMTopicCommInfo>> got = new Got<>();
		IMCommunity.getBatchCommentList(recordNums, Arrays.asList(topicId),
				new IMCommunity.OnGetBatchCommInfoListListener() {
					public void onSuccess(List<CMTopicCommInfo> lists) {
						got.ok(lists, false);
					}

					public void onFailure(int errorCode, String errorMessage) {
						got.fail(errorCode, errorMessage);
					}
				});
		// Only one topic id is asked for, so the reply is expected to hold one entry, and get(0)
		// is that topic's comments.
		return got.get().get(0);
	}

	/** The first (only) target's users of a batch like (or dislike) user list */
	private static CMTopicOptInfo batchUsers(boolean like, int recordNums, long id) {
		Got<List<CMTopicOptInfo>> got = new Got<>();
		IMCommunity.OnGetBatchUserInfoListListener l = new IMCommunity.OnGetBatchUserInfoListListener() {
			public void onSuccess(List<CMTopicOptInfo> lists) {
				got.ok(lists, false);
			}

			public void onFailure(int errorCode, String errorMessage) {
				got.fail(errorCode, errorMessage);
			}
		};
		// One listener serves both lists; the flag only chooses which batch call is made.
		if (like) {
			IMCommunity.getBatchLikeUserList(recordNums, Arrays.asList(id), l);
		} else {
			IMCommunity.getBatchDisLikeUserList(recordNums, Arrays.asList(id), l);
		}
		return got.get().get(0);
	}

	/**
	 * Fetches one topic; a deleted topic comes back as a successful null, not as a failure.
	 */
	private static CMTopicInfo topicInfo(long topicId) {
		Got<CMTopicInfo> got = new Got<>();
		IMCommunity.getTopicInfo(topicId, new IMCommunity.OnGetTopicInfoListener() {
			public void onSuccess(CMTopicInfo topic) {
				got.ok(topic, false);
			}

			public void onFailure(int errorCode, String errorMessage) {
				got.fail(errorCode, errorMessage);
			}
		});
		return got.get();
	}

	/** Runs a write and gives its id, or its error text */
	private static Object write(Consumer<IMMyself.OnActionResultListener> call) {
		// Holds either the id object from onSuccess or the String from onFailure, so a caller
		// tells them apart by type or by comparing with an expected value.
		AtomicReference<Object> result = new AtomicReference<Object>();
		call.accept(new IMMyself.OnActionResultListener() {
			public void onSuccess(Object id) {
				result.set(id);
			}

			public void onFailure(String error) {
				result.set(error);
			}
		});
		// A success that passes a null id would leave this condition false and the wait would not
		// end on it.
		waitFor(() -> result.get() != null);
		return result.get();
	}

	private static long topic(String text) {
		// A topic with no title and no images; if creation failed, the result is an error String
		// and the cast to Long throws, failing the test.
		return (Long) write(l -> IMCommunity.createTopic(null, text, null, l));
	}

	private static long comment(long topicId, String text) {
		return (Long) write(l -> IMCommunity.createComment(topicId, text, l));
	}

	/**
	 * Maps items to their texts in list order, so assertions also check the order the server
	 * returned.
	 */
	private static <T> List<String> texts(List<T> items, Function<T, String> text) {
		List<String> texts = new ArrayList<String>();
		for (T item : items) {
			texts.add(text.apply(item));
		}
		return texts;
	}

	@Test
	public void topicsAndCommentsAreCreatedModifiedAndDeleted() {
		String me = newUserID("me");
		login(me, "pw");
		// A list of one bitmap, so the created topic has exactly one image to check.
		ArrayList<Bitmap> images = new ArrayList<Bitmap>(Arrays.asList(bitmap()));
		long topicId = (Long) write(l -> IMCommunity.createTopic("title", "first", images, l));
		CMTopicInfo topic = topicInfo(topicId);
		assertEquals("title", topic.getTopicTitle());
		assertEquals("first", topic.getTopicContent());
		assertEquals(me, topic.getTopicCreator().getCustomUserID());
		// The stored image file starts with 0xFF, the first byte of a JPEG, so the bitmap was
		// uploaded as a JPEG.
		assertEquals((byte) 0xFF, Files.get(topic.getTopicImages()[0])[0]);

		// A modify returns the topic's id; passing null images removes the earlier image, as the
		// length check that follows shows.
		assertEquals(topicId, write(l -> IMCommunity.modifyTopic(topicId, "title 2", "second", null, l)));
		topic = topicInfo(topicId);
		assertEquals("second", topic.getTopicContent());
		assertEquals(0, topic.getTopicImages().length);

		long commId = comment(topicId, "nice");
		// Modifying a comment also takes its topic id and returns the comment id.
		assertEquals(commId, write(l -> IMCommunity.modifyComment(commId, topicId, "nicer", l)));
		CMCommInfo comment = batchComments(10, topicId).getComminfoList().get(0);
		assertEquals("nicer", comment.getCommContent());
		assertEquals(me, comment.getCommCreator().getCustomUserID());

		assertEquals("ok", act(l -> IMCommunity.deleteComment(commId, l)));
		// After the delete, the batch list for the topic is empty rather than failing.
		assertEquals(0, batchComments(10, topicId).getComminfoList().size());
		assertEquals("ok", act(l -> IMCommunity.deleteTopic(topicId, l)));
		assertNull(topicInfo(topicId));
	}

	@Test
	public void likesAndDislikesAreGivenAndCancelled() {
		login(newUserID("me"), "pw");
		long topicId = topic("like me");
		long commId = comment(topicId, "and me");
		// One like and one dislike by the same user on both the topic and the comment: each count
		// ends at 1, so liking and disliking do not cancel each other out.
		assertEquals("ok", act(l -> IMCommunity.likeTopic(topicId, l)));
		assertEquals("ok", act(l -> IMCommunity.dislikeTopic(topicId, l)));
		assertEquals("ok", act(l -> IMCommunity.likeComment(commId, l)));
		assertEquals("ok", act(l -> IMCommunity.dislikeComment(commId, l)));
		CMTopicInfo topic = topicInfo(topicId);
		assertEquals(1, topic.getPraiseNums());
		assertEquals(1, topic.getDespiseNums());
		CMCommInfo comment = batchComments(10, topicId).getComminfoList().get(0);
		assertEquals(1, comment.getPraiseNums());
		assertEquals(1, comment.getDespiseNums());

		// Each cancel undoes only its own kind, and all four counts are back to 0 afterwards.
		assertEquals("ok", act(l -> IMCommunity.cancelLikeTopic(topicId, l)));
		assertEquals("ok", act(l -> IMCommunity.cancelDislikeTopic(topicId, l)));
		assertEquals("ok", act(l -> IMCommunity.cancelLikeComment(commId, l)));
		assertEquals("ok", act(l -> IMCommunity.cancelDislikeComment(commId, l)));
		topic = topicInfo(topicId);
		assertEquals(0, topic.getPraiseNums());
		assertEquals(0, topic.getDespiseNums());
		comment = batchComments(10, topicId).getComminfoList().get(0);
		assertEquals(0, comment.getPraiseNums());
		assertEquals(0, comment.getDespiseNums());
	}

	@Test
	public void topicListsPageThroughFriendsAllAndOneUser() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("friend"), "pw")) {
			String friend = Users.byUid(peer.uid).cid;
			// Being friends is what puts the peer's topic into this user's friends list.
			Relations.makeFriends(Users.byCid(APP_KEY, me).uid, peer.uid);
			// The peer creates its topic first, with topic_id 0 and the text in txt, so it is the
			// oldest of the three and comes last in each newest-first list.
			peer.request(32100, new JSONObject().put("topic_id", 0).put("txt", "friend's"));
			topic("mine 1");
			topic("mine 2");

			// Three topics, page size 2: the first page holds the two newest and reports more.
			Got<List<CMTopicInfo>> page = topics(l -> IMCommunity.getNewFriendsTopicList(2, l));
			assertEquals(Arrays.asList("mine 2", "mine 1"), texts(page.value, CMTopicInfo::getTopicContent));
			assertEquals(true, page.hasNext);
			// The next page continues after the last one given: only the friend's topic is left,
			// so hasNext is false.
			page = topics(l -> IMCommunity.getNextFriendsTopicList(2, l));
			assertEquals(Arrays.asList("friend's"), texts(page.value, CMTopicInfo::getTopicContent));
			assertEquals(friend, page.value.get(0).getTopicCreator().getCustomUserID());
			assertEquals(false, page.hasNext);

			// The all-topics list, one per page: newest first, then the next page continues.
			page = topics(l -> IMCommunity.getNewAllTopicList(1, l));
			assertEquals(Arrays.asList("mine 2"), texts(page.value, CMTopicInfo::getTopicContent));
			assertEquals(true, page.hasNext);
			page = topics(l -> IMCommunity.getNextAllTopicList(1, l));
			assertEquals(Arrays.asList("mine 1"), texts(page.value, CMTopicInfo::getTopicContent));

			// The list of one user's topics leaves out the friend's topic, so two pages of one end
			// with hasNext false.
			page = topics(l -> IMCommunity.getNewUserTopicList(1, me, l));
			assertEquals(Arrays.asList("mine 2"), texts(page.value, CMTopicInfo::getTopicContent));
			assertEquals(true, page.hasNext);
			page = topics(l -> IMCommunity.getNextUserTopicList(1, me, l));
			assertEquals(Arrays.asList("mine 1"), texts(page.value, CMTopicInfo::getTopicContent));
			assertEquals(false, page.hasNext);
			// The same call for the friend shows a user list holds only that user's topics.
			page = topics(l -> IMCommunity.getNewUserTopicList(5, friend, l));
			assertEquals(Arrays.asList("friend's"), texts(page.value, CMTopicInfo::getTopicContent));
		}
	}

	@Test
	public void commentsAndLikersPageThroughTheirLists() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		long topicId = topic("much discussed");
		comment(topicId, "c1");
		comment(topicId, "c2");
		comment(topicId, "c3");
		// Three comments, batch of one: the newest, c3, comes first and isOver is false because
		// two remain.
		CMTopicCommInfo first = batchComments(1, topicId);
		assertEquals(Arrays.asList("c3"), texts(first.getComminfoList(), CMCommInfo::getCommContent));
		assertEquals(false, first.isOver());
		// getNextCommentList continues after the batch call's page: c2 with more left, then c1
		// with none.
		Got<List<CMCommInfo>> next = comments(l -> IMCommunity.getNextCommentList(1, topicId, l));
		assertEquals(Arrays.asList("c2"), texts(next.value, CMCommInfo::getCommContent));
		assertEquals(true, next.hasNext);
		next = comments(l -> IMCommunity.getNextCommentList(1, topicId, l));
		assertEquals(Arrays.asList("c1"), texts(next.value, CMCommInfo::getCommContent));
		assertEquals(false, next.hasNext);

		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("fan"), "pw")) {
			String fan = Users.byUid(peer.uid).cid;
			// This user likes first; the fan then likes and also dislikes, using dest_type 1 for a
			// topic and opt_type 1 or 2, as the two lists that follow show.
			assertEquals("ok", act(l -> IMCommunity.likeTopic(topicId, l)));
			peer.request(32102, new JSONObject().put("dest_type", 1).put("dest_id", topicId).put("opt_type", 1));
			peer.request(32102, new JSONObject().put("dest_type", 1).put("dest_id", topicId).put("opt_type", 2));
			// Likers come newest first, so a batch of one gives the fan, and the remaining like is
			// still to come.
			CMTopicOptInfo likers = batchUsers(true, 1, topicId);
			assertEquals(Arrays.asList(fan), texts(likers.getUserInfoList(), CMUserInfo::getCustomUserID));
			assertEquals(false, likers.isOver());
			// The next page gives the earlier liker, this user, and nothing after it.
			Got<List<CMUserInfo>> more = users(l -> IMCommunity.getNextLikeUserList(1, topicId, l));
			assertEquals(Arrays.asList(me), texts(more.value, CMUserInfo::getCustomUserID));
			assertEquals(false, more.hasNext);
			// Only the fan disliked, so a batch of 5 holds one user and isOver is true: isOver is
			// the opposite of hasNext.
			CMTopicOptInfo dislikers = batchUsers(false, 5, topicId);
			assertEquals(Arrays.asList(fan), texts(dislikers.getUserInfoList(), CMUserInfo::getCustomUserID));
			assertEquals(true, dislikers.isOver());
		}
	}

	@Test
	public void anImageIsDownloaded() {
		login(newUserID("me"), "pw");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap().compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
		String fileID = Files.put(jpeg.toByteArray());
		AtomicReference<Object> result = new AtomicReference<Object>();
		IMCommunity.onDownloadImageListener listener = new IMCommunity.onDownloadImageListener() {
			public void onSuccess(String id, Bitmap bitmap) {
				result.set(bitmap);
			}

			public void onProgress(double progress) {
			}

			public void onFailure(int errorCode, String errorMessage) {
				result.set(errorCode + " " + errorMessage);
			}
		};
		IMCommunity.downloadImage(fileID, listener);
		waitFor(() -> result.get() != null);
		// A width of 8 shows the download was decoded back into the bitmap that was stored.
		assertEquals(8, ((Bitmap) result.get()).getWidth());

		// Cleared so that the next wait is ended only by the second download's callback.
		result.set(null);
		IMCommunity.downloadImage("nosuchimage", listener);
		waitFor(() -> result.get() != null);
		// An unknown file id fails with code 1001, formatted by the listener as code and message.
		assertEquals("1001 Illegal FileID", result.get());
	}

	@Test
	public void writesRefuseAnEmptyTextAMissingTopicAndARepeatedLike() {
		login(newUserID("me"), "pw");
		// An empty content text is refused before any topic is made, and write returns the refusal
		// text.
		assertEquals("content is null", write(l -> IMCommunity.createTopic("title", "", null, l)));
		assertEquals("topicId is no exist", act(l -> IMCommunity.likeTopic(1, l)));
		long topicId = topic("like once");
		assertEquals("ok", act(l -> IMCommunity.likeTopic(topicId, l)));
		// A second like by the same user on the same topic is refused.
		assertEquals("operate repeat", act(l -> IMCommunity.likeTopic(topicId, l)));
	}
}
