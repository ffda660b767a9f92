/*
 * Drives the puzzle loader's free-play screens under Robolectric as a user would. Each test starts
 * from a freshly launched loader with free play unlocked and opened, then clicks buttons,
 * long-presses grid items and answers dialogs through the Player and Host helpers. Every action
 * ends with host.settle(), so pending work and any new activity finish before assertions read the
 * grid, the category buttons or the latest dialog. Category buttons carry counts such as "Gallery
 * (0/4)", so most tests check a change by going back and comparing button captions.
 */
package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Browsing and organising puzzles in free play. */
@RunWith(RobolectricTestRunner.class)
public class FreePlayJobsTest {
	/**
	 * Rebuilt in start() and closed in leave() around every test; loader is the activity that
	 * launch() returned, and every helper below looks its views up there.
	 */
	Host host;
	Activity loader;

	/** Free play opens after a warm-up and an easy puzzle are solved. */
	@Before
	public void start() {
		host = new Host();
		loader = host.launch();
		// Free play must be unlocked before its main-menu button is clicked, and settle lets the
		// page switch finish before any test reads the free-play buttons.
		Player.unlockFreePlay(host, loader);
		loader.findViewById(R.id.puzzleLoader_mainMenu_freePlayButton).performClick();
		host.settle();
	}

	@After
	public void leave() {
		host.close();
	}

	/**
	 * Captions of the visible free-play buttons; tests check them with containsAll, so other
	 * captions and their order do not matter.
	 */
	List<String> freePlayButtons() {
		return Host.visibleTexts(loader.findViewById(R.id.puzzleLoader_freePlay_buttons));
	}

	/**
	 * The caption must match exactly, count included, so callers pass it as it reads at that
	 * moment, e.g. "Gallery (0/3)" once one puzzle has left the gallery.
	 */
	void open(String p_caption) {
		Player.byText(loader.findViewById(R.id.puzzleLoader_freePlay_buttons), p_caption).performClick();
		host.settle();
	}

	/**
	 * The holder the flipper shows now; paging swaps it, so callers ask again after each flip
	 * instead of keeping the view.
	 */
	View currentHolder() {
		return ((ViewFlipper) loader.findViewById(R.id.puzzleLoader_gridHolder_viewFlipper)).getCurrentView();
	}

	/**
	 * The subtitle names the category on the current page, count included.
	 */
	String subtitle() {
		return ((TextView) currentHolder().findViewById(R.id.puzzleLoader_gridHolder_subtitle)).getText().toString();
	}

	void back() {
		loader.onBackPressed();
		host.settle();
	}

	/** Long press on the puzzle, then the items of the menus opened, one after another. */
	void menu(String p_puzzle, String... p_items) {
		Player.longPress(Player.gridItem(loader, p_puzzle));
		for (String item : p_items) Player.pick(item);
		host.settle();
	}

	/**
	 * Seven entries are listed, and the All count is the sum of the two classes: Gallery 4 plus
	 * Training 14 gives 18, with 0 plus 2 solved.
	 */
	@Test
	public void freePlayListsCategoriesAndFlipsPages() {
		assertTrue(freePlayButtons().toString(), freePlayButtons().containsAll(List.of("All (2/18)", "Gallery (0/4)",
				"Training (2/14)", "Hidden puzzles", "Workshop (0)", "Attic (0)", "Trash (0)")));
		open("Gallery (0/4)");
		assertEquals("Gallery (0/4)", subtitle());
		assertEquals(4, Player.grid(loader).getCount());

		// Next page from Gallery shows Training, and previous page returns to Gallery, so the
		// pages follow the order of the category buttons.
		currentHolder().findViewById(R.id.puzzleLoader_gridHolder_nextPage).performClick();
		host.settle();
		assertEquals("Training (2/14)", subtitle());
		currentHolder().findViewById(R.id.puzzleLoader_gridHolder_prevPage).performClick();
		host.settle();
		assertEquals("Gallery (0/4)", subtitle());

		// a leftward fling turns to the next page
		Player.fling(loader, 250, 50, 200);
		host.settle();
		assertEquals("Training (2/14)", subtitle());
	}

