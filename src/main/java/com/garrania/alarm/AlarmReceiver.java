/*
 * Handles an alarm broadcast in two independent ways. A background thread waits a random fraction
 * of the delay seed from MyAlarm and then calls MyAlarm.registerAwakeService. Meanwhile the
 * calling thread posts a status-bar notification built from the intent's extras, unless this app's
 * process is in the foreground. Tapping the notification starts an activity through the fixed
 * action string, and a notifyType of -1 suppresses the notification.
 */
package com.garrania.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn.garrania.sanguo.qq.R;
import com.hireal.utils.Util;

import java.util.Iterator;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver{
	public static final String alarmIntent= "android.intent.action.sanguo.MAIN";
	@Override
	public void onReceive(final Context context, Intent intent) 
	{
		// Re-register the wake-up alarm after a random delay
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        long delayTime = MyAlarm.getDelayTimeSeed(context);
		        Util.logI("AlarmReceiver",delayTime+"  delayTime0  "+System.currentTimeMillis());
		        // Scales the seed by a random factor in [0,1) and truncates, so a seed of 60000
		        // gives a wait of 0 to 59999 ms; sleeping on a new thread lets onReceive return at
		        // once.
		        delayTime =(long) (delayTime*Math.random());
		        Util.logI("AlarmReceiver",delayTime+"  delayTime1  "+System.currentTimeMillis());
		        try {
                    Thread.sleep(delayTime);
                    Util.logI("AlarmReceiver",delayTime+"  delayTime2  "+System.currentTimeMillis());
		            MyAlarm.registerAwakeService(context);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
		    }
		}).start();
		
		if(!isAppOnForeground(context)){
		    int notifyID =30001;
		    String alarm_name = intent.getStringExtra("alarm_name");
	        Util.logI("alarm ","jsmith  out"+alarm_name);
            String title = intent.getStringExtra("title");
            // The extra overrides the default ID 30001 only when present, and the ID doubles as
            // the notification slot.
            notifyID =intent.getIntExtra("notifyType", notifyID);
            String content = intent.getStringExtra("content");
            
            // Without braces only the next statement is conditional: a notifyType of -1 skips
            // posting entirely.
            if(notifyID!=-1)
            setStatusBar(context,R.drawable.ic_launcher_kr,content,title,content,notifyID);
	    }
	}

	public void setStatusBar(Context mContext, int iconImage,String statusBarText, String title, String content,int notifyID) {
		NotificationManager mn = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(iconImage,statusBarText,System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(alarmIntent);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The intent targets whatever activity handles the action constant; SINGLE_TOP reuses that
		// activity if it is already on top instead of stacking another copy.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,intent, 0);

		notification.setLatestEventInfo(mContext,title,content, contentIntent);

		// Posting again with the same ID replaces the earlier notification rather than adding one.
		mn.notify(notifyID, notification);
	}
    public boolean isAppOnForeground(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = ctx.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // With no process list the app counts as background, so a notification is posted.
        if (appProcesses == null)
            return false;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess
                            .importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }
}
