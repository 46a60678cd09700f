/*
 * Clears the Parse SDK's static plugins so the SDK can be initialized again in the next test.
 */
package com.parse;

/** Lets each test start the application afresh: MainApplication initializes Parse once a run. */
public class ParseReset {

	public static void reset() {
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
