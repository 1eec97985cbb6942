/*
 * On any broadcast, initialises SlideUtil if needed, then refreshes saved calendar events and
 * notifies native code.
 */
package slide.carFrenzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalendarEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context_, Intent intent_ )
	{
		SlideUtil.QuickInitIfMissing(context_);
		CalendarManager.UpdateSendCalData(context_);
	}
}
