package com.android.internal.telephony;

/**
 * Stand-in for the device's hidden telephony interface, declaring only the member the app calls,
 * so that the app compiles. On a device, and under Robolectric, the host's own interface is loaded
 * in its place.
 */
public interface ITelephony {

	boolean endCall();
}
