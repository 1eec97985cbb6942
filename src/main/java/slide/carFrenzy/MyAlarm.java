/*
 * Receives alarm broadcasts and posts a notification whose text depends on the intent's
 * "notification_no" extra, from 11 to 14. A missing or zero extra shows nothing. The builder is
 * created on the first alarm and kept in a static field, so later alarms reuse its icon, tap
 * intent and settings and change only the text and time. Every alarm posts under id 1, which
 * replaces any earlier notification.
 */
package slide.carFrenzy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// shows a notification when an alarm fires
public class MyAlarm extends BroadcastReceiver {
    /**
     * Shared by all receiver instances in the process; a number other than 11 to 14 reuses
     * whatever title and text the last alarm set.
     */
    private static NotificationCompat.Builder m_notificationBuilder;

    @Override
    public void onReceive(Context context_, Intent intent_) {
        try {
            int notificationNo = intent_.getIntExtra("notification_no", 0);
            Log.d("dd", "cp1 MyAlarm onReceive " + notificationNo);

            // getIntExtra defaults to 0, so a missing extra also returns here.
            if (notificationNo == 0) // invalid notification to show
                return;

            // looks good, create notification builder and show it...
            NotificationManager mNotifyMgr = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
            if (m_notificationBuilder == null) {
                // open app if user hits notification
                Intent intentStart = new Intent(context_, DashActivity.class);
                intentStart.setAction("start");
                // Request code 1 with flags 0; tapping the notification opens DashActivity with
                // the action "start".
                PendingIntent pendingIntentStart = PendingIntent.getActivity(context_, 1, intentStart, 0);

                // create notification builder once
                m_notificationBuilder = new NotificationCompat.Builder(context_)
                        .setSmallIcon(R.drawable.notification)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntentStart)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
            }

            // configure notification based on notification no
            if (notificationNo == 11) {
                m_notificationBuilder.setContentTitle(context_.getResources().getString(R.string.notification_title_11));
                m_notificationBuilder.setContentText(context_.getResources().getString(R.string.notification_text_11));
            }
            else if (notificationNo == 12) {
                m_notificationBuilder.setContentTitle(context_.getResources().getString(R.string.notification_title_12));
                m_notificationBuilder.setContentText(context_.getResources().getString(R.string.notification_text_12));
            }
            else if (notificationNo == 13) {
                m_notificationBuilder.setContentTitle(context_.getResources().getString(R.string.notification_title_13));
                m_notificationBuilder.setContentText(context_.getResources().getString(R.string.notification_text_13));
            }
            else if (notificationNo == 14) {
                m_notificationBuilder.setContentTitle(context_.getResources().getString(R.string.notification_title_14));
                m_notificationBuilder.setContentText(context_.getResources().getString(R.string.notification_text_14));
            }

            // Builds the notification, stamped with this alarm's time, and issues it.
            m_notificationBuilder.setWhen(System.currentTimeMillis());
            // Because the id is fixed at 1, each new alarm replaces the previous notification
            // instead of adding another. Any exception thrown here is only logged.
            mNotifyMgr.notify(1, m_notificationBuilder.build());
        }
        catch (Exception ex) { Log.d("dd","cp1 onReceive error " + ex); }
    }
}
