/*
 * Stand-in for Tasker's plug-in helper class (no registry serves it), written from this app's
 * callers: what the host says it can do, and which bundle keys it should fill with variables.
 */
package slide.carFrenzy;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

public class TaskerPlugin {
	public static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	public static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
	public static final String BUNDLE_KEY_VARIABLE_REPLACE_STRINGS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

	public static class Setting {
		public static boolean hostSupportsOnFireVariableReplacement(Activity editActivity) {
			int capabilities = editActivity.getIntent().getIntExtra(EXTRA_HOST_CAPABILITIES, 0);
			return (capabilities & CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT) != 0;
		}

		/**
		 * Names, space-separated, the keys whose values the host replaces when the action fires.
		 */
		public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
			resultBundle.putString(BUNDLE_KEY_VARIABLE_REPLACE_STRINGS, TextUtils.join(" ", keys));
		}
	}
}
