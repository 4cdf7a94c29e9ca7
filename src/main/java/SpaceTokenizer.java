/*
 * Splits text into tokens at the space character only, so completion replaces just the word around
 * the cursor and then adds a space. Tabs and newlines do not separate tokens.
 */
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	    /**
	     * Walks back to just after the previous space, then skips any spaces up to the cursor.
	     * Example: "foo ba" with the cursor at 6 gives a start of 4.
	     */
	    public int findTokenStart(CharSequence text, int cursor) {
	        int i = cursor;

	        while (i > 0 && text.charAt(i - 1) != ' ') {
	            i--;
	        }
	        while (i < cursor && text.charAt(i) == ' ') {
	            i++;
	        }

	        return i;
	    }

	    /**
	     * The token ends at the next space at or after the cursor, or at the end of the text.
	     */
	    public int findTokenEnd(CharSequence text, int cursor) {
	        int i = cursor;
	        int len = text.length();

	        while (i < len) {
	            if (text.charAt(i) == ' ') {
	                return i;
	            } else {
	                i++;
	            }
	        }

	        return len;
	    }

	    public CharSequence terminateToken(CharSequence text) {
	        int i = text.length();

	        while (i > 0 && text.charAt(i - 1) == ' ') {
	            i--;
	        }
	        
	        if (i > 0 && text.charAt(i - 1) == ' ') {
	            return text;
	        } else {
	            // Spanned input gets its spans copied onto the new string with the added space, so
	            // styling survives; plain text returns a plain String.
	            if (text instanceof Spanned) {
	                SpannableString sp = new SpannableString(text + " ");
	                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
	                        Object.class, sp, 0);
	                return sp;
	            } else {
	                return text + " ";
	            }
	        }
	    }
}
