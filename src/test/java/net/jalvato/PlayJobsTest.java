package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Activity;
import android.media.SoundPool;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.cyvevan.matyibase.MT;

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

	static boolean soundPlayed(int p_rawRes) throws ReflectiveOperationException {
		Field pool = MT.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		Object msoundPool = pool.get(null);
		Field inner = msoundPool.getClass().getDeclaredField("soundPool");
		inner.setAccessible(true);
		return shadowOf((SoundPool) inner.get(msoundPool)).wasResourcePlayed(p_rawRes);
	}

	@Test
	public void solvedWarmUpCelebratesIsSavedAndOffersTheNext() throws Exception {
		Player.openTrainingClass(host, loader, "Warm-up");
		Player player = Player.openFromGrid(host, loader, "Heart");
		player.solve();
		host.settle();
		assertTrue(player.view().showJupeeButtons);
		assertTrue(soundPlayed(R.raw.sound_jupee));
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
