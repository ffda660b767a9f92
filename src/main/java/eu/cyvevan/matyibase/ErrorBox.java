/*
 * Shows a dialog with a message and optional collapsible details, plus a button that hands the
 * message and details to an email app. showError appends the current call stack to the details and
 * uses no icon. showMessage passes no details, which hides every details control, and shows an
 * icon. The constructor wires all the buttons, and the show and hide buttons share one listener
 * that picks its mode from the button pressed.
 */
package eu.cyvevan.matyibase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorBox extends Dialog {
  private static final String TAG = "ErrorBox";
  
  /**
   * A p_iconResourceId of 0xffffffff means no icon. Otherwise the left-icon window feature must be
   * requested before setContentView and the drawable set after it, hence the two checks.
   */
  private ErrorBox(final Context p_context, int p_iconResourceId, int p_titleStringResourceId, final String p_message, final String p_details) {
    super(p_context);
    
    boolean hasDetails = p_details != null;

    if (p_iconResourceId != 0xffffffff) {
      requestWindowFeature(android.view.Window.FEATURE_LEFT_ICON);
    }
    setContentView(R.layout.dialog_error_box);
    String title;
    // A missing title resource is logged with a stack dump and replaced by a placeholder instead
    // of stopping the dialog.
    try {
      title = p_context.getResources().getString(p_titleStringResourceId);
    } catch (Resources.NotFoundException e) {
      Log.e(TAG, "ErrorBox(...,"+p_titleStringResourceId+",...): title string resource not found.");
      Thread.dumpStack();
      title = "- no title -";
    }
    
    setTitle(title);
    if (p_iconResourceId != 0xffffffff) {
      setFeatureDrawableResource(android.view.Window.FEATURE_LEFT_ICON, p_iconResourceId);
    }
    
    TextView messageTextView = (TextView)findViewById(R.id.dialogErrorBoxMessage);
    messageTextView.setText(p_message);
    
    detailsTextView = (TextView)findViewById(R.id.dialogErrorBoxDetails);
    // Null details are shown as the text null, but the controls that reveal them stay hidden in
    // that case.
    detailsTextView.setText(p_details == null ? "null" : p_details);
    detailsTextView.setMovementMethod(new ScrollingMovementMethod());
    
    Button ok = (Button)findViewById(R.id.dialogErrorBoxOk);
    ok.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        cancel();
      }
    });
    
    final Button showDetails = (Button)findViewById(R.id.dialogErrorBoxShowDetails);
    final Button hideDetails = (Button)findViewById(R.id.dialogErrorBoxHideDetails);
    final Button sendReport = (Button)findViewById(R.id.dialogErrorBoxSendReport);
    
    // The view's id picks the mode: the show button expands and any other view collapses. Nothing
    // is shown when hasDetails is false, so a message without details offers no toggle and no
    // report button.
    View.OnClickListener click = new View.OnClickListener() {
      @Override
      public void onClick(View p_view) {
        boolean isShow = p_view.getId() == R.id.dialogErrorBoxShowDetails;
        detailsTextView.setVisibility((isShow && hasDetails) ? View.VISIBLE : View.GONE);
        showDetails.setVisibility((!isShow && hasDetails) ? View.VISIBLE : View.GONE);
        hideDetails.setVisibility((isShow && hasDetails) ? View.VISIBLE : View.GONE);
        sendReport.setVisibility((isShow && hasDetails) ? View.VISIBLE : View.GONE);
      }
    };

    // Runs the collapse branch once so the dialog opens with details hidden and, when details
    // exist, only the show button visible.
    click.onClick(hideDetails);

    showDetails.setOnClickListener(click);
    hideDetails.setOnClickListener(click);
    

    sendReport.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String emailTo;
        String emailSubject;
        String emailBody;
        // Address, subject and body come from string resources, with built-in defaults if any of
        // them is missing.
        try {
          emailTo = p_context.getResources().getString(R.string.dialog_error_box_email_to);
          emailSubject = p_context.getResources().getString(R.string.dialog_error_box_email_subject);
          emailBody = p_context.getResources().getString(R.string.dialog_error_box_email_body);
        } catch (Resources.NotFoundException e) {
          Log.e(TAG, "ErrorBox(...): email string resource fetch failed, using default.");
          Thread.dumpStack();
          emailTo = "android.support@company.example";
          emailSubject = "Eventus Android problem report";
          emailBody = "Problem description:";
        }
        // The mail body ends with the dialog's message and details, which for showError include
        // the captured stack trace.
        sendEmail(p_context, emailTo, emailSubject, emailBody+"\n"+"\n\n\n"+"Message:"+p_message+"\n"+"\n" +
                                                    "Details:"+p_details);
      }
    });
  }
  
  public static void showError(Context p_context, String p_message, String p_details) {
    Log.d("ErrorBox", "#####ErrorBox("+p_context+","+p_message+",...) details:\n"+p_details);
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    StringBuilder sb = new StringBuilder();
    // Skips the first two entries, which are frames of the stack capture call itself, so the trace
    // starts near the caller.
    for (int i = 2; i < stack.length; i++) {
      sb.append(stack[i].toString());
      sb.append("\n");
    }
    
    String stackTrace = sb.toString();
    Log.d("ErrorBox", " @ErrorBox:"+stackTrace);

    ErrorBox errorBox = new ErrorBox(p_context, 0xffffffff, R.string.dialog_error_box_error_title, p_message, p_details+
                                     "\n"+"--------------------------------\n"+"@ErrorBox:"+stackTrace);
    errorBox.show();
  }
  
  public static void showMessage(Context p_context, String p_message) {
    Log.d("ErrorBox", "#####MessageBox("+p_context+","+p_message+")");
    ErrorBox messageBox = new ErrorBox(p_context, R.drawable.icon, R.string.dialog_error_box_message_title, p_message, null);
    messageBox.show();
  }
  
  /**
   * Opens an error with 29 details lines of growing length, line i ending in i+1 hash marks,
   * enough to need scrolling, followed by a plain message.
   */
  public static void test(Context p_context) {
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < 30; i++) {
      sb.append("details line "); sb.append(i); sb.append(":");
      for (int j = 0; j <= i; j++) sb.append('#');
      sb.append("\n");
    }
    showError(p_context, "Nagy bajban van a barátom, nagy bajban van, a barátom, nagy bajban van, a barátom, nagy bajban van...", sb.toString());
    showMessage(p_context, "Nincs nagy baj.");
  }
  
  /**
   * Goes through a chooser so the user picks the mail app; EXTRA_EMAIL takes an array of
   * addresses, and the subject is trimmed.
   */
  private static void sendEmail(Context p_context, String p_to, String p_subject, String p_body) {
    Log.d("ErrorBox", "sendEmail("+p_context+","+p_to+","+p_subject+",...) body:\n"+p_body);

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    String aEmailList[] = { p_to };

    emailIntent.setType("text/html");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, p_subject.trim());
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, p_body);
    p_context.startActivity(Intent.createChooser(emailIntent, "Send mail with..."));
  }
  
  /**
   * Assigned in the constructor and read by the details toggle listener.
   */
  private TextView detailsTextView;
}
