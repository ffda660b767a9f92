/*
 * Drives the app's activities under Robolectric through the Host and Player helpers. Each test
 * launches or builds an activity, clicks views by id and lets host.settle run pending work and
 * return the top activity. It then checks started intents, dialogs, texts or notifications.
 * shadowOf captures started intents without opening anything, ShadowDialog returns the latest
 * dialog, and checkActivities(true) makes an intent with no handler fail to start, which is how a
 * phone without a store app is played.
 */
package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import eu.cyvevan.matyibase.MT;
import eu.cyvevan.matyibase.MatyiHelp;
import net.jalvato.puzzlepack.PuzzlePack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The pack launcher, help pages, message and error boxes, and links to the store. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own Host, which is closed
	 * after each test.
	 */
	Host host = new Host();

	@After
	public void leave() {
		host.close();
	}

	@Test
	public void packLauncherStartsTheInstalledAppOrShowsTheStoreButton() {
		// Install runs before the pack activity is built. Setup alone must then start PuzzleLoader
		// with the scan flag set and finish the pack activity.
		Host.install();
		Activity pack = Robolectric.buildActivity(PuzzlePack.class).setup().get();
		Intent app = shadowOf(pack).getNextStartedActivity();
		assertEquals(PuzzleLoader.class.getName(), app.getComponent().getClassName());
		assertTrue(app.getBooleanExtra(PuzzlePack.INTENT_EXTRA_DO_PUZZLE_PACK_SCAN, false));
		assertTrue(pack.isFinishing());

		// a pack that needs a newer app than the one installed: the store button shows
		Bundle meta = new Bundle();
		meta.putInt("minVersionCode", 99);
		// Putting minVersionCode 99 into the installed package's metadata stops the redirect. The
		// launcher stays open with one store button visible and the other hidden.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(Host.PACKAGE).applicationInfo.metaData = meta;
		pack = Robolectric.buildActivity(PuzzlePack.class).setup().get();
		assertFalse(pack.isFinishing());
		View store = pack.findViewById(R.id.puzzlePack_goGooglePlayJalvato);
		assertTrue(store.isShown());
		assertFalse(pack.findViewById(R.id.puzzlePack_goAmazonAppStoreJalvato).isShown());
		store.performClick();
		// The click's view intent is only recorded by the shadow, so its data string can be
		// compared directly.
		assertEquals("market://details?id=net.jalvato", shadowOf(pack).getNextStartedActivity().getDataString());
		// with no store app to open the link, the launcher stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, the same link resolves to no activity, so the start fails and
		// the launcher must survive it without finishing.
		store.performClick();
		assertFalse(pack.isFinishing());
	}

	String helpUrl(Activity p_help) {
		// Reads the URL the shadow recorded as last loaded into the help's web view, without any
		// page being rendered.
		return shadowOf((WebView) p_help.findViewById(R.id.matyiWebView)).getLastLoadedUrl();
	}

	@Test
	public void helpOpensThePagesOfEachScreen() {
		Activity loader = host.launch();
		Player.openTrainingClass(host, loader, "Warm-up");
		loader.findViewById(R.id.puzzleLoader_puzzleGrid_helpButton).performClick();
		Activity help = host.settle();
		assertTrue(help instanceof MatyiHelp);
		// The grid's help button in training opens the index page. The free play menu later opens
		// its own page.
		assertEquals("file:///android_asset/files/index.html", helpUrl(help));
		// Back closes the help, and settle must bring the previous screen back before the next
		// click looks up its views.
		help.onBackPressed();
		host.settle();

		// the training help button of the play screen
		Player heart = Player.openFromGrid(host, loader, "Heart");
		heart.activity.findViewById(R.id.PlayModeButton).performClick();
		help = host.settle();
		assertEquals("file:///android_asset/files/index.html", helpUrl(help));
		help.onBackPressed();
		host.settle();
		heart.activity.onBackPressed();
		host.settle();

		// the loader menu in free play
		Player.unlockFreePlay(host, loader);
		// Free play must be unlocked before its category opens. Its options menu is a popup, so
		// Help is picked by its title.
		Player.openFreePlay(host, loader, "Gallery");
		loader.findViewById(R.id.puzzleLoader_puzzleGrid_optionsMenu).performClick();
		Player.pick("Help");
		help = host.settle();
		assertEquals("file:///android_asset/files/free_play.html", helpUrl(help));
	}

	@Test
	public void messageBoxShowsOverTheScreenAlsoFromAWorkerThread() throws Exception {
		Activity loader = host.launch();
		// The box is requested off the main thread. join waits for the request, then settle runs
		// the main looper so the dialog actually shows.
		Thread worker = new Thread(() -> MT.messageBox("Solver", "Finished in the background"));
		worker.start();
		worker.join();
		host.settle();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		// The dialog's context wraps the loader, so unwrapping it with getBaseContext shows the
		// box was placed over the current screen.
		assertEquals(loader, ((android.content.ContextWrapper) box.getContext()).getBaseContext());
		assertNotNull(Player.byText(box.getWindow().getDecorView(), "Solver"));
		assertNotNull(Player.byText(box.getWindow().getDecorView(), "Finished in the background"));
	}

	@Test
	public void errorBoxShowsQueuedMessagesWithDetailsAndAsks() {
		Activity loader = host.launch();
		// Both entries are queued before the box activity runs, and settle returns that one
		// ErrorBox showing the oldest entry.
		ErrorBox.showMessage(loader, "First message");
		ErrorBox.showError(loader, "Second problem", "the details");
		Activity box = host.settle();
		assertTrue(box instanceof ErrorBox);
		TextView message = box.findViewById(R.id.errorBox_textView_message);
		// the oldest message first; closing it shows the next
		assertEquals("First message", message.getText().toString());
		box.findViewById(R.id.errorBox_button_close).performClick();
		assertEquals("Second problem", message.getText().toString());

		View details = box.findViewById(R.id.errorBox_textView_details);
		assertFalse(details.isShown());
		// Details stay hidden until Show details is clicked. The report intent carries a send
		// intent in EXTRA_INTENT whose text includes those details.
		box.findViewById(R.id.errorBox_button_showDetails).performClick();
		assertTrue(details.isShown());
		assertTrue(((TextView) details).getText().toString().contains("the details"));
		box.findViewById(R.id.errorBox_button_sendReport).performClick();
		Intent mail = shadowOf(box).getNextStartedActivity();
		assertNotNull(mail);
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("the details"));
		box.findViewById(R.id.errorBox_button_hideDetails).performClick();
		assertFalse(details.isShown());

		// many show/hide clicks on one message bring up previous and next
		for (int i = 0; i < 8; i++) {
			// Even i clicks show and odd i clicks hide, so the eight clicks end with details
			// hidden, after which the previous/next holder must be visible.
			box.findViewById(i % 2 == 0 ? R.id.errorBox_button_showDetails : R.id.errorBox_button_hideDetails).performClick();
		}
		assertTrue(box.findViewById(R.id.errorBox_viewGroup_prevNextHolder).isShown());
		box.findViewById(R.id.errorBox_button_prevMessage).performClick();
		assertEquals("First message", message.getText().toString());
		box.findViewById(R.id.errorBox_button_nextMessage).performClick();
		assertEquals("Second problem", message.getText().toString());

		boolean[] answered = { false };
		// The positive listener sets the flag and the negative one is null. Host.idle runs the
		// queued main-thread work so the callback has fired before the check.
		ErrorBox.ask(box, "Keep going?", "Yes", (dialog, which) -> answered[0] = true, "No", null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(answered[0]);
	}

	@Test
	public void anUncaughtExceptionOpensTheExceptionBoxWithItsDetails() throws Exception {
		host.launch();
		// The exception is left uncaught in a plain thread. After join and settle, the top
		// activity must be ExceptionBox with the exception's text among its details.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("broken puzzle");
		});
		crash.start();
		crash.join();
		Activity box = host.settle();
		assertTrue(box instanceof ExceptionBox);
		assertEquals("Sorry, something went wrong.", ((TextView) box.findViewById(R.id.errorBox_textView_message)).getText().toString());
		box.findViewById(R.id.errorBox_button_showDetails).performClick();
		assertTrue(((TextView) box.findViewById(R.id.errorBox_textView_details)).getText().toString().contains("broken puzzle"));
	}

	@Test
	public void aMessageFromOutsideAnActivityIsAnnouncedAndTheNotificationOpensTheBox() throws Exception {
		Activity loader = host.launch();
		// Given the application context instead of an activity, showMessage leaves the loader on
		// top and posts a notification carrying the text.
		ErrorBox.showMessage(loader.getApplicationContext(), "Backup finished");
		host.settle();
		assertEquals(loader, host.top());
		android.app.NotificationManager manager = (android.app.NotificationManager) loader.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("JalvaTo", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
		assertEquals("Backup finished", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

		// Sending the notification's PendingIntent opens the box. Closing it returns to the loader
		// and clears the notification.
		shown.contentIntent.send();
		Activity box = host.settle();
		assertTrue(box instanceof ErrorBox);
		assertEquals("Backup finished", ((TextView) box.findViewById(R.id.errorBox_textView_message)).getText().toString());
		box.findViewById(R.id.errorBox_button_close).performClick();
		assertEquals(loader, host.settle());
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void storeAndFollowLinksSendTheirViewIntentsOrSayThatNoStoreOpens() {
		Activity loader = host.launch();
		Player.unlockFreePlay(host, loader);
		// The main-menu item switches the loader to its more-puzzles screen in the same activity.
		// There, one button sends a market view intent and another a web link.
		loader.findViewById(R.id.puzzleLoader_mainMenu_getPuzzlePacks).performClick();
		host.settle();
		loader.findViewById(R.id.puzzleLoader_morePuzzles_puzzlePacksButton).performClick();
		Intent store = shadowOf(loader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://"));
		loader.findViewById(R.id.puzzleLoader_morePuzzles_facebookButton).performClick();
		assertTrue(shadowOf(loader).getNextStartedActivity().getDataString().contains("facebook"));

		// a phone with no store
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With no activity able to handle the market link, the same button must show a dialog
		// saying no app store opens, rather than throwing.
		loader.findViewById(R.id.puzzleLoader_morePuzzles_puzzlePacksButton).performClick();
		host.settle();
		assertNotNull(Player.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No app store"));
	}
}
