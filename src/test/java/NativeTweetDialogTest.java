/*
 * Robolectric tests that drive NativeTweetDialog through the calls the native side makes (opening,
 * sent notification, cancel) and then inspect the overlay it adds to the host activity's content
 * view. Before each test, the static record of texts handed to the native side is cleared, and a
 * fresh activity and dialog are created. show() opens the dialog and then finds each widget by
 * child index, so every test depends on one layout order: a ScrollView holding a group of [button
 * row (cancel, title, tweet), edit, counter]. In ShadowNativeTweetDialog.received, a sent tweet
 * appears as its text and a cancel appears as null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeTweetDialogTest {
	/**
	 * In countingRules, with maxLength 30, "see " plus this URL leaves 4, so the URL counts as 22
	 * characters rather than 29.
	 */
	private static final String URL = "http://example.com/0123456789"; // 29 characters
	private LoaderActivity activity;
	private NativeTweetDialog dialog;
	private ViewGroup overlay;
	private Button cancel;
	private TextView title;
	private Button tweet;
	private MultiAutoCompleteTextView edit;
	private TextView counter;

	@Before
	public void startHost() {
		// received is static, so without this, texts from earlier tests would show up in this
		// test's assertions.
		ShadowNativeTweetDialog.received.clear();
		// setup() runs onCreate, which stores the activity in LoaderActivity.m_Activity;
		// TweetDialogExample.overlay() reads the content view from that field.
		activity = Robolectric.buildActivity(LoaderActivity.class).setup().windowFocusChanged(true).get();
		dialog = new NativeTweetDialog();
	}

	/**
	 * The casts below follow the overlay's child order, so if NativeTweetDialog reorders its views
	 * they throw ClassCastException.
	 */
	private void show(String text, int maxLength, int type) {
		dialog.NativeTweetDialog(text, "Title", "Tweet", "Cancel", "RT", maxLength, type);
		// overlay() returns the last child of the content view, so it must run after the dialog
		// call has attached the overlay.
		overlay = TweetDialogExample.overlay();
		ViewGroup control = (ViewGroup) overlay.getChildAt(0);
		LinearLayout buttons = (LinearLayout) control.getChildAt(0);
		cancel = (Button) buttons.getChildAt(0);
		title = (TextView) buttons.getChildAt(1);
		tweet = (Button) buttons.getChildAt(2);
		edit = (MultiAutoCompleteTextView) control.getChildAt(1);
		counter = (TextView) control.getChildAt(2);
	}

	@Test
	public void showsOverlayWithTextAndCharactersRemaining() {
		// The flag is set first so that the check below shows that opening the dialog clears it.
		activity.setIgnoreFocusLoss(true);
		show("hello", 140, NativeTweetDialog.NEW_TWEET);
		assertTrue(overlay.isShown());
		assertEquals("Title", title.getText().toString());
		assertEquals("hello", edit.getText().toString());
		// 140 minus the 5 characters of "hello" gives 135.
		assertEquals("135", counter.getText().toString());
		assertTrue(tweet.isEnabled());
		assertFalse(activity.getIgnoreFocusLoss());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
	}

	@Test
	public void finishingActivityBuildsNothing() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		int children = content.getChildCount();
		activity.finish();
		// Once the activity is finishing, the call returns 0 and the child count check confirms
		// that no overlay was attached.
		assertEquals(0, dialog.NativeTweetDialog("hi", "Title", "Tweet", "Cancel", "RT", 140, 0));
		assertEquals(children, content.getChildCount());
	}

	@Test
	public void countingRules() {
		show("see " + URL, 30, NativeTweetDialog.NEW_TWEET);
		assertEquals("4", counter.getText().toString());
		// This 11-character URL counts at its own length: 4 + 11 = 15 used, leaving 15 of 30.
		edit.setText("see http://a.io");
		assertEquals("15", counter.getText().toString());

		// 32 characters against a limit of 30 gives -2, which turns the counter red and disables
		// Tweet.
		edit.setText("0123456789 0123456789 0123456789");
		assertEquals("-2", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertFalse(tweet.isEnabled());
		// Text that is only whitespace keeps Tweet disabled even though it is under the limit.
		edit.setText(" \n ");
		assertFalse(tweet.isEnabled());
	}

	@Test
	public void unchangedRetweetIsSendableOverLength() {
		// The text is 38 characters against a limit of 10, yet the unchanged retweet shows the RT
		// label, hides the counter and stays sendable.
		show("an original tweet that is far too long", 10, NativeTweetDialog.RT);
		assertEquals("RT", tweet.getText().toString());
		assertEquals(View.INVISIBLE, counter.getVisibility());
		assertTrue(tweet.isEnabled());

		// Any edit turns it into an ordinary tweet, so the length limit applies again.
		edit.append("!");
		assertEquals("Tweet", tweet.getText().toString());
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertFalse(tweet.isEnabled());
	}

	@Test
	public void completesKeywordsFromFilesDir() throws Exception {
		// The keywords file holds one entry per line in the activity's files directory.
		FileWriter keywords = new FileWriter(new File(activity.getFilesDir(), "keywords.txt"));
		keywords.write("hello\nhelp\nworld\n");
		keywords.close();
		show("say hel", 140, NativeTweetDialog.NEW_TWEET);
		// The adapter filters on a background thread and publishes on the main looper.
		for (int i = 0; i < 100 && edit.getAdapter().getCount() > 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter offered = edit.getAdapter();
		assertEquals(Arrays.asList("hello", "help"), Arrays.asList(offered.getItem(0), offered.getItem(1)));
		assertEquals(2, offered.getCount());
		// AutoCompleteTextView only commits a completion while its popup is showing, so the
		// drop-down must be opened first.
		edit.showDropDown();
		// Position 0 selects "hello", which replaces the token "hel", and the tokenizer appends
		// the trailing space.
		edit.onCommitCompletion(new CompletionInfo(0, 0, null));
		assertEquals("say hello ", edit.getText().toString());
	}

	@Test
	public void withoutKeywordsFileOffersOneEmptyEntry() {
		show("", 140, NativeTweetDialog.NEW_TWEET);
		assertEquals(1, edit.getAdapter().getCount());
		assertEquals("", edit.getAdapter().getItem(0));
	}

	@Test
	public void tweetWaitsForSentNotify() {
		activity.setIgnoreFocusLoss(true);
		show("hello", 140, NativeTweetDialog.NEW_TWEET);
		tweet.performClick();
		// The pending send disables both buttons, and the edit after it must not re-enable Tweet
		// before the notification arrives.
		assertEquals(Arrays.asList("hello"), ShadowNativeTweetDialog.received);
		assertFalse(tweet.isEnabled());
		assertFalse(cancel.isEnabled());
		edit.append("!");
		assertFalse(tweet.isEnabled());

		// A failed send keeps the overlay open, shows an alert and re-enables both buttons.
		dialog.NativeTweetSentNotify(false);
		assertTrue(overlay.isShown());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Tweet send failed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(tweet.isEnabled());
		assertTrue(cancel.isEnabled());

		tweet.performClick();
		// The text is changed to whitespace while the send is pending, so after the failure Tweet
		// stays disabled by the text rule while Cancel comes back.
		edit.setText(" ");
		dialog.NativeTweetSentNotify(false);
		assertFalse(tweet.isEnabled());
		assertTrue(cancel.isEnabled());

		// Success hides the overlay and restores the host's focus-loss flag and portrait
		// orientation.
		dialog.NativeTweetSentNotify(true);
		assertFalse(overlay.isShown());
		assertTrue(activity.getIgnoreFocusLoss());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void cancelButtonAndNativeCancelHide() {
		show("hello", 140, NativeTweetDialog.NEW_TWEET);
		cancel.performClick();
		assertFalse(overlay.isShown());
		// The Cancel button reports null to the native side.
		assertEquals(Arrays.asList((String) null), ShadowNativeTweetDialog.received);

		show("again", 140, NativeTweetDialog.NEW_TWEET);
		assertTrue(overlay.isShown());
		dialog.NativeTweetCancel();
		assertFalse(overlay.isShown());
		// A cancel from the native side hides the overlay without reporting anything back, so the
		// list still holds only the first null.
		assertEquals(1, ShadowNativeTweetDialog.received.size());
	}

	@Test
	public void backKeyCancels() {
		show("hello", 140, NativeTweetDialog.NEW_TWEET);
		// Both the down and up events are sent; the pair cancels like the button and reports null.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(overlay.isShown());
		assertEquals(Arrays.asList((String) null), ShadowNativeTweetDialog.received);
	}

	@Test
	public void secondCallReusesViews() {
		show("first", 140, NativeTweetDialog.NEW_TWEET);
		ViewGroup first = overlay;
		dialog.NativeTweetCancel();
		show("second", 140, NativeTweetDialog.NEW_TWEET);
		// Identity comparison: opening the dialog again reuses the same ScrollView rather than
		// adding a new one, and only its text is refreshed.
		assertTrue(first == overlay);
		assertTrue(overlay.isShown());
		assertEquals("second", edit.getText().toString());
	}
}
