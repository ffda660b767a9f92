/*
 * Turns uncaught exceptions into an ExceptionBox screen. initOops installs a process-wide handler
 * that packs a resource message and a report (thread, cause chain, application status and stack)
 * into intent extras. The handler starts this activity in a new task, then hands the exception to
 * the earlier handler. On creation the activity reads those extras into an announced Message and
 * queues it before ErrorBox.onCreate displays the queue, where its details open expanded.
 */
package net.jalvato;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Use it in your AndroidManifest.xml:
 * <activity android:name="you.your.ExceptionBox" />
 * 
 */
public class ExceptionBox extends ErrorBox {
	private static final String TAG = ExceptionBox.class.getSimpleName();

	@SuppressWarnings("unused")
	private static final boolean use_Ooops = true; 

    /**
     * Captured when the class is initialized, before initOops replaces the handler, so it keeps
     * the earlier default handler.
     */
    private static Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	private static final String INTENT_EXTRA_MESSAGE = ExceptionBox.class.getCanonicalName() + ".message";
	private static final String INTENT_EXTRA_DETAILS = ExceptionBox.class.getCanonicalName() + ".details";

	/**
	 * Replaces the default handler for all threads; the given context is held by the handler and
	 * used to start the activity.
	 */
	public static void initOops(Context p_context) {
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(p_context));
	}

	public static class UncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler
	{
		Context context;

		public UncaughtExceptionHandler(Context p_context) {
			context = p_context;
		}

		public void uncaughtException(Thread p_thread, Throwable p_error) {
			try {
				Log.e(TAG, "@@@@@@@@ uncaughtExceptionhandler("
						+ p_thread + ","
						+ p_error.toString() + ") @@@@@@@@ myPid:"
						+ android.os.Process.myPid());
				Intent intent = new Intent(context, ExceptionBox.class);

				// NEW_TASK lets a non-Activity context start the activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				intent.putExtra(INTENT_EXTRA_MESSAGE, HCCommonUtools.getResourceString(context, R.string.errorBox_message_unhandledException));
				intent.putExtra(INTENT_EXTRA_DETAILS, getErrorDetails(
								context, "uncaughtExceptionhandler(...)",
								"Exception Thread:" + p_thread.toString()
										+ "\n" + separatorLine
										+ describeThrowable(p_error)));
				
				Log.d(TAG, " uncaughtExceptionhandler(...) context:" + context +".startActivity("+intentToString(intent)+")");
				context.startActivity(intent);

				Log.d(TAG, " uncaughtExceptionhandler(...) activity started. (most probably :)");

				// The earlier handler runs after the start request, on the success path and the
				// failure path alike.
				defaultUEH.uncaughtException(p_thread, p_error);
			} catch (Throwable e) {
				Log.e(TAG, "@@@@@@@@  uncaughtExceptionhandler(...) failed:"
						+ e);
				e.printStackTrace();
				defaultUEH.uncaughtException(p_thread, p_error);
			}
		}
	}

	@Override
	public void onCreate(Bundle p_savedInstanceState) {
		try {
			Log.d(TAG, "onCreate(" + p_savedInstanceState + ") myPid:"
					+ android.os.Process.myPid());

			Intent intent = getIntent(); // it has the extras too.
			String message;
			String details;
			if(intent == null){
				message ="onCreate(" + p_savedInstanceState + ") no intent.";
				details ="intent:" + intentToString(intent);
			}else{
				Bundle extras = intent.getExtras();
				// Without extras, the message and details describe the launching intent instead,
				// so the box still has something to show.
				if (extras == null) {
					message = "onCreate(" + p_savedInstanceState + ") no extras.";
					details = "intent:"+ intentToString(intent)+"\nextras:"+bundleToString(extras);
				}else{
					message = extras.getString(INTENT_EXTRA_MESSAGE);
					details = extras.getString(INTENT_EXTRA_DETAILS);
				}
			}
			// Queued directly rather than through addMessage, so no notification or size cap
			// applies. It is queued before super.onCreate so that ErrorBox.onCreate finds it, and
			// the finally still runs super.onCreate if reading the extras throws.
			messages.add(new Message(this, R.drawable.graphilogicon, R.string.errorBox_title_exception, message, details, true, null));
		} finally {
			super.onCreate(p_savedInstanceState);
		}
	}

}
