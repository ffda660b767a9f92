package net.jalvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.M0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that the build makes run: share links, the solvers, storage and image conversion. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	/**
	 * Two halves split by '|', five lines each, runs in a line split by ','; both fill 16 cells:
	 * 2+4+4+4+2 and 1+1+5+5+3+1.
	 */
	static final String HEART = "2;4;4;4;2|1,1;5;5;3;1";

	static Puzzle puzzle(String p_type, String p_def) {
		Puzzle p = new Puzzle();
		p.puzzleType = p_type;
		p.puzzleDef = p_def;
		p.name = "Heart";
		p.author = "Ann";
		p.difficulty = "11";
		return p;
	}

	@Test
	public void shareLinkPayloadSurvivesEncodingAndDecoding() {
		Puzzle sent = puzzle("GC", "a1,1;2|a2;1,1|ffffff,000000,d32f2f");
		String uri = sent.getQRURI(true, null, null, false, false);
		// The payload travels in the P query parameter.
		assertTrue(uri, uri.startsWith("http://" + PuzzleBase.qr_uri_host + "/p?P="));

		Puzzle received = new Puzzle();
		// Reading returns false on a payload it cannot decode.
		assertTrue(received.readFromQRUriP(Uri.parse(uri).getQueryParameter("P")));
		assertEquals(sent.puzzleType, received.puzzleType);
		assertEquals(sent.puzzleDef, received.puzzleDef);
		assertEquals("Heart", received.name);
		assertEquals("Ann", received.author);
		assertEquals("11", received.difficulty);

		// with its state: an unsolved puzzle that was never solved stays so
		Puzzle again = new Puzzle();
		assertTrue(again.readFromQRUriP(Uri.parse(sent.getQRURI(false, null, null, true, false)).getQueryParameter("P")));
		assertFalse(again.puzzleSolvedEver);
		// the links' code has no letter r: a colour r gives no data
		assertNull(HuffmanCode.compressBinary(PuzzleBase.huffman_tree_JalvaTo, "r1|r1"));
	}

	@Test
	public void damagedLinkPayloadIsRefused() {
		String p = Uri.parse(puzzle("G", HEART).getQRURI(true, null, null, false, false)).getQueryParameter("P");
		// Half a payload is refused, and so is a '*', which is not a base64 character.
		assertFalse(new Puzzle().readFromQRUriP(p.substring(0, p.length() / 2)));
		assertFalse(new Puzzle().readFromQRUriP("not*base64"));
	}

	/**
	 * Runs the solver on its own thread and waits up to 300 × 100 ms, 30 s, for a finished result.
	 */
	static SolveTester.SolveTest rate(String p_type, String p_def) throws InterruptedException {
		final SolveTester.SolveTest[] result = new SolveTester.SolveTest[1];
		SolveTester.SolveRequester requester = r -> {
			// Notified under the same lock that the waiting loop holds.
			if (r.finished) synchronized (result) { result[0] = r; result.notifyAll(); }
		};
		SolveTester tester = new SolveTester(requester);
		tester.start();
		tester.uiThread_requestTest(p_type, p_def, null, null);
		synchronized (result) {
			// The loop rechecks the result, so a result that came before the wait or a spurious
			// wakeup does no harm.
			for (int i = 0; i < 300 && result[0] == null; i++) result.wait(100);
		}
		assertNotNull("no rating for " + p_def, result[0]);
		assertNotNull(requester);
		return result[0];
	}

	@Test
	public void solversRateDefinitions() throws InterruptedException {
		SolveTester.SolveTest heart = rate("G", HEART);
		assertTrue(heart.valid && heart.completed);
		assertTrue(heart.difficulty > 0);

		// two diagonals fit these clues, so there is no unique solution
		assertFalse(rate("G", "1;1|1;1").completed);

		// a mosaic whose clues count the filled cells around each cell: a 2x2 block in the middle
		SolveTester.SolveTest mosaic = rate("M", "1221\n2442\n2442\n1221");
		// A corner sees one block cell, 1; an edge cell two, 2; an inner cell all four, 4.
		assertTrue(mosaic.valid && mosaic.completed);
	}

	@Test
	public void definitionsParseRemapAndVerifyTheirColours() {
		// an empty rule field is refused
		assertFalse(PuzzleLogic.ensureLogicType(null, "G").setTableDef("1,|1"));

		// a removed colour's rule takes the colour that moves into its place
		PuzzleLogic colour = PuzzleLogic.ensureLogicType(null, "GC");
		assertTrue(colour.setTableDef("a1|b1|ffffff,000000,ff0000,00ff00"));
		colour.removeColor(2);
		// b's rule becomes a once the colour at 2 is gone.
		assertTrue(colour.getTableDef(), colour.getTableDef().startsWith("a1|a1|"));

		// a letter past the palette gets random colours up to it
		assertTrue(colour.setTableDef("1|1|ffffff,000000"));
		colour.getCharRGB('c');
		// Two colours grow to five to reach 'c'.
		assertEquals(5, colour.colors.size());

		// while verifying, a cell may keep several candidates that hold the solution
		PuzzleLogic black = PuzzleLogic.ensureLogicType(null, "G");
		assertTrue(black.setTableDef("1|1"));
		black.setupSolveVerify("+");
		black.setBits(0, 0, 0x03);

		// a mosaic that refused a definition of the wrong size takes the next right one
		PuzzleLogic mosaic = PuzzleLogic.ensureLogicType(null, "M");
		assertTrue(mosaic.setTableDef("12\n34"));
		assertFalse(mosaic.updateTableDef("1"));
		assertTrue(mosaic.updateTableDef("21\n43"));
		assertEquals("21\n43", mosaic.getTableDef());
	}

	@Test
	public void puzzleIsStoredAndReadBack() {
		Puzzle stored = puzzle("G", HEART);
		stored.category = "Gallery";
		assertTrue(stored.save(RuntimeEnvironment.getApplication()));
		// The row id is set by saving.
		assertTrue(stored.rowId > 0);

		Puzzle read = new Puzzle();
		read.rowId = stored.rowId;
		assertTrue(PuzzleSqlHelper.loadPuzzle(RuntimeEnvironment.getApplication(), read));
		assertEquals(HEART, read.puzzleDef);
		assertEquals("Heart", read.name);
		assertEquals("Gallery", read.category);
		assertEquals("11", read.difficulty);
	}

	@Test
	public void bitmapConvertsWithAPaletteFromItsColours() {
		PuzzleLogic logic = PuzzleLogic.ensureLogicType(null, "GC");
		// Eight empty fields on each side make an 8x8 grid to match the bitmap.
		assertTrue(logic.setTableDef(";;;;;;;|;;;;;;;|ffffff,000000,00ff00"));
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; y++) {
			// 48 pixels red in rows 0 to 5, 16 blue in rows 6 and 7.
			for (int x = 0; x < 8; x++) bitmap.setPixel(x, y, y < 6 ? Color.rgb(200, 30, 30) : Color.rgb(20, 40, 220));
		}
		PuzzleLogicAndroid.convertFromBitmap(logic, bitmap, true, false);

		// the most used colour comes first and becomes the background
		assertEquals(Color.rgb(200, 30, 30), logic.colors.get(0).val);
		assertEquals(Color.rgb(20, 40, 220), logic.colors.get(1).val);
		String[] rows = logic.getTableState().split("\n");
		// The background colour shows as '-', the other as '+'.
		assertEquals("--------", rows[0]);
		assertEquals("++++++++", rows[7]);
	}

	@Test
	public void colourDefinitionKeepsItsHexDigits() {
		PuzzleLogic logic = PuzzleLogic.ensureLogicType(null, "GC");
		assertTrue(logic.setTableDef("1|1|ffffff,0a0b0c"));
		assertTrue(logic.getColorDef(), logic.getColorDef().contains("0a0b0c"));
		// Alpha is dropped and leading zeros are kept.
		assertEquals("#0a0b0c", PuzzleLogic.drawHtmlColor(0xff0a0b0c));
	}

	@Test
	public void base64RefusesIllegalInput() throws M0.Base64DecodeException {
		// Unpadded: "AQIDBA" is 1, 2, 3, 4 without the "==".
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, M.base64decode("AQIDBA"));
		try {
			// '$' is not a base64 character.
			M.base64decode("AQ$D");
			fail("decoded illegal characters");
		} catch (M0.Base64DecodeException expected) {
			// the caller refuses the link
		}
	}
}
