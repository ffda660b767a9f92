package net.jalvato;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.robolectric.shadows.ShadowDialog;

import eu.cyvevan.matyibase.DDMesh;
import eu.cyvevan.matyibase.MControl;

/** Drives the play screen as a finger would: taps on the cells that the screen shows. */
class Player {
	final PuzzleActivity activity;

	Player(PuzzleActivity p_activity) {
		activity = p_activity;
	}

	PuzzleView view() {
		return activity.puzzleView;
	}

	PuzzleTable table() {
		return view().tableMesh;
	}

	/** Where cell (r, c) is drawn on the puzzle view. */
	float[] cellOnScreen(int p_r, int p_c) {
		PuzzleTable t = table();
		// Middle of cell (r, c). The positions are scaled by gridWidth and gridHeight, and column
		// c spans entries c and c+1, so gridColPos needs one entry more than the columns used.
		// With gridColPos[1] = 0.25, gridColPos[2] = 0.5 and gridWidth 400, column 1's middle is
		// gridX + 150.
		return toScreen(t, t.gridX + t.gridWidth * (t.gridColPos[p_c] + t.gridColPos[p_c + 1]) / 2,
				t.gridY + t.gridHeight * (t.gridRowPos[p_r] + t.gridRowPos[p_r + 1]) / 2);
	}

	/** Maps a point of a mesh to the view, as the mesh and its parents are drawn. */
	float[] toScreen(DDMesh p_mesh, float p_x, float p_y) {
		return toScreen(view(), p_mesh, p_x, p_y);
	}

	/**
	 * Builds one matrix from p_mesh up to the root, so the point is given in p_mesh's own
	 * coordinates.
	 */
	static float[] toScreen(MControl.MView p_view, DDMesh p_mesh, float p_x, float p_y) {
		Matrix trafo = new Matrix();
		for (DDMesh m = p_mesh; m != null; m = m.parent) {
			// Pre-calls apply in reverse of the order written, so each mesh rotates a point first,
			// then scales it, then translates it.
			Matrix own = new Matrix();
			own.preTranslate(m.xpos + m.dx, m.ypos + m.dy);
			own.preScale(m.xscale, m.yscale);
			own.preRotate(m.degrees);
			// postConcat puts each parent's transform after its child's, so the innermost mesh
			// acts first.
			trafo.postConcat(own);
		}
		// The window's rotation is applied last, after every mesh.
		if (p_view.windowRotate != 0) trafo.postRotate(p_view.windowRotate, p_view.windowWidth / 2f, p_view.windowWidth / 2f);
		float[] point = { p_x, p_y };
		trafo.mapPoints(point);
		return point;
	}

	void tap(float p_x, float p_y) {
		tap(view(), p_x, p_y);
	}

