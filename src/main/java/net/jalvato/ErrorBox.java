/*
 * Collects error and info messages in a static, size-capped queue and shows them one at a time in
 * this activity, with expandable details, an email report button and optional previous/next
 * browsing. The static entry points showError and showMessage build a Message. showError first
 * enlarges the details through getErrorDetails. addMessage queues the message and either starts
 * the activity from an Activity context or posts a notification that opens it. On screen,
 * nextMessage picks the first message not yet accepted and displayMessage wires the views for it;
 * Close, Back and Next mark messages accepted until none remain and the activity finishes. The
 * queue and the prev/next flag are static, so they outlive each activity instance.
 */
package net.jalvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.LinkedList;
import java.util.Set;

public class ErrorBox extends Activity {
	private static final String TAG = ErrorBox.class.getSimpleName();

	/**
	 * Divider placed between sections of details text and of report email bodies.
	 */
	static final String separatorLine = "--------------------------------\n";

	/**
	 * One queued entry. accepted starts as the inverse of p_announce, so an unannounced message is
	 * stored already accepted and nextMessage skips it, though Prev/Next browsing can still reach
	 * it. The title is resolved from its resource id at construction and falls back to placeholder
	 * text when the context is null or the id is missing.
	 */
	static class Message {
		Message(Context p_context, int p_iconResourceId,
				int p_titleStringResourceId, String p_message, String p_details,
				boolean p_announce, Uri p_attachFileUri) {
			this.title = HCCommonUtools.getResourceString(p_context,
					p_titleStringResourceId);
			this.iconResourceId = p_iconResourceId;
			this.message = p_message;
			this.details = p_details;
			this.accepted = !p_announce;
			this.attachFileUri = p_attachFileUri;
		}

		boolean accepted;
		int iconResourceId;
		String title;
		String message;
		String details;
		Uri attachFileUri;

		/**
		 * Shows only whether details exist ("..." or "null"), which keeps multi-line details out
		 * of log lines.
		 */
		@Override
		public String toString() {
			return "Message{["
					+ this.title
					+ "],["
					+ this.message
					+ "],["
					+ "accepted:"
					+ this.accepted
					+ "],["
					+ (this.details == null ? "null" : "...") + "]}";
		}
	}

