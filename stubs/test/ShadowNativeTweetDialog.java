// Stand-in for the native engine's receiver of NativeTweetDialog.DialogComplete: a Robolectric
// shadow, registered in robolectric.properties, that keeps each text it receives, in order.
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "NativeTweetDialog")
public class ShadowNativeTweetDialog {
	public static final List<String> received = new ArrayList<String>();

	@Implementation
	protected static void DialogComplete(String entireText) {
		received.add(entireText);
	}
}
