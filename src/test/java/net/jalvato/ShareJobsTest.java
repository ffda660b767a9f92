/*
 * Drives the gallery's sharing and import paths through the real screens under Robolectric. Each
 * test starts from a launched loader with free play unlocked and the Gallery grid open, then uses
 * Player to long-press puzzles, pick menu items and press dialog buttons. It then checks what the
 * loader did: the intent it started last, the clipboard, the toast or the file it wrote. Import
 * tests feed links, scanner results and puzzle files through Host, then inspect the play screen
 * that opens and the stored row. The fields host and loader are set in start and released in
 * leave.
 */
package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing puzzles and importing them, and the app reading its own links. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	Host host;
	Activity loader;

	@Before
	public void start() {
		host = new Host();
		loader = host.launch();
		Player.unlockFreePlay(host, loader);
		// gridItem, puzzleAt and tapGridItem all read the grid the flipper currently shows, so
		// every test relies on the Gallery grid being the one on screen here.
		Player.openFreePlay(host, loader, "Gallery");
	}

	@After
	public void leave() {
		host.close();
	}

	/** Long press on the puzzle, Share, the way, then the send button of the edit-message dialog. */
	void share(String p_puzzle, String p_way, int p_send) {
		// The long press opens the grid's context menu, the first pick chooses Share there, and
		// the second pick chooses from the list of ways that Share opens.
		Player.longPress(Player.gridItem(loader, p_puzzle));
		Player.pick("Share");
		Player.pick(p_way);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must name the puzzle that was pressed, so a dialog left over from an earlier
		// share of another puzzle fails here.
		assertEquals(p_puzzle, ((android.widget.TextView) dialog.findViewById(R.id.puzzleName)).getText().toString());
		assertTitleWhole("Puzzle name and message", dialog);
		// the dialog is wide enough for each label on one line
		for (int label : new int[] { R.id.puzzleStoreText, R.id.puzzleSendWithText, R.id.puzzleSendWithoutText }) {
			assertEquals(1, ((android.widget.TextView) dialog.findViewById(label)).getLineCount());
		}
		// p_send picks which of the dialog's send buttons is clicked, and settle lets the
		// resulting intent, toast or dialog appear before the caller checks it.
		dialog.findViewById(p_send).performClick();
		host.settle();
	}

	/** The dialog shows its title among its texts, whole on its one line. */
	static void assertTitleWhole(String p_title, Dialog p_dialog) {
		assertTrue(Host.visibleTexts(p_dialog.getWindow().getDecorView()).contains(p_title));
		// getEllipsisCount(0) is the number of characters cut from the first line of the title, so
		// zero means the title is shown in full.
		assertEquals(0, ((android.widget.TextView) p_dialog.findViewById(android.R.id.title)).getLayout().getEllipsisCount(0));
	}

	/** What the app asked another app to do last. */
	Intent sent() {
		// Robolectric hands out started intents oldest first and removes each one it returns,
		// giving null when none is left; aPuzzleWithoutDifficultyIsNotShared relies on that null.
		return shadowOf(loader).getNextStartedActivity();
	}

	static String link(Puzzle p) {
		// The link is built with every optional argument off or null, and the test checks only its
		// host and path prefix.
		return p.getQRURI(false, null, null, false, false);
	}

	Puzzle gallery(String p_name) {
		// The position comes from the grid cell's view, and puzzleAt loads the stored row under
		// that position's item id.
		return Player.puzzleAt(loader, Player.grid(loader).getPositionForView(Player.gridItem(loader, p_name)));
	}

	/** Reads the QR code from the screen's pixels where the view shows it, as a scanner would. */
	static String decode(android.view.View p_code) throws Exception {
		// The message comes first, so this asserts width equals height.
		assertEquals("a square code", p_code.getWidth(), p_code.getHeight());
		android.view.View screen = p_code.getRootView();
		// The whole root view is drawn into a bitmap, so the decoder reads what the screen shows
		// rather than whatever image the app built; this needs the NATIVE graphics mode that the
		// calling test sets.
		android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(shown));
		int[] at = new int[2];
		p_code.getLocationInWindow(at);
		int[] pixels = new int[p_code.getWidth() * p_code.getHeight()];
		// Copies only the code's rectangle, taken at its place in the window, with a row stride
		// equal to its width.
		shown.getPixels(pixels, 0, p_code.getWidth(), at[0], at[1], p_code.getWidth(), p_code.getHeight());
		com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(p_code.getWidth(), p_code.getHeight(), pixels);
		java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.HashMap<>();
		// TRY_HARDER lets ZXing spend more effort, which helps when scaling or antialiasing have
		// softened the module edges.
		hints.put(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE);
		return new com.google.zxing.qrcode.QRCodeReader().decode(
				new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source)), hints).getText();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void eachPuzzleIsSharedAsLinkClipboardSmsQrCodeAndMail() throws Exception {
		// a second puzzle, shared the same way, gets its own dialog content and link
		for (String name : new String[] { "Rocket", "Flower" }) {
			sharedAsLinkClipboardSmsQrCodeAndMail(name);
		}
	}

	void sharedAsLinkClipboardSmsQrCodeAndMail(String p_name) throws Exception {
		String link = link(gallery(p_name));
		// The link must be an http link to the app's own QR host with the puzzle in the P query
		// parameter.
		assertTrue(link, link.startsWith("http://" + PuzzleBase.qr_uri_host + "/p?P="));

		share(p_name, "Share link", R.id.puzzleSendWithoutText);
		Intent chooser = sent();
		// Share link wraps an ACTION_SEND in a chooser, so the text is read from the inner intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

		share(p_name, "Copy link", R.id.puzzleSendWithoutText);
		assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) loader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		share(p_name, "SMS", R.id.puzzleSendWithoutText);
		Intent sms = sent();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms", sms.getData().getScheme());
		assertEquals(link, sms.getStringExtra("sms_body"));

		share(p_name, "QR code", R.id.puzzleSendWithoutText);
		Dialog qr = ShadowDialog.getLatestDialog();
		android.view.View code = qr.findViewById(R.id.qrImage);
		assertEquals(link, decode(code));
		// Clicking the shown code should open the same link as a VIEW intent.
		code.performClick();
		Intent open = sent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(link, open.getDataString());

		for (String way : new String[] { "Mail puzzle", "Mail puzzle with state" }) {
			share(p_name, way, R.id.puzzleSendWithText);
			Intent mail = sent();
			assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
			Intent attach = mail.getParcelableExtra(Intent.EXTRA_INTENT);
			Uri grl = attach.getParcelableExtra(Intent.EXTRA_STREAM);
			assertNotNull(way, grl);
			File file = new File(grl.getPath());
			// The attachment must be a .grl file written directly into the app's files directory,
			// and it must carry the puzzle's name attribute.
			assertTrue(file.getPath(), file.getName().endsWith(".grl"));
			assertEquals(loader.getFilesDir().getCanonicalFile(), file.getCanonicalFile().getParentFile());
			assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("name=\"" + p_name + "\""));
		}
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void severalSelectedPuzzlesAreMailedAsAChallengeWithOrWithoutTexts() throws Exception {
		// The whole selection and mailing is repeated once for each send button, checking whether
		// texts are included.
		for (int send : new int[] { R.id.puzzleSendWithText, R.id.puzzleSendWithoutText }) {
			Player.longPress(Player.gridItem(loader, "Rocket"));
			// Picking Multiselect again at the end of the loop body returns the grid to the mode
			// it started in, so the second pass repeats the same steps.
			Player.pick("Multiselect");
			host.settle();
			// In this mode a tap on a grid item selects it instead of opening the puzzle.
			Player.tapGridItem(loader, "Rocket");
			Player.tapGridItem(loader, "Flower");
			Player.longPress(Player.gridItem(loader, "Rocket"));
			Player.pick("Share");
			Player.pick("Mail as challenge");
			Dialog withText = ShadowDialog.getLatestDialog();
			assertTitleWhole("Share the puzzles with their texts?", withText);
			withText.findViewById(send).performClick();
			host.settle();
			Intent attach = ((Intent) sent().getParcelableExtra(Intent.EXTRA_INTENT));
			File grl = new File(((Uri) attach.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			String puzzles = new String(java.nio.file.Files.readAllBytes(grl.toPath()), "UTF-8");
			assertTrue(puzzles, puzzles.contains("<PuzzleList>"));
			// Counts puzzle elements. For example, "<PuzzleList><Puzzle a/><Puzzle
			// b/></PuzzleList>" splits into three parts, giving 2. "<PuzzleList>" does not match
			// because "<Puzzle" is followed there by L, not a space.
			assertEquals(2, puzzles.split("<Puzzle ").length - 1);
			// Flower's name attribute appears in the file only when it is sent with texts.
			assertEquals(send == R.id.puzzleSendWithText, puzzles.contains("name=\"Flower\""));
			Player.longPress(Player.gridItem(loader, "Rocket"));
			Player.pick("Multiselect");
			host.settle();
		}
	}

	/** A puzzle that exists only as a link: drawn on another phone. */
	static String foreignLink() {
		// The puzzle is built but never saved, so the app can only know it through the link.
		Puzzle p = Player.puzzle("Cross", "1;3;1|1;3;1", "", "3");
		p.author = "Bob";
		return link(p);
	}

	@Test
	public void viewingALinkImportsThePuzzleAndShowsIt() {
		Activity shown = host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(foreignLink())));
		Player player = new Player((PuzzleActivity) shown);
		assertEquals("1;3;1|1;3;1", player.view().currentPuzzle.puzzleDef);
		// A positive row id shows that opening the link stored the puzzle.
		assertTrue(player.view().currentPuzzle.rowId > 0);
		Puzzle stored = new Puzzle();
		stored.rowId = player.view().currentPuzzle.rowId;
		assertTrue(PuzzleSqlHelper.loadPuzzle(loader, stored));
		assertEquals("Bob", stored.author);
	}

	@Test
	public void scannedQrCodeImportsThePuzzleAndWithoutAScannerTheInstallDialogShows() {
		// The device is given a camera, and with no activity yet answering the scan intent the app
		// shows its dialog about a missing scanner.
		shadowOf(loader.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
		loader.findViewById(R.id.puzzleLoader_puzzleGrid_optionsMenu).performClick();
		Player.pick("Scan QR code");
		host.settle();
		assertNotNull(Player.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No QR code scanner"));
		ShadowDialog.getLatestDialog().dismiss();

		// a scanner app is installed: it reads the code and answers with its text
		android.content.IntentFilter scan = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
		// A SCAN filter with the default category lets the started scan intent resolve to this
		// fake scanner activity.
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		android.content.ComponentName scanner = new android.content.ComponentName("com.scanner.example", "com.scanner.example.Scan");
		shadowOf(loader.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(loader.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		loader.findViewById(R.id.puzzleLoader_puzzleGrid_optionsMenu).performClick();
		Player.pick("Scan QR code");
		host.settle();
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(loader).getNextStartedActivityForResult();
		assertEquals(5, request.requestCode);
		// The result is sent back to the loader under the request code it used, with the link as
		// the SCAN_RESULT extra the loader reads.
		Activity shown = host.returnFrom(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", foreignLink()));
		assertEquals("1;3;1|1;3;1", ((PuzzleActivity) shown).puzzleView.currentPuzzle.puzzleDef);
	}

	@Test
	public void viewingAPuzzleFileImportsItsPuzzlesAndShowsTheResults() throws Exception {
		// The list holds the link's puzzle, converted to XML, and a second inline puzzle with its
		// own definition.
		String list = "<PuzzleList>" + Puzzle.QRURI2PuzzleXML(foreignLink())
				+ "<Puzzle type=\"G\" name=\"Bar\" author=\"Bob\" difficulty=\"2\" puzzleDef=\"1;1;1|3\"/></PuzzleList>";
		File grl = new File(loader.getCacheDir(), "received.grl");
		java.nio.file.Files.write(grl.toPath(), list.getBytes("UTF-8"));
		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(grl), "text/jalvato"));
		// a one-line result comes as a toast, and the imported puzzles show one after another
		assertEquals("2 new puzzles.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof PuzzleActivity);
		assertEquals("Bar", ((PuzzleActivity) host.top()).puzzleView.currentPuzzle.name);

		// Bar is started and saved; the file's Bar is older (unplayed), which counts as already there
		new Player((PuzzleActivity) host.top()).tapCell(0, 0);
		host.leaveAndReturn();
		String played = ((PuzzleActivity) host.top()).puzzleView.currentPuzzle.puzzleState;
		// A state of only question marks and whitespace counts as unplayed, so the match must fail
		// once a cell has been tapped.
		assertFalse(played.matches("[?\\s]*"));
		// the same file again, now from a mail app's content: the puzzles are there already
		Uri mail = Uri.parse("content://mail.example/attachments/9");
		// The shadow content resolver serves the same bytes for the content URI, as a mail app's
		// attachment provider would.
		shadowOf(loader.getContentResolver()).registerInputStream(mail, new java.io.ByteArrayInputStream(list.getBytes("UTF-8")));
		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(mail, "text/jalvato"));
		assertEquals("2 puzzles already exist.", ShadowToast.getTextOfLatestToast());
		// Bar comes back as played, and no downgrade question is asked
		assertEquals(played, ((PuzzleActivity) host.top()).puzzleView.currentPuzzle.puzzleState);
		// No checkbox for downgrading all puzzles appears, because importing the older copy does
		// not question the played one.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.puzzleDowngradeDoForAll));
	}

	@Test
	public void aPuzzleWithoutDifficultyIsNotShared() {
		// An empty difficulty is stored, and leaving and returning reloads the grid so the new
		// puzzle appears in it.
		assertTrue(Player.puzzle("Unrated", "1;1|1;1", "Gallery", "").save(loader));
		host.leaveAndReturn();
		share("Unrated", "Share link", R.id.puzzleSendWithoutText);
		// No intent is started for a puzzle without a difficulty, and a Cannot share dialog
		// appears instead.
		assertNull(sent());
		assertNotNull(Player.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cannot share"));
	}
}