	/**
	 * With 2 of 18 puzzles solved, the solved filter leaves 2, the unsolved filter leaves 18 - 2 =
	 * 16, and position 0 shows all 18 again.
	 */
	@Test
	public void showSolvedAndOrderByChangeTheGrid() {
		open("All (2/18)");
		Spinner solved = loader.findViewById(R.id.puzzleLoader_showSolvedSpinner);
		solved.setSelection(1); // solved
		host.settle();
		assertEquals(2, Player.grid(loader).getCount());
		solved.setSelection(2); // unsolved
		host.settle();
		assertEquals(16, Player.grid(loader).getCount());
		solved.setSelection(0);
		host.settle();
		assertEquals(18, Player.grid(loader).getCount());

		Spinner order = loader.findViewById(R.id.puzzleLoader_orderBySpinner);
		// The first item id in natural order is kept, so the test can show that sorting by size
		// changes it and that going back to position 0 restores it.
		long natural = Player.grid(loader).getItemIdAtPosition(0);
		order.setSelection(3); // size
		host.settle();
		assertTrue(natural != Player.grid(loader).getItemIdAtPosition(0));
		order.setSelection(0);
		host.settle();
		assertEquals(natural, Player.grid(loader).getItemIdAtPosition(0));
	}


	/**
	 * A reserved name is refused with a message, and the puzzle stays put; a new name moves it, so
	 * Gallery drops from 4 to 3 and Favourites shows 0/1. Moving it to the existing Gallery brings
	 * the count back to 4.
	 */
	@Test
	public void changeCategoryToANewOneRefusingReservedNames() {
		open("Gallery (0/4)");
		menu("Rocket", "Change category", "New category…");
		Player.answer(host, "Trash");
		Dialog refused = ShadowDialog.getLatestDialog();
		assertNotNull(Player.byText(refused.getWindow().getDecorView(), "\"Trash\" is reserved"));
		// The refusal must be dismissed before the next long press opens the menu again.
		refused.dismiss();

		menu("Rocket", "Change category", "New category…");
		Player.answer(host, "Favourites");
		back();
		assertTrue(freePlayButtons().toString(), freePlayButtons().containsAll(List.of("Favourites (0/1)", "Gallery (0/3)")));

		// and to an existing category
		open("Favourites (0/1)");
		menu("Rocket", "Change category", "Gallery");
		back();
		assertTrue(freePlayButtons().toString(), freePlayButtons().contains("Gallery (0/4)"));
	}

	String nameAt(int p_position) {
		return Player.puzzleAt(loader, p_position).name;
	}

	/**
	 * Takes the newest dialog as an AlertDialog and clicks its positive button; it is used for the
	 * trash, delete and empty-trash confirmations.
	 */
	void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** The loader's options button opens its menu; then the items, one after another. */
	void options(String... p_items) {
		// Unlike menu(), this opens the loader's own options menu, so its items act on the current
		// page or selection, not on one long-pressed puzzle.
		loader.findViewById(R.id.puzzleLoader_puzzleGrid_optionsMenu).performClick();
		for (String item : p_items) Player.pick(item);
		host.settle();
	}

