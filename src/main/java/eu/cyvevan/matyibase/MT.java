/*
 * Static helpers for an Android app, with process-wide state in a few paired calls. initContext
 * stores an activity, weakly, and a default icon that messageBox reads; cleanupContext forgets the
 * activity only if it is still the stored one. initScreenKeeper and initSoundPool each close any
 * previous instance before creating a new one, and their close methods drop it. keepScreenOn,
 * releaseScreenOn and playSound do nothing while no instance exists. The other methods keep no
 * state: logging, window flags, device queries, resource and spinner lookups, turning a compiled
 * XML resource into DOM, copying between SharedPreferences and a Bundle, and file reads and
 * writes.
 */
package eu.cyvevan.matyibase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Spinner;

/**
 * The maker's static toolkit: logging, message boxes over the current activity, device facts,
 * the screen keeper, sound, resources, spinners, XML, preferences and files.
 */
public class MT {
	private static final String TAG = "MatyiMT";

	/**
	 * Weak, so this static field does not keep a destroyed activity from being collected; get()
	 * then yields null and messageBox logs instead of showing. It starts empty until initContext
	 * is called.
	 */
	private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
	/**
	 * 0 means no icon: messageBox skips setIcon for it.
	 */
	private static int defaultIcon = 0;
	/**
	 * null defers to the configuration's screen size; once toggleTablet sets true or false, that
	 * value wins in isTablet(Context).
	 */
	private static Boolean tabletOverride = null;
	/**
	 * Holds at most one keeper: initScreenKeeper replaces it and registers it as a receiver on its
	 * activity, and closeScreenKeeper drops it.
	 */
	private static ScreenKeeper screenKeeper = null;
	private static MSoundPool soundPool = null;

	public static void d(String p_tag, String p_msg) {
		// Concatenating with "" turns a null message into the text "null"; w and e do the same.
		Log.d(p_tag, "" + p_msg);
	}

	public static void e(String p_tag, String p_msg) {
		Log.e(p_tag, "" + p_msg);
	}

	public static void w(String p_tag, String p_msg) {
		Log.w(p_tag, "" + p_msg);
	}

	// ---- the current activity and message boxes

	public static void initContext(Activity p_activity, int p_defaultIconDrawableRes) {
		currentActivity = new WeakReference<Activity>(p_activity);
		defaultIcon = p_defaultIconDrawableRes;
	}

	public static void cleanupContext(Activity p_activity) {
		// Compared by identity, so an old activity that cleans up after a newer one has called
		// initContext leaves the newer reference in place.
		if (currentActivity.get() == p_activity) currentActivity = new WeakReference<Activity>(null);
	}

	public static void messageBox(String p_title, String p_message) {
		messageBox(defaultIcon, p_title, p_message);
	}

	public static void messageBox(int p_titleStringRes, int p_messageStringRes) {
		Activity activity = currentActivity.get();
		if (activity == null) {
			e(TAG, "messageBox(" + p_titleStringRes + "," + p_messageStringRes + "): no activity");
			return;
		}
		// Both strings are resolved on the caller's thread; a missing id becomes placeholder text
		// from getResourceString rather than an exception.
		messageBox(defaultIcon, getResourceString(activity, p_titleStringRes), getResourceString(activity, p_messageStringRes));
	}

