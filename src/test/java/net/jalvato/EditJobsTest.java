/*
 * Drives the puzzle editor through the loader's menus with the Host and Player helpers. Each test
 * starts from a freshly launched loader with free play unlocked, then creates or opens a puzzle,
 * taps cells and menu items, and answers dialogs. It checks the editor's table logic, its
 * solve-test results or the puzzle read back from the database. create follows the menu path to a
 * new editor, leave answers the questions asked on the way out, draw taps cells from a text
 * picture, and stored loads a row back by id.
 */
package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Creating and editing puzzles, with the solve test and saving. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
	Host host;
	Activity loader;

	@Before
	public void start() {
		host = new Host();
		loader = host.launch();
		Player.unlockFreePlay(host, loader);
	}

	@After
	public void leave() {
		host.close();
	}

	/** Main menu, Create & share, Create, then the kind of puzzle. */
	Player create(String p_kind) {
		// Each click changes the loader's screen, so settle runs before the next view is looked
		// up. The kind is picked from a popup by its title, and the activity then on top is the
		// editor.
		loader.findViewById(R.id.puzzleLoader_mainMenu_goCreate).performClick();
		host.settle();
		loader.findViewById(R.id.puzzleLoader_goCreate_goButton).performClick();
		host.settle();
		Player.pick(p_kind);
		return new Player((PuzzleActivity) host.settle());
	}

	/** Back from the editor: it asks for the author's name first, then whether to save; the changes are discarded. */
	void leave(Player p_editor) {
		p_editor.activity.onBackPressed();
		host.settle();
		// Runs at most three rounds and stops once the editor leaves the top. A dialog holding a
		// text field is the name question: it gets a name, is confirmed, and back is pressed
		// again. A dialog with the discard button is the save question. Any other dialog is left
		// alone, so the editor may still be on top after three rounds.
		for (int i = 0; i < 3 && host.top() == p_editor.activity; i++) {
			Dialog ask = ShadowDialog.getLatestDialog();
			if (ask instanceof AlertDialog && Player.find(ask.getWindow().getDecorView(), EditText.class) != null) {
				Player.find(ask.getWindow().getDecorView(), EditText.class).setText("Tester");
				((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				host.settle();
				p_editor.activity.onBackPressed();
			} else if (ask != null && ask.findViewById(R.id.puzzleSaverDiscard) != null) {
				ask.findViewById(R.id.puzzleSaverDiscard).performClick();
			}
			host.settle();
		}
	}

	/** Taps each '#' of the picture: the editor fills those cells. */
	void draw(Player p_editor, String... p_picture) {
		// Row strings index rows and their characters index columns. Only '#' cells are tapped,
		// each exactly once.
		for (int r = 0; r < p_picture.length; r++) {
			for (int c = 0; c < p_picture[r].length(); c++) {
				if (p_picture[r].charAt(c) == '#') p_editor.tapCell(r, c);
			}
		}
	}

	@Test
	public void createMakesEachKindInWorkshopAndOpensItInEditMode() {
		// Each pair is a menu title and the puzzle type that title must create.
		String[][] kinds = { { "New black nonogram", "G" }, { "New colour nonogram", "GC" }, { "New mosaic", "M" } };
		for (String[] kind : kinds) {
			Player editor = create(kind[0]);
			assertTrue(editor.table().editMode);
			assertEquals(kind[1], editor.view().currentPuzzle.puzzleType);
			assertEquals("Workshop", editor.view().currentPuzzle.category);
			assertEquals(10, editor.table().logic.rows);
			assertEquals(10, editor.table().logic.cols);
			leave(editor);
			// Back is pressed on the loader until the main menu's create button is visible again,
			// so the next create starts from there. The loop stops if another activity is on top.
			while (host.top() == loader && !loader.findViewById(R.id.puzzleLoader_mainMenu_goCreate).isShown()) {
				loader.onBackPressed();
				host.settle();
			}
		}
	}

	@Test
	public void editingCommandsChangeTheDrawing() {
		Player editor = create("New black nonogram");
		editor.tapCell(0, 1);
		assertEquals('+', editor.table().logic.getChar(0, 1));
		editor.tapCell(0, 1);
		assertEquals('-', editor.table().logic.getChar(0, 1));
		// The third tap leaves one filled cell: after Rotate exactly one '+' remains, and it is no
		// longer at row 0, column 1.
		editor.tapCell(0, 1);

		editor.menu("Width +5");
		assertEquals(15, editor.table().logic.cols);
		editor.menu("Height +5");
		assertEquals(15, editor.table().logic.rows);
		editor.menu("Width −5");
		editor.menu("Height −5");
		// Width and height −5 take 15 back to 10.
		assertEquals(10, editor.table().logic.cols);
		assertEquals(10, editor.table().logic.rows);

		editor.menu("Rotate");
		assertEquals(1, editor.table().logic.getTableState().chars().filter(ch -> ch == '+').count());
		assertFalse(editor.table().logic.getChar(0, 1) == '+');

		editor.menu("Invert");
		// Worked count: inverting the 10×10 table with one filled cell leaves 100 − 1 = 99 filled.
		assertEquals(99, editor.table().logic.getTableState().chars().filter(ch -> ch == '+').count());

		editor.menu("Clear");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clear asks first, and the positive button confirms it before the table is checked.
		host.settle();
		assertFalse(editor.table().logic.getTableState().contains("+"));

		// a narrower table keeps the drawn right half
		editor.tapCell(2, 9);
		// Worked example: the fill at column 9 lands in column 9 − 5 = 4 after five columns go.
		editor.menu("Width −5");
		assertEquals('+', editor.table().logic.getChar(2, 4));
	}

	@Test
	public void mosaicRulesAreGeneratedFromTheDrawing() {
		Player editor = create("New mosaic");
		// The picture fills a 2×2 block at rows 1–2, columns 1–2. Generate rules must give a
		// definition with some non-zero digit and keep the drawing.
		draw(editor, "....", ".##.", ".##.");
		editor.menu("Generate rules");
		String def = editor.table().logic.getTableDef();
		assertTrue(def, def.matches("(?s).*[1-9].*"));
		assertEquals('+', editor.table().logic.getChar(1, 1));
	}

	@Test
	public void paletteEditorAddsAndRemovesColoursAndCancels() {
		Player editor = create("New colour nonogram");
		int colours = editor.table().logic.colors.size();
		editor.choosePaint("colors");
		Dialog palette = ShadowDialog.getLatestDialog();
		palette.findViewById(R.id.paletteAddColor).performClick();
		// picking on the saturation and value map changes the selected colour
		PaletteEditorView editorView = palette.findViewById(R.id.paletteEditorView);
		// The selected colour is read before the tap. Player.toScreen turns the map's point at 20%
		// of its width and 80% of its height into view coordinates for the tap.
		int picked = editorView.logic.colors.get(editorView.colorIdx).val;
		PaletteEditorView.SVMap map = editorView.satValSlider;
		float[] at = Player.toScreen(editorView, map, map.width * 0.2f, map.height * 0.8f);
		Player.tap(editorView, at[0], at[1]);
		assertTrue(picked != editorView.logic.colors.get(editorView.colorIdx).val);
		palette.findViewById(R.id.paletteSaveButton).performClick();
		host.settle();
		assertEquals(colours + 1, editor.table().logic.colors.size());

		editor.choosePaint("colors");
		palette = ShadowDialog.getLatestDialog();
		// Removing a colour shows on the table at once, and Cancel must bring back the count that
		// Save left.
		palette.findViewById(R.id.paletteRemoveColor).performClick();
		assertEquals(colours, editor.table().logic.colors.size());
		palette.findViewById(R.id.paletteCancelButton).performClick();
		host.settle();
		assertEquals(colours + 1, editor.table().logic.colors.size());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void overlayImageFromThePickerIsShownUnderTheGrid() throws Exception {
		Player editor = create("New black nonogram");
		editor.menu("Overlay image");
		Intent pick = shadowOf(editor.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// a picker that fails answers without data: nothing is chosen
		host.returnFrom(pick, Activity.RESULT_FIRST_USER, null);
		assertFalse(editor.view().isEditPictureVisible());
		editor.menu("Overlay image");
		pick = shadowOf(editor.activity).getNextStartedActivityForResult().intent;

		// the picker's part: it answers with the uri of an image that it serves
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media.example/images/7");
		// The shadow content resolver serves the PNG bytes for this uri, so the editor reads the
		// image through its content resolver as it would from a picker.
		shadowOf(editor.activity.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
		host.returnFrom(pick, Activity.RESULT_OK, new Intent().setData(uri));

		assertTrue(editor.view().isEditPictureVisible());
		assertNotNull(((eu.cyvevan.matyibase.MControl.Picture) editor.control("Picture")).bitmap);
		// the empty cell shows the picture's blue through it
		Bitmap screen = Bitmap.createBitmap(editor.view().getWidth(), editor.view().getHeight(), Bitmap.Config.ARGB_8888);
		editor.view().draw(new android.graphics.Canvas(screen));
		float[] cell = editor.cellOnScreen(0, 0);
		int pixel = screen.getPixel((int) cell[0], (int) cell[1]);
		// Worked check: the picture 0xff3366cc has blue 0xcc above red 0x33, so the pixel under
		// cell 0,0 must have its low byte above bits 16 to 23.
		assertTrue(Integer.toHexString(pixel), (pixel & 0xff) > (pixel >> 16 & 0xff));
	}

	/** The solve test has rated the drawing that the editor shows. */
	static boolean rated(Player p_editor) {
		SolveTester.SolveTest results = p_editor.table().uiThreadSolveTestResults;
		// The results must be finished and must match the definition the table shows now, so an
		// older finished rating cannot pass while a newer one is pending.
		return results.finished && p_editor.table().logic.parseTable().equals(results.puzzleDef);
	}

	@Test
	public void solveTestRatesTheDrawingAndFlagsAmbiguousOnes() {
		Player editor = create("New black nonogram");
		draw(editor, "##", "#.");
		Player.waitFor(host, () -> rated(editor));
		assertTrue(editor.table().uiThreadSolveTestResults.completed);
		assertTrue(editor.table().uiThreadSolveTestResults.difficulty > 0);

		// a diagonal pair has two solutions
		editor.tapCell(0, 1);
		editor.tapCell(1, 0);
		editor.tapCell(1, 1);
		Player.waitFor(host, () -> rated(editor));
		assertFalse(editor.table().uiThreadSolveTestResults.completed);
	}


	Puzzle stored(long p_rowId) {
		Puzzle p = new Puzzle();
		p.rowId = p_rowId;
		assertTrue(PuzzleSqlHelper.loadPuzzle(loader, p));
		return p;
	}

	@Test
	public void savingReplacesSavesAsNewOrReloadsWithTheAuthorsName() {
		Player editor = create("New black nonogram");
		long created = editor.view().currentPuzzle.rowId;
		editor.menu("My name");
		Player.answer(host, "JalvaTo");
		Dialog refused = ShadowDialog.getLatestDialog();
		// The first name is refused with a dialog naming it reserved, which is dismissed before
		// the accepted name is given.
		assertNotNull(Player.byText(refused.getWindow().getDecorView(), "Reserved name"));
		refused.dismiss();
		editor.menu("My name");
		Player.answer(host, "Ann");

		draw(editor, "##", "#.");
		// Save waits for the rating so the stored puzzle gets a difficulty.
		Player.waitFor(host, () -> rated(editor));
		editor.menu("Save");
		assertTrue(Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Save puzzle"));
		ShadowDialog.getLatestDialog().findViewById(R.id.puzzleSaverReplace).performClick();
		host.settle();
		Puzzle replaced = stored(created);
		assertEquals("Ann", replaced.author);
		// Worked definition: cells (0,0), (0,1) and (1,0) give clues 2 and 1 for both rows and
		// columns, and the other eight lines of the 10×10 table give empty fields.
		assertEquals("2;1;;;;;;;;|2;1;;;;;;;;", replaced.puzzleDef);
		assertFalse(replaced.difficulty.isEmpty());

		editor.tapCell(2, 2);
		editor.menu("Save");
		ShadowDialog.getLatestDialog().findViewById(R.id.puzzleSaverNew).performClick();
		host.settle();
		long copy = editor.view().currentPuzzle.rowId;
		// Save as new gives the editor a different row id, still in Workshop. Discard then leaves
		// the unsaved cell at 3,3 reading '-'.
		assertTrue(copy != created);
		assertEquals("Workshop", stored(copy).category);

		editor.tapCell(3, 3);
		editor.menu("Save");
		ShadowDialog.getLatestDialog().findViewById(R.id.puzzleSaverDiscard).performClick();
		host.settle();
		assertEquals('-', editor.table().logic.getChar(3, 3));

		// the saved puzzle is in the grid, rated, and plays
		editor.activity.onBackPressed();
		host.settle();
		// The saved puzzle's grid item is looked up by an empty name, and opening it must play
		// rather than edit.
		Player.tapGridItem(loader, "");
		Player play = new Player((PuzzleActivity) host.settle());
		assertFalse(play.table().editMode);
	}

	/** Stores a gallery puzzle by the test's own call, and opens the gallery after the user comes back to the app. */
	void galleryWith(String p_name, String p_def, String p_message) {
		Puzzle p = Player.puzzle(p_name, p_def, "Gallery", "11");
		p.message = p_message;
		// The row is saved straight to the database, and leaveAndReturn runs before the gallery
		// opens so the grid can show it.
		assertTrue(p.save(loader));
		host.leaveAndReturn();
		Player.openFreePlay(host, loader, "Gallery");
	}

	void editFromMenu(String p_name) {
		Player.longPress(Player.gridItem(loader, p_name));
		// Whichever of the two edit titles the menu lists is picked.
		Player.pick(Player.menuTitles().contains("[pro] Edit puzzle") ? "[pro] Edit puzzle" : "Edit puzzle");
		host.settle();
	}

	@Test
	public void editingAnExistingPuzzleAsksRefusesHiddenMessagesAndKeepsTheSizeLimit() {
		galleryWith("Secret", CoreJobsTest.HEART, PuzzleBase.encodeMessage("for you"));
		StringBuilder wide = new StringBuilder();
		// Worked size: twenty "1" fields joined by ';' serve as both rows and columns, giving a
		// 20×20 puzzle wider than 15.
		for (int c = 0; c < 20; c++) wide.append(c == 0 ? "1" : ";1");
		galleryWith("Wide", wide + "|" + wide, "");

		// an unsolved puzzle asks first
		editFromMenu("Rocket");
		// The editor is already on top behind the question, so it is taken before the question is
		// answered.
		Player editor = new Player((PuzzleActivity) host.top());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(Player.byText(ask.getWindow().getDecorView(), "Edit an unsolved puzzle?"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(editor.table().editMode);
		leave(editor);

		// one with a hidden message is refused
		editFromMenu("Secret");
		assertNotNull(Player.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You can't edit a puzzle with hidden message."));
		ShadowDialog.getLatestDialog().cancel();
		// Cancelling the refusal must leave the loader on top with no editor opened.
		host.settle();
		assertTrue(host.top() == loader);

		// over 15 cells wide needs pro
		editFromMenu("Wide");
		assertNotNull(Player.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pro version required"));
		assertTrue(host.top() == loader);
	}
}