	/**
	 * Renders each key as key="value", separated by ", ", in the bundle's key-set order.
	 * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled:
	 * the value a"b\c becomes a\"b\\c. A null value becomes the text null through string
	 * concatenation.
	 */
	public static String bundleToString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Bundle{");
		boolean firstSeen = true;
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			if (firstSeen) {
				firstSeen = false;
			} else {
				sb.append(", ");
			}
			Object value = bundle.get(key);
			String valueString = "" + value;
			valueString = valueString.replace("\\", "\\\\");
			valueString = valueString.replace("\"", "\\\"");
			sb.append(key + "=\"" + valueString + "\"");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Gives a one-line summary of action, flags as a decimal int, type, scheme, package and
	 * extras; absent parts print as null.
	 */
	public static String intentToString(Intent p_intent) {
		if (p_intent == null)
			return "null";
		String action = "action:" + p_intent.getAction();
		String flags = " flags:" + p_intent.getFlags();
		String type = " type:" + p_intent.getType();
		String scheme = " scheme:" + p_intent.getScheme();
		String _package = " package:" + p_intent.getPackage();
		String extras = " extras:" + bundleToString(p_intent.getExtras());
		return "Intent{" + action + flags + type + scheme + _package + extras
				+ "}";
	}

	/**
	 * Shared by every ErrorBox and ExceptionBox instance and by the static entry points;
	 * addMessage drops the oldest entry once it passes 100.
	 */
	static final LinkedList<Message> messages = new LinkedList<Message>();
	Message currentMessage;
	/**
	 * Counts detail toggles for the current message, including the automatic one in
	 * displayMessage; past 8 it reveals the prev/next row.
	 */
	int detailsCounter = 0;
	/**
	 * Uptime at which the current message was shown; onBackPressed uses it for its 500 ms check.
	 */
	long currentDisplayTimer = 0;
	static Message acceptedMessage = null;
	/**
	 * Once set it stays true for the process, so later messages and new instances also show the
	 * prev/next row.
	 */
	static boolean prevNextButton = false;

	/**
	 * Emits one frame per line, starting at index p_ignoreLevel so callers can drop their own
	 * frames; an ignore level at or past the array length gives an empty string.
	 */
	public static String stackTraceToString(
			StackTraceElement[] p_stackTraceElements, int p_ignoreLevel) {
		if (p_stackTraceElements == null) {
			return "stackTraceToString(" + p_stackTraceElements + ","
					+ p_ignoreLevel + "): stack is null.";
		}
		StringBuilder sb = new StringBuilder();
		for (int ti = p_ignoreLevel; ti < p_stackTraceElements.length; ti++) {
			sb.append(p_stackTraceElements[ti].toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Both short overloads announce the error, which shows it at once or through a notification.
	 */
	public static void showError(Context p_context, String p_message,
			String p_details, Uri p_attachFileUri) {
		showError(p_context, p_message, p_details, true, p_attachFileUri);
	}

	public static void showError(Context p_context, String p_message,
			String p_details) {
		showError(p_context, p_message, p_details, true, null);
	}

	/**
	 * Logs the caller's details and returns them followed by a separator, an application-status
	 * line, and a block with the local date, the current thread and its stack trace minus the
	 * first two frames. getApplicationStatus here returns null, so the status line reads "ErrorBox
	 * appStatus:null". If the status lookup throws, the exception text and another separator take
	 * its place.
	 */
	protected static String getErrorDetails(Context p_context, String p_message,
			String p_details) {
		String threadStr = Thread.currentThread().toString();
		Log.e(TAG, "#####getErrorDetails(" + p_context + "," + p_message
				+ ",...) Thread:" + threadStr + "\nErrorBox details:\n"
				+ p_details);

		String details = "ErrorBox Date:" + new Date().toLocaleString()
				+ "\nErrorBox Thread:" + threadStr
				+ ", " + "\nErrorBox StackTrace:\n"
				+ stackTraceToString(Thread.currentThread().getStackTrace(), 2);
		
		Log.e(TAG, "" + details);

		String appStatus;
		try {
			Bundle applicationStatus = HCCommonUtools.getApplicationStatus(
					p_context, true);
			appStatus = "ErrorBox appStatus:"
					+ bundleToString(applicationStatus) + "\n";

		} catch (Exception ee) {
			appStatus = "showError->getApplicationStatus(...) failed:" + ee
					+ "\n" + separatorLine;
		}
		return p_details + "\n" + separatorLine + appStatus + details;
	}

	/**
	 * Error messages use icon id 0 and the error title. Their details always pass through
	 * getErrorDetails, so even null p_details ends up as text that starts with "null".
	 */
	public static void showError(Context p_context, String p_message,
			String p_details, boolean p_announce, Uri p_attachFileUri) {
		addMessage(p_context, 0, R.string.errorBox_title_error, p_message,
				getErrorDetails(p_context, p_message, p_details), p_announce,
				p_attachFileUri);
	}

	public static void showMessage(Context p_context, int p_stringResourceId) {
		showMessage(p_context,
				HCCommonUtools.getResourceString(p_context, p_stringResourceId));
	}

	/**
	 * Plain messages carry no details, so displayMessage hides every details button; the app icon
	 * and app name serve as icon and title.
	 */
	public static void showMessage(Context p_context, String p_message) {
		Log.d(TAG, "#####showMessage(" + p_context + "," + p_message + ")");
		addMessage(p_context, R.drawable.graphilogicon, R.string.app_name,
				p_message, null, true, null);
	}

	static class HCCommonUtools {
		/**
		 * With a null context the lookup is skipped and a placeholder naming the id is returned. A
		 * missing resource is queued as an announced error through showError, and the caller
		 * receives a placeholder string instead of an exception.
		 */
		public static String getResourceString(Context p_context,
				int p_resourceId) {
			String result;
			if (p_context == null) {
				Log.e(TAG, "getResourceString(" + p_context + "," + p_resourceId
						+ ") no context");
				result = "No p_context. resourceId:" + p_resourceId;
			} else {
				try {
					result = p_context.getResources().getString(p_resourceId);
				} catch (Resources.NotFoundException e) {
					showError(p_context,
							"getResourceString(" + p_context + ","
									+ p_resourceId + "): not found.", ""
									+ e);
					result = "string resource Id not found:" + p_resourceId;
				}
			}
			return result;
		}

		public static Bundle getApplicationStatus(Context p_context,
				boolean p_fullStatus) {
			// getErrorDetails renders this null as the text "null".
			return null;
		}
	}

	/**
	 * Resolves the three strings from resources, then delegates to the text overload.
	 */
	public static void ask(Context p_context, int p_questionResourceId,
			int p_positiveResourceId, DialogInterface.OnClickListener p_onPositive,
			int p_negativeResourceId, DialogInterface.OnClickListener p_onNegative) {
		String question = HCCommonUtools.getResourceString(p_context, p_questionResourceId);
		String strPositive = HCCommonUtools.getResourceString(p_context, p_positiveResourceId);
		String strNegative = HCCommonUtools.getResourceString(p_context, p_negativeResourceId);
		ask(p_context, question, strPositive, p_onPositive, strNegative, p_onNegative);
	}

	/**
	 * Builds and shows a two-button dialog titled with the app name; p_context must be able to
	 * host a dialog, such as an Activity. A null listener is replaced by one that only cancels the
	 * dialog.
	 */
	public static void ask(final Context p_context, String p_question,
			String p_positive, DialogInterface.OnClickListener p_onPositive, String p_negative,
			DialogInterface.OnClickListener p_onNegative) {

        Log.d(TAG, "ask(" + p_context + "," + p_question + "," + p_positive + "," + p_negative + "," + p_onPositive +")");
		AlertDialog.Builder builder = new AlertDialog.Builder(p_context);
        builder.setTitle(HCCommonUtools.getResourceString(p_context, R.string.app_name));
        builder.setIcon(R.drawable.graphilogicon);
		builder.setMessage(p_question);
		builder.setPositiveButton(p_positive,
                (p_onPositive == null ? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_dialog, int p_id) {
                                p_dialog.cancel();
                            }
                        } : p_onPositive));
		builder.setNegativeButton(p_negative,
                (p_onNegative == null ? new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface p_dialog, int p_id) {
                        p_dialog.cancel();
                    }
                } : p_onNegative));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The message is queued first, so it stays in the list even when a null context then makes
	 * this throw; its title is then the constructor's placeholder. Once the list passes 100
	 * entries, one oldest entry is dropped per call. Unannounced messages are queued without
	 * showing anything.
	 */
	protected static void addMessage(Context p_context, int p_iconResourceId,
			int p_titleStringResourceId, String p_message, String p_details,
			boolean p_announce, Uri p_attachFileUri) {
		messages.add(new Message(p_context, p_iconResourceId,
				p_titleStringResourceId, p_message, p_details, p_announce,
				p_attachFileUri));
		int messages_size = messages.size();
		if (messages_size > 100) {
			Log.e(TAG, "addMessage(" + p_context + ",......) messages.size():"
					+ messages_size + " removeing oldest one.");
			messages.removeFirst();
		}
		if (p_context == null) {
			throw new RuntimeException("addMessage() called with null context");
		}

		if (p_announce) {
			Intent intent = new Intent(p_context, ErrorBox.class);
			// An Activity context starts the box directly, and CLEAR_TOP clears an existing box in
			// the task, with anything above it, before the box opens again. Other contexts only
			// get the notification, whose intent adds NEW_TASK.
			if (p_context instanceof Activity) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				p_context.startActivity(intent);
			} else {
				updateNotification(p_context, true);
			}
		}
	}

