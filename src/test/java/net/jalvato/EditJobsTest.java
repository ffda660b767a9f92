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

	@Test
	public void createMakesEachKindInWorkshopAndOpensItInEditMode() {
		String[][] kinds = { { "New black nonogram", "G" }, { "New colour nonogram", "GC" }, { "New mosaic", "M" } };
		for (String[] kind : kinds) {
			Player editor = create(kind[0]);
			assertTrue(editor.table().editMode);
			assertEquals(kind[1], editor.view().currentPuzzle.puzzleType);
			assertEquals("Workshop", editor.view().currentPuzzle.category);
			assertEquals(10, editor.table().logic.rows);
			assertEquals(10, editor.table().logic.cols);
			leave(editor);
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
		editor.tapCell(0, 1);

		editor.menu("Width +5");
		assertEquals(15, editor.table().logic.cols);
		editor.menu("Height +5");
		assertEquals(15, editor.table().logic.rows);
		editor.menu("Width −5");
		editor.menu("Height −5");
		assertEquals(10, editor.table().logic.cols);
		assertEquals(10, editor.table().logic.rows);

		editor.menu("Rotate");
		assertEquals(1, editor.table().logic.getTableState().chars().filter(ch -> ch == '+').count());
		assertFalse(editor.table().logic.getChar(0, 1) == '+');

		editor.menu("Invert");
		assertEquals(99, editor.table().logic.getTableState().chars().filter(ch -> ch == '+').count());

		editor.menu("Clear");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(editor.table().logic.getTableState().contains("+"));
	}
}
