/*
 * Runs the whole round trip once and prints what happened instead of asserting. The static
 * overlay() helper is shared with NativeTweetDialogTest and finds the overlay in the activity's
 * content view.
 */
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part once. The engine's activity comes up, the native side opens the
 * overlay, the user presses Tweet, and the native side answers that the tweet was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetDialogExample {
	@Test
	public void composeAndSend() {
		Robolectric.buildActivity(LoaderActivity.class).setup();
		NativeTweetDialog dialog = new NativeTweetDialog();
		dialog.NativeTweetDialog("Reading http://example.com/a/very/long/address/indeed now",
				"Send tweet", "Tweet", "Cancel", "Retweet", 140, NativeTweetDialog.NEW_TWEET);

		ScrollView overlay = overlay();
		// In the button row, child 2 is the Tweet button, after Cancel and the title.
		LinearLayout buttons = (LinearLayout) ((LinearLayout) overlay.getChildAt(0)).getChildAt(0);
		((Button) buttons.getChildAt(2)).performClick();
		// Prints the list recorded by the shadow, which here holds the composed text.
		System.out.println("native side received: " + ShadowNativeTweetDialog.received);

		// true reports success, so the overlay is hidden and the next line prints false.
		dialog.NativeTweetSentNotify(true);
		System.out.println("overlay shown: " + overlay.isShown());
	}

	/**
	 * This relies on onCreate having set m_Activity and on the overlay being the view most
	 * recently added to the content view.
	 */
	static ScrollView overlay() {
		android.view.ViewGroup content = LoaderActivity.m_Activity.findViewById(android.R.id.content);
		return (ScrollView) content.getChildAt(content.getChildCount() - 1);
	}
}
