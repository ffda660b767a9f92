/*
 * Holds an activity's screen on for screenTimeout milliseconds after each accepted keepScreenOn
 * call by setting FLAG_KEEP_SCREEN_ON on its window and posting a delayed runnable that clears the
 * flag. screenOnSeq numbers each hold, so a runnable from an older hold, or one outlived by
 * releaseScreenOn, does nothing. As a broadcast receiver, screen-off intents release the hold and
 * screen-on intents start a new one. The activity is held only weakly, and each window access is
 * skipped once it has been collected.
 */
package eu.cyvevan.matyibase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.lang.ref.WeakReference;

class ScreenKeeper extends BroadcastReceiver {

    private static final String TAG 
    	= "MatyiSKeep";

	WeakReference<Activity> weakActivity;
    int screenOnSeq = 0;
	Runnable lastPostedRunnable;
    
    long     lastScreenOn = 0;
    
    Handler  postDelayedHandler = new Handler();
    
    long screenTimeout = 0;

    boolean  registeredAsReceiver = false;
    
    ScreenKeeper(Activity activity, long screenTimeout){
    	weakActivity = new WeakReference<Activity>(activity);
    	this.screenTimeout = screenTimeout;
    	postDelayedHandler = new Handler();
    }
	
    @Override
    protected void finalize() {
    	unregisterAsReceiver();
    }
    
    void setTimeout(long screenTimeout){
    	this.screenTimeout= screenTimeout;
    }
    
    private void clearScreenOnFlag(int seq){
    	final Activity activity = weakActivity.get();
    	Log.d(TAG,
			"clearScreenOnFlag("+seq+") "+
	    	(activity == null? 
	    		" weakActivity GONE!": ""));
    	if (activity != null){
    		activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    }
    
    void releaseScreenOn(){
    	// Bumping the sequence makes any pending timeout stale even if it is not the last one
    	// posted; the -1 below only marks this path in the log.
    	screenOnSeq++;
    	if (lastPostedRunnable != null){
    		postDelayedHandler.removeCallbacks(lastPostedRunnable);
    	}
    	clearScreenOnFlag(-1);
    }
    
    private void keepScreenOnTimeout(final int seq){
    	
    	if (screenOnSeq!=seq){
			Log.d(TAG, "keepScreenOnTimeout("+seq+") obsolete seq:"+screenOnSeq);
    	}else{
    		clearScreenOnFlag(seq);
    	}
    }
 
    void keepScreenOn(){
    	final long now = SystemClock.uptimeMillis();
		// Rate limit: with screenTimeout 60000, a call within 6000 ms of the last accepted one is
		// ignored and does not extend the hold; with a timeout of 0, any call in a later
		// millisecond is accepted and the flag is cleared on the next handler pass.
		if ((now - lastScreenOn) > (screenTimeout / 10)){
	    	final int seq = ++screenOnSeq;
	    	final Activity activity = weakActivity.get();
	    	Log.d(TAG,
				"keepScreenOn("+seq+")"+
		    	(activity == null? 
		    		" weakActivity GONE!": ""));
	    	
	    	// Dropping the previous runnable together with the new sequence means an accepted call
	    	// at t=7000, after one at t=0, moves the clear from 60000 to 67000.
	    	postDelayedHandler.removeCallbacks(lastPostedRunnable);
	    	if (activity != null){
	    		activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	}
	    	
	        lastPostedRunnable = new Runnable() {
	            public void run() {
	        		keepScreenOnTimeout(seq);
	            }
	        };
	        postDelayedHandler.postDelayed(lastPostedRunnable, screenTimeout);

	        lastScreenOn = now;
		}
    }
    
	void unregisterAsReceiver(){
		if (registeredAsReceiver){
			final Activity activity = weakActivity.get();
			if (activity !=  null){
				activity.unregisterReceiver(this);
			}
		}		
	}

	void cleanup(){
		unregisterAsReceiver();
		releaseScreenOn();
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "onReceive("+context+","+intent+")");
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			releaseScreenOn();
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			keepScreenOn();
		}
	}
}
