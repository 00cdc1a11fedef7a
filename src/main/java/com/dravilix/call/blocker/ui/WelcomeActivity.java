/*
 * Forwards straight to MainActivity.
 */
package com.dravilix.call.blocker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry, also opened by the call-blocked notification: it opens the home screen.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes this screen from the back stack, so Back from the home screen does not
		// return to it.
		finish();
	}
}
