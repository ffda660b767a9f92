package net.jalvato;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.cyvevan.matyibase.MT;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part, as Android would play it under Robolectric: installs the app with its own single
 * signing certificate, launches the launcher activity through the package manager's launch intent,
 * starts each activity of the app that the app starts, runs it until it finishes and hands its
 * result back.
 */
public class Host {
	public static final String PACKAGE = "net.jalvato";
	/** the app's own signing certificate, as an install gives it */
	static final Signature CERTIFICATE = new Signature("3082016a30820113a003020102");

	/**
	 * The last element is the activity on top.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Runs the app's background tasks: at once by default; a test may hold them back. */
	public java.util.concurrent.Executor asyncTasks = new InlineExecutorService();

	/**
	 * Robolectric keeps the app's static fields from one test to the next, where Android would
	 * start a new process: they are set back to their first values, and the database that the last
	 * process opened is closed.
	 */
	static void freshProcess() {
		// Closed before the field is nulled below, so the open database is not left without a
		// handle.
		if (PuzzleSqlHelper.dbHelper != null) PuzzleSqlHelper.dbHelper.close();
		Object[][] fields = {
				{ PuzzleSqlHelper.class, "dbHelper", null }, { PuzzleSqlHelper.class, "cursorDB", null },
				{ PuzzleSqlHelper.class, "cursorCnt", 0 }, { PuzzleSqlHelper.class, "openDBCount", 0 },
				{ PuzzleSqlHelper.class, "dbDataChangeCnt", 0 }, { PuzzleSqlHelper.class, "dbDataLastBackup", 0 },
				{ PuzzleLoaderA.class, "allEnabled", false }, { PuzzleLoaderA.class, "testAd", false },
				{ PuzzleLoaderA.class, "_proFlag", false }, { PuzzleLoaderA.class, "_proFlagValid", false },
				{ PuzzleLoaderA.class, "doPuzzlePackScan", true }, { PuzzleLoaderA.class, "restoreFailed", false },
				{ PuzzleLoaderA.class, "showMorePuzzles", false }, { PuzzleLoaderA.class, "isGoCreateNShare", false },
				{ PuzzleLoaderA.class, "isShowBasicPlay", false }, { PuzzleLoaderA.class, "invalidCategories", null },
				{ PuzzleActivityA.class, "lastPauseMillis", 0L }, { PuzzleActivityA.class, "lastWarnedRingVolumePercent", -1 },
				{ PuzzleGrid.class, "defaultBitmap", null }, { DBBackupAgent.class, "lastBackupUptimeMilis", 0L },
				{ ErrorBox.class, "acceptedMessage", null }, { ErrorBox.class, "prevNextButton", false },
				{ MT.class, "screenKeeper", null }, { MT.class, "soundPool", null }, { MT.class, "tabletOverride", null } };
		try {
			for (Object[] f : fields) {
				// The field must be declared on that class itself. A renamed field stops every
				// test that sets up through here.
				Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(null, f[2]);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ErrorBox.messages.clear();
		// the crash handler that the app installs goes with its process
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Android's managed dialogs: showDialog prepares the dialog on every show, and dismissDialog and
	 * removeDialog act on the dialogs that it keeps. Robolectric's own shadow prepares a dialog only
	 * when it first creates it, so this one lets the framework's methods run. robolectric.properties
	 * names it for the start and the tests.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int p_id, android.os.Bundle p_args);

			@Direct
			void dismissDialog(int p_id);

			@Direct
			void removeDialog(int p_id);
		}

		private Framework framework() {
			// The @Direct methods run the framework's own Activity code on realActivity, past this
			// shadow.
			return org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity);
		}

		@Implementation
		@Override
		protected boolean showDialog(int p_id, android.os.Bundle p_args) {
			return framework().showDialog(p_id, p_args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int p_id) {
			framework().dismissDialog(p_id);
		}

		@Implementation
		@Override
		protected void removeDialog(int p_id) {
			framework().removeDialog(p_id);
		}
	}

	public static void install() {
		freshProcess();
		// The package info is changed in place, so later signature queries return the one
		// certificate.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(PACKAGE);
		info.signatures = new Signature[] { CERTIFICATE };
	}

	/** Starts the app from its launcher and runs until the screen reached waits for the user. */
	public Activity launch() {
		install();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The package manager resolves the launcher activity, as a tap on the app's icon would.
		Intent launch = pm.getLaunchIntentForPackage(PACKAGE);
		start(launch);
		return settle();
	}

