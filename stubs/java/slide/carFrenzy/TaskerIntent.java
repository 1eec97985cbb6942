/*
 * Stand-in for Tasker's helper class (no registry serves it), written from this app's callers: the
 * broadcast that asks Tasker to run a task, and whether Tasker is there to hear it.
 */
package slide.carFrenzy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class TaskerIntent extends Intent {
	public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	public static final String EXTRA_TASK_NAME = "task_name";
	private static final String[] TASKER_PACKAGES = { "net.dinglisch.android.taskerm", "net.dinglisch.android.tasker" };

	public enum Status { NotInstalled, OK }

	public TaskerIntent(String taskName) {
		super(ACTION_TASK);
		putExtra(EXTRA_TASK_NAME, taskName);
	}

	/**
	 * OK only when one of Tasker's packages is installed.
	 */
	public static Status testStatus(Context context) {
		for (String pkg : TASKER_PACKAGES) {
			try {
				context.getPackageManager().getPackageInfo(pkg, 0);
				return Status.OK;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return Status.NotInstalled;
	}
}
