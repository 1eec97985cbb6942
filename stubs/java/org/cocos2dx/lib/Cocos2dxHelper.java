/*
 * Stand-in for the Cocos2d-x engine's Java side (not served by any registry): the helper that the
 * engine is set up with. The native stand-in needs no setup, so init only takes its arguments.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	public static void init(final Activity activity, final Cocos2dxActivity listener) {
	}
}