	/** Leaves the app: each activity still running is paused, stopped and destroyed, the top first. */
	public void close() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			// Only activities not yet destroyed go through the lifecycle.
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
		// Runs whatever the destroyed activities posted.
		idle();
	}

	/** Another app, or the user, opens the intent: Android resolves it to the app's activity and starts it. */
	public Activity open(Intent p_intent) {
		android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(p_intent, 0);
		if (target == null) throw new IllegalArgumentException("nothing in the app handles " + p_intent);
		// An explicit component lets start load the class by name.
		start(new Intent(p_intent).setClassName(target.activityInfo.packageName, target.activityInfo.name));
		return settle();
	}

	/** The user leaves the app for another and comes back to it. */
	public Activity leaveAndReturn() {
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		return settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent p_intent) {
		try {
			// The class is loaded before anything else, so a missing class leaves the stack
			// unchanged.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(p_intent.getComponent().getClassName());
			// The old top is paused and stopped before the new activity is set up, as Android
			// orders it.
			if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
			stack.add(Robolectric.buildActivity(cls, p_intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the looper and background work, starting and finishing activities, until nothing moves. */
	public Activity settle() {
		// Set on every settle, since a test may replace asyncTasks between calls.
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		// quiet counts consecutive rounds in which nothing started or finished; five such rounds
		// end it. The cap of 1000 rounds keeps an app that never stops moving from hanging the
		// test.
		for (int quiet = 0, round = 0; quiet < 5 && round < 1000; round++) {
			idle();
			Activity top = top();
			if (top == null) return null; // the app has closed
			frame(top);
			ShadowActivity shadow = shadowOf(top);
			Intent started = shadow.peekNextStartedActivity();
			// Only intents into the app's own package are started; others stay queued on the
			// shadow for the test to look at.
			if (started != null && started.getComponent() != null
					&& PACKAGE.equals(started.getComponent().getPackageName())) {
				shadow.getNextStartedActivity();
				start(started);
				quiet = 0;
			} else if (top.isFinishing() && stack.size() > 1) {
				finishTop();
				quiet = 0;
			} else {
				quiet++;
				// A real pause lets threads outside the looper make progress.
				sleep();
			}
		}
		return top();
	}

	private void finishTop() {
		ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
		Activity done = child.get();
		// The result is read before the activity is destroyed.
		int resultCode = shadowOf(done).getResultCode();
		Intent data = shadowOf(done).getResultIntent();
		child.pause().stop().destroy();
		// Null when the parent started the child without asking for a result; then no result is
		// delivered.
		ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
		resumeWith(request == null ? null : request.intent, resultCode, data);
	}

	/**
	 * Comes back to the top activity from another app that it started for a result (an image
	 * picker, a scanner): it was paused and stopped meanwhile, gets the result, then resumes.
	 */
	public Activity returnFrom(Intent p_request, int p_resultCode, Intent p_data) {
		stack.get(stack.size() - 1).pause().stop();
		return resumeWith(p_request, p_resultCode, p_data);
	}

	private Activity resumeWith(Intent p_request, int p_resultCode, Intent p_data) {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		if (p_request != null) shadowOf(controller.get()).receiveResult(p_request, p_resultCode, p_data);
		if (controller.get().isFinishing()) {
			// Android resumes no activity that finished on its result: it is destroyed instead
			stack.remove(stack.size() - 1);
			controller.destroy();
			// With nothing left beneath, the finished activity is returned.
			if (stack.isEmpty()) return controller.get();
			// Walks down the stack until it reaches an activity that has not finished.
			return resumeWith(null, 0, null);
		}
		controller.restart().resume();
		return settle();
	}

	/** The display's part: the window is drawn, as a screen refreshes it. */
	static void frame(Activity p_activity) {
		View decor = p_activity.getWindow().getDecorView();
		// Before layout, the size is 0, and createBitmap rejects a zero width or height.
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// After the queue drains, the clock is moved 1 s forward, so work posted with a delay of
		// up to a second also runs.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Saves what the view shows as a PNG. */
	public static File screenshot(View p_root, String p_name) throws IOException {
		// At least 1 pixel each way, since createBitmap rejects 0.
		int width = Math.max(p_root.getWidth(), 1), height = Math.max(p_root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		p_root.draw(new Canvas(bitmap));
		// Written to the build directory, or to "target" under the working directory when the
		// property is not set.
		File file = new File(System.getProperty("project.build.directory", "target"), p_name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The texts that the user sees, in screen order. */
	public static List<String> visibleTexts(View p_view) {
		List<String> texts = new ArrayList<>();
		collect(p_view, texts);
		return texts;
	}

	private static void collect(View p_view, List<String> p_texts) {
		// A hidden view or a hidden ancestor skips the whole subtree.
		if (!p_view.isShown()) return;
		// Empty texts are skipped. The order is depth-first, in child order.
		if (p_view instanceof TextView && ((TextView) p_view).getText().length() > 0) {
			p_texts.add(((TextView) p_view).getText().toString());
		}
		if (p_view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) p_view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), p_texts);
		}
	}
}
