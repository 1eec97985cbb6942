/*
 * Handles a Tasker plugin fire: it stores the sent value as a preference tag and tells
 * DisplayManager which tag changed.
 */
package slide.carFrenzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class TaskerReceiver extends BroadcastReceiver  
{
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{ 
		try { 
			SlideUtil.QuickInitIfMissing(context);

	        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
	        
	        String sTaskerVarName = bundle.getString("tasker_var_name");
	        String sTaskerVar = bundle.getString("tasker_var");
	        
	        if (sTaskerVarName != null)
	        {
	        	// strip the leading '%' of the Tasker variable name
	        	String sTag = "tag_t" + sTaskerVarName.substring(1).toLowerCase();
				SlideUtil.SetPrefString(sTag, sTaskerVar);
				DisplayManager.TagsChangedSafe("{" + sTag.substring(4) + "}");
			}
		} catch (Exception ex) {
		  	Log.d("dd", "cp1 " + ex);
		}
	}
}
