package net.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher imports the built-in pack and opens the main menu; basic play lists the training. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
	@Test
	public void launcherImportsThePackAndOpensTheMainMenu() {
		Host host = new Host();
		Activity loader = host.launch();
		// The launcher's activity is the loader, opened on its main menu page.
		assertTrue(loader instanceof PuzzleLoader);
		ViewFlipper pages = loader.findViewById(R.id.puzzleLoader_rootViewFlipper);
		assertEquals(R.id.puzzleLoader_rootFlipper_mainMenu, pages.getCurrentView().getId());
		// free play stays locked until training has begun
		assertTrue(loader.findViewById(R.id.puzzleLoader_mainMenu_basicPlayButton).isEnabled());
		assertTrue(!loader.findViewById(R.id.puzzleLoader_mainMenu_freePlayButton).isEnabled());

		loader.findViewById(R.id.puzzleLoader_mainMenu_basicPlayButton).performClick();
		host.settle();
		assertEquals(R.id.puzzleLoader_rootFlipper_basicPlay, pages.getCurrentView().getId());
		List<String> texts = Host.visibleTexts(pages.getCurrentView());
		// Each caption shows solved and total counts for its class, so the totals fix how many
		// training puzzles each class holds.
		assertTrue(texts.toString(), texts.containsAll(List.of("Warm-up (0/3)", "Easy (0/3)", "Medium (0/3)", "Hard (0/3)", "Extreme (0/2)")));
		// a class stays locked until enough of the one before is solved
		ArrayList<View> easy = new ArrayList<>();
		pages.findViewsWithText(easy, "Easy (0/3)", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(!easy.get(0).isEnabled());
		host.close();
	}
}
