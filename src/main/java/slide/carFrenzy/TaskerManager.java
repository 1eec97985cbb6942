/*
 * Connects the app to Tasker: GetTasks reads task names from Tasker's content provider into one
 * pipe-separated string, and RunTask broadcasts a TaskerIntent that starts a named task. Both use
 * the shared context in SlideUtil.m_context.
 */
package slide.carFrenzy;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class TaskerManager
{
	public static String GetTasks()
	{
		String r = "";
		
		try { 
			Cursor c = SlideUtil.m_context.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
			if (c != null) {
			    while (c.moveToNext()) {
			        int i = c.getColumnIndex("name");
			        // Each row adds its name and a '|', so tasks A and B give "A|B|" before the
			        // trim below.
			        r += c.getString(i) + "|";
			    }
			    
			    c.close();
			}
		    
		    // drop the trailing separator
		    r = SlideUtil.TextRemoveChars(r, 1);
		} catch (Exception ex) {
		  	Log.d("dd", "cp1 " + ex);
		}
		
		return r;
	}
	
	public static void RunTask(String p_sTask)
    {
        TaskerIntent.Status taskerStatus = TaskerIntent.testStatus(SlideUtil.m_context);
        
        if (taskerStatus.equals(TaskerIntent.Status.OK)) 
        {
        	TaskerIntent t = new TaskerIntent(p_sTask);
        	SlideUtil.m_context.sendBroadcast(t);
        }
    }
}