	/**
	 * Counts as traced: two puzzles moved to the trash leave Gallery 2 and Trash 2. Restoring
	 * Rocket gives Gallery 3, and deleting Tree lowers All from 18 to 17. Emptying the trash with
	 * Flower in it then lowers All to 16.
	 */
	@Test
	public void trashRestoreEmptyAndDelete() {
		open("Gallery (0/4)");
		menu("Rocket", "Move to trash");
		confirm();
		menu("Tree", "Move to trash");
		confirm();
		back();
		assertTrue(freePlayButtons().toString(), freePlayButtons().containsAll(List.of("Trash (0/2)", "Gallery (0/2)")));

		open("Trash (0/2)");
		// Restoring asks for the target category as a further menu item, here Gallery.
		menu("Rocket", "Restore from trash", "Gallery");
		menu("Tree", "Delete puzzle");
		confirm();
		back();
		assertTrue(freePlayButtons().toString(), freePlayButtons().containsAll(List.of("Trash (0)", "Gallery (0/3)", "All (2/17)")));

		// emptying the trash asks first, and warns while a filter is on
		open("Gallery (0/3)");
		menu("Flower", "Move to trash");
		confirm();
		back();
		open("Trash (0/1)");
		// Position 2 filters to unsolved puzzles, so emptying warns first; after the reset to 0
		// the same option asks for confirmation.
		Spinner solved = loader.findViewById(R.id.puzzleLoader_showSolvedSpinner);
		solved.setSelection(2);
		host.settle();
		options("Empty trash");
		Dialog warning = ShadowDialog.getLatestDialog();
		assertNotNull(Player.byText(warning.getWindow().getDecorView(), "Filter is on"));
		warning.dismiss();
		solved.setSelection(0);
		host.settle();
		options("Empty trash");
		// asked with its own title, not that of the delete before it
		assertTrue(Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Empty the trash?"));
		confirm();
		back();
		assertTrue(freePlayButtons().toString(), freePlayButtons().containsAll(List.of("Trash (0)", "All (2/16)")));
	}

	/**
	 * Swap with previous exchanges positions 0 and 1. In multiselect mode, taps select Rocket and
	 * Flower, and Change category from the options menu moves both: Gallery goes from 4 to 2 and
	 * Picked gets 2.
	 */
	@Test
	public void multiselectMovesSeveralPuzzlesAndSwapReorders() {
		open("Gallery (0/4)");
		String first = nameAt(0), second = nameAt(1);
		menu(second, "Swap with previous");
		assertEquals(second, nameAt(0));
		assertEquals(first, nameAt(1));

		options("Multiselect");
		Player.tapGridItem(loader, "Rocket");
		Player.tapGridItem(loader, "Flower");
		host.settle();
		options("Change category", "New category…");
		Player.answer(host, "Picked");
		back();
		assertTrue(freePlayButtons().toString(), freePlayButtons().containsAll(List.of("Picked (0/2)", "Gallery (0/2)")));
	}

	@Test
	public void copyAsOtherPuzzleTypesAndPlayFromTheMenu() {
		open("Gallery (0/4)");
		// each copy opens in the editor
		String[][] copies = { { "Rocket", "as colour nonogram", "GC" }, { "Rocket", "as mosaic", "M" }, { "Flower", "as black nonogram", "G" } };
		for (String[] copy : copies) {
			// Each copy opens the editor in edit mode with the chosen type; closing the editor and
			// going back leaves the free-play list, so Gallery is reopened before the next copy,
			// still 0/4 because copying leaves the original in place.
			menu(copy[0], "Copy puzzle", copy[1]);
			PuzzleActivity editor = (PuzzleActivity) host.top();
			assertTrue(editor.puzzleView.tableMesh.editMode);
			assertEquals(copy[2], editor.puzzleView.currentPuzzle.puzzleType);
			editor.onBackPressed();
			host.settle();
			back();
			open("Gallery (0/4)");
		}
		back();
		// The three copies land in Workshop, which the test expects in the order G, M, GC, the
		// reverse of the order in which they were made.
		open("Workshop (3)");
		assertEquals(3, Player.grid(loader).getCount());
		assertEquals("G", Player.puzzleAt(loader, 0).puzzleType);
		assertEquals("M", Player.puzzleAt(loader, 1).puzzleType);
		assertEquals("GC", Player.puzzleAt(loader, 2).puzzleType);
		back();

		open("Gallery (0/4)");
		// Play puzzle puts a play activity on top, showing the pressed puzzle.
		menu("Diamond", "Play puzzle");
		assertEquals("Diamond", ((PuzzleActivity) host.top()).puzzleView.currentPuzzle.name);
	}

	@Test
	public void customAuthorAndMessageOfTheDeveloperMenu() {
		PuzzleLoaderA.allEnabled = true; // the hidden developer unlock, set by the test's own call
		open("Gallery (0/4)");
		// The menu path sets the author to the answered text. The message is then typed into the
		// edit dialog, and the test only requires the stored message to end with that text.
		menu("Rocket", "Hack", "Author custom");
		Player.answer(host, "Zed");
		menu("Rocket", "Edit name and message");
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.puzzleMessage)).setText("Fly high");
		edit.findViewById(R.id.puzzleMessageOk).performClick();
		host.settle();
		// Rocket's grid position is read from its view, so the check does not depend on where
		// Rocket sits in the grid.
		Puzzle rocket = Player.puzzleAt(loader, Player.grid(loader).getPositionForView(Player.gridItem(loader, "Rocket")));
		assertEquals("Zed", rocket.author);
		assertTrue(rocket.message, rocket.message.endsWith("Fly high"));
	}

	/**
	 * Goes back from free play to the main menu, then opens the random-play page.
	 */
	void randomPlayPage() {
		back();
		loader.findViewById(R.id.puzzleLoader_mainMenu_randomPlayButton).performClick();
		host.settle();
	}

	/**
	 * Clicks only when the state differs, so the call sets the wanted state whatever it was
	 * before.
	 */
	void toggle(int p_id, boolean p_on) {
		ToggleButton button = loader.findViewById(p_id);
		if (button.isChecked() != p_on) button.performClick();
	}

	/**
	 * The first visible text of the newest dialog is taken as its title; the dialog is dismissed
	 * before returning.
	 */
	String latestMessageTitle() {
		Dialog box = ShadowDialog.getLatestDialog();
		String title = Host.visibleTexts(box.getWindow().getDecorView()).get(0);
		box.dismiss();
		return title;
	}

	/**
	 * All twelve type toggles off gives "No puzzle type". One type at size 10 alone finds nothing,
	 * and the same kind of search at size 5 opens a play activity. After one cell is changed and
	 * the puzzle is left, Continue is enabled and reopens that game with the cell unchanged.
	 */
	@Test
	public void randomPlayOpensACopyOfAMatchingSolvedPuzzleAndContinues() {
		randomPlayPage();
		int[] types = { R.id.puzzleLoader_randomPlay_Ge, R.id.puzzleLoader_randomPlay_Gm, R.id.puzzleLoader_randomPlay_Gh,
				R.id.puzzleLoader_randomPlay_Gvh, R.id.puzzleLoader_randomPlay_GCe, R.id.puzzleLoader_randomPlay_GCm,
				R.id.puzzleLoader_randomPlay_GCh, R.id.puzzleLoader_randomPlay_GCvh, R.id.puzzleLoader_randomPlay_Me,
				R.id.puzzleLoader_randomPlay_Mm, R.id.puzzleLoader_randomPlay_Mh, R.id.puzzleLoader_randomPlay_Mvh };
		for (int id : types) toggle(id, false);
		loader.findViewById(R.id.puzzleLoader_randomPlay_playButton).performClick();
		host.settle();
		assertEquals("No puzzle type", latestMessageTitle());

		// easy mosaics of size 10: there are none
		toggle(R.id.puzzleLoader_randomPlay_Me, true);
		toggle(R.id.puzzleLoader_randomPlay_size5, false);
		toggle(R.id.puzzleLoader_randomPlay_size10, true);
		loader.findViewById(R.id.puzzleLoader_randomPlay_playButton).performClick();
		host.settle();
		assertEquals("No such puzzle", latestMessageTitle());

		// easy black puzzles of size 5: a fresh, nameless copy of the warm-up solved before
		toggle(R.id.puzzleLoader_randomPlay_Me, false);
		toggle(R.id.puzzleLoader_randomPlay_Ge, true);
		toggle(R.id.puzzleLoader_randomPlay_size10, false);
		toggle(R.id.puzzleLoader_randomPlay_size5, true);
		loader.findViewById(R.id.puzzleLoader_randomPlay_playButton).performClick();
		// settle returns the activity now on top, here the play screen that random play opened.
		Player random = new Player((PuzzleActivity) host.settle());
		assertEquals("G", random.view().currentPuzzle.puzzleType);
		assertEquals(5, random.table().logic.rows);
		assertEquals("", random.view().currentPuzzle.name);
		// No "+" in the table state means the copy starts unpainted rather than with the solved
		// cells of the warm-up.
		assertFalse(random.table().logic.getTableState().contains("+"));
		random.tapCell(0, 0);
		char left = random.table().logic.getChar(0, 0);
		random.activity.onBackPressed();
		host.settle();

		View resume = loader.findViewById(R.id.puzzleLoader_randomPlay_continueButton);
		assertTrue(resume.isEnabled());
		resume.performClick();
		random = new Player((PuzzleActivity) host.settle());
		assertEquals(left, random.table().logic.getChar(0, 0));
	}

	@Test
	public void paidPackPuzzlesShowThePaidPuzzleMessage() {
		// a puzzle of a paid pack, stored by the test's own call
		Puzzle paid = Player.puzzle("Premium", CoreJobsTest.HEART, "Gallery", "11");
		paid.puzzlePack = "premium";
		assertTrue(paid.save(loader));
		// Leaving and returning makes the loader show the puzzle saved directly, raising Gallery
		// from 4 to 5.
		host.leaveAndReturn();
		open("Gallery (0/5)");

		Player.longPress(Player.gridItem(loader, "Premium"));
		List<String> items = Player.menuTitles();
		// Every listed item of a pack puzzle carries "[N/A]", and picking one shows the Paid
		// puzzle message instead of opening the editor.
		assertTrue(items.toString(), items.containsAll(List.of("[N/A] Edit puzzle", "[N/A] Copy puzzle", "[N/A] Move to trash")));
		Player.pick("[N/A] Edit puzzle");
		host.settle();
		assertEquals("Paid puzzle", latestMessageTitle());
	}
}