	static void tap(View p_view, float p_x, float p_y) {
		long down = SystemClock.uptimeMillis();
		p_view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p_x, p_y, 0));
		// Advances the paused main looper by 80 ms, so handlers posted on the down event run
		// before the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
		// Same downTime as the down event, so the view sees both events as one gesture.
		p_view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p_x, p_y, 0));
		// Runs what the up event posted, such as a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
	}

	void tapCell(int p_r, int p_c) {
		float[] p = cellOnScreen(p_r, p_c);
		tap(p[0], p[1]);
	}

	/** Taps the middle of an on-screen control of the puzzle view. */
	void tapControl(MControl.Button p_control) {
		// xsize and ysize are in the control's own coordinates, so its middle is mapped through
		// toScreen like any mesh point.
		float[] p = toScreen(p_control, p_control.xsize / 2, p_control.ysize / 2);
		tap(p[0], p[1]);
	}

	/** The on-screen control of the puzzle view with the given name ("Jupee", "Undo", ...). */
	MControl control(String p_name) {
		try {
			// The fields are private, so they are read by reflection. Only direct children of the
			// world mesh are searched, and the first with that name wins.
			Object mesh = field(MControl.MView.class, "world").get(view());
			for (mesh = field(DDMesh.class, "firstChild").get(mesh); mesh != null; mesh = field(DDMesh.class, "nextSibling").get(mesh)) {
				if (mesh instanceof MControl && p_name.equals(field(DDMesh.class, "name").get(mesh))) return (MControl) mesh;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no control " + p_name);
	}

	private static java.lang.reflect.Field field(Class<?> p_class, String p_name) throws NoSuchFieldException {
		java.lang.reflect.Field f = p_class.getDeclaredField(p_name);
		f.setAccessible(true);
		return f;
	}

	void tapControl(String p_name) {
		// Throws ClassCastException if the named control is not a Button, for example the Paint
		// droplist.
		tapControl((MControl.Button) control(p_name));
	}

	/** Opens the play screen's menu with its on-screen button and picks the item with that title. */
	void menu(String p_title) {
		tapControl("Menu");
		pick(p_title);
	}

	/** Taps the item with that title in the list of the dialog shown last, scrolling to it as needed. */
	static void pick(String p_title) {
		// Lets a dialog opened by the last tap show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must be an AlertDialog with a list.
		ListView list = ((AlertDialog) dialog).getListView();
		java.util.List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			String title = String.valueOf(list.getItemAtPosition(i));
			titles.add(title);
			// Items are matched by prefix in list order, so the first item that starts with the
			// title wins.
			if (title.startsWith(p_title)) {
				// Scrolls the item into view, since getChildAt counts from the first visible row,
				// not from the top of the list.
				list.setSelection(i);
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new IllegalArgumentException("no item " + p_title + " in " + titles);
	}

	/** The titles of the list of the dialog shown last. */
	static java.util.List<String> menuTitles() {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		java.util.List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) titles.add(String.valueOf(list.getItemAtPosition(i)));
		return titles;
	}

	/** Runs the screen until the condition holds, as background work such as the solve test finishes. */
	static void waitFor(Host p_host, java.util.function.BooleanSupplier p_condition) {
		// Runs at most 100 rounds of 50 ms, about five seconds. If the condition never holds it
		// returns without failing, so callers must assert it themselves.
		for (int i = 0; i < 100 && !p_condition.getAsBoolean(); i++) {
			p_host.settle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set. Later sleeps then end at once, and the loop still
				// stops after 100 rounds.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Opens the paint control's strip and picks the paint mode with the given state name ("paint:-", "paint:a", ...). */
	void choosePaint(String p_state) {
		MControl.Droplist paint = (MControl.Droplist) control("Paint");
		float[] p = toScreen(paint, paint.xsize / 2, paint.ysize / 2);
		// This first tap opens the strip; the second tap below picks the slot.
		tap(p[0], p[1]);
		try {
			java.util.List<?> states = (java.util.List<?>) field(MControl.class, "states").get(paint);
			int index = -1;
			for (int i = 0; i < states.size(); i++) {
				// If names repeat, the last match wins.
				if (p_state.equals(field(MControl.State.class, "name").get(states.get(i)))) index = i;
			}
			if (index < 0) throw new IllegalArgumentException("no paint " + p_state);
			float stepX = field(MControl.Droplist.class, "stepX").getFloat(paint), stepY = field(MControl.Droplist.class, "stepY").getFloat(paint);
			float dropX = field(MControl.Droplist.class, "dropX").getFloat(paint), dropY = field(MControl.Droplist.class, "dropY").getFloat(paint);
			// Aims at the middle of slot index along the strip. With dropX 0, stepX 40 and index
			// 2, x is 100. An axis with no step keeps the control's middle.
			float x = stepX == 0 ? paint.xsize / 2 : dropX + stepX * (index + 0.5f);
			float y = stepY == 0 ? paint.ysize / 2 : dropY + stepY * (index + 0.5f);
			p = toScreen(paint, x, y);
			tap(p[0], p[1]);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fills the solution in with the default paint control: a tap fills a cell, a second tap marks it empty. */
	void solve() {
		String[] solution = solution(view().currentPuzzle.puzzleType, view().currentPuzzle.puzzleDef);
		for (int r = 0; r < solution.length; r++) {
			for (int c = 0; c < solution[r].length(); c++) {
				// Every cell gets one tap, which fills it. A cell marked '-' gets a second tap
				// that marks it empty, so this needs the default paint mode to be chosen.
				tapCell(r, c);
				if (solution[r].charAt(c) == '-') tapCell(r, c);
			}
		}
	}

	/** The solution of a definition, as the project's own solver finds it: rows of cell characters. */
	static String[] solution(String p_type, String p_def) {
		PuzzleLogic logic = PuzzleLogic.ensureLogicType(null, p_type);
		logic.setTableDef(p_def);
		logic.setupSolveVerify(null);
		logic.beginSolve();
		logic.doSimpleSolve();
		// Hard solving repeats only while it makes progress. If it stalls, the returned state may
		// be incomplete.
		while (!logic.tableIsComplete() && logic.doHardSolve() > 0) {
		}
		// getTableState gives one line per row.
		return logic.getTableState().split("\n");
	}

	/** From the main menu: basic play, then the class button whose caption starts with p_class. */
	static void openTrainingClass(Host p_host, Activity p_loader, String p_class) {
		// Leaves the main menu only when it is showing; otherwise the basic play page must already
		// be open.
		if (p_loader.findViewById(R.id.puzzleLoader_mainMenu_basicPlayButton).isShown()) {
			p_loader.findViewById(R.id.puzzleLoader_mainMenu_basicPlayButton).performClick();
			p_host.settle();
		}
		ArrayList<View> buttons = new ArrayList<>();
		// findViewsWithText matches text that contains the string, ignoring case. The " (" suffix
		// ties the match to a class caption such as "Easy (0/3)". If nothing matches, get(0)
		// throws.
		p_loader.findViewById(R.id.puzzleLoader_basicPlay_buttons).findViewsWithText(buttons, p_class + " (", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		p_host.settle();
	}

	/** Free play, create and share open after a warm-up and an easy puzzle are solved; ends on the main menu. */
	static void unlockFreePlay(Host p_host, Activity p_loader) {
		// Easy stays locked until a warm-up puzzle is solved, so this order matters.
		for (String[] solve : new String[][] { { "Warm-up", "Heart" }, { "Easy", "Ring" } }) {
			openTrainingClass(p_host, p_loader, solve[0]);
			openFromGrid(p_host, p_loader, solve[1]).solve();
			p_host.settle();
			// Goes back from the puzzle to the grid, then from the grid to basic play. After both
			// rounds, the last back press reaches the main menu.
			p_host.top().onBackPressed();
			p_host.settle();
			p_loader.onBackPressed();
			p_host.settle();
		}
		p_loader.onBackPressed();
		p_host.settle();
	}

	static GridView grid(Activity p_loader) {
		ViewFlipper holders = p_loader.findViewById(R.id.puzzleLoader_gridHolder_viewFlipper);
		// The flipper holds one page per grid, and only the page shown is searched.
		return holders.getCurrentView().findViewById(R.id.GridView);
	}

	/** Taps the puzzle of that name in the grid shown, and returns the play screen that opens. */
	static Player openFromGrid(Host p_host, Activity p_loader, String p_name) {
		tapGridItem(p_loader, p_name);
		// settle returns the top activity, which must be the play screen.
		return new Player((PuzzleActivity) p_host.settle());
	}

	static void tapGridItem(Activity p_loader, String p_name) {
		View item = gridItem(p_loader, p_name);
		GridView grid = grid(p_loader);
		int position = grid.getPositionForView(item);
		grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on a puzzle of the grid: the grid opens its context menu for that puzzle. */
	static void longPress(View p_item) {
		((GridView) p_item.getParent()).showContextMenuForChild(p_item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A quick horizontal swipe across the activity's window, from x0 to x1. */
	static void fling(Activity p_activity, float p_x0, float p_x1, float p_y) {
		long down = SystemClock.uptimeMillis();
		p_activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p_x0, p_y, 0));
		// Five moves 10 ms apart across the distance. From 100 to 600 they land at 200, 300, 400,
		// 500 and 600, and the up event comes 50 ms after the down.
		for (int i = 1; i <= 5; i++) {
			p_activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, p_x0 + (p_x1 - p_x0) * i / 5, p_y, 0));
		}
		p_activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p_x1, p_y, 0));
		// Nothing posted runs until the whole swipe has been delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The puzzle at that position of the grid shown, as stored. */
	static Puzzle puzzleAt(Activity p_loader, int p_position) {
		Puzzle p = new Puzzle();
		// The adapter's item id is the puzzle's row id, and the puzzle is loaded from the database
		// by it.
		p.rowId = grid(p_loader).getItemIdAtPosition(p_position);
		PuzzleSqlHelper.loadPuzzle(p_loader.getApplicationContext(), p);
		return p;
	}

	/** From the main menu: free play, then the grid of the category whose caption starts so. */
	static void openFreePlay(Host p_host, Activity p_loader, String p_category) {
		p_loader.findViewById(R.id.puzzleLoader_mainMenu_freePlayButton).performClick();
		p_host.settle();
		byText(p_loader.findViewById(R.id.puzzleLoader_freePlay_buttons), p_category).performClick();
		p_host.settle();
	}

	/** The grid cell of the puzzle of that name. */
	static View gridItem(Activity p_loader, String p_name) {
		GridView grid = grid(p_loader);
		for (int i = 0; i < grid.getCount(); i++) {
			// Loads each puzzle in turn to compare names; the first match wins.
			if (p_name.equals(puzzleAt(p_loader, i).name)) {
				grid.smoothScrollToPosition(i);
				grid.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				// Measures and lays out the grid again so the views for the new visible range
				// exist before getChildAt, which counts from the first visible position.
				grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
				grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
				return grid.getChildAt(i - grid.getFirstVisiblePosition());
			}
		}
		throw new IllegalArgumentException("no puzzle " + p_name + " in the grid");
	}

	/** The first view of that class under the root. */
	static <T extends View> T find(View p_root, Class<T> p_class) {
		// Searches depth-first, the root itself first; gives null if nothing matches.
		if (p_class.isInstance(p_root)) return p_class.cast(p_root);
		if (p_root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) p_root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), p_class);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A black puzzle made by the test itself, as another phone or pack would have it. */
	static Puzzle puzzle(String p_name, String p_def, String p_category, String p_difficulty) {
		// The puzzle is only built here, not saved.
		Puzzle p = new Puzzle();
		p.puzzleType = "G";
		p.puzzleDef = p_def;
		p.name = p_name;
		p.category = p_category;
		p.difficulty = p_difficulty;
		return p;
	}

	/** Types the text into the field of the dialog shown last and presses its OK button. */
	static void answer(Host p_host, String p_text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fills the first EditText found, and throws if the dialog has none.
		find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText(p_text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		p_host.settle();
	}

	static View byText(View p_root, String p_text) {
		ArrayList<View> found = new ArrayList<>();
		p_root.findViewsWithText(found, p_text, View.FIND_VIEWS_WITH_TEXT);
		// Gives the first view whose text contains p_text, ignoring case, or null when none does.
		return found.isEmpty() ? null : found.get(0);
	}
}