	/**
	 * While a message waits, a notification with the app's icon and the first waiting message's
	 * title and text opens the box; it is removed when the box shows the messages, or when none
	 * waits any more.
	 */
	private static void updateNotification(Context p_context, boolean p_show) {
		NotificationManager manager = (NotificationManager) p_context.getSystemService(Context.NOTIFICATION_SERVICE);
		Message waiting = null;
		for (Message m : messages) {
			if (!m.accepted) {
				waiting = m;
				break;
			}
		}
		// p_show false cancels the notification whatever is waiting; nextMessage uses this to drop
		// the notification while the box is visible.
		if (!p_show || waiting == null) {
			manager.cancel(R.string.errorBox_notification);
			return;
		}
		Intent intent = new Intent(p_context, ErrorBox.class);
		// NEW_TASK lets the notification start the activity from outside any existing task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		manager.notify(R.string.errorBox_notification, new Notification.Builder(p_context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(waiting.title)
				.setContentText(waiting.message)
				.setContentIntent(PendingIntent.getActivity(p_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}

	@Override
	protected void onCreate(Bundle p_savedInstanceState) {
		super.onCreate(p_savedInstanceState);
		Log.d(TAG, "onCreate(" + p_savedInstanceState + ") myPid:"
				+ android.os.Process.myPid());
		// The left-icon feature has to be requested before setContentView; a box started with an
		// empty queue, or with every message accepted, then closes at once.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.error_box);
		if (messages.isEmpty()) {
			Log.e(TAG, "onCreate(...) messages has no first =message. "
					+ "messages.size():" + messages.size()
					+ " ErrorBox finishing.");
			finish();
		} else {
			if (!nextMessage()) {
				finish();
			}
		}

	}

	@Override
	protected void onPause(){
		Log.d(TAG, "onPause()");
		// Clearing currentMessage means Back accepts nothing until a message is displayed again.
		// The notification is reposted so a message still waiting can be reopened after the box
		// leaves the screen.
		currentMessage = null;
		updateNotification(this, true);
		super.onPause();
	}

	@Override
	protected void onResume(){
		Log.d(TAG, "onResume()");
		super.onResume();
	}

	/**
	 * Displays the first unaccepted message in queue order and cancels the notification. Returns
	 * false when the queue is empty or every message is accepted; displayMessage always returns
	 * true, so the result only tells whether a message was found.
	 */
	private boolean nextMessage() {
		boolean result = false;
		for (Message m : messages) {
			if (!m.accepted) {
				updateNotification(this, false);
				result = displayMessage(m);

				break;
			}
		}
		if(!result) {
			Log.e(TAG, "nextMessage() all messages are accepted. messages.size():"
					+ messages.size() + " time to close ErrorBox.");
		}
		return result;
	}

	private boolean displayMessage(final Message p_message) {
		Log.d(TAG, "displayMessage(" + p_message + ")");
		// Reset so the toggle count that reveals prev/next starts over for each message.
		detailsCounter = 0;

		showPrevNextButton(p_message);

		this.setTitle(p_message.title);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.graphilogicon);

		TextView messageTextView = (TextView) findViewById(R.id.errorBox_textView_message);
		messageTextView.setText(p_message.message);
		messageTextView.setMovementMethod(new ScrollingMovementMethod());

		final TextView detailsTextView = (TextView) findViewById(R.id.errorBox_textView_details);
		detailsTextView
				.setText(p_message.details == null ? "null" : p_message.details);
		detailsTextView.setMovementMethod(new ScrollingMovementMethod());

		Button ok = (Button) findViewById(R.id.errorBox_button_close);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				p_message.accepted = true;
				if (!nextMessage()) {
					finish();
				}
			}
		});
		// Close is disabled for a message that is already accepted, as when Prev browses back to
		// it.
		ok.setEnabled(!p_message.accepted);

		final boolean hasDetails = p_message.details != null;
		final Button showDetails = (Button) findViewById(R.id.errorBox_button_showDetails);
		final Button hideDetails = (Button) findViewById(R.id.errorBox_button_hideDetails);
		final Button sendReport = (Button) findViewById(R.id.errorBox_button_sendReport);

		// One listener serves both toggle buttons. Pressing Show reveals the details text, Hide
		// and Send report, and hides Show; pressing Hide does the reverse. Without details all
		// four views stay hidden whatever is pressed.
		View.OnClickListener click = new View.OnClickListener() {

			public void onClick(View p_view) {
				final boolean isShow = p_view.getId() == R.id.errorBox_button_showDetails;
				detailsTextView.setVisibility(isShow && hasDetails ? View.VISIBLE
						: View.GONE);
				showDetails
						.setVisibility(!isShow && hasDetails ? View.VISIBLE
								: View.GONE);
				hideDetails
						.setVisibility(isShow && hasDetails ? View.VISIBLE
								: View.GONE);
				sendReport
						.setVisibility(isShow && hasDetails ? View.VISIBLE
								: View.GONE);

				// The automatic call below counts as the first toggle, so the eighth manual toggle
				// brings the count to 9 and reveals the prev/next row for good.
				detailsCounter++;
				if (detailsCounter > 8) {
					prevNextButton = true;
					showPrevNextButton(p_message);
				}
			}
		};
		// Sets the starting state: ExceptionBox opens with details expanded, the plain box with
		// them collapsed.
		click.onClick(this instanceof ExceptionBox ? showDetails : hideDetails);
		showDetails.setOnClickListener(click);
		hideDetails.setOnClickListener(click);
		sendReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String to;
				String subject;
				String body;
				try {
					to = HCCommonUtools.getResourceString(ErrorBox.this,
							R.string.errorBox_sendReport_emailTo);
					subject = HCCommonUtools.getResourceString(ErrorBox.this,
							R.string.errorBox_sendReport_emailSubject);
					body = HCCommonUtools.getResourceString(ErrorBox.this,
							R.string.errorBox_sendReport_emailBody);

				} catch (Resources.NotFoundException e) {
					to = "support@errorbox.example";
					subject = "(D)Eventus Android problem";
					body = "(D)Problem description:";
					Log.e(TAG,
							"displayMessage(...): email string resource fetch failed, using default."
									+ e);
				}
				// The report body is the configured body text, blank lines, a separator, then the
				// message and its full details; the message's attachment URI, if it has one, is
				// added as a stream.
				sendEmail(ErrorBox.this, to, subject, body + "\n\n\n\n\n"
						+ separatorLine + "Message:" + p_message.message
						+ "\n\nDetails:" + p_message.details,
						p_message.attachFileUri);
			}
		});

		// Recorded last, so the Back timer starts only after the views are wired.
		currentMessage = p_message;
		currentDisplayTimer = SystemClock.uptimeMillis();
		return true;
	}

	/**
	 * pos is fixed when the buttons are wired, so each click works from the message's index at
	 * display time. Prev leaves the current message as it was, while Next marks it accepted before
	 * moving on. Each displayMessage call rewires both buttons for the new position.
	 */
	protected void showPrevNextButton(final Message p_message) {
		findViewById(R.id.errorBox_viewGroup_prevNextHolder).setVisibility(
				prevNextButton ? View.VISIBLE : View.GONE);
		final int pos = messages.indexOf(p_message);
		Button prevButton = (Button) findViewById(R.id.errorBox_button_prevMessage);
		prevButton.setEnabled(pos > 0);
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: with three messages and index 1 shown, Prev shows index 0, while Next
				// accepts index 1 and shows index 2, whose own Next button is then disabled.
				if (pos > 0 && messages.size() >= pos) {
					displayMessage(messages.get(pos - 1));
				}
			}
		});
		Button nextButton = (Button) findViewById(R.id.errorBox_button_nextMessage);
		nextButton.setEnabled(pos < messages.size() - 1);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pos < messages.size() - 1) {
					p_message.accepted = true;
					displayMessage(messages.get(pos + 1));
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		// A press within 500 ms of display leaves the message unaccepted. In either case
		// nextMessage then shows the first unaccepted message, which may be the same one, and
		// default Back closes the box only when none remains.
		if (currentMessage != null
				&& SystemClock.uptimeMillis() > currentDisplayTimer + 500) {
			// Deal with this event only if 500ms of the current message has passed.
			currentMessage.accepted = true;
		}
		if (!nextMessage()) {
			super.onBackPressed();
		}
	}

	public static void test(Context p_context) {
		StringBuilder sb = new StringBuilder();
		for (int li = 1; li < 30; li++) {
			sb.append("details line ");
			sb.append(li);
			sb.append(":");
			for (int ti = 0; ti <= li; ti++) {
				sb.append('#');
			}
			sb.append("\n");
		}
		ErrorBox.showError(p_context,
				"Nagy bajban van a barátom, nagy bajban van, a barátom, nagy bajban van, a barátom, nagy bajban van...",
				sb.toString(), null);
		ErrorBox.showMessage(p_context, "Nincs nagy baj.");
	}

	/**
	 * Offers, through the system chooser, an ACTION_SEND intent typed text/html with one
	 * recipient, a trimmed subject and the body as text.
	 */
	private static void sendEmail(Context p_context, String p_to,
			String p_subject, String p_body, Uri p_attachFileUri) {
		Log.d(TAG, "sendEmail(" + p_context + "," + p_to + "," + p_subject
				+ ",...) body:\n" + p_body);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		String[] recipients = { p_to };

		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				p_subject.trim());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, p_body);

		if (p_attachFileUri != null && !p_attachFileUri.equals("")) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, p_attachFileUri);
		}
		p_context.startActivity(Intent.createChooser(emailIntent,
				"Send mail with..."));
	}

	/**
	 * Walks the cause chain from p_error and writes each throwable's toString and full stack trace
	 * under a "Throwable:" or "- Caused by:" header; a null p_error yields just a newline.
	 */
	public static String describeThrowable(Throwable p_error) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = p_error; t != null; t = t.getCause()) {
			if (t == p_error) {
				sb.append("Throwable:\n");
			} else {
				sb.append("\n- Caused by:\n");
			}
			sb.append(t);
			final StackTraceElement[] thisStackTrace = t.getStackTrace();
			sb.append(stackTraceToString(thisStackTrace, 0));
		}
		sb.append("\n");
		return sb.toString();
	}
}
