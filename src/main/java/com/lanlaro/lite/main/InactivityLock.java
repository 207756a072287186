/*
 * Locks the app after a period with no user interaction. trackActivity stores the touching
 * activity, stamps the time and replaces any pending Timer with one due just after the timeout.
 * When it fires, the check runs on the main thread. If enough idle time really passed, the session
 * is unlocked and no outside screen is open, it marks the session locked and opens login. A
 * timeout of zero minutes disables both scheduling and the check.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class InactivityLock {
	private long lastActivityTime;
	private Timer timer;

	private static InactivityLock instance;
	private static Activity activity;
	
	private InactivityLock() {
		this.lastActivityTime = System.currentTimeMillis();
	}
	

    public static Activity getActivity() {
		return activity;
	}


	public static InactivityLock getInstance() {
    	if (instance == null) { 
			instance = new InactivityLock();
    	}
        return instance;
    }
	
	public static long getTimeoutMillis () {
		// autoLockAfter is in minutes; for example, 5 gives 300000 ms.
		return (AppSettings.autoLockAfter * 60 * 1000);
	}
	
	private void restartTimer() {
		// Cancelling first keeps at most one pending check.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		long timeoutMillis = getTimeoutMillis();
		if (timeoutMillis == 0) return;
		
	    timer = new Timer();
	    // The task runs on the Timer's own thread and hands the check to the UI thread.
	    timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	new Handler(Looper.getMainLooper()).post(new Runnable() {
	        		@Override
	        		public void run() {
	        			lockIfIdle();
	        		}
	        	});
	        }
	    }, timeoutMillis+1);
	}
	
	private void lockIfIdle() {
		long timeoutMillis = getTimeoutMillis();
		if (timeoutMillis == 0) return;
		// A touch after scheduling moves lastActivityTime forward and fails this test, though
		// trackActivity normally cancels that timer anyway.
		if ((lastActivityTime+timeoutMillis) < System.currentTimeMillis()) {
	    	// Acts only when the session is unlocked and no outside screen is open. It locks before
	    	// opening login in mode 3 with request code 100.
	    	if (AppSettings.sessionUnlocked && !AppSettings.outsideScreenOpen) {
	    		AppSettings.sessionUnlocked = false;
    			Intent intent = new Intent(activity, activity_login.class);
    			Bundle b = new Bundle();
    			b.putInt("modo",3);
    			intent.putExtras(b);
    			activity.startActivityForResult(intent, 100);
	    	}
		}
	}
	public void trackActivity(Activity context) {
		activity = context;
		this.lastActivityTime = System.currentTimeMillis();
		restartTimer();
	}

}
