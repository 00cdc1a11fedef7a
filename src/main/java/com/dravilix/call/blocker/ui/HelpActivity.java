/*
 * Declares an activity with no members of its own beyond Activity.
 */
package com.dravilix.call.blocker.ui;

import android.app.Activity;

public class HelpActivity extends Activity {

}
