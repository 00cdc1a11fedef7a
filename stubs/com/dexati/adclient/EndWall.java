package com.dexati.adclient;

import android.app.Activity;

/**
 * Stand-in for the Dexati ad client's end wall screen, an outside ad service: a blank activity.
 */
public class EndWall extends Activity {
}