	// Returns at once; the box is shown on the UI thread over the activity given to initContext.
	public static void messageBox(final int p_iconDrawableRes, final String p_title, final String p_message) {
		d(TAG, "messageBox(" + p_title + "," + p_message + ")");
		// The reference is read once, and the runnable keeps that activity even if initContext
		// replaces it before the post runs.
		final Activity activity = currentActivity.get();
		if (activity == null) {
			e(TAG, "messageBox(" + p_title + "," + p_message + "): no activity to show it over");
			return;
		}
		// Posting to the main looper lets this be called from any thread, since dialogs are built
		// and shown on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Checked again when the runnable runs, since the activity may have begun
				// finishing after the post; in that case the box is skipped and logged.
				if (activity.isFinishing()) {
					e(TAG, "messageBox(" + p_title + "): activity is finishing");
					return;
				}
				// A single OK button with a null listener just dismisses the box.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(p_title)
						.setMessage(p_message).setPositiveButton(android.R.string.ok, null);
				if (p_iconDrawableRes != 0) builder.setIcon(p_iconDrawableRes);
				builder.show();
			}
		});
	}

	// ---- window

	@SuppressWarnings("deprecation")
	public static void setFullscreen(Activity p_activity, boolean p_fullscreen) {
		// Both flags are in the mask, so choosing one clears the other: true sets only
		// FLAG_FULLSCREEN, and false sets only FLAG_FORCE_NOT_FULLSCREEN.
		p_activity.getWindow().setFlags(p_fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	public static void postFullscreen(final Activity p_activity, final boolean p_fullscreen) {
		// Same as setFullscreen but deferred to the main thread; the call returns before the flags
		// apply.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setFullscreen(p_activity, p_fullscreen);
			}
		});
	}

	// ---- device and environment

	public static int getDisplayDensityDpi(Activity p_activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		p_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}

	public static boolean isTablet(Context p_context) {
		if (tabletOverride != null) return tabletOverride;
		return isTablet(p_context.getResources().getConfiguration());
	}

	public static void toggleTablet() {
		// Flips the effective answer. With no override yet it starts from the system
		// configuration, so the first call inverts what the device reports; later calls invert the
		// override.
		tabletOverride = !(tabletOverride != null ? tabletOverride : isTablet(Resources.getSystem().getConfiguration()));
	}

	private static boolean isTablet(Configuration p_config) {
		// Large and xlarge layouts count as tablets, because the size values are ordered small <
		// normal < large < xlarge.
		return (p_config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean hasCamera(Context p_context) {
		// FEATURE_CAMERA_ANY is true for a front, back or external camera.
		return p_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	// the time the installed package was last written, in epoch milliseconds
	public static long getAppBuildDate(Context p_context) {
		try {
			// Looks up the app's own package; NameNotFoundException is checked and yields 0.
			return p_context.getPackageManager().getPackageInfo(p_context.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static int getRingVolumePercent(Context p_context) {
		AudioManager mgr = (AudioManager) p_context.getSystemService(Context.AUDIO_SERVICE);
		int max = mgr.getStreamMaxVolume(AudioManager.STREAM_RING);
		// An integer percent rounded down: volume 5 of max 7 gives 500/7 = 71. A non-positive
		// maximum gives 0 instead of dividing by zero.
		return max <= 0 ? 0 : mgr.getStreamVolume(AudioManager.STREAM_RING) * 100 / max;
	}

	public static long uptimeMillis() {
		// Milliseconds since boot, not counting deep sleep, and unaffected by changes to the wall
		// clock.
		return SystemClock.uptimeMillis();
	}

	public static String intentToString(Intent p_intent) {
		if (p_intent == null) return "null";
		// Extras print through Bundle.toString; a null action, type, scheme or package prints as
		// "null".
		return "Intent{action:" + p_intent.getAction() + " flags:" + p_intent.getFlags() + " type:" + p_intent.getType()
				+ " scheme:" + p_intent.getScheme() + " package:" + p_intent.getPackage() + " extras:"
				+ p_intent.getExtras() + "}";
	}

	// A picked image is copied into the app's cache, so that it can be decoded from a path.
	public static String getImagePath(Activity p_activity, Uri p_uri) {
		if (p_uri == null) return null;
		// A file: URI already names a path and is returned as is; other schemes, such as content:,
		// are copied.
		if ("file".equals(p_uri.getScheme())) return p_uri.getPath();
		try {
			InputStream in = p_activity.getContentResolver().openInputStream(p_uri);
			if (in == null) return null;
			// The cache file always has the same name, so each call overwrites the previous copy,
			// and a returned path is valid only until the next call.
			File dst = new File(p_activity.getCacheDir(), "overlay_image");
			// try-with-resources closes the output and the finally closes the input, even when the
			// copy throws.
			try (OutputStream out = new FileOutputStream(dst)) {
				copyStream(in, out);
			} finally {
				in.close();
			}
			return dst.getPath();
		} catch (IOException | SecurityException e) {
			// A failure to open or copy, or a SecurityException from a provider that grants no
			// access, is logged and gives null.
			e(TAG, "getImagePath(" + p_uri + "): " + e);
			return null;
		}
	}

	// ---- screen keeper

	public static void initScreenKeeper(Activity p_activity, long p_screenTimeout) {
		// Closing first disposes of any earlier keeper before the new one replaces it.
		closeScreenKeeper();
		screenKeeper = new ScreenKeeper(p_activity, p_screenTimeout);
		// Screen on and off broadcasts reach only receivers registered in code, so the keeper is
		// registered here on the activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		p_activity.registerReceiver(screenKeeper, filter);
		// Set only after registerReceiver returns without throwing; closeScreenKeeper sets it back
		// to false.
		screenKeeper.registeredAsReceiver = true;
	}

	public static void keepScreenOn() {
		// Does nothing before initScreenKeeper or after closeScreenKeeper.
		if (screenKeeper != null) screenKeeper.keepScreenOn();
	}

	public static void releaseScreenOn() {
		if (screenKeeper != null) screenKeeper.releaseScreenOn();
	}

	public static void closeScreenKeeper() {
		if (screenKeeper != null) {
			screenKeeper.cleanup();
			screenKeeper.registeredAsReceiver = false;
			screenKeeper = null;
		}
	}

	// ---- sound

	public static void initSoundPool(Context p_context, Field[] p_rawFields) {
		closeSoundPool();
		// The application context is passed, so the pool gets no reference to a particular
		// activity from here.
		soundPool = new MSoundPool(p_context.getApplicationContext(), p_rawFields);
	}

	public static void playSound(int p_rawResId) {
		// Silently does nothing when no pool is open.
		if (soundPool != null) soundPool.playSound(p_rawResId);
	}

	public static void closeSoundPool() {
		if (soundPool != null) {
			// Set to null after closing, so later playSound calls do nothing.
			soundPool.close();
			soundPool = null;
		}
	}

	// ---- resources

	public static String getResourceString(Context p_context, int p_resourceId) {
		if (p_context == null) {
			e(TAG, "getResourceString(null," + p_resourceId + ") no context");
			// A null context or an unknown id yields readable placeholder text naming the id,
			// never null or an exception.
			return "No p_context. resourceId:" + p_resourceId;
		}
		try {
			return p_context.getResources().getString(p_resourceId);
		} catch (Resources.NotFoundException e) {
			e(TAG, "getResourceString(" + p_resourceId + "): not found.");
			return "string resource Id not found:" + p_resourceId;
		}
	}

	// a fresh, unscaled bitmap on every call
	public static Bitmap decodeResourceBitmap(Context p_context, int p_drawableRes, Bitmap.Config p_config) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inScaled false keeps the bitmap at the pixel size of the file instead of scaling it from
		// the drawable folder's density to the device's.
		opts.inScaled = false;
		// A null config keeps the decoder's default format.
		if (p_config != null) opts.inPreferredConfig = p_config;
		return BitmapFactory.decodeResource(p_context.getResources(), p_drawableRes, opts);
	}

	// the entry of the array at the spinner's position; throws when the array is shorter
	public static String getSpinnerValueCode(Context p_context, Spinner p_spinner, int p_arrayRes) {
		// The array index is the spinner position, so the array must list codes in the same order
		// as the spinner's entries. With nothing selected the position is -1, and the lookup
		// throws.
		return p_context.getResources().getStringArray(p_arrayRes)[p_spinner.getSelectedItemPosition()];
	}

	// selects the position of the code in the array; a null or unknown code selects position 0
	public static void setSpinnerValueByCode(Context p_context, Spinner p_spinner, int p_arrayRes, String p_code) {
		String[] codes = p_context.getResources().getStringArray(p_arrayRes);
		int position = 0;
		for (int i = 0; i < codes.length; i++) {
			// There is no break, so with a duplicate code the last position wins.
			if (codes[i].equals(p_code)) position = i;
		}
		p_spinner.setSelection(position);
	}

	// ---- XML

	public static Document XMLResourceParser2DOMDocument(XmlResourceParser p_parser) {
		// Rebuilds the element tree from pull events with a stack of open elements. A start tag
		// becomes a child of the stack top, or the document root when the stack is empty, and is
		// then pushed. An end tag pops.
		Document doc = M.createXMLDoc();
		Stack<Element> open = new Stack<Element>();
		try {
			for (int event = p_parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p_parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					Element element = doc.createElement(p_parser.getName());
					for (int i = 0; i < p_parser.getAttributeCount(); i++) {
						// Attributes are copied under the names the parser reports, as plain DOM
						// attributes.
						element.setAttribute(p_parser.getAttributeName(i), p_parser.getAttributeValue(i));
					}
					if (open.isEmpty()) doc.appendChild(element);
					else open.peek().appendChild(element);
					open.push(element);
				} else if (event == XmlPullParser.END_TAG) {
					open.pop();
				} else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
					// Text outside any element, such as whitespace before the root, is dropped.
					open.peek().appendChild(doc.createTextNode(p_parser.getText()));
				}
			}
			return doc;
		} catch (Exception e) {
			// Any parse error is logged and gives null; the partial document is discarded.
			e(TAG, "XMLResourceParser2DOMDocument: " + e);
			return null;
		} finally {
			// The parser is closed on every path, so the caller must not use it afterwards.
			p_parser.close();
		}
	}

	// ---- preferences and bundles

	public static void putSharedPreferencesToBundle(Bundle p_bundle, SharedPreferences p_prefs) {
		for (Map.Entry<String, ?> entry : p_prefs.getAll().entrySet()) {
			// Each stored value is copied under its own key with its own type.
			putToBundle(p_bundle, entry.getKey(), entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private static void putToBundle(Bundle p_bundle, String p_key, Object p_value) {
		// SharedPreferences holds sets only as string sets, and a Bundle has no set type, so a set
		// becomes an ArrayList in the set's iteration order. Any other type is logged and skipped.
		if (p_value instanceof String) p_bundle.putString(p_key, (String) p_value);
		else if (p_value instanceof Boolean) p_bundle.putBoolean(p_key, (Boolean) p_value);
		else if (p_value instanceof Integer) p_bundle.putInt(p_key, (Integer) p_value);
		else if (p_value instanceof Long) p_bundle.putLong(p_key, (Long) p_value);
		else if (p_value instanceof Float) p_bundle.putFloat(p_key, (Float) p_value);
		else if (p_value instanceof Set) p_bundle.putStringArrayList(p_key, new ArrayList<String>((Set<String>) p_value));
		else w(TAG, "putToBundle: unsupported type of " + p_key);
	}

	// puts each value with its own type; neither clears nor commits
	public static void putBundleToSPEditor(SharedPreferences.Editor p_editor, Bundle p_bundle) {
		for (String key : p_bundle.keySet()) {
			Object value = p_bundle.get(key);
			// A null value is written through putString as null, which SharedPreferences.Editor
			// treats as removing the key.
			if (value == null || value instanceof String) p_editor.putString(key, (String) value);
			else if (value instanceof Boolean) p_editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer) p_editor.putInt(key, (Integer) value);
			else if (value instanceof Long) p_editor.putLong(key, (Long) value);
			else if (value instanceof Float) p_editor.putFloat(key, (Float) value);
			else w(TAG, "putBundleToSPEditor: unsupported type of " + key);
		}
	}

	// ---- files

	private static void copyStream(InputStream p_in, OutputStream p_out) throws IOException {
		byte[] buffer = new byte[8192];
		// Stops at end of stream (-1); a blocking read into a non-empty buffer otherwise returns
		// at least one byte.
		for (int n; (n = p_in.read(buffer)) > 0;) p_out.write(buffer, 0, n);
	}

	public static void copy(File p_src, File p_dst) throws IOException {
		// try-with-resources closes both streams even when the copy throws; an existing
		// destination is truncated and overwritten.
		try (InputStream in = new FileInputStream(p_src); OutputStream out = new FileOutputStream(p_dst)) {
			copyStream(in, out);
		}
	}

	// the whole UTF-8 text of a file in the app's files folder, or null
	public static String readFromFile(Context p_context, String p_fileName, boolean p_logErrors) {
		// A missing file reaches the catch as FileNotFoundException; with p_logErrors false it
		// gives null without a log line.
		try (InputStream in = new FileInputStream(new File(p_context.getFilesDir(), p_fileName))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			if (p_logErrors) e(TAG, "readFromFile(" + p_fileName + "): " + e);
			return null;
		}
	}

	public static boolean writeToFilesFile(Context p_context, String p_fileName, String p_content, boolean p_isBackup) {
		// FileOutputStream without append truncates, so the file holds only the new content;
		// p_isBackup is used only in the error log.
		try (OutputStream out = new FileOutputStream(new File(p_context.getFilesDir(), p_fileName))) {
			// Encoded as UTF-8, the same charset readFromFile decodes with.
			out.write(p_content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e(TAG, "writeToFilesFile(" + p_fileName + "," + p_isBackup + "): " + e);
			return false;
		}
	}
}
