/*
 * Builds a full-screen tweet composer overlay on the loader activity's window, opened from native
 * code and reporting back through the native DialogComplete. NativeTweetDialog stores the texts
 * and limits, then on the UI thread builds the view once and shows it with the soft keyboard.
 * Later opens only reload the keyword list. On every edit a text watcher recomputes the
 * remaining-character counter and the Tweet button state, counting long URLs as 22 characters.
 * Tweet locks both buttons and passes the text to native code until NativeTweetSentNotify ends the
 * wait, while Cancel and Back close the overlay and report null.
 */
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NativeTweetDialog {
	private static final String[] COUNTRIES = { "Belgium", "France", "Italy",
			"Germany", "Spain" };
	private static final String TAG = "NativeTweetDialog";
	private LoaderActivity activity;
	private ScrollView topView;
	private MultiAutoCompleteTextView editText;
	private TextView textLengthCounter;
	private TextView titleText;
	private Button cancelButton;
	private Button tweetButton;
	private String cancelText;
	private String tweetText;
	private String retweetText;
	private String originalTweetText;
	/**
	 * Holds one of the type constants below; only RT changes behaviour here, in validTweet and
	 * checkIfRTChanged.
	 */
	private int tweetType;
	private int maxLength;
	/**
	 * The activity's focus-loss flag as it was at open; it is cleared while the overlay is shown
	 * and put back by shutdown.
	 */
	private boolean ignoreFocusLoss;
	/**
	 * Each matched URL longer than this counts as exactly this many characters; shorter ones count
	 * as typed.
	 */
	private static final int MAX_URL_LENGTH = 22;

	public static final int NEW_TWEET = 0;
	public static final int REPLY_TO = 1;
	public static final int TWEET_TO = 2;
	public static final int RT = 3;
	public static final int DM = 4;

	public NativeTweetDialog() {
		// Every later call goes through this cached activity, so it must already exist when the
		// dialog is constructed.
		activity = LoaderActivity.m_Activity;
	}

	/**
	 * Always returns 0, before the UI work runs. The fields are set on the calling thread first
	 * because the posted Runnable reads them through createView and the text watcher.
	 */
	public int NativeTweetDialog(final String userText, final String dialogTitle,
			String tweet, String cancel, String retweet, int tweetLength, int type) {
		// This check uses the static activity rather than the cached field.
		if (LoaderActivity.m_Activity.isFinishing()) {
			Log.i(TAG, "activity is finishing... skipping NativeTweetDialog");
			return 0;
		}
		ignoreFocusLoss = activity.getIgnoreFocusLoss();
		originalTweetText = userText;
		maxLength = tweetLength;
		tweetType = type;
		tweetText = tweet;
		cancelText = cancel;
		retweetText = retweet;
		activity.setIgnoreFocusLoss(false);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// createView must run first, since showView uses the widgets it creates. The
				// button labels from cancelText and tweetText are applied only on the first build;
				// after that, only Tweet's label is refreshed, by checkIfRTChanged.
				createView();
				showView(userText, dialogTitle);
			}
		});
		return 0;
	}

    /**
     * Closes the overlay without calling DialogComplete, unlike the Cancel and Back paths.
     */
    public void NativeTweetCancel() {
        shutdown();
    }

	/**
	 * Ends the wait begun by tweetPressed. On success the overlay closes; on failure it stays open
	 * with an alert. In both cases Cancel is enabled again and Tweet follows validTweet, so the user
	 * can retry or cancel.
	 */
	public void NativeTweetSentNotify(boolean ok) {
        if (ok) {
            shutdown();
        } else { // if error, display alert dialog
            AlertDialog dialog;
            dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle("Error");
            dialog.setMessage("Tweet send failed.");
            dialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int i) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
        tweetButton.setEnabled(validTweet(editText.getText().toString()));
        cancelButton.setEnabled(true);
	}

	private final void showView(final String userText, final String dialogTitle) {
		// Both buttons are enabled before the text is set, because setText and append fire the
		// watcher. The watcher enables Tweet only when Cancel is enabled. With empty userText it
		// sees "", so Tweet ends up disabled and the counter shows maxLength.
		tweetButton.setEnabled(true);
		cancelButton.setEnabled(true);
		editText.setText("");
		editText.append(userText);
		titleText.setText(dialogTitle);
		titleText.setGravity(Gravity.CENTER);

		editText.setFocusableInTouchMode(true);
		editText.requestFocusFromTouch();

		final InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);

		topView.setVisibility(View.VISIBLE);

		// Rotation follows the user while composing; shutdown forces portrait again.
		setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	private final void hideView() {
		topView.setVisibility(View.GONE);
	}

	/**
	 * Returns each line without its terminator; a missing file throws from the FileReader
	 * constructor.
	 */
	public String[] readLines(final String filename) throws IOException {
		final FileReader fileReader = new FileReader(filename);
		final BufferedReader bufferedReader = new BufferedReader(fileReader);
		final List<String> lines = new ArrayList<String>();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			lines.add(line);
		}
		bufferedReader.close();
		return lines.toArray(new String[lines.size()]);
	}

	private void addKeywords() {
		String base = LoaderActivity.m_Activity.getFilesDir().getAbsolutePath();
		// If keywords.txt cannot be read, the adapter gets this single empty entry instead.
		String keywords[] = new String[]{""};

		try {
			keywords = readLines(base + "/keywords.txt");
		} catch (final IOException e) {
				Log.d("TweetDialog", "Keywords not loaded.");
			}
		// A new adapter is set on every open, so changes to the file show up the next time the
		// overlay opens.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
			android.R.layout.simple_dropdown_item_1line, keywords);
		editText.setAdapter(adapter);
	}

	private final void createView() {
		// A non-null topView means the widgets already exist and are attached to the window.
		if (topView != null) {
			addKeywords();
			return;
		}
		topView = new ScrollView(activity);
		topView.setVisibility(View.GONE);
		topView.setFillViewport(true);
		topView.setBackgroundColor(0xff81adb5);

		final LinearLayout control = new LinearLayout(activity);
		control.setOrientation(LinearLayout.VERTICAL);
		topView.addView(control);

		final LinearLayout topLayout = new LinearLayout(activity);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);

		topLayout.setGravity(Gravity.CENTER);
		String base = LoaderActivity.m_Activity.getFilesDir().getAbsolutePath();

		cancelButton = new Button(activity);
		cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
		cancelButton.setBackgroundColor(Color.TRANSPARENT);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setText(cancelText);
		cancelButton.setGravity(Gravity.CENTER);
		Drawable backIcon = Drawable.createFromPath(base + "/back.png");
		if (backIcon != null) {
			// Icons are drawn at 40x40 bounds; a missing icon file is only logged, and the button
			// keeps its text.
			backIcon.setBounds(0, 0, 40, 40);
			cancelButton.setCompoundDrawables(backIcon, null, null, null);
		} else {
			Log.d("TweetDialog", "back button not loaded");
		}
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				cancelPressed();
			}
		});
		topLayout.addView(cancelButton);

		titleText = new TextView(activity);
		titleText.setTextColor(Color.WHITE);
		titleText.setText("Send tweet");
		titleText.setGravity(Gravity.CENTER);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 32);
		// Weight 1 lets the title take all the width left between the two buttons.
		params.weight = 1.0f;
		titleText.setLayoutParams(params);
		topLayout.addView(titleText);

		tweetButton = new Button(activity);
		tweetButton.setBackgroundColor(Color.TRANSPARENT);
		tweetButton.setTypeface(Typeface.DEFAULT_BOLD);
		// The grey starting colour matches a disabled Tweet button; the watcher switches it to
		// white when the text is valid.
		tweetButton.setTextColor(0x80808080);
		tweetButton.setText(tweetText);
		tweetButton.setGravity(Gravity.CENTER);
		Drawable forwardIcon = Drawable.createFromPath(base + "/forward.png");
		if (forwardIcon != null) {
			forwardIcon.setBounds(0, 0, 40, 40);
			tweetButton.setCompoundDrawables(null, null, forwardIcon, null);
		} else {
			Log.d("TweetDialog", "forward button not loaded");
		}
		tweetButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				tweetPressed();
			}
		});
		topLayout.addView(tweetButton);

		control.addView(topLayout);

		textLengthCounter = new TextView(activity);
		textLengthCounter.getTextColors();

		editText = new MultiAutoCompleteTextView(activity);
		editText.setGravity(Gravity.TOP);
		editText.setText("");
		editText.setLines(6);
		editText.setBackgroundColor(0xf0f0f0f0);
		// Keeps the keyboard from opening a full-screen extract editor in landscape, so the
		// overlay stays visible.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		addKeywords();
		// Completion applies to the space-separated word at the cursor.
		editText.setTokenizer(new SpaceTokenizer());
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Acting only on ACTION_UP runs backPressed once per press; returning true
				// consumes the key.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					backPressed();
					return true;
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			public final void afterTextChanged(final Editable text) {
				String entireText = text.toString();
				// The counter can go negative. Example: maxLength 140 and 150 typed characters
				// including one 40-character URL gives a length of 150 - 18 = 132, so the counter
				// shows 8.
				int len = maxLength - tweetLength(entireText);
				textLengthCounter.setText(Integer.toString(len));
				final boolean valid = validTweet(entireText);
				if (valid) {
					textLengthCounter.setTextColor(0xe0e0e0e0);
				} else {
					textLengthCounter.setTextColor(Color.RED);
				}
				// The button's enabled state and colour must track validTweet, or an over-length
				// tweet could be sent. While a send is pending (Cancel disabled), it stays disabled.
				tweetButton.setEnabled(valid && cancelButton.isEnabled());
				if (!valid) {
					tweetButton.setTextColor(0x80808080);
				} else {
					tweetButton.setTextColor(Color.WHITE);
				}
				// Runs after the validity update so an unchanged retweet gets its label and the
				// counter is hidden.
				checkIfRTChanged();
			}

			public final void beforeTextChanged(final CharSequence text,
					final int start, final int count, final int after) {
			}

			public final void onTextChanged(final CharSequence text,
					final int start, final int before, final int count) {
			}
		});
		control.addView(editText);

		textLengthCounter.setGravity(Gravity.RIGHT);
		control.addView(textLengthCounter);

		final LinearLayout.LayoutParams initParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		activity.getWindow().addContentView(topView, initParams);
	}

	private final void cancelPressed() {
		shutdown();
		// null tells native code the dialog was cancelled.
		DialogComplete(null);
	}

	private final void tweetPressed() {
		// Both buttons stay disabled and the overlay stays open until NativeTweetSentNotify;
		// meanwhile the watcher keeps Tweet disabled because Cancel is off.
		tweetButton.setEnabled(false);
		cancelButton.setEnabled(false);
		String entireText = editText.getText().toString();
		DialogComplete(entireText);
	}

	private final void shutdown() {
		// Focus moves to the container, then the keyboard is hidden using the edit field's window
		// token, then the overlay is hidden.
		topView.requestFocus();
		hideSoftKeyboard();
		hideView();
		activity.setIgnoreFocusLoss(ignoreFocusLoss);
		setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/*
	 * Does the same thing as clicking cancel.
	 */
	private final void backPressed() {
		shutdown();
		DialogComplete(null);
	}

	/**
	 * Receives the full text when Tweet is pressed, or null on cancel or back.
	 */
	private static native void DialogComplete(String entireText);

	private final void setOrientation(final int orientation) {
		activity.setRequestedOrientation(orientation);
	}

	private final void hideSoftKeyboard() {
		((InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				editText.getWindowToken(), 0);
	}

	private boolean validTweet(String entireText) {
		// An unedited retweet is always valid, whatever its length.
		if ((tweetType == RT) && isOriginalTweetText()) {
			return true;
		} else {
			// Otherwise the text needs at least one non-whitespace character and a counted length
			// within maxLength; "   " fails the first test.
			return (entireText.replaceAll("\\s", "").length() > 0)
					&& (tweetLength(entireText) <= maxLength);
		}
	}

	/**
	 * Starts from the raw length and subtracts the excess of each http, https, ftp or file URL.
	 * Example: a 50-character text with a 30-character URL counts 50 - 8 = 42.
	 */
	private int tweetLength(String text) {
		int count = text.length();
		Pattern p = Pattern
				.compile(
						"(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",
						Pattern.DOTALL);
		Matcher m = p.matcher(text);
		while (m.find()) {
			int urlLength = m.group().length();
			if (urlLength > MAX_URL_LENGTH) {
				count -= (urlLength - MAX_URL_LENGTH);
			}
		}
		return count;
	}

	private boolean isOriginalTweetText() {
		// A null original never matches, so RT then behaves like an ordinary tweet.
		return (originalTweetText != null)
				&& originalTweetText.equals(editText.getText().toString());
	}

	private void checkIfRTChanged() {
		// While the text equals the original, the button shows retweetText and the counter is
		// hidden; any edit restores tweetText and the counter.
		if ((tweetType == RT) && isOriginalTweetText()) {
			tweetButton.setText(retweetText);
			textLengthCounter.setVisibility(View.INVISIBLE);
		} else {
			tweetButton.setText(tweetText);
			textLengthCounter.setVisibility(View.VISIBLE);
		}
	}
}
