// Stand-in for the native engine's loader activity, the host app that runs the overlay; the engine
// itself is not part of this project. It only holds the running activity and the focus-loss flag.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {
	public static LoaderActivity m_Activity;
	private boolean ignoreFocusLoss;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}

	public boolean getIgnoreFocusLoss() {
		return ignoreFocusLoss;
	}

	public void setIgnoreFocusLoss(boolean ignore) {
		ignoreFocusLoss = ignore;
	}
}
