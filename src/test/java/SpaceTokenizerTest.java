/*
 * Tests SpaceTokenizer, which splits the autocomplete text into words at spaces, finding where a
 * word starts and ends and adding a space after a finished one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpaceTokenizerTest {
	private final SpaceTokenizer tokenizer = new SpaceTokenizer();

	@Test
	public void findsTokenAroundSpaces() {
		// The start is just past the last space before the cursor: "hi wor" at 6 gives 3, no space
		// gives 0, and a cursor right after a space gives the cursor itself.
		assertEquals(3, tokenizer.findTokenStart("hi wor", 6));
		assertEquals(0, tokenizer.findTokenStart("word", 4));
		assertEquals(5, tokenizer.findTokenStart("one  ", 5));
		// The end is the next space at or after the cursor, or the text length (6) when there is
		// none.
		assertEquals(6, tokenizer.findTokenEnd("hi wor ld", 3));
		assertEquals(6, tokenizer.findTokenEnd("hi wor", 3));
	}

	@Test
	public void terminateTokenAppendsSpaceAndKeepsSpans() {
		assertEquals("hello ", tokenizer.terminateToken("hello").toString());
		SpannableString styled = new SpannableString("hello");
		styled.setSpan(new StyleSpan(1), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// For spanned input the result is also spanned, so the style survives the added space.
		CharSequence done = tokenizer.terminateToken(styled);
		assertEquals("hello ", done.toString());
		assertTrue(done instanceof Spanned);
		assertEquals(1, ((Spanned) done).getSpans(0, 6, StyleSpan.class).length);
	}
}
