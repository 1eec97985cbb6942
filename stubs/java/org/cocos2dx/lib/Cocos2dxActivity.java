/*
 * Stand-in for the Cocos2d-x engine's Java side (not served by any registry): the engine's base
 * activity. The engine itself is native code this project does not hold; see stubs/native/game.c.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
