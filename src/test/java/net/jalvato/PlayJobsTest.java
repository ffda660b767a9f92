/*
 * Plays training puzzles end to end. Each test launches the loader, opens a class and a puzzle
 * through Player, then drives cell taps, control buttons and the play menu before checking cell
 * characters, view flags, toasts and dialogs. The easy class is reached only after a warm-up
 * puzzle is solved, so unlockEasy and openEasy solve Heart first and step back to the class list.
 * host.settle() follows each step that switches activity or opens a dialog, and its return value
 * is the activity now on top.
 */
package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.SoundPool;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.cyvevan.matyibase.MT;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing puzzles from the main menu to the solved puzzle. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
	Host host;
	Activity loader;

	@Before
	public void start() {
		host = new Host();
		loader = host.launch();
	}

	@After
	public void leave() {
		host.close();
	}

	String subtitle() {
		ViewFlipper holders = loader.findViewById(R.id.puzzleLoader_gridHolder_viewFlipper);
		return ((TextView) holders.getCurrentView().findViewById(R.id.puzzleLoader_gridHolder_subtitle)).getText().toString();
	}

	/**
	 * Reaches through two private fields named soundPool, a static one on MT and one inside the
	 * object it holds, to the platform SoundPool. Its Robolectric shadow then tells whether the
	 * raw resource was played; a missing field throws.
	 */
	static boolean soundPlayed(int p_rawRes) throws ReflectiveOperationException {
		Field pool = MT.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		Object msoundPool = pool.get(null);
		Field inner = msoundPool.getClass().getDeclaredField("soundPool");
		inner.setAccessible(true);
		return shadowOf((SoundPool) inner.get(msoundPool)).wasResourcePlayed(p_rawRes);
	}

	/**
	 * Solving Heart shows the celebration buttons and plays the jupee sound, and the celebration
	 * button opens a different, unsolved puzzle. Back in the loader, the row saved under Heart's
	 * id is marked solved, and the class button reads 1/3.
	 */
	@Test
	public void solvedWarmUpCelebratesIsSavedAndOffersTheNext() throws Exception {
		Player.openTrainingClass(host, loader, "Warm-up");
		Player player = Player.openFromGrid(host, loader, "Heart");
		player.solve();
		host.settle();
		assertTrue(player.view().showJupeeButtons);
		assertTrue(soundPlayed(R.raw.sound_jupee));
		// Only the row id is copied, so the later load must fill the puzzle from the database
		// rather than from the object on screen.
		Puzzle saved = new Puzzle();
		saved.rowId = player.view().currentPuzzle.rowId;

		// the celebration button offers the next unsolved puzzle of the class
		player.tapControl("Jupee");
		host.settle();
		assertFalse(player.view().currentPuzzle.puzzleSolved);
		assertFalse("Heart".equals(player.view().currentPuzzle.name));

		player.activity.onBackPressed();
		assertTrue(host.settle() instanceof PuzzleLoader);
		assertTrue(PuzzleSqlHelper.loadPuzzle(loader, saved));
		assertTrue(saved.puzzleSolved);
		loader.onBackPressed();
		host.settle();
		assertNotNull(Player.byText(loader.findViewById(R.id.puzzleLoader_basicPlay_buttons), "Warm-up (1/3)"));
	}

	/** Solving a warm-up puzzle unlocks the easy class. */
	void unlockEasy() {
		Player.openTrainingClass(host, loader, "Warm-up");
		Player.openFromGrid(host, loader, "Heart").solve();
		host.settle();
		top().onBackPressed();
		host.settle();
		loader.onBackPressed();
		host.settle();
	}

	/** Solves a warm-up puzzle, then opens an easy one. */
	Player openEasy(String p_name) {
		unlockEasy();
		Player.openTrainingClass(host, loader, "Easy");
		return Player.openFromGrid(host, loader, p_name);
	}

	Activity top() {
		return host.top();
	}

	@Test
	public void blackNonogramPlaysByTouchWithUndoRedoAndKeepsItsState() {
		Player player = openEasy("House");
		PuzzleLogic logic = player.table().logic;
		// One tap on an unknown cell paints it '+'.
		player.tapCell(0, 4);
		assertEquals('+', logic.getChar(0, 4));
		// a black puzzle has the one paint: a second tap marks the cell empty
		player.tapCell(0, 0);
		player.tapCell(0, 0);
		assertEquals('-', logic.getChar(0, 0));
		// quick changes of one cell are undone as one step
		player.tapControl("Undo");
		assertEquals('?', logic.getChar(0, 0));
		assertEquals('+', logic.getChar(0, 4));
		player.tapControl("Redo");
		assertEquals('-', logic.getChar(0, 0));

		// leaving a half-done puzzle and opening it again shows the cells as they were left
		player.activity.onBackPressed();
		host.settle();
		player = Player.openFromGrid(host, loader, "House");
		assertEquals('+', player.table().logic.getChar(0, 4));
		assertEquals('-', player.table().logic.getChar(0, 0));
	}

	@Test
	public void colourNonogramAndMosaicPlayTheSameWay() {
		Player smile = openEasy("Smile");
		// choosePaint selects a paint by its tag, and the tapped cell takes that character, 'a' or
		// '+'.
		smile.choosePaint("paint:a");
		smile.tapCell(2, 2);
		assertEquals('a', smile.table().logic.getChar(2, 2));
		smile.choosePaint("paint:+");
		smile.tapCell(0, 2);
		assertEquals('+', smile.table().logic.getChar(0, 2));
		smile.activity.onBackPressed();
		host.settle();

		// mosaic cells follow their number clues: the solution is accepted as solved
		Player ring = Player.openFromGrid(host, loader, "Ring");
		assertTrue(ring.table().logic instanceof MosaicLogic);
		ring.solve();
		host.settle();
		assertTrue(ring.view().showJupeeButtons);
	}

	@Test
	public void playMenuVerifiesAndResets() {
		Player house = openEasy("House");
		house.menu("Verify");
		Player.waitFor(host, () -> "No wrong cells".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("No wrong cells", ShadowToast.getTextOfLatestToast());

		house.tapCell(5, 2); // an empty cell of the house
		house.menu("Verify");
		Player.waitFor(host, () -> "Wrong cells are marked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Wrong cells are marked", ShadowToast.getTextOfLatestToast());

		// reset asks first
		house.menu("Reset");
		// While the dialog is open, the cell still holds '+'; only the positive button clears it
		// to '?'.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals('+', house.table().logic.getChar(5, 2));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals('?', house.table().logic.getChar(5, 2));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void playMenuSwitchesSoundHelperAndAdAndOpensTextSizeMessageAndHelp() {
		Player house = openEasy("House");
		// The item titles show the current state, so picking "Sound is on" turns sound off and
		// "Sound is off" turns it back on.
		house.menu("Sound is on");
		assertFalse(house.view().enableSound);
		house.menu("Sound is off");
		assertTrue(house.view().enableSound);

		boolean helper = house.view().enableStraightHelper;
		// The title to pick depends on the helper's current state, so the test works from either
		// starting value.
		house.menu(helper ? "Straight lines on" : "Straight lines off");
		assertEquals(!helper, house.view().enableStraightHelper);

		house.menu("Text size");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		house.menu("Show message");
		assertNotNull(Player.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Welcome home!"));
		// the dialog is wide enough for the message on one line
		assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.puzzleMessage)).getLineCount());
		ShadowDialog.getLatestDialog().dismiss();

		house.menu("Hide ad");
		assertFalse(house.activity.getAdVisibility());

		house.menu("Help");
		Activity help = host.settle();
		assertTrue(help instanceof eu.cyvevan.matyibase.MatyiHelp);
	}

	/**
	 * Before training is complete, the edit item of a warm-up puzzle carries "[N/A]", and picking
	 * it shows the Training not complete message.
	 */
	@Test
	public void trainingRestrictionShowsItsMessageBeforeFreePlayOpens() {
		Player.openTrainingClass(host, loader, "Warm-up");
		Player.longPress(Player.gridItem(loader, "Heart"));
		Player.pick("[N/A] Edit puzzle");
		host.settle();
		android.app.Dialog box = ShadowDialog.getLatestDialog();
		assertNotNull(Player.byText(box.getWindow().getDecorView(), "Training not complete"));
	}

	/**
	 * A fresh warm-up class shows 0/3, and picking Heart opens its 5-row table on a visible play
	 * view.
	 */
	@Test
	public void trainingOpensAPuzzleOnThePlayScreen() {
		Player.openTrainingClass(host, loader, "Warm-up");
		assertEquals("Warm-up (0/3)", subtitle());
		Player player = Player.openFromGrid(host, loader, "Heart");
		assertEquals("Heart", player.view().currentPuzzle.name);
		assertEquals(5, player.table().logic.rows);
		assertTrue(player.view().isShown());
	}
}
