/*
 * Draws an interactive puzzle grid and turns touches into cell edits. It keeps undo and redo lists
 * that hold either runs of changed cells or whole-table snapshots. Edits funnel into
 * logicStateChanged, which in edit mode sends the table to a background SolveTester. The tester
 * thread stores its results under the SolveTester.class lock, and draw copies them to the UI side
 * before painting difficulty text, verify marks and solve results. Drawing, hit testing and
 * editing share updateGrid's fractional column and row boundaries and the per-cell change times.
 * setPaintCtrl must run before setPuzzle loads a puzzle, and the undo lists exist only after
 * setUndoBuffer and setRedoBuffer run.
 */
package net.jalvato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.FloatMath;
import android.widget.Toast;

import eu.cyvevan.matyibase.DDMesh;
import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MControl;
import eu.cyvevan.matyibase.MSingleToucher;
import eu.cyvevan.matyibase.MT;
import eu.cyvevan.matyibase.MTouchEvent;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PuzzleTable wraps all puzzle specific things that are displayed in the PuzzleView.
 * 
 * @see PuzzleViewA
 */
public class PuzzleTable extends DDMesh implements SolveTester.SolveRequester {
	/**
	 * One history entry, in one of two forms. A cell item has both snapshot fields null: it holds
	 * the start cell r,c, the previous chars old_chs along a row (isHorizontal) or a column, and
	 * the single char new_ch written to all of them. A snapshot item has tableState and/or
	 * tableDef set and r=c=-1. Undo and redo swap a snapshot's contents with the table, so one
	 * item serves both directions.
	 */
	private class UndoItem {
		public int r, c;
		public String old_chs;
		public char new_ch;
		public boolean isHorizontal;
		public String tableState;
		public String tableDef;
		public long time;
		/**
		 * Cell item constructor; leaving both snapshot fields null is what marks it as a cell
		 * item.
		 */
		public UndoItem(int p_r,int p_c,String p_old_chs,char p_new_ch,boolean p_isHorizontal,long p_time) {
			r=p_r; c=p_c; old_chs=p_old_chs; new_ch=p_new_ch; isHorizontal=p_isHorizontal; tableState=null; tableDef=null; time=p_time;
		}
		/**
		 * Rebuilds an item written by saveToNode. A "table" or "def" attribute selects the
		 * snapshot form, and '#' is turned back into newlines. Otherwise r and c are parsed; a
		 * non-numeric value throws NumberFormatException, which setDoBuffer catches. Old and new
		 * values come either from the numeric ov/nv attributes, where 0, 1 and -1 map to '-', '+'
		 * and '?', or from the char attributes o/n/h. An unknown numeric value throws a plain
		 * RuntimeException instead.
		 */
		public UndoItem(Element p_element) throws NumberFormatException {
			if (p_element.hasAttribute("table") || p_element.hasAttribute("def")) {
				r=-1; c=-1; old_chs=""; new_ch='?'; isHorizontal=false;
				tableState=p_element.getAttribute("table").replace("#","\n");
				tableDef=p_element.getAttribute("def").replace("#","\n");
				if (tableDef!=null && tableDef.length()==0) tableDef=null;
				if (tableState!=null && tableState.length()==0) tableState=null;
				// When both attributes are empty, tableState becomes "" so the item keeps the
				// snapshot form; with both fields null it would be treated as a cell item at
				// r=c=-1.
				if (tableDef==null && tableState==null) tableState="";
			} else {
				r=Integer.parseInt(p_element.getAttribute("r"));
				c=Integer.parseInt(p_element.getAttribute("c"));
				if (p_element.hasAttribute("ov")) {
					String s=p_element.getAttribute("ov");
					if (s.equals("0")) old_chs="-";
					else if (s.equals("1")) old_chs="+";
					else if (s.equals("-1")) old_chs="?";
					else throw new RuntimeException("UndoItem old_val unhandled:"+s);
					// The numeric form stores a single cell, so its direction does not matter.
					isHorizontal=false;
				} else {
					old_chs=p_element.getAttribute("o");
					isHorizontal=M.strEq(p_element.getAttribute("h"),"1");
				}
				if (p_element.hasAttribute("nv")) {
					String s=p_element.getAttribute("nv");
					if (s.equals("0")) new_ch='-';
					else if (s.equals("1")) new_ch='+';
					else if (s.equals("-1")) new_ch='?';
					else throw new RuntimeException("UndoItem new_val unhandled:"+s);
				} else {
					new_ch=p_element.getAttribute("n").charAt(0);
				}
				// characters above 0x80 are repaired to '-' on load
				if (new_ch>(char)128) {
					MT.d(TAG,"UndoItem("+p_element+") new_ch '"+new_ch+"' repaired to '-'");
					new_ch='-';
				}
				// A cell item stored at r=c=-1 gets an empty snapshot state, which sends it down
				// the swap path instead of indexing cell -1.
				tableState=null; tableDef=null; if (r==-1 && c==-1) tableState="";
			}
			// Loaded items get time 0. That places them far behind recent changes for the merge
			// test in setValues and ends the undoMilisec loop when it reaches them.
			time=0;
		}
		/**
		 * Snapshot constructor stamped with the current uptime; a null part means that part is
		 * left as it is on undo.
		 */
		public UndoItem(String p_tableState,String p_tableDef) {
			long now=SystemClock.uptimeMillis();
			r=-1; c=-1; old_chs=""; new_ch='?'; isHorizontal=false;
			tableState=p_tableState;
			tableDef=p_tableDef;
			time=now;
		}
		@Override
		public String toString() {
			return (tableState==null && tableDef==null) ?
				("UndoItem{r:"+r+" c:"+c+" old:"+old_chs+" new:"+new_ch+" time:"+time+"}")
			:	("UndoItem{tableState:"+tableState+" tableDef:"+tableDef+" time:"+time+"}");
		}
		/**
		 * Inverse of the Element constructor. It writes the char form o/n/h, never the numeric
		 * ov/nv form, and turns newlines into '#' so each snapshot fits in one attribute. The T
		 * time is written, but the loader ignores it and uses 0.
		 */
		public void saveToNode(Element p_element) {
			if (tableState==null && tableDef==null) {
				p_element.setAttribute("r",""+r);
				p_element.setAttribute("c",""+c);
				p_element.setAttribute("o",old_chs);
				// h is written only for runs longer than one cell; when it is absent the loader
				// reads isHorizontal as false, which is harmless for a single cell.
				if (old_chs.length()>1 && isHorizontal) p_element.setAttribute("h","1");
				p_element.setAttribute("n",""+new_ch);
			} else {
				if (tableState!=null) p_element.setAttribute("table",tableState.replace("\n","#"));
				if (tableDef!=null) p_element.setAttribute("def",tableDef.replace("\n","#"));
			}
			p_element.setAttribute("T",""+time);
		}
	}
	public PuzzleLogic getLogic() {
		return logic;
	}
	/** use setPuzzle() to set this up! */
	public PuzzleLogic logic;
	/** use setPuzzle() to set this up! */
	private PuzzleTableExtension extension;
	/**
	 * Switches between editing and playing. It changes the unset char that setPuzzleState uses
	 * ('-' instead of '?'), requests a solve test after every change, and enables the move,
	 * palette and rule paint modes.
	 */
	public boolean editMode;
	/** tells if the table has no more '?' cells */
	public boolean logicIsComplete;
	/** tells if the complete table is solved */
	public boolean logicIsSolved;
	/** 1: verify requested, 2: no problems found, 3: problems marked */
	public int verifyReady;
	/** 1: solve requested, 2: solve results are being applied */
	public int solveReady;
	public boolean safeReplace;
	/**
	 * Created lazily by requestTest and dropped by initTester, so the next request after
	 * initTester starts a new tester thread.
	 */
	private SolveTester solveTester;
	/**
	 * UI-side copy of the solve results, filled by copyFinishedSolveTestResults and read by draw
	 * and eraseVerifyProblems.
	 */
	public SolveTester.SolveTest uiThreadSolveTestResults;
	/**
	 * Tester-side results, written in testerThread__onSolveTestUpdate under the SolveTester.class
	 * lock.
	 */
	private SolveTester.SolveTest testerThreadSolveTestResults;
	/**
	 * The def and state strings last sent to the tester. They are compared by reference (==) with
	 * the results' strings, so results from an older request are never taken as current.
	 */
	private String requestedTestPuzzleDef;
	private String requestedTestPuzzleState;
	private Bitmap questionMarkBitmap;
	private Bitmap questionMarkBigBitmap;
	private Bitmap hardMarkBitmap;
	private Bitmap mismatchMarkBitmap;
	/**
	 * Newest item first: addFirst pushes and removeFirst pops, and saving preserves that order.
	 */
	private LinkedList<UndoItem> undoBuffer;
	private LinkedList<UndoItem> redoBuffer;
	/**
	 * Uptime in ms of each cell's last highlighted change; 0 means no highlight. It can be larger
	 * than the table, see resetLastChangeTime.
	 */
	private long [][] lastChangeTime;
	/**
	 * A new cell run merges with the newest undo item only if that item is younger than this many
	 * ms.
	 */
	private static long UNDO_MERGE_TIME=6000;
	/**
	 * Pixel rectangle of the cell area, set by updateLayout after the extension reserves room for
	 * headers.
	 */
	public float gridWidth,gridHeight;
	/**
	 * iconZoom runs from 0 to 1 and scales the cell thumbnail drawn left of and above the grid;
	 * draw animates it.
	 */
	public float gridX,gridY,iconZoom;
	private RectF tmpRectF=new RectF();
	private Rect tmpRect=new Rect();
	/**
	 * Created on the first valid touch. It may be handed over to zoomAreaToucher when a multitouch
	 * starts, and a fresh one is made then.
	 */
	private MSingleToucher logicToucher=null;
	private MSingleToucher zoomAreaToucher=new MSingleToucher("MatyiDDM.ft");

	/** paint mode of the '+' color */
	public static final String defaultPaintMode=PuzzleLogic.getPaintMode('+');

	/** paint mode that cycles the value of the clicked cell */
	public static final String cyclePaintMode=PuzzleLogic.getPaintMode('?');
	/**
	 * Set to 0 whenever setUndoBuffer runs.
	 */
	public static long lastCleanupTime=-1;
	private final static long FADE_TIME=4000;
	private final static long HIGHLIGHT_TIME=2000;
	private final static long JUPEE_DELAY=200;
	private final static long JUPEEIN_TIME=300;
	private final static long JUPEEOUT_TIME=600;
	/**
	 * Touches arriving within 600 ms of this resume time are ignored by touch.
	 */
	public long lastResumeUptimeMilis=0;
	
	/**
	 * Char painted by the current drag. 'Z' marks a drag that started outside the grid and blocks
	 * painting for it.
	 */
	public char dragPaintColor;

	public MControl.Droplist paintCtrl;
	private float lastRotate;
	protected int textSizeSP;
	private PuzzleViewA parentView;
	public float tableWidth,tableHeight;
	/**
	 * Relative cell sizes that sum to 1; gridColPos and gridRowPos hold their running sums, with
	 * one extra entry that ends at the far edge.
	 */
	double [] gridColWidth;
	double [] gridRowHeight;
	public float [] gridColPos; // change only by call of updateGrid()
	public float [] gridRowPos; // change only by call of updateGrid()
	/**
	 * Fractional cell indices the zoom centres on, clamped by setFocus and updateGrid.
	 */
	double focusCol,focusRow;
	int maxIconScale;
	int minIconScale;
	boolean prevZoomable;
	
	/**
	 * Maps focusCol to pixels with uniform spacing and +0.5 for the cell centre. For example, with
	 * 10 columns, focusCol 4, gridWidth 500 and gridX 20, the result is 4.5/10*500+20 = 245. The
	 * touch code subtracts the same 0.5 when it goes back from pixels to a focus.
	 */
	float getZoomAreaX() {
		return (float)((focusCol+0.5)/(gridColPos.length-1)*gridWidth+gridX);
	}
	float getZoomAreaY() {
		return (float)((focusRow+0.5)/(gridRowPos.length-1)*gridHeight+gridY);
	}
	/** set zoom slider value from the zoomArea radius */
	void setZoomAreaR(float p_R,boolean p_isRelease) {
		// Inverse of getZoomAreaR: v = valueRange*R*3/min(gridWidth,gridHeight). For example, with
		// range 1 on a 600x900 grid, R=100 gives 0.5. The value is clamped into the slider range.
		// On release, a value in the lowest fifth snaps to minValue, which getColumnRate treats as
		// no zoom.
		MControl.Slider zoomCtrl=parentView.zoomCtrl;
		float v=zoomCtrl.valueRange*p_R*3/Math.min(gridWidth,gridHeight);
		if (v<zoomCtrl.minValue) v=zoomCtrl.minValue;
		else if (p_isRelease && v<zoomCtrl.minValue+zoomCtrl.valueRange/5) v=zoomCtrl.minValue;
		else if (v>zoomCtrl.minValue+zoomCtrl.valueRange) v=zoomCtrl.minValue+zoomCtrl.valueRange;
		zoomCtrl.value=v;
	}
	/** get zoomArea radius from the zoom slider value */
	float getZoomAreaR() {
		// For example, a 600x900 grid with value 0.5 and range 1 gives 600/3*0.5 = 100 px, so the
		// largest ring has a radius of a third of the shorter side.
		return Math.min(gridWidth,gridHeight)/3*parentView.zoomCtrl.value/parentView.zoomCtrl.valueRange;
	}


	float getTextSizeSP() {
		return textSizeSP;
	}
	/**
	 * Layout first, so the new font and header sizes fix gridWidth and gridHeight before
	 * updateGrid and the redraw use them.
	 */
	public void setTextSizeSP(int p_textSizeSP) {
		this.textSizeSP=p_textSizeSP;
		parentView.updateLayout();
		updateGrid();
		parentView.invalidate();
	}
	
	/**
	 * Writes the view settings that setLookout reads back with the same attribute names.
	 */
	void getLookout(Element p_lookout) {
		p_lookout.setAttribute("textSize",""+textSizeSP);
		p_lookout.setAttribute("zoomRate",""+parentView.zoomCtrl.value);
		p_lookout.setAttribute("focusCol",""+focusCol);
		p_lookout.setAttribute("focusRow",""+focusRow);
	}
	/**
	 * Missing attributes fall back to text size 28, the minimum zoom and focus 0,0. updateGrid
	 * needs the logic's row and column counts, so it runs only once a puzzle is set.
	 */
	public void setLookout(Element p_lookout) {
		// This must match getLookout
		textSizeSP=M.getAttributeInt(p_lookout,"textSize",28);
		parentView.zoomCtrl.value=M.getAttributeFloat(p_lookout,"zoomRate",parentView.zoomCtrl.minValue);
		focusCol=M.getAttributeFloat(p_lookout,"focusCol",0);
		focusRow=M.getAttributeFloat(p_lookout,"focusRow",0);
		parentView.updateLayout();
		if (logic != null) updateGrid();
		parentView.updateButtons();
	}
	
	
	// puzzle specific:
	static int getMinTextSizeSP() {	return (int)(10);}
	static int getMaxTextSizeSP() {	return (int)(60);}
	/**
	 * False while there is no valid logic, so the text size control can be hidden without a
	 * puzzle.
	 */
	public boolean usesTextSize() {
		return logic != null && logic.valid ? logic.usesTextSize() : false;
	}
	
	private Paint centerTextPaint;
	private Paint leftTextPaint;
	private Paint straightHelperPaint;
	private Paint straightBorderPaint;
	private Paint straightMainTextPaint;
	private Paint straightSubTextPaint;

	private boolean playJupeeSound=false;
	/**
	 * Uptime at which the solved animation started. The value 1 makes the next draw see an elapsed
	 * time far past the animation length, so it ends the animation and resets the zoom.
	 */
	private long jupeeMillis; // 0: no animation, 1: reset on next draw
	private Paint zoomAreaPaint,jupeeBGPaint,jupeeFGPaint;
	private float zoomAreaTouchDistance,zoomAreaTouchAngle,zoomAreaTouchZoom;

	/**
	 * parentView is assigned first because initPaint decodes bitmaps through its context. logic,
	 * extension and the undo lists stay null until setPuzzle and setUndoBuffer run. lastRotate -1
	 * is turned into 0 by the first timeElapsed.
	 */
	public PuzzleTable(PuzzleViewA p_parentView,DDMesh p_parent) {
		super("PuzzleTable");
		this.parentView=p_parentView;
		this.focusCol=0.0;
		this.focusRow=0.0;
		this.textSizeSP=12;
		initPaint();
		initTester();
		lastRotate=-1;
		straightHelper=new StraightHelper(this);
	}
	public void resetJupee() {
		jupeeMillis=0;
		playJupeeSound=false;
	}
	/**
	 * Hiding stores 1 instead of 0, so draw still runs its end-of-animation branch once and resets
	 * zoom and iconZoom.
	 */
	public void showJupee(boolean p_visible) {
		jupeeMillis=p_visible ? SystemClock.uptimeMillis() : 1;
		playJupeeSound=p_visible;
		parentView.requestRedraw(0);
	}
	/**
	 * Called again from setPuzzle whenever the extension object changes, so the new extension can
	 * set up its own paints; the bitmaps are decoded again on each call.
	 */
	void initPaint() {
		gridPaint=new Paint(0);
		GRIDPaint=new Paint(0);
		GRIDPaint.setStrokeWidth(1f);
		fillPaint=new Paint(0);
		fillPaint.setColor(0xFF0000FF);
		highlightPaint=new Paint(0);
		unsetPaint=new Paint(0);
		unsetPaint.setColor(0xFFFFa0a0);
		badsolveIconPaint=new Paint();
		badsolveIconPaint.setColor(0xFFFF0000);
		questionMarkBitmap=MT.decodeResourceBitmap(parentView.context,R.drawable.question_mark,null);
		questionMarkBigBitmap=MT.decodeResourceBitmap(parentView.context,R.drawable.question_mark_big,null);
		hardMarkBitmap=MT.decodeResourceBitmap(parentView.context,R.drawable.hard_mark,null);
		mismatchMarkBitmap=MT.decodeResourceBitmap(parentView.context,R.drawable.mismatch_mark,null);
		zoomAreaPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		zoomAreaPaint.setStyle(Paint.Style.STROKE);
		zoomAreaPaint.setColor(0x40404040);
		jupeeBGPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		jupeeBGPaint.setStyle(Paint.Style.FILL);
		jupeeFGPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		jupeeFGPaint.setStyle(Paint.Style.STROKE);
		centerTextPaint=new Paint(0);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);
		leftTextPaint=new Paint(0);
		leftTextPaint.setTextAlign(Paint.Align.LEFT);
		straightHelperPaint=new Paint(0);
		straightBorderPaint=new Paint(0); straightBorderPaint.setStyle(Paint.Style.STROKE);
		straightMainTextPaint=new Paint(0); straightMainTextPaint.setFakeBoldText(true);
		straightSubTextPaint=new Paint(0); straightSubTextPaint.setFakeBoldText(true);
		if (extension != null) extension.initPaint(0);
	}
	private void updateFont() {
		// Scales the size against a 480 px shorter window side. For example, a 720x1280 window
		// gives f=1.5, so size 28 becomes 42 px. In edit mode or without valid logic the size is
		// capped at 36*f: size 60 would be 90 px but is cut to 54.
		float f=(parentView==null) ? 1 : Math.min(parentView.windowWidth,parentView.windowHeight)/480f;
		float textSizePX=textSizeSP*f;
		if (editMode || logic==null || logic.valid==false) textSizePX=Math.min(textSizePX,36*f);
		centerTextPaint.setTextSize(textSizePX);
		leftTextPaint.setTextSize(textSizePX);
		if (extension != null) extension.updateFont(textSizePX);
	}

	/** initialize after changing logic */
	void initTester() {
		// Replaces both result holders, so results from a previous puzzle cannot match later
		// requests.
		testerThreadSolveTestResults=new SolveTester.SolveTest("testerThread");
		uiThreadSolveTestResults=new SolveTester.SolveTest("uiThread");
		solveTester=null;
	}
	/** starts the tester thread if needed and requests a solve test of the current table */
	private void requestTest(boolean p_editMode, boolean p_solveVerify,boolean p_updateRules) {
		// In edit mode the def is rebuilt from the painted cells (parseTable) and, for JalvaTo,
		// written back into the logic. In play mode the stored def is tested. A state is sent only
		// for Mosaic editing with p_updateRules; otherwise it is null. Both strings stay in the
		// requested fields for the reference checks in draw.
		if (logic == null) {
			MT.d(TAG,"requestTest("+p_editMode+","+p_solveVerify+") logic:"+logic);	
		} else {
			if (p_editMode) {
				requestedTestPuzzleDef=logic.parseTable();
				if (logic instanceof JalvaTo) ((JalvaTo)(logic)).updateTableDef(requestedTestPuzzleDef);
			} else {
				requestedTestPuzzleDef=logic.getTableDef();
			}
			requestedTestPuzzleState=(p_updateRules && p_editMode && logic instanceof MosaicLogic) ?
					logic.getTableState() : null;
			if (solveTester == null) {
				solveTester=new SolveTester(this);
				solveTester.start();
			}
			solveTester.uiThread_requestTest(logic.getPuzzleType(),requestedTestPuzzleDef,requestedTestPuzzleState,null);
		}
	}
	/** called from solveTester thread */
	@Override
	public void testerThread__onSolveTestUpdate(SolveTester.SolveTest p_test) {
		// Runs on the tester thread. It copies under the same lock copyFinishedSolveTestResults
		// uses, then postInvalidate schedules a draw on the UI thread, which picks the results up.
		MT.d(TAG,"testerThread__onSolveTestUpdate()");
		synchronized(SolveTester.class) { // same lock as in copyFinishedSolveTestResults()
		    testerThreadSolveTestResults.synchronize_copyResults(p_test,true);
		}
		parentView.postInvalidate();
	}

	/** undo the changes made in the last p_time milliseconds */
	private void undoMilisec(long p_time) {
		// Pops items newest first while they are younger than p_time. For example, with now=10000
		// and p_time=330, items stamped 9670 or later are undone. Loaded items with time 0 stop
		// the loop.
		long now=SystemClock.uptimeMillis();
		while (!undoBuffer.isEmpty() && undoBuffer.getFirst().time+p_time>=now) {
			undoValue();
		}
	}

	private Paint highlightPaint; // background of recently changed cells
	private Paint unsetPaint;

	/** icon color of wrongly solved cells */
	private Paint badsolveIconPaint; 
	/** table state at the beginning of a move */
	private String moveTableState;

	private Paint fillPaint;

	/** thin grid lines */
	private Paint gridPaint;
	/** thick grid lines at every 5th cell */
	private Paint GRIDPaint;
	
	/** clear change time of all cells */
	public void resetLastChangeTime() {
		// Leaves the old array in place for empty tables. The array is reallocated only when it is
		// too small, so after shrinking it stays larger and the loops clear every slot, not just
		// the table's.
		if (logic.rows<=0 || logic.cols<=0) return;
		if (lastChangeTime == null || lastChangeTime.length<logic.rows || lastChangeTime[0].length<logic.cols) {
			lastChangeTime=M.createLongArray(logic.rows,logic.cols);
		}
		for (int r=0;r<lastChangeTime.length;r++) { for (int c=0;c<lastChangeTime[r].length;c++) {
			lastChangeTime[r][c]=0;
		}}
	}
	/** overrides current puzzle definition */
	private void setPuzzleDef(String p_puzzleDef) {
		// Order matters: the def sets the dimensions, then change times are sized and the paint
		// colour is checked against the new palette. The layout is redone before updateGrid uses
		// the new cell counts.
		logic.setTableDef(p_puzzleDef);
		resetLastChangeTime();
		paintModeUpdate(); // before updatePaintModes():cycleChar
		parentView.updateLayout();
		updatePaintModes(paintCtrl);
		updateGrid();
	}
	/** overrides current table state.
	 * @param p_isUser the change was made by the user */
	private void setPuzzleState(String p_puzzleState,boolean p_isUser) {
		// Cells missing from the state become '-' in edit mode and '?' in play mode. hasRemove is
		// passed as false, so in play mode completion is tested again.
		logic.setTableState(p_puzzleState,editMode?'-':'?');
		resetLastChangeTime();
		logicStateChanged(false,p_isUser,p_isUser);
	}
	public boolean canUndo() { return logic!=null && undoBuffer!=null && !undoBuffer.isEmpty(); }
	public boolean canRedo() { return logic!=null && redoBuffer!=null && !redoBuffer.isEmpty(); }
	/** p_resetUndo restores undo and redo buffers from the puzzle. */
	public void setPuzzle(Puzzle p_puzzle,boolean p_resetUndo) {
		// ensureLogicType and ensureExtension may keep the current objects. Paints and layout are
		// rebuilt only when the extension object changes. A null puzzle just clears logic and
		// extension and leaves the rest as it is. The undo and redo lists are parsed from the
		// puzzle's XML strings under their root elements.
		MT.d(TAG,"setPuzzle("+((p_puzzle==null)?null:p_puzzle.describe())+","+p_resetUndo+")");
		PuzzleTableExtension prevExtension=extension;
		logic=(p_puzzle==null)?null : PuzzleLogic.ensureLogicType(logic,p_puzzle.puzzleType);
		extension=(logic==null)?null : PuzzleLogicAndroid.ensureExtension(logic,extension,this);
		if (prevExtension != extension) {
			initPaint();
			updateLayout();
		}
		if (logic != null) {
			setPuzzleDef(p_puzzle==null?null:p_puzzle.puzzleDef);
			logic.setTableState(p_puzzle==null ? null : p_puzzle.puzzleState,'?');
			resetLastChangeTime();
			if (p_resetUndo) {
				setUndoBuffer(M.getElement(M.parseXMLDoc(p_puzzle==null ? null : p_puzzle.undoBuffer),"UndoBuffer"));
				setRedoBuffer(M.getElement(M.parseXMLDoc(p_puzzle==null ? null : p_puzzle.redoBuffer),"RedoBuffer"));
				parentView.updateButtons();
			}
			parentView.invalidate();
		}
	}
	/** all logic changes call this */
	public void logicStateChanged(boolean p_hasRemove,boolean p_isUser,boolean p_updateRules) {
		// Any change drops an earlier verify result. In edit mode it requests a new test. In play
		// mode a removal ('?') means the table cannot be complete. Otherwise completeness is
		// checked first and solvedness only when complete, and a solve is reported to the view
		// together with p_isUser.
		verifyReady=0;
		if (logic != null && logic.valid) {
			parentView.setShowJupeeButtons(false);
			if (editMode) {
				requestTest(true,false,p_updateRules);
			} else if (p_hasRemove) {
				logicIsComplete=false; logicIsSolved=false;	
			} else {
				logicIsComplete=logic.tableIsComplete();
				if (!logicIsComplete) logicIsSolved=false;
				else {
					logicIsSolved=logic.tableIsSolved(false);
					if (logicIsSolved) parentView.tableSolved(p_isUser);
				}
			}
		} else {
			MT.d(TAG,"logicStateChanged("+p_hasRemove+","+p_isUser+","+p_updateRules+") logic.valid:"+
					(logic==null ? "null" : ""+logic.valid)+" returning.");
		}
	}
	private void setFocus(double p_r,double p_c) {
		// Clamps into the table. For example, with 10 rows, p_r -0.3 becomes 0 and 12.7 becomes 9.
		if (p_r<0) p_r=0; else if (p_r > logic.rows-1) p_r=logic.rows-1;
		if (p_c<0) p_c=0; else if (p_c > logic.cols-1) p_c=logic.cols-1;
		focusCol=p_c; focusRow=p_r;
		updateGrid();
	}
	/** @return true if something was changed. */
	private boolean setValues(int p_r,int p_c,String p_chs,char p_ch,int p_length,boolean p_isHorizontal,boolean p_isUndo) {
		// Writes length cells starting at p_r,p_c, along the row if p_isHorizontal and down the
		// column otherwise; the chars come from p_chs, or p_ch repeated when p_chs is null. Edits
		// are refused while the view shows its jupee buttons, except undo and redo when
		// PuzzleLoaderA.allEnabled is set.
		if (parentView.showJupeeButtons && !(PuzzleLoaderA.allEnabled && p_isUndo)) {
			MT.w(TAG,"setValues("+
					p_r+","+p_c+","+p_chs+","+p_ch+","+p_length+","+p_isHorizontal+","+p_isUndo+
					"): showJupeeButtons:"+parentView.showJupeeButtons);
			return false; 
		}
		int length=(p_chs==null) ? p_length : p_chs.length();
		boolean hasChange=false,hasRemove=false;
		StringBuilder old_chs=new StringBuilder(length); old_chs.setLength(length);
		long now=SystemClock.uptimeMillis();
		boolean isHighlight=false;
		// No bounds check; callers pass runs that lie inside the table.
		for (int r=p_r,c=p_c,i=0;i<length;i++) {
			char old_ch=logic.getChar(r, c);
			char new_ch=(p_chs==null) ? p_ch : p_chs.charAt(i);
			hasChange|=old_ch != new_ch;
			hasRemove|=new_ch=='?';
			old_chs.setCharAt(i,old_ch);
			logic.setChar(r,c,new_ch);
			// During undo and redo the cells are highlighted only when a changed cell was last
			// changed more than 4666 ms ago.
			if (p_isUndo && !isHighlight && hasChange && lastChangeTime[r][c] < now-4666) 
				isHighlight=true;
			if (p_isHorizontal) c++; else r++;
		}
		// The writes were no-ops, so undo lists, change times and state flags are left as they
		// are.
		if (!hasChange) {
			return false;
		}
		// Undo and redo pass p_isUndo, so they neither clear the redo list nor record new items.
		if (!p_isUndo) {
			clearRedoBuffer();
			if (undoBuffer.isEmpty() == false) {
				// The previous item merges only if it is younger than UNDO_MERGE_TIME, is not
				// longer than this run, and is a single cell or runs in the same direction.
				UndoItem tmp=undoBuffer.getFirst();
				// merge with the previous undo item if it is recent and continues this change
				if (tmp != null && tmp.time>now-UNDO_MERGE_TIME && tmp.old_chs.length()<=length && 
						(tmp.old_chs.length()==1 || tmp.isHorizontal==p_isHorizontal)) {
					// Same start cell: the previous item's older chars replace the front of
					// old_chs, so the merged item restores the state from before both changes.
					if (tmp.r==p_r && tmp.c==p_c) {
						old_chs.replace(0,tmp.old_chs.length(),tmp.old_chs);
						undoBuffer.removeFirst();
					} else {
						// The previous run ends on this run's last cell: its chars replace the
						// tail. For example, horizontally, with a previous item at row 2, columns
						// 3-4, and a new run at row 2, columns 1-4, 3+1 equals 1+3, so old_chs
						// positions 2-3 are replaced.
						if (tmp.r+(p_isHorizontal?0:tmp.old_chs.length()-1)==
							(p_isHorizontal?0:length-1)+p_r &&
							tmp.c+(p_isHorizontal?tmp.old_chs.length()-1:0)==
							(p_isHorizontal?length-1:0)+p_c) {
							old_chs.replace(length-tmp.old_chs.length(),length,tmp.old_chs);
							undoBuffer.removeFirst();
						}
					}
				}
			}
			// After a merge the old chars may all equal the new char, for example painting '-'
			// over '+' and then '+' again within 6 s. The net change is then nothing and no item
			// is kept. Only recorded changes get highlighted.
			boolean isEmpty=true;
			for (int i=0;i<old_chs.length();i++) if (old_chs.charAt(i) != p_ch) isEmpty=false;
			if (!isEmpty) {
				undoBuffer.addFirst(new UndoItem(p_r,p_c,old_chs.toString(),p_ch,p_isHorizontal,now));
				isHighlight=true;
			}
		}
		// Cells of an unrecorded change get time 0, which removes any highlight they had.
		int r=p_r,c=p_c; 
		for (int i=0;i<length;i++) {
			lastChangeTime[r][c]=isHighlight ? now : 0;
			if (p_isHorizontal) c++; else r++;
		}
		// hasRemove tells logicStateChanged that a '?' was written; user changes are the non-undo
		// ones.
		logicStateChanged(hasRemove,!p_isUndo,true);
		parentView.updateButtons();
		parentView.invalidate();
		return true;
	}
	/** set value of a single cell by user click */
	private void clickValue(int p_r,int p_c,char p_ch) {
		// lastUsedColor follows only clicks that changed something.
		if (setValues(p_r,p_c,null,p_ch,1,false,false))
			lastUsedColor=p_ch;
	}
	public char lastUsedColor;
	void clearRedoBuffer() {
		while(redoBuffer.isEmpty()==false) redoBuffer.removeFirst();
	}

	/** used in undo and redo to swap the table with the content of the undo item */
	private void swapUndoWithTable(UndoItem p_history) {
		MT.d(TAG,"swapUndoWithTable("+p_history+")");
		// Swaps so the item ends up holding what the table had, and the next undo or redo swaps it
		// back. The def is applied before the state because the state must fit the def's
		// dimensions.
		String tmp_tableState=logic.getTableState();
		if (p_history.tableDef != null) {
			String tmp_tableDef=logic.getTableDef();
			setPuzzleDef(p_history.tableDef);
			p_history.tableDef=tmp_tableDef;
		}
		// Without a stored state the current state, read before any def change, is applied again.
		// That resets change times and re-evaluates the table under the new def.
		if (p_history.tableState != null) {
			setPuzzleState(p_history.tableState,false);
			p_history.tableState=tmp_tableState;
		} else {
			// need setPuzzleState to reset lastChangeTime
			setPuzzleState(tmp_tableState,false);
		}
	}
	public void undoValue() {
		if (logic == null || logic.valid == false) MT.e(TAG,"undoValue() logic is "+logic);
		else {
			if (undoBuffer.isEmpty()) MT.w(TAG,"undoValue() undoBuffer is empty:"+undoBuffer);
			else {
				UndoItem history=undoBuffer.removeFirst();
				if (history.tableState != null || history.tableDef != null) {
					swapUndoWithTable(history);
				} else {
					// p_chs is non-null here, so the 'z' char and the length 0 are not used; the
					// old chars are written back in the item's direction.
					setValues(history.r,history.c,history.old_chs,'z',0,history.isHorizontal,true);
				}
				redoBuffer.addFirst(history);
				parentView.updateButtons();
				parentView.invalidate();
			}
		}
	}
	public void redoValue() {
		if (logic == null || logic.valid == false) MT.e(TAG,"redoValue() logic is "+logic);
		else {
			if (!redoBuffer.isEmpty()) {
				UndoItem history=redoBuffer.removeFirst();
				if (history.tableState != null || history.tableDef != null) {
					swapUndoWithTable(history);
				} else {
					// Redo writes new_ch over as many cells as the item recorded.
					setValues(history.r,history.c,null,history.new_ch,history.old_chs.length(),history.isHorizontal,true);
				}
				undoBuffer.addFirst(history);
				parentView.updateButtons();
				parentView.invalidate();
			}
		}
	}
	public void setUndoBuffer(Element p_doBuffer) {
		// Always starts from an empty list, even for a null element; a failed load in setDoBuffer
		// also leaves it empty.
		undoBuffer=new LinkedList<UndoItem>(); lastCleanupTime=0;
		if (p_doBuffer != null) {
			setDoBuffer(undoBuffer,p_doBuffer);
			parentView.updateButtons(); 
		}
	}
	public void setRedoBuffer(Element p_doBuffer) {
		redoBuffer=new LinkedList<UndoItem>();
		if (p_doBuffer != null) {
			setDoBuffer(redoBuffer,p_doBuffer);
			parentView.updateButtons(); 
		}
	}
	private void setDoBuffer(LinkedList<UndoItem> p_do,Element p_doBuffer) {
		// getElementsByTagName returns matches in document order, and addLast keeps the saved
		// newest-first order.
		NodeList nodeList=p_doBuffer.getElementsByTagName("i");
		for (int i=0;i<nodeList.getLength();i++) {
			Element elem=(Element)(nodeList.item(i));
			try { p_do.addLast(new UndoItem(elem)); } catch(NumberFormatException e) {
				// a single broken node invalidates the whole buffer
				while (!p_do.isEmpty()) p_do.removeFirst();
				MT.e(TAG,"setDoBuffer(): construct UndoItem failed. Node:"+
						M.XMLNode2String(elem));
				e.printStackTrace();
				return;
			}
		}
	}
	private void getDoBuffer(LinkedList<UndoItem> p_do,Document p_document,Element p_doBuffer) {
		// A null list writes no child elements.
		if (p_do != null) for (UndoItem item : p_do) {
			Element element=p_document.createElement("i"); item.saveToNode(element); p_doBuffer.appendChild(element);
		}
	}
	public void getUndoBuffer(Document p_document,Element p_doBuffer) {
		this.getDoBuffer(undoBuffer,p_document,p_doBuffer);
	}
	public void getRedoBuffer(Document p_document,Element p_doBuffer) {
		this.getDoBuffer(redoBuffer,p_document,p_doBuffer);
	}

	private void paintModeUpdate() {
		boolean prevZoomable=isZoomableMode();
		// '*' and '?' are not colours, so they skip the palette check. Any other colour is
		// replaced by the one assertColor accepts, and it becomes lastUsedColor.
		char paintColor=PuzzleLogic.getPaintColor(paintCtrl.getValue());
		if (paintColor != '*' && paintColor != '?') {
			char validColor=logic.assertColor(paintColor);
			if (validColor != paintColor) {
				MT.d(TAG,"paintModeUpdate() validColor:"+validColor+"!=paintColor:"+paintColor+", updating.");
				paintCtrl.setValue(PuzzleLogic.getPaintMode(validColor));
			}
			lastUsedColor=validColor;
		}
		boolean isZ=isZoomableMode();
		// Regrids only when zoomable mode flipped, for example on entering or leaving move mode.
		if (prevZoomable != isZ) updateGrid();
	}

	/** recalculate column and row positions, zoomed around the focus in zoomable mode */
	public void updateGrid() {
		if (logic == null || logic.valid == false) return;
		// The arrays are reallocated only when the counts change. The position arrays have one
		// more entry than there are cells, ending at 1.
		if (gridColWidth == null || gridColWidth.length != logic.cols) {
			gridColWidth=new double[logic.cols];
			gridColPos=new float[logic.cols+1];
		}
		if (gridRowHeight == null || gridRowHeight.length != logic.rows) {
			gridRowHeight=new double[logic.rows];
			gridRowPos=new float[logic.rows+1];
		}
		// Only the upper bound is clamped here; setFocus clamps both ends.
		if (focusCol>(logic.cols-1)) focusCol=logic.cols-1;
		if (focusRow>(logic.rows-1)) focusRow=logic.rows-1;
		// Without zoom every cell gets 1/n. For example, 4 columns give boundaries 0, .25, .5,
		// .75, 1.
		if (!isZoomableMode()) {
			float w=(1.0f)/logic.cols;
			for (int c=0;c<logic.cols;c++) {
				gridColWidth[c]=w;
				gridColPos[c]=c*w;
			}
			gridColPos[logic.cols]=1.0f;
			w=(1.0f)/logic.rows;
			for (int r=0;r<logic.rows;r++) {
				gridRowHeight[r]=w;
				gridRowPos[r]=r*w;
			}
			gridRowPos[logic.rows]=1.0f;
		} else {
			// Weights from getColumnRate are divided by their sum, so the cell sizes add up to 1
			// and the last boundary ends at the grid edge (up to float rounding).
			double sum=0;
			for (int c=0;c<logic.cols;c++) {
				double w=getColumnRate(logic.cols,focusCol,c);
				gridColWidth[c]=w;
				sum+=w;
			}
			double p=0;
			for (int c=0;c<logic.cols;c++) {
				gridColWidth[c]/=sum;
				gridColPos[c]=(float)p;
				p+=gridColWidth[c];
			}
			gridColPos[logic.cols]=(float)p;
			sum=0; p=0;
			for (int r=0;r<logic.rows;r++) {
				double h=getColumnRate(logic.rows,focusRow,r);
				gridRowHeight[r]=h;
				sum+=h;
			}
			for (int r=0;r<logic.rows;r++) {
				gridRowHeight[r]/=sum;
				gridRowPos[r]=(float)p;
				p+=gridRowHeight[r];
			}
			gridRowPos[logic.rows]=(float)p;
		}
		parentView.gridChanged();
		parentView.invalidate();
	}
	// relative size of cell p_i when zoomed around p_focus
	double getColumnRate(double p_n,double p_focus,int p_i) {
		// Weight = 1 + max(0.5, n/10-1)*zoom*(1-d/(n/6)), with the distance d capped at n/6. For
		// example, with 30 cells, focus 15 and zoom 1, the focus cell weighs 3, cell 17 weighs
		// 1+2*0.6 = 2.2, and cells 5 or more away weigh 1.
		final double focus_range=p_n/6;
		double d=Math.abs(p_focus-p_i);
		if (d>focus_range) d=focus_range;
		double zoom=parentView.zoomCtrl.value;
		// At the slider minimum zoom counts as 0, so every weight is 1 and the grid is uniform
		// even if minValue is not 0.
		if (zoom == parentView.zoomCtrl.minValue) zoom=0;
		return 1+Math.max(0.5, p_n/10-1)*zoom*(1-d/focus_range);
	}
	/**
	 * Off while the help button shows and in move mode; otherwise the zoom control must be visible
	 * or the jupee buttons shown.
	 */
	final boolean isZoomableMode() {
		return !parentView.showHelpButton && (parentView.zoomCtrl.isVisible||parentView.showJupeeButtons) && 
				!"move".equals(paintCtrl.getValue());
	}
	/**
	 * The ring also shows while its toucher is captured at minimum zoom, so a pinch can still grow
	 * it.
	 */
	final boolean zoomAreaVisible() {
		Boolean res=parentView.zoomCtrl.value>parentView.zoomCtrl.minValue || zoomAreaToucher.isCaptured();
		return res && isZoomableMode();
	}
	
	/**
	 * Turns lastRotate toward windowRotate at 90 degrees per 600 ms, clamped so it does not
	 * overshoot. For example, 100 ms turns it 15 degrees. It asks for a frame 10 ms later while it
	 * is still turning.
	 */
	@Override
	public long timeElapsed(long p_elapsedMillis) {
		long nextDrawMillis=NEXT_TIME_NEVER;
		if (lastRotate == -1) lastRotate=0.0f;
		if (lastRotate < parentView.windowRotate) {
			lastRotate+=(90*p_elapsedMillis)/600;
			lastRotate=Math.min(lastRotate,parentView.windowRotate);
		}
		if (lastRotate > parentView.windowRotate) {
			lastRotate-=(90*p_elapsedMillis)/600;
			lastRotate=Math.max(lastRotate,parentView.windowRotate);
		}
		if (lastRotate != parentView.windowRotate) nextDrawMillis=10;
		return nextDrawMillis;
	}
	private StraightHelper straightHelper;

	RectF tmpLayoutRect=new RectF();
	String lastPaintMode=defaultPaintMode;
	
	private void copyFinishedSolveTestResults(String p_reason) {
		boolean copyDone;
		synchronized(SolveTester.class) { // see SolveTest.synchronize_copyResults() 
		    // Copies under the same lock the tester thread uses, so a half-written result is not
		    // read.
		    copyDone=uiThreadSolveTestResults.synchronize_copyResults(testerThreadSolveTestResults,false);
		}
		if (copyDone) {
			// In Mosaic editing, a generated def is applied only when the results belong to the
			// latest request, checked by reference.
			if (editMode && logic instanceof MosaicLogic && logic.valid &&
					uiThreadSolveTestResults.valid &&
					uiThreadSolveTestResults.generatedDef != null &&
					uiThreadSolveTestResults.puzzleDef == requestedTestPuzzleDef &&
					uiThreadSolveTestResults.puzzleState == requestedTestPuzzleState
				) ((MosaicLogic)logic).updateTableDef(uiThreadSolveTestResults.generatedDef);
			if (!editMode) MT.d(TAG,"copyFinishedSolveTestResults("+p_reason+") valid:"+uiThreadSolveTestResults.valid
				+" def:"+uiThreadSolveTestResults.puzzleDef
				+" table:"+(uiThreadSolveTestResults.table==null ? null : "["+uiThreadSolveTestResults.table.length+"]["+uiThreadSolveTestResults.table[0].length+"]")
				+" logic:"+logic+(logic==null?"":" rows:"+logic.rows+" cols:"+logic.cols));
			// New results replace those whose problems were marked, so the marks are cleared.
			if (verifyReady == 3) {
				MT.d(TAG,"copyFinishedSolveTestResults("+p_reason+") removing verifyReady:"+verifyReady);
				verifyReady=0;
			}
		}
	}
	
	public void waitDifficultyCalculation(Context p_context) {
		// Blocks the calling thread for up to 1000 ms, sleeping in steps of at most 100 ms and
		// copying results after each sleep. Once the tester reports finished, the remaining wait
		// drops to 50 ms, just enough for the copy. For example, if it finishes after 300 ms, one
		// more 50 ms sleep follows and the loop ends.
		long maxSleepTime=1000;
		if (solveTester==null) {
			MT.d(TAG,"waitDifficultyCalculation() solveTester is null, no difficulty calculation could be running... ");
		} else if (!uiThreadSolveTestResults.completed) {
			MT.d(TAG,"**waitDifficultyCalculation() Difficulty calculation in progress... ");
			new Exception().printStackTrace();
			while (maxSleepTime>0 && (uiThreadSolveTestResults.completed==false)) {
				if (solveTester.solveTest.finished) {
					maxSleepTime=50; // finished, only wait for the results to be copied
				}
				long l=maxSleepTime>100 ? 100 : maxSleepTime;
				maxSleepTime-=l;
				M.sleep(l);
				copyFinishedSolveTestResults("waitDifficultyCalculation(...)");
			}
			MT.d(TAG,"**waitDifficultyCalculation() Difficulty calculation finished:"+uiThreadSolveTestResults.completed);
		}
	}

	@Override
	public void draw(Canvas p_canvas,float p_zpos) {
		// Results reach the UI side here, so each frame sees the newest copy before it decides
		// what to draw.
		copyFinishedSolveTestResults("draw(...)");
		int[][] testResultsTable=null,testResultsHard=null;
		String testResultsText=null;
		if (logic != null && logic.valid) {
			// Results count as stale when invalid, when they come from another request (compared
			// by reference), or when their table is smaller than the logic.
			if (uiThreadSolveTestResults.valid == false || uiThreadSolveTestResults.puzzleDef != requestedTestPuzzleDef ||
				uiThreadSolveTestResults.puzzleState != requestedTestPuzzleState ||
				uiThreadSolveTestResults.table == null || uiThreadSolveTestResults.table.length < logic.rows ||
				uiThreadSolveTestResults.table[0].length < logic.cols) {
				testResultsText=MT.getResourceString(parentView.context,
					R.string.calculatedDifficulty_calculating);
			} else {
				// Verify runs once, when results are finished: every known cell whose bits differ
				// from the solution sets state 3 (marks). With none it is 2, and the toast says
				// whether the tester found no problems, marked some, or could not solve.
				if (verifyReady==1 && uiThreadSolveTestResults.finished) {
					verifyReady=2;
					for (int r=0;r<logic.rows;r++) for (int c=0;c<logic.cols;c++) {
						if (logic.getChar(r,c) != '?' &&
						    uiThreadSolveTestResults.table[r][c] != logic.getBits(r,c)) verifyReady=3; 
					}
					if (verifyReady == 2) Toast.makeText(parentView.activity,
						R.string.puzzleActivity_toast_verifyNoProblems,
						Toast.LENGTH_SHORT).show();
					else if (uiThreadSolveTestResults.completed) Toast.makeText(parentView.activity,
						R.string.puzzleActivity_toast_verifyProblemsMarked,
						Toast.LENGTH_LONG).show();
					else Toast.makeText(parentView.activity,
						R.string.puzzleActivity_toast_verifyCannotSolve,
						Toast.LENGTH_LONG).show();
				}
				// While solving, the tester's table, partial or not, is copied into the cells on
				// every frame, each time with a snapshot undo of the previous state. addTableUndo
				// drops snapshots that equal the new state. When the results are finished, solving
				// stops and the table is evaluated again.
				if (solveReady>0) {
					String undoState=logic.getTableState();
					if (solveReady == 1) solveReady=2;
					for (int r=0;r<logic.rows;r++) for (int c=0;c<logic.cols;c++) {
						logic.setBits(r,c,uiThreadSolveTestResults.table[r][c]);
					}
					if (uiThreadSolveTestResults.completed) Toast.makeText(parentView.activity,
						R.string.puzzleActivity_toast_solveOk,
						Toast.LENGTH_SHORT).show();
					else if (uiThreadSolveTestResults.finished) Toast.makeText(parentView.activity,
						R.string.puzzleActivity_toast_solveCannotSolve,
						Toast.LENGTH_LONG).show();
					if (uiThreadSolveTestResults.finished) {
						solveReady=0;
						logicStateChanged(false,false,true);
					}
					addTableUndo(undoState,null);
				}
				// Question, mismatch and hard marks are drawn only while editing or while verify
				// problems are marked.
				if (editMode || verifyReady==3) {
					testResultsTable=uiThreadSolveTestResults.table;
					testResultsHard=uiThreadSolveTestResults.hard;
				}
				if (!uiThreadSolveTestResults.finished) testResultsText=MT.getResourceString(
					parentView.context,R.string.calculatedDifficulty_calculatingVeryHard);
				else if (!uiThreadSolveTestResults.completed) testResultsText=MT.getResourceString(
					parentView.context,R.string.calculatedDifficulty_cannotSolve);
				else testResultsText=MT.getResourceString(
						parentView.context,
						(uiThreadSolveTestResults.hardsolve>0 ? R.string.calculatedDifficulty_difficultyVeryHard :
							R.string.calculatedDifficulty_difficulty)
					).replace("42", ""+uiThreadSolveTestResults.difficulty)
					.replace("43", ""+uiThreadSolveTestResults.hardsolve);
			}
		} else {
			solveReady=0;
		}
		if (logic != null && logic.valid) {
			long now=SystemClock.uptimeMillis();
			long jupeeElapsed=-1;
			int backgroundRGB=logic.getBackgroundRGB();

			// Mosaic puzzles get thick lines only at the outer border; other puzzles get one every
			// 5th cell.
			int GRIDColModulo=logic instanceof MosaicLogic ? logic.cols : 5;
			int GRIDRowModulo=logic instanceof MosaicLogic ? logic.rows : 5;
			
			// Timeline: 200 ms delay, 300 ms fade-in, then fade-out, with the 900 ms limit
			// measured from the start including the delay. After the delay, f=iconZoom grows
			// linearly. For example, at 350 ms it is (350-200)/300 = 0.5, while buttons show or in
			// edit mode.
			if (jupeeMillis>0) {
				jupeeElapsed=now-jupeeMillis;
				// The sound plays once, on the first frame after the delay; showJupee(false)
				// stores 1, which turns it off.
				if (jupeeMillis>1 && playJupeeSound && jupeeElapsed>=JUPEE_DELAY) {
					playJupeeSound=false;
					if (parentView.enableSound) MT.playSound(R.raw.sound_jupee);
				}
				float f;
				if (jupeeElapsed>=0 && jupeeElapsed<JUPEEIN_TIME+JUPEEOUT_TIME) {
					if (jupeeElapsed <= JUPEE_DELAY) {
						parentView.requestRedraw(JUPEE_DELAY-jupeeElapsed+1);
						jupeeElapsed=-1;
					}
					else jupeeElapsed-=JUPEE_DELAY;
					if (parentView.showJupeeButtons==false && editMode==false) f=0;
					else if (jupeeElapsed < JUPEEIN_TIME) f=(1f*jupeeElapsed)/JUPEEIN_TIME;
					else f=1f;
				} else {
					// Animation over: zoom goes back to the minimum and iconZoom settles at 1 or
					// 0.
					jupeeMillis=0; playJupeeSound=false;
					parentView.zoomCtrl.value=parentView.zoomCtrl.minValue;
					parentView.tableMesh.updateGrid();
					f=(parentView.showJupeeButtons || editMode) ? 1 : 0;
					jupeeElapsed=-1;
				}
				// Layout depends on iconZoom, so it is redone only when the value changes.
				if (iconZoom != f) {
					iconZoom=f;
					updateLayout();
				}
			}

			leftTextPaint.setColor(getBlackColor(backgroundRGB));
			GRIDPaint.setColor(getBlackColor(backgroundRGB));
			gridPaint.setColor(getGrayColor(backgroundRGB));
  
			// Pixels per cell of the thumbnail that fits the corner area. At full iconZoom a
			// fractional scale is floored: 5.4 becomes 5. It is then clamped between iconZoom and
			// maxIconScale*iconZoom, where maxIconScale is at least 2.
			float iconScale=Math.min((gridX-2)/logic.cols,(gridY-2)/logic.rows);
			if (iconZoom>0 && iconScale>FloatMath.floor(iconScale/iconZoom)) {
				iconScale=FloatMath.floor(iconScale/iconZoom);
			}
			int maxIconScale=(int)Math.max(2,Math.min(tableWidth/6/logic.cols,tableHeight/6/logic.rows));
			if (iconScale < iconZoom) iconScale=iconZoom;
			else if (iconScale > maxIconScale*iconZoom) iconScale=maxIconScale*iconZoom;
			// Centres the thumbnail in the gridX by gridY corner, rounded to whole pixels.
			int iconX=(int)((gridX-logic.cols*iconScale)/2+0.5f);
			int iconY=(int)((gridY-logic.rows*iconScale)/2+0.5f);

			// Extra width of the thick lines; cells beside them are shrunk by this much so fills
			// do not cover the line.
			float GRIDOverlap=GRIDPaint.getStrokeWidth()>1 ? GRIDPaint.getStrokeWidth()-1 : 0;

			for (int r=0;r<logic.rows;r++) { for (int c=0;c<logic.cols;c++) {
				long changeMillis=now-lastChangeTime[r][c];
				int highlight;
				// Full highlight for 2000 ms, then a linear fade over 4000 ms. For example, 3000
				// ms after a change the highlight is (6000-3000)*255/4000 = 191. Redraws are
				// requested while it fades.
				if (changeMillis>HIGHLIGHT_TIME+FADE_TIME) highlight=0;
				else if (changeMillis>=HIGHLIGHT_TIME) {
					highlight=(int)((HIGHLIGHT_TIME+FADE_TIME-changeMillis)*255/FADE_TIME);
					parentView.requestRedraw(Math.max(15L,100L));
				} else {
					highlight=255;
					parentView.requestRedraw(HIGHLIGHT_TIME-changeMillis);
				}
				// Cell corners in pixels from the fractional boundaries; these follow the zoom.
				float xm=gridX+gridColPos[c]*gridWidth,ym=gridY+gridRowPos[r]*gridHeight,
					xM=gridX+gridColPos[c+1]*gridWidth,yM=gridY+gridRowPos[r+1]*gridHeight;
				if (highlight>0) {
					int highlightRGB=0xFFffff40;
					highlightPaint.setColor(M.betweenColor(backgroundRGB,highlightRGB,highlight/255f));
					p_canvas.drawRect(xm+0.5f,ym+0.5f,xM-0.5f,yM-0.5f, highlightPaint);
				} 
				char ch=logic.getChar(r,c);
				int logicRGB=logic.getCharRGB(ch);

				// Unknown cells get a question mark in play mode, the big bitmap when an eighth of
				// the cell exceeds 3 px; Mosaic puzzles place it in the right part of the cell.
				if (ch=='?') {
					if (!editMode) {
						float xgap=(xM-xm)/8,ygap=(yM-ym)/8;
						if (logic instanceof MosaicLogic) {
							tmpRectF.left=xm+5*xgap;
							tmpRectF.top=ym+2*ygap;
							tmpRectF.right=xm+8*xgap;
							tmpRectF.bottom=ym+7*ygap;
						} else {
							tmpRectF.left=xm+2*xgap;
							tmpRectF.top=ym+1*ygap;
							tmpRectF.right=xm+6*xgap;
							tmpRectF.bottom=ym+7*ygap;
						}
						// An eighth above 3 px means a cell wider and taller than 24 px.
						if (xgap>3 && ygap>3) {
							p_canvas.drawBitmap(questionMarkBigBitmap, null, tmpRectF, null);
						} else {
							p_canvas.drawBitmap(questionMarkBitmap, null, tmpRectF, null);
						}
					}
				} else if (ch=='-' && highlight<=0) ;
				else {
					// highlighted cells get a larger margin that shrinks while fading
					Paint paint=highlightPaint;
					// Highlighted cells blend the 1.5 px margin toward max(2.5, min(16, cell/8)).
					// For example, a 40 px cell at highlight 255 gets 5 px, and at 128 about
					// (127*1.5+128*5)/255 = 3.3 px.
					float xMargin=1.5f,yMargin=1.5f;
					if (highlight>0) {
						paint.setColor(logicRGB);
						xMargin=((255-highlight)*xMargin + highlight*(Math.max(1f+xMargin,Math.min(16f,(xM-xm)/8))))/255f;
						yMargin=((255-highlight)*yMargin + highlight*(Math.max(1f+yMargin,Math.min(16f,(yM-ym)/8))))/255f;
					}
					else paint.setColor(logicRGB);

					p_canvas.drawRect(xm+xMargin+(c%GRIDColModulo==0 ? GRIDOverlap : 0),ym+yMargin+(r%GRIDRowModulo==0 ? GRIDOverlap : 0),
						xM-xMargin-(c%GRIDColModulo==(GRIDColModulo-1) ? GRIDOverlap : 0),yM-yMargin-(r%GRIDRowModulo==(GRIDRowModulo-1) ? GRIDOverlap : 0),
						paint);
					// The thumbnail appears in edit mode or once every cell is set. When complete
					// but not solved, set cells other than '-' turn red through badsolveIconPaint.
					if (editMode || logicIsComplete) {
						Paint iconPaint;
						if (editMode || logicIsSolved || ch=='-') {
							paint.setColor(logicRGB);
							iconPaint=paint;
						} else
							iconPaint=badsolveIconPaint;
						if (iconScale<=1) p_canvas.drawPoint(iconX+c*iconScale,iconY+r*iconScale,iconPaint);
						else {
							// Up to 2 px per cell there is no gap. Otherwise the gap is a reduced
							// eighth capped at 0.5 px; the rect is shrunk by the rounded-up gap.
							// For example, a 4 px scale gives gap 0.5, so the rect loses 1 px and
							// a second rect with alpha 127 covers the missing half.
							float gap=iconScale<=2?0:(iconScale/8);
							if (gap>1) gap-=(gap-1)/2;
							if (gap>0.5f) gap=0.5f;
							float gapPX=FloatMath.ceil(gap);
							p_canvas.drawRect(iconX+c*iconScale,iconY+r*iconScale,iconX+(c+1)*iconScale-0.2f-gapPX,iconY+(r+1)*iconScale-0.2f-gapPX,iconPaint);
							if (gap != gapPX) {
								// fractional gap is drawn as a translucent edge
								int gapAlpha=(int)(255*(gapPX-gap));
								gapPX-=1;
								paint.setColor(paint.getColor()&0x00FFFFFF|gapAlpha<<24);
								p_canvas.drawRect(iconX+c*iconScale,iconY+r*iconScale,iconX+(c+1)*iconScale-0.2f-gapPX,iconY+(r+1)*iconScale-0.2f-gapPX,iconPaint);
							}
						}
					}
				}
				if (extension != null) extension.drawCell(p_canvas,r,c,xm+1.5f,ym+1.5f,xM-1.5f,yM-1.5f,logicRGB,editMode);
				if (testResultsTable != null) {

					// A result with more than one bit means the cell is undetermined and gets a
					// question mark. The mismatch test reads as (editMode and a different single
					// value) or (verify marks and cell bits not within the result), since && binds
					// tighter than ||.
					int bit=logic.getBits(r,c);
					int test_bit=testResultsTable[r][c];
					if (PuzzleLogic.isSingleBit(test_bit) == false) {
						float xgap=(xM-xm)/8,ygap=(yM-ym)/8;
						tmpRectF.left=xm+4*xgap;
						tmpRectF.top=ym+2*ygap;
						tmpRectF.right=xm+7*xgap;
						tmpRectF.bottom=ym+7*ygap;
						if (xgap>3 && ygap>3) {
							p_canvas.drawBitmap(questionMarkBigBitmap, null, tmpRectF, null);
						} else {
							p_canvas.drawBitmap(questionMarkBitmap, null, tmpRectF, null);
						}
					} else if (editMode && ((PuzzleLogic.isSingleBit(test_bit) ? test_bit : 1) !=
							(PuzzleLogic.isSingleBit(bit) ? bit : 1)) ||
							verifyReady == 3 && (test_bit&bit) != test_bit) {
						float xgap=(xM-xm)/8,ygap=(yM-ym)/8;
						tmpRectF.left=xm+4*xgap;
						tmpRectF.top=ym+3*ygap;
						tmpRectF.right=xm+8*xgap;
						tmpRectF.bottom=ym+7*ygap;
						p_canvas.drawBitmap(mismatchMarkBitmap, null, tmpRectF, null);
					} else if (editMode && testResultsHard[r][c] != 0) {
						float xgap=(xM-xm)/8,ygap=(yM-ym)/8;
						tmpRectF.left=xm+4*xgap;
						tmpRectF.top=ym+3*ygap;
						tmpRectF.right=xm+8*xgap;
						tmpRectF.bottom=ym+7*ygap;
						p_canvas.drawBitmap(hardMarkBitmap, null, tmpRectF, null);
					}
				}
			}}
			// Thin lines skip the thick positions; they start 5 px from the edge so they also
			// cross the header area.
			int rN,cN;

			// thin grid lines
			rN=gridRowPos.length;
			for (int r=0;r<rN;r++) {
				final float y=gridY+gridRowPos[r]*gridHeight;
				if (r%GRIDRowModulo != 0)
					p_canvas.drawLine(5,y,gridX+gridWidth,y,gridPaint);
			}
			cN=gridColPos.length;
			for (int c=0;c<cN;c++) {
				final float x=gridX+gridColPos[c]*gridWidth;
				if (c%GRIDColModulo != 0)
					p_canvas.drawLine(x,5,x,gridY+gridHeight,gridPaint);
			}
			// thick grid lines and headers
			rN=gridRowPos.length;
			float y=0;
			// prevY and y bound the row that just ended, so the extension draws header r-1 between
			// the last two boundaries.
			for (int r=0;r<rN;r++) {
				float prevY=y;
				y=gridY+gridRowPos[r]*gridHeight;
				if (r%GRIDRowModulo==0) {
					if (GRIDPaint.getStrokeWidth()>1) {
						p_canvas.drawLine(5,y,gridX,y,gridPaint);
						p_canvas.drawLine(gridX,y,gridX+gridWidth,y,GRIDPaint);
					} else {
						p_canvas.drawLine(5,y,gridX-5,y,gridPaint);
						p_canvas.drawLine(gridX-5,y,gridX+gridWidth,y,GRIDPaint);
					}
				}
				// Row 0 has no earlier boundary, so headers start once two boundaries are known.
				if (r>0 && extension != null) extension.drawRowHeader(p_canvas,r-1,prevY,y,editMode);
			}
			if (editMode && testResultsText!=null) {
				p_canvas.drawText(testResultsText, gridX+2,gridY-2,leftTextPaint);
			}
			cN=gridColPos.length;
			float x=0;
			for (int c=0;c<cN;c++) {
				float prevX=x;
				x=gridX+gridColPos[c]*gridWidth;
				if (c%GRIDColModulo==0) {
					if (GRIDPaint.getStrokeWidth()>1) {
						p_canvas.drawLine(x,5,x,gridY,gridPaint);
						p_canvas.drawLine(x,gridY,x,gridY+gridHeight,GRIDPaint);
					} else {
						p_canvas.drawLine(x,5,x,gridY-5,gridPaint);
						p_canvas.drawLine(x,gridY-5,x,gridY+gridHeight,GRIDPaint);
					}
				}
				if (c>0 && extension != null) extension.drawColumnHeader(p_canvas,c-1,prevX,x,editMode);
			}
			// visibility fades the whole helper; its alpha is shifted into the top byte of each
			// colour.
			if (straightHelper.isValid() && straightHelper.visibility(now)>0) {
				int alpha=straightHelper.visibility(now)<<24;
				float xm=gridX+gridColPos[straightHelper.getC0()]*gridWidth;
				float ym=gridY+gridRowPos[straightHelper.getR0()]*gridHeight;
				float xM=gridX+gridColPos[straightHelper.getC1()+1]*gridWidth;
				float yM=gridY+gridRowPos[straightHelper.getR1()+1]*gridHeight;
				float margin=0.5f;
				// A '?' line is shown in the '-' colour, with the question mark drawn on top.
				int color=alpha|
						logic.getCharRGB(straightHelper.color=='?' ? '-' : straightHelper.color) & 0x00FFFFFF;
				int r=(color>>16)&0xFF,g=(color>>8)&0xFF,b=(color>>0)&0xFF;
				// Rough brightness: above 96 counts as light and gets black text and border. For
				// example, yellow 255,255,0 gives 85+85 = 170, which is light.
				int bgV=r/3+g/3+b/5;
				int complementerColor;
				{
					int v=bgV>96?0:255;
					complementerColor=(v<<16)+alpha+(v<<8)+(v<<0);
				}
				int borderColor=alpha|straightHelper.getBorderColor(bgV>96 ? 0 : 255,now);
				straightHelperPaint.setColor(color);
				float borderWidth=Math.max(Math.min(xM-xm,yM-ym)/32f,1);
				straightBorderPaint.setStrokeWidth(2f*borderWidth);
				straightBorderPaint.setColor(borderColor);
				if (straightHelper.isActive()) {
					p_canvas.drawRect(xm+margin,ym+margin,xM-margin,yM-margin,straightHelperPaint);
					if (straightHelper.color == '?') {
						tmpRectF.set(xm+margin,ym+margin,xM-margin,yM-margin);
						p_canvas.drawBitmap(questionMarkBigBitmap, null, tmpRectF, null);
					}
					p_canvas.drawRect(xm+margin+borderWidth,ym+margin+borderWidth,xM-margin-borderWidth,yM-margin-borderWidth,straightBorderPaint);
				}

				float lenD=Math.min(gridWidth,gridHeight)/10,lenX,lenY;

				// The length bubble appears once a direction is known. It sits at the finger along
				// the drag axis and at the cells' centre across it, then is shifted 2*lenD up and
				// left.
				boolean hasDirection=(straightHelper.isFixedDirection || Math.abs(straightHelper._len)>0);
				lenX=(hasDirection && straightHelper.isHorizontal) ? straightHelper.lastX : (xM+xm)/2;
				lenY=(hasDirection && !straightHelper.isHorizontal) ? straightHelper.lastY : (yM+ym)/2;
				lenX-=2*lenD;
				lenY-=2*lenD;
				if (hasDirection) {
					// length of the line and, in parentheses, together with the same colored neighbours
					int netLength=Math.abs(straightHelper._len)+1;
					int grossLength=netLength;
					// Counts same-coloured cells beyond both ends. For example, painting '+' over
					// columns 3-5 when columns 1-2 are already '+' gives net 3 and gross 5, shown
					// as "3(5)".
					if (straightHelper.color != '?' && straightHelper.color != '-') {
						r=straightHelper.getR0();
						int c=straightHelper.getC0();
						if (straightHelper.isHorizontal) {
							while (c>0 && logic.getChar(r,c-1)==straightHelper.color) {
								c--;	grossLength++;
							}
							c=straightHelper.getC1();
							while (c<logic.cols-1 && logic.getChar(r,c+1)==straightHelper.color) {
								c++;	grossLength++;
							}
						} else {
							while (r>0 && logic.getChar(r-1,c)==straightHelper.color) {
								r--;	grossLength++;
							}
							r=straightHelper.getR1();
							while (r<logic.rows-1 && logic.getChar(r+1,c)==straightHelper.color) {
								r++;	grossLength++;
							}
						}
					}
					String mainText=""+netLength;
					String subText=(grossLength == netLength) ? "" : "("+grossLength+")";
					straightMainTextPaint.setTextSize(lenD);
					straightSubTextPaint.setTextSize(lenD*0.7f);
					straightMainTextPaint.setColor(complementerColor);
					straightSubTextPaint.setColor(complementerColor);
					straightMainTextPaint.getTextBounds(mainText,0,mainText.length(),tmpRect);
					int mainYOffset=-(tmpRect.top+tmpRect.bottom)/2;
					int mainLeft=tmpRect.left,mainRight=tmpRect.right,mainTop=tmpRect.top,mainBottom=tmpRect.bottom;
					if (subText.length()!=0) {
						straightSubTextPaint.getTextBounds(subText,0,subText.length(),tmpRect);
						tmpRect.left-=(int)(lenD/4);
					} else tmpRect.set(0,0,0,0);
					// The sub text starts right after the main text, a quarter lenD earlier;
					// without sub text its bounds are zero.
					int subXOffset=mainRight-tmpRect.left,subRight=subXOffset+tmpRect.right;
					int subYOffset=-(tmpRect.top+tmpRect.bottom)/2;
					lenX-=(mainLeft+subRight)/2; // center the union of both texts
					// Keeps the bubble 0.2*lenD inside the grid on every side.
					lenX=Math.max(lenX, 0.2f*lenD-mainLeft);
					lenX=Math.min(lenX, gridX+gridWidth-0.2f*lenD-subRight);
					lenY=Math.max(lenY, 0.2f*lenD-mainYOffset-mainTop);
					lenY=Math.min(lenY, gridY+gridHeight-0.2f*lenD-mainYOffset-mainBottom);
					tmpRectF.set(mainLeft+lenX-lenD/2,lenY-lenD,subRight+lenX+lenD/2,lenY+lenD);
					p_canvas.drawOval(tmpRectF,straightHelperPaint);
					p_canvas.drawOval(tmpRectF,straightBorderPaint);
					p_canvas.drawText(mainText,lenX,mainYOffset+lenY,straightMainTextPaint);
					p_canvas.drawText(subText,subXOffset+lenX,subYOffset+lenY,straightSubTextPaint);
					parentView.requestRedraw(25);
				}
			}
			
			if (jupeeElapsed >= 0) {
				// The radius grows with the whole phase toward 0.6 of the shorter table side;
				// jupeeElapsed has the delay subtracted here.
				float R=Math.min(tableWidth,tableHeight)*0.6f;
				float jupeePhase=jupeeElapsed/(float)(JUPEEIN_TIME+JUPEEOUT_TIME);
				R*=jupeePhase;
				int alpha=192;
				float newZoomValue;
				// During fade-in the zoom falls linearly from the top of the range to the minimum.
				// During fade-out the alpha drops from 192 toward 0. The zoom is only ever lowered
				// here.
				if (jupeeElapsed <= JUPEEIN_TIME) {
					parentView.requestRedraw(20);
					newZoomValue=parentView.zoomCtrl.minValue+
							parentView.zoomCtrl.valueRange*(JUPEEIN_TIME-jupeeElapsed)/JUPEEIN_TIME;
				} else {
					parentView.requestRedraw(Math.max(JUPEEOUT_TIME/alpha, 20));
					alpha*=(JUPEEIN_TIME+JUPEEOUT_TIME-jupeeElapsed)/(float)JUPEEOUT_TIME;
					newZoomValue=parentView.zoomCtrl.minValue;
				}
				if (parentView.zoomCtrl.value > newZoomValue) {
					parentView.zoomCtrl.value=(newZoomValue);
					parentView.tableMesh.updateGrid();
				}
				jupeeBGPaint.setColor((alpha<<24)|0xffff00);
				jupeeFGPaint.setColor((alpha<<24)|0x404040);
				jupeeFGPaint.setStrokeWidth(0.1f*R);
				float centerX=xpos+tableWidth/2,centerY=ypos+tableHeight/2;
				p_canvas.drawCircle(centerX,centerY,1.1f*R,jupeeBGPaint);
				p_canvas.drawCircle(centerX,centerY,R,jupeeFGPaint);
				p_canvas.drawCircle(centerX-0.4f*R,centerY-0.4f*R,0.1f*R,jupeeFGPaint);
				p_canvas.drawCircle(centerX+0.4f*R,centerY-0.4f*R,0.1f*R,jupeeFGPaint);
				// Replaces the clip with the lower half, so the last circle draws only as a smile;
				// the zoom ring below resets the clip.
				p_canvas.clipRect(0,centerY,xpos+tableWidth,ypos+tableHeight,Region.Op.REPLACE);
				p_canvas.drawCircle(centerX,centerY,0.7f*R,jupeeFGPaint);
			}
		} else {
			// The message is drawn only when a logic exists but is invalid.
			if (logic != null)
			  p_canvas.drawText(MT.getResourceString(parentView.context,
					logic == null ? R.string.puzzlelTable_noTableLoaded : R.string.puzzlelTable_invalidTable),
			    tableWidth/2,tableHeight/2,centerTextPaint);
		}
		if (logic != null && logic.valid && zoomAreaVisible()) {
			float R=getZoomAreaR();
			int backgroundRGB=logic.getBackgroundRGB();
			// The ring's stroke is a quarter of its radius, so touches from 0.825R outward start
			// on the stroke.
			zoomAreaPaint.setStrokeWidth(0.25f*R);
			int blackV=PuzzleTable.getBlackV(backgroundRGB);
			blackV=(blackV<128) ? 32 : 255;
			zoomAreaPaint.setColor(0x40000000+(blackV<<16)+(blackV<<8)+(blackV<<0));
			p_canvas.clipRect(0,0,tableWidth,tableHeight,Region.Op.REPLACE);
			p_canvas.drawCircle(getZoomAreaX(),getZoomAreaY(),R,zoomAreaPaint);
		}
	}
	
	public static int getGrayColor(int p_color) {
		int r=(p_color>>16) & 0xFF;
		int g=(p_color>>8)&0xff;
		int b=(p_color>>0)&0xff;
		int v=getBlackV(p_color);
		// Mixes each channel 2:1 with the black-or-white value. For example, a white background
		// gives v=0 and each channel (510+0)/3 = 170, so the result is 0xFFAAAAAA.
		r=(r*2+v)/3; g=(g*2+v)/3; b=(b*2+v)/3;
		return 0xFF000000|(r<<16)+(g<<8)+(b<<0);
	}
	/** @return black if p_color is light, white if it is dark. */
	public static int getBlackColor(int p_color) {
		int v=getBlackV(p_color);
		return 0xFF<<24|(v<<16)+(v<<8)+(v<<0);
	}
	/** @return 0x0 if p_color is light, 0xFF if it is dark. */
	public static int getBlackV(int p_color) {
		int r=(p_color>> 16)&0xFF,g=(p_color>>8)&0xFF,b=(p_color>>0)&0xFF;
		// weighted brightness of the color
		r*=11;g*=13;b*=6;
		// For example, white gives sqrt(2805²+3315²+1530²) ≈ 4604, which is light, so 0. Pure blue
		// gives 1530, which is dark, so 0xFF. Pure green gives 3315, which is light.
		return (int)(Math.sqrt(r*r+g*g+b*b)>2200 ? 0/*white*/ : 0xFF);
	}
	public void addTableUndoForce(String p_tableState,String p_tableDef) {
		MT.d(TAG,"addTableUndoForce("+p_tableState+","+p_tableDef+")");
		// Both parts go through M.strEq before an item is added; addTableUndo below additionally
		// drops parts equal to the current table.
		if (M.strEq(p_tableState,"","")==false || M.strEq(p_tableDef,"","")==false) {
			addUndoItem(new UndoItem(p_tableState,p_tableDef));
			parentView.updateButtons();
		}
	}
	public void addTableUndo(String p_tableState,String p_tableDef) {
		MT.d(TAG,"addTableUndo("+(p_tableState==null ? null : "...")+","+(p_tableDef==null ? null : "...")+")");
		// p_tableState is dereferenced, so callers pass a state. Nulling the parts that equal the
		// table turns a no-op operation into no item.
		if (p_tableState.equals(logic.getTableState())) p_tableState=null;
		if (p_tableDef != null && p_tableDef.equals(logic.getTableDef())) p_tableDef=null;
		if (M.strEq(p_tableState,"","")==false || M.strEq(p_tableDef,"","")==false) {
			addUndoItem(new UndoItem(p_tableState,p_tableDef));
			parentView.updateButtons();
		}
	}
	private void addUndoItem(UndoItem p_undoItem) {
		undoBuffer.addFirst(p_undoItem);
		// Keeps at most max(cols*2*rows, 200) items, dropping the oldest from the tail. For
		// example, 20x15 allows 600 and 5x5 allows 200. Any new item clears the redo list.
		for (int s=undoBuffer.size()-Math.max(logic.cols*2*logic.rows,200); --s >= 0;) {
			undoBuffer.removeLast();
		}
		clearRedoBuffer();
	}
	
	/**
	 * Play mode only. Sets the verify request that draw completes when the tester's results for
	 * the stored def are finished.
	 */
	protected void verifyLogic() {
		MT.d(TAG,"verifyLogic() logic:"+(logic==null ? "null" : ""+logic.valid)+" editMode:"+editMode);	
		if (logic != null && logic.valid && !editMode) {
			verifyReady=1;
			solveReady=0;
			requestTest(false,true,false);
		}
	}
	/**
	 * Sets the solve request that draw applies, frame by frame, from the tester's results.
	 */
	protected void solveLogic() {
		MT.d(TAG,"solveLogic()");	
		if (logic != null && logic.valid && !editMode) {
			verifyReady=0;
			solveReady=1;
			requestTest(false,false,false);
		}
	}
	/** clears the cells marked by verification */
	void eraseVerifyProblems() {
		int [][] verifyTable=uiThreadSolveTestResults.table;
		MT.d(TAG,"eraseVerifyProblems() verifyReady:"+verifyReady+" table:"+verifyTable);
		if (verifyReady==3) {
			// Results smaller than the table are not used, but the marks are still cleared below.
			if (verifyTable == null || verifyTable.length < logic.rows || verifyTable[0].length < logic.cols) {
				// no usable verify results
			} else {
				String oldTable=logic.getTableState();
				int cnt=0;
				for (int r=0;r<logic.rows;r++) for (int c=0;c<logic.cols;c++) {
					int bit=logic.getBits(r,c);
					// A cell is reset to '?' when its bits are not all within the solution's bits;
					// one snapshot undo covers all of them.
					if ((verifyTable[r][c]&bit) != bit) {
						logic.setChar(r,c,'?'); cnt++;
					}
				}
				if (cnt > 0) {
					logicStateChanged(true,false,false);
					addTableUndo(oldTable,null);
					parentView.invalidate();
				}
			}
			verifyReady=0;
		}
	}
	public void invertLogic() {
		if (logic != null && logic.valid) {
			String oldState=logic.getTableState();
			// The def is saved for colour puzzles too, so undo restores it along with the state.
			String s=logic.isColor() ? logic.getTableDef() : null;
			logic.invert();
			logicStateChanged(false,true,true);
			addTableUndo(oldState,s);
			updatePaintModes(paintCtrl);
		} else MT.d(TAG,"invertLogic() logic is "+logic);
	}
	public void resetLogic() {
		if (logic==null) MT.d(TAG,"resetLogic() logic is "+logic);
		else {
			String oldState=logic.getTableState();
			logic.reset(editMode);
			resetLastChangeTime();
			logicStateChanged(true,true,true);
			addTableUndo(oldState,null);
		}
	}
	public boolean rotateLogic() {
		if (logic==null || logic.valid==false) {
			MT.d(TAG,"rotateLogic() logic is "+logic);	
			return false;
		}
		String oldState=logic.getTableState();
		String oldDef=logic.getTableDef();
		// The rotated state is read before the def changes, while the old dimensions still apply;
		// the def gets swapped cols and rows.
		String state=logic.getRotateState();
		setPuzzleDef(logic.getRotateDef(logic.cols,logic.rows));
		setPuzzleState(state,true);
		addTableUndo(oldState,oldDef);
		return true;
	}
	public boolean resizeLogic(int p_deltaWidth,int p_deltaHeight) {
		if (logic != null && logic.valid) {
			// Deltas count blocks of 5 cells. For example, +1 width asks whether cols+5 fits.
			if (parentView.verifyFreeTableSize(logic.cols+p_deltaWidth*5,logic.rows+p_deltaHeight*5)) {
				String oldState=logic.getTableState();
				String oldDef=logic.getTableDef();
				// getResizeDef first moves the cells that it keeps into the new size, so the state
				// is read after it.
				String def=logic.getResizeDef(p_deltaWidth,p_deltaHeight);
				String state=logic.getTableState();
				setPuzzleDef(def);
				setPuzzleState(state,true);
				addTableUndo(oldState,oldDef);
				return true;
			}
		} else {
			MT.d(TAG,"resizeLogic("+p_deltaWidth+","+p_deltaHeight+") logic is "+logic);
		}
		return false;
	}
	/** @return column index at p_x, -1 left of the grid */
	private int getColByXPos(float p_x) {
		// Returns one less than the first boundary at or after the point. For example, with
		// boundaries 0,.25,.5,.75,1, xp 0.3 gives 1 and exactly .25 gives 0. Past the right edge
		// it returns cols, which callers reject.
		float xp=(p_x-gridX)/gridWidth;
		int c;
		for (c=0;c<gridColPos.length;c++) {
			if (gridColPos[c]>=xp) break;
		}
		return c-1;
	}
	/** @return row index at p_y, -1 above the grid */
	private int getRowByYPos(float p_y) {
		// Same search as getColByXPos on the row boundaries: past the bottom edge it returns rows.
		float yp=(p_y-gridY)/gridHeight;
		int r;
		for (r=0;r<gridRowPos.length;r++) {
			if (gridRowPos[r]>=yp) break;
		}
		return r-1;
	}
	private void zoomAreaTouchBegin(MSingleToucher.MSingleTouch p_newTouch) {
		float dx=p_newTouch.x-getZoomAreaX();
		float dy=p_newTouch.y-getZoomAreaY();
		p_newTouch.userR=FloatMath.sqrt(dx*dx+dy*dy);
		// Stores the finger's distance and angle from the ring centre (atan2 of dx,dy, measured
		// from the y axis), so later moves keep that offset.
		p_newTouch.userA=(float)Math.atan2(dx,dy);
	}
	private Boolean zoomAreaTouch1(MSingleToucher p_toucher,MTouchEvent p_touch) { // true if the zoomArea toucher handles the touch
		Boolean insideAction=false;
		if (p_touch.hasAction()) {
			float x=p_touch.getActionX();
			float y=p_touch.getActionY();
			float dx=x-getZoomAreaX();
			float dy=y-getZoomAreaY();
			double r=FloatMath.sqrt(dx*dx+dy*dy);
			float R=getZoomAreaR();
			Boolean insideTable=x>=0&&x<=tableWidth&&y>=0&&y<=tableHeight;
			// Claims touches at or beyond 82.5% of the radius, with no outer limit, anywhere
			// inside the table; touches nearer the centre go to cell painting.
			insideAction=r>=0.825f*R && insideTable;
		}
		if (p_toucher.handleTouch(p_touch,insideAction)==false) return Boolean.FALSE;
		else return Boolean.TRUE;
	}
	private void zoomAreaTouch2(MSingleToucher p_toucher,Boolean p_create) {
		if (p_create == false) {
			// A newly captured finger gets its offset recorded before any movement is applied.
			MSingleToucher.MSingleTouch newTouch=p_toucher.getNewTouch();
			if (newTouch != null) zoomAreaTouchBegin(newTouch);
		}
		MSingleToucher.MSingleTouch touchA=p_toucher.getMTFirstTouch(),
				touchB=p_toucher.getMTLastTouch();
		if (touchA==null) touchA=p_toucher.getSingleTouch();
		// Starting a zoom from a two-finger touch centres the focus on the fingers' midpoint,
		// converted to a fractional cell with the -0.5 that undoes getZoomAreaX's +0.5.
		if (p_create) {
			float xA=touchA.x,yA=touchA.y;
			float xB=touchB.x,yB=touchB.y;
			float c=(((xA+xB)/2)-gridX)/gridWidth*(gridColPos.length-1);
			float r=(((yA+yB)/2)-gridY)/gridHeight*(gridRowPos.length-1);
			setFocus(r-0.5,c-0.5);
			updateGrid();
			zoomAreaTouchBegin(touchA);
			zoomAreaTouchBegin(touchB);
		}
		if (touchA != null) {
			if (touchB != null && touchB!=touchA) {
				// When the second finger lands, its distance, angle and the current radius become
				// the baseline for later scaling.
				if (touchB != null && touchB.newTouch) {
					float dx=touchA.x-touchB.x,dy=touchA.y-touchB.y;
					zoomAreaTouchDistance=FloatMath.sqrt(dx*dx+dy*dy);
					zoomAreaTouchAngle=(float)Math.atan2(dx,dy);
					zoomAreaTouchZoom=getZoomAreaR();
				} else if (zoomAreaTouchDistance <= 0) MT.e(TAG,"zoomAreaTouch() zoomAreaTouchDistance="+zoomAreaTouchDistance);
				else {
					float dx=touchA.x-touchB.x,dy=touchA.y-touchB.y;
					// The scale is the distance ratio. For example, fingers moving from 100 to 150
					// px apart grow the radius by 1.5.
					float scale=FloatMath.sqrt(dx*dx+dy*dy)/zoomAreaTouchDistance;
					if (scale==0) MT.e(TAG,"zoomAreaTouch() scale="+scale);
					else {
						float angle=(float)Math.atan2(dx,dy)-zoomAreaTouchAngle;
						// The focus is the average of both fingers minus their recorded offsets,
						// rotated by the turn angle and scaled; the ring thus follows the fingers.
						setZoomAreaR(zoomAreaTouchZoom * scale,touchB.newRelease || touchA.newRelease);
						// focus follows the touches, scaled and rotated around their starting points
						float xA=touchA.x-(FloatMath.sin(touchA.userA+angle)*touchA.userR*scale),
							  yA=touchA.y-(FloatMath.cos(touchA.userA+angle)*touchA.userR*scale);
						float xB=touchB.x-(FloatMath.sin(touchB.userA+angle)*touchB.userR*scale),
						      yB=touchB.y-(FloatMath.cos(touchB.userA+angle)*touchB.userR*scale);
						float c=(((xA+xB)/2)-gridX)/gridWidth*(gridColPos.length-1);
						float r=(((yA+yB)/2)-gridY)/gridHeight*(gridRowPos.length-1);
						setFocus(r-0.5,c-0.5);
						updateGrid();
					}
					// When one finger lifts, the remaining one takes its current offset, so the
					// ring does not jump.
					if (touchB.newRelease) zoomAreaTouchBegin(touchA);
					if (touchA.newRelease) zoomAreaTouchBegin(touchB);
				}
			} else {
				// With a single finger the ring is dragged, keeping its offset.
				float c=((touchA.x-(FloatMath.sin(touchA.userA)*touchA.userR))-gridX)/gridWidth*(gridColPos.length-1);
				float r=((touchA.y-(FloatMath.cos(touchA.userA)*touchA.userR))-gridY)/gridHeight*(gridRowPos.length-1);
				setFocus(r-0.5,c-0.5);
				updateGrid();
			}
		}
	}
	/**
	 * Resets the time used to ignore touches right after resume and aborts a straight line in
	 * progress.
	 */
	public void activityResume() {
		lastResumeUptimeMilis=SystemClock.uptimeMillis();
		if (straightHelper != null) straightHelper.abort();
	}
	/**
	 * Straight lines are drawn only for JalvaTo puzzles in play mode, with the option on and no
	 * jupee buttons shown.
	 */
	public boolean isStraightHelperMode() {
		return parentView.enableStraightHelper && logic != null && logic.valid && logic instanceof JalvaTo
				&& !editMode && !parentView.showJupeeButtons;
	}
	
	@Override
	public void touch(MTouchEvent p_touch) {
		// Any touch stops a running solve from being applied further.
		if (solveReady!=0) {
			Toast.makeText(parentView.activity,R.string.puzzleActivity_toast_solveCancelled,Toast.LENGTH_LONG).show();
			solveReady=0;
		}
		// With verify problems marked, a new touch asks about erasing them instead of editing.
		if (verifyReady==3 && p_touch!=null && p_touch.hasDown() && (logicToucher==null || !logicToucher.isCaptured())) {
			parentView.showEraseVerifyMismatchDialog();
		} else if (logic != null && logic.valid) {
			// The ring gets the touch first; the logic toucher still receives it below.
			if (zoomAreaVisible() && zoomAreaTouch1(zoomAreaToucher,p_touch)==true) zoomAreaTouch2(zoomAreaToucher,false);
			if ((logicToucher==null) || (logicToucher==zoomAreaToucher) ) logicToucher=new MSingleToucher("MatyiDDM.tx");
			Boolean insideAction=false;
			if (p_touch.hasAction()) {
				float x=p_touch.getActionX();
				float y=p_touch.getActionY();
				long elapsedSinceLastResume=SystemClock.uptimeMillis()-lastResumeUptimeMilis;
				// Touches within 600 ms of resume are handed on with insideAction false.
				if (elapsedSinceLastResume>600) {
					insideAction=x>=0&&x<=tableWidth&&y>=0&&y<=tableHeight;
				} else {
					MT.d(TAG,"touch() elapsedSinceLastResume:"+elapsedSinceLastResume+" ignoring touch.");
				}
			}
			if (logicToucher.handleTouch(p_touch,insideAction)) {
				if (logicToucher.isMT()) {
					// The first finger may already have painted before the second one landed, so
					// the last 330 ms of changes are undone. An unzoomed table then lets this
					// toucher drive the zoom ring.
					if (logicToucher.isMTNewTouch()) {
						// revert what the first finger painted just before the multitouch
						undoMilisec(330);
						straightHelper.abort();
						if (!zoomAreaVisible() && zoomAreaToucher.isCaptured()==false && isZoomableMode()) {
							zoomAreaToucher=logicToucher;
							zoomAreaTouch2(zoomAreaToucher,true);
						}
					}
				} else {
					MSingleToucher.MSingleTouch stouch=logicToucher.getSingleTouch();
					if (stouch != null) {
						// Move mode records the state when the touch starts.
						if (editMode && paintCtrl.getValue().equals("move")) {
							if (stouch.newTouch) { // remember the table state before the move
								moveTableState=logic.getTableState();
							} else if (stouch.isDrag && moveTableState != null) {
								// Offsets are measured from the touch start in cells, with cols+1
								// units across the grid. For example, a 400 px grid with 19
								// columns and a 50 px drag gives 2.5, truncated to 2. The start
								// state is restored before each transpose, so the shift is
								// absolute, not added up.
								double dc=((stouch.x-stouch.touchX)*(logic.cols+1))/gridWidth;
								double dr=((stouch.y-stouch.touchY)*(logic.rows+1))/gridHeight;
								setPuzzleState(moveTableState,true);
								logic.transposeTable((int)dr,(int)dc);
								parentView.invalidate();
							}
						} else if (paintCtrl.getValue().startsWith("paint:")) {
							// The drag's colour is chosen once, from the first touched cell cycled
							// by the paint mode; 'Z' outside the grid.
							if (stouch.newTouch) { // start dragPainting
								int c=getColByXPos(stouch.x);
								int r=getRowByYPos(stouch.y);
								if (c<0 || c >= logic.cols || r<0 || r >= logic.rows) {
									dragPaintColor='Z';
								} else {
									dragPaintColor=logic.cycleChar(
											logic.getChar(r,c),paintCtrl.getValue(),editMode);
								}
							} else if (stouch.isDrag && dragPaintColor != 'Z') {
								float x0,y0;
								// Each move segment runs from the previous position, or from the
								// touch start on the first drag event.
								if (stouch.newDrag) {
									x0=stouch.touchX; y0=stouch.touchY;
								} else {
									x0=stouch.lastX; y0=stouch.lastY;
								}
								float x1=stouch.x,y1=stouch.y;
								if (isStraightHelperMode()) {
									if (stouch.newDrag) {
										straightHelper.begin(x0,y0,dragPaintColor);
									} else if (straightHelper.isActive()) {
										straightHelper.update(x1,y1);	
									}
								} else if (parentView.showJupeeButtons == false) {
									float f,dy;
									int n;
									// Steps 1 px along the dominant axis and spreads the other
									// axis evenly, visiting n+1 points so no crossed cell is
									// skipped. For example, from (10,10) to (40,20): n=30, f=1,
									// dy=1/3.
									if (Math.abs(x1-x0)>Math.abs(y1-y0)) {
										n=Math.abs((int)(x1-x0));
										f=x1<x0 ? -1 : 1;
										dy=n==0 ? 0 : (y1-y0)/n;
									} else {
										n=Math.abs((int)(y1-y0));
										dy=y1<y0 ? -1 : 1;
										f=n==0 ? 0 : (x1-x0)/n;
									}
									// Painting stops as soon as the table gets solved mid-drag and
									// the jupee buttons appear.
									for (float x=x0,y=y0;n-->=0 && parentView.showJupeeButtons == false;) {
										int c=getColByXPos(x);
										int r=getRowByYPos(y);
										if (c>=0 && c < logic.cols && r>=0 && r < logic.rows) {
											clickValue(r,c,dragPaintColor);
										}
										x+=f; y+=dy;
									}
								}
							}
						}
						// On release a straight line is written as one setValues run, so it is
						// undone as one item. A tap shorter than 1000 ms without drag handles
						// header and cell clicks. A move ends with one snapshot undo, and rule
						// mode toggles a Mosaic rule.
						if (stouch.newRelease) {
							if (stouch.isDrag && straightHelper.isActive()) {
								int r0=straightHelper.getR0(),
										r1=straightHelper.getR1(),
										c0=straightHelper.getC0(),
										c1=straightHelper.getC1(),
										len=(r0==r1? c1-c0 : r1-r0)+1;
								// The run is horizontal when start and end share a row; a single
								// cell counts as horizontal, and len includes both ends.
								if (setValues(r0,c0,null,straightHelper.color,len,r0==r1,false)){
									lastUsedColor=straightHelper.color;
									straightHelper.end(SystemClock.uptimeMillis());
								}
							} else if (stouch.isDrag == false &&
									(stouch.eventTime-stouch.touchEventTime)<1000 && paintCtrl.getValue().startsWith("paint:")) {
								int c=getColByXPos(stouch.x); // -1 means header click
								int r=getRowByYPos(stouch.y);
								// Column -1 means a row header tap and row -1 a column header tap;
								// the extension decides whether anything changed.
								if (c==-1 && r>=0 && r<logic.rows && extension != null) {
									String table=logic.getTableState();
									if (extension.rowClicked(r)) {
										logicStateChanged(false,true,false);
										addTableUndo(table,null);
										parentView.invalidate();
									}
								}
								if (r==-1 && c>=0 && c<logic.cols && extension != null) {
									String table=logic.getTableState();
									if (extension.colClicked(c)) {
										logicStateChanged(false,true,false);
										addTableUndo(table,null);
										parentView.invalidate();
									}
								}
								if (c>=0 && c < logic.cols && r>=0 && r < logic.rows) {
									// Cycle mode computes each tapped cell's next char; other
									// paint modes reuse the colour picked when the touch began.
									if (paintCtrl.getValue().equals(cyclePaintMode)) {
										char new_ch=logic.cycleChar(logic.getChar(r,c), paintCtrl.getValue(),editMode);
										clickValue(r,c,new_ch);
									} else if (dragPaintColor != 'Z') {
										clickValue(r,c,dragPaintColor);
									}
								}
							} else if (editMode && paintCtrl.getValue().equals("move") && moveTableState != null) {
								if (!moveTableState.equals(logic.getTableState())) {
									addTableUndo(moveTableState,null);
									logicStateChanged(false,true,true);
								}
								moveTableState=null;
							} else if (paintCtrl.getValue().equals("rule") && logic instanceof MosaicLogic) {
								MosaicLogic l=(MosaicLogic)logic;
								int c=getColByXPos(stouch.x);
								int r=getRowByYPos(stouch.y);
								if (r>=0 && r<l.rows && c>=0 && c<l.cols) {
									// Toggles between no rule (-1) and the rule parsed from the
									// cell.
									int oldRule=l.ruleRC[r][c];
									int i=oldRule==-1 ? l.parseCell(r,c) : -1;
									l.ruleRC[r][c]=i;
									logicStateChanged(false,true,false);
									parentView.invalidate();
								}
							}
						}
					}
				}
			}
		} else MT.d(TAG,"touch("+p_touch+") logic is "+logic);
	}
	/** called if layout size was or may have been changed */
	@Override
	public void updateLayout() {
		updateFont();
		tmpLayoutRect.left=0; tmpLayoutRect.top=0; tmpLayoutRect.right=tableWidth; tmpLayoutRect.bottom=tableHeight;
		// The extension shrinks the table rectangle to make room for headers and the thumbnail.
		if (extension != null) extension.updateLayout(tmpLayoutRect,iconZoom);
		gridX=tmpLayoutRect.left;
		gridY=tmpLayoutRect.top;
		gridWidth=tmpLayoutRect.width();
		gridHeight=tmpLayoutRect.height();
		// Thick lines become 1.5 px and antialiased only when cells exceed 20 px in both
		// directions.
		if (logic != null && logic.valid && gridWidth/logic.cols>20 && gridHeight/logic.rows>20) {
			GRIDPaint.setStrokeWidth(1.5f);
			GRIDPaint.setAntiAlias(true);
		} else {
			GRIDPaint.setStrokeWidth(1);
			GRIDPaint.setAntiAlias(false);
		}
	}
	public void convertImage(Bitmap p_bitmap,boolean p_updatePalette,boolean p_dither) {
		PuzzleLogicAndroid.convertFromBitmap(logic,p_bitmap,p_updatePalette,p_dither);
		logicStateChanged(true,true,true);
		parentView.updatePaintModes();
	}

	public void updatePaintModes(final MControl.Droplist p_paintCtrl) {
		// Only marks the droplist as needing new states; doUpdatePaintModes builds them.
		p_paintCtrl.updateStatesDirty=true;
	}
	
	/** generates the states of the paint mode droplist */
	public void doUpdatePaintModes(final MControl.Droplist p_paintCtrl,final PuzzleViewA p_puzzleView) {
		if (paintClick == null) paintClick=new Runnable() { @Override public void run() {
			// Built once and reused, so these runnables keep the first droplist and view they were
			// given.
			if (logic == null || logic.valid==false) return;
			String val=paintCtrl.getValue();
			if (val.startsWith("paint:")) {
				lastPaintMode=val;
			}
			paintModeUpdate();
		}};
		if (paletteClick == null) paletteClick=new Runnable() { @Override public void run() {
			if (logic == null || logic.valid==false) return;
			p_paintCtrl.setValue(lastPaintMode);
			paintModeUpdate();
			p_puzzleView.showPaletteEditorDialog();
		}};
		// One state per colour follows; only in edit mode are the palette, move and rule states
		// added.
		p_paintCtrl.clearStates();
		Bitmap paintctrl_color_src=MT.decodeResourceBitmap(parentView.context,
				editMode ? R.drawable.paintctrl_color_edit :
					R.drawable.paintctrl_color_play,
					Bitmap.Config.ARGB_8888);
		if (logic == null || logic.valid==false ||
				logic.colors == null || logic.colors.size()==0) {
			BitmapDrawable paintCtrl_color_dst=generatepaintCtrlColorDrawable(paintctrl_color_src,
					logic != null && logic.valid ? logic.getDefaultColor() : 0);
			p_paintCtrl.addState(defaultPaintMode,paintCtrl_color_dst,"_click",paintClick);
		} else {
			// Starts at '+' and follows cycleChar in cycle mode while it returns letters 'a' to
			// 'z'. For example, a cycle '+', 'a', 'b', '+' yields three states.
			for (char ch = '+'; ; ) {
				BitmapDrawable paintCtrl_color_dst=generatepaintCtrlColorDrawable(paintctrl_color_src,
						logic.getCharRGB(ch));
				p_paintCtrl.addState(PuzzleLogic.getPaintMode(ch),paintCtrl_color_dst,"_click",paintClick);
				ch=logic.cycleChar(ch, cyclePaintMode, false);
				if (ch < 'a' || ch > 'z') break;
			}
			if (editMode) {
				p_paintCtrl.addState("colors",R.drawable.paintctrl_palette,"_click",paletteClick);
			}
		}
		// Each state got its own copy, so the shared template can be released.
		paintctrl_color_src.recycle();
		if (editMode) {
			p_paintCtrl.addState("move",R.drawable.paintctrl_move,"_click",paintClick);
		}
		if (editMode && logic instanceof MosaicLogic) {
			p_paintCtrl.addState("rule",R.drawable.menu_m_rules,"_click",paintClick);
		}
		// Keeps the current selection if it still exists, otherwise falls back to the '+' mode.
		if (paintCtrl.setState(paintCtrl.getValue(),true)==false) paintCtrl.setState(defaultPaintMode,true);
	}
	Runnable paintClick,paletteClick;
	/** copies p_src and colors its marked pixels with p_rgb */
	private BitmapDrawable generatepaintCtrlColorDrawable(Bitmap p_src,int p_rgb) {
		Bitmap bm = p_src.copy(Bitmap.Config.ARGB_8888, true);
		int w=bm.getWidth(),h=bm.getHeight();
		int r=(p_rgb>>16)&0xFF,g=(p_rgb>>8)&0xFF,b=(p_rgb>>0)&0xFF;
		// Colours with channels summing above 660 count as white and are shaded instead of filled
		// flat.
		boolean isWhite=(r+g+b)>660;
		int[] pixels=new int[w*h];
		bm.getPixels(pixels,0,w,0,0,w,h);
		for (int i=0,y=0;y<h;y++) { for (int x=0;x<w;x++) {
			int pix=pixels[i];
			if ((pix&0xc0f0c0)==0xf000) { // marked pixel
				if (isWhite) {
					// White is scaled by the pixel's alpha, at least 160, plus 32, capped at 255.
					// For example, alpha 200 gives 232 per channel. Other colours keep the alpha
					// and take the RGB as is.
					int brightness=Math.min(Math.max(160,(pix>>24)&0xFF)+32,255);
					pixels[i]=(pix&0xFF000000)+
						((r*brightness/255)<<16)+
						((g*brightness/255)<<8)+
						((b*brightness/255)<<0);
				} else {
					pixels[i]=(pix&0xFF000000)+(p_rgb&0x00FFFFFF);
				}
			}
			i++;
		}}
		bm.setPixels(pixels,0,w,0,0,w,h);
		return new BitmapDrawable(bm);
	}
	public int getBackgroundColor() { return logic != null && logic.valid ? logic.getBackgroundRGB() : 0xFFffffff; }
	public void setPaintCtrl(MControl.Droplist p_paintCtrl) {
		this.paintCtrl = p_paintCtrl;
	}

	/** helps drawing straight lines by dragging */
	static class StraightHelper {
		/**
		 * Tracks one straight drag: the start cell _r,_c, a signed length _len along the chosen
		 * axis, and whether the direction is locked. After end() it fades out over
		 * VISIBILITY_TIMEOUT. It becomes invalid as soon as straight helper mode no longer
		 * applies.
		 */
		private static final int MAX_VISIBILITY=224;
		private static final long VISIBILITY_TIMEOUT=500;
		private int _c;
		public int _len;
		private int _r;
		public char color;
		long endMillis;
		public boolean isFixedDirection;
		public boolean isHorizontal;
		public float lastX,lastY;
		private boolean _isValid=false;
		private boolean _isActive=false;
		private PuzzleTable puzzleTable;

		public StraightHelper(PuzzleTable p_puzzleTable) {
			puzzleTable=p_puzzleTable;
		}
		/**
		 * Grey without alpha; the caller ORs in the alpha.
		 */
		public int getBorderColor(int p_blackV,long p_now) {
			int v=p_blackV;
			return (v<<16)+(v<<8)+v;
		}
		public boolean begin(float p_x,float p_y,char p_color) {
			_isValid=false;
			if (puzzleTable.logic != null && puzzleTable.logic.valid) {
				_c=puzzleTable.getColByXPos(p_x);
				_r=puzzleTable.getRowByYPos(p_y);
				// Accepts a start one past the last cell; update drops such a start as invalid.
				if (_c>=0 && _c<=puzzleTable.logic.cols && _r>=0 && _r<=puzzleTable.logic.rows) {
					color=p_color;
					_len=0;
					isHorizontal=true;
					isFixedDirection=false;
					_isValid=true;
					_isActive=true;
					lastX=p_x;
					lastY=p_y;
				}
			}
			return isActive();
		}
		public void update(float p_x,float p_y) {
			if (!isActive()) return;
			// A start outside the cells invalidates the line on its first move.
			if (_c<0 || _c>=puzzleTable.gridColPos.length-1) {
				_isValid=false;
				return;
			}
			if (_r<0 || _r>=puzzleTable.gridRowPos.length-1) {
				_isValid=false;
				return;
			}
			float xLeft=puzzleTable.gridX+puzzleTable.gridColPos[_c]*puzzleTable.gridWidth;
			float xRight=puzzleTable.gridX+puzzleTable.gridColPos[_c+1]*puzzleTable.gridWidth;
			float yTop=puzzleTable.gridY+puzzleTable.gridRowPos[_r]*puzzleTable.gridHeight;
			float yBottom=puzzleTable.gridY+puzzleTable.gridRowPos[_r+1]*puzzleTable.gridHeight;
			float x=(xLeft+xRight)/2;
			float y=(yTop+yBottom)/2;
			float dx=x-p_x;
			float dy=y-p_y;
			boolean horizontal=isHorizontal;
			// Until the direction is locked, the axis with the larger cell difference wins, and a
			// tie keeps the last one.
			if (!isFixedDirection) {
				int c=puzzleTable.getColByXPos(p_x);
				int r=puzzleTable.getRowByYPos(p_y);
				if (Math.abs(_c-c)>Math.abs(_r-r)) horizontal=true;
				else if (Math.abs(_r-r)>Math.abs(_c-c)) horizontal=false;
				// The lock threshold is the smaller of the start cell's size and a sixteenth of
				// the grid. For example, 30 px cells on a 480 px grid give 30 px.
				float cellX=(puzzleTable.gridColPos[_c+1]-puzzleTable.gridColPos[_c])*puzzleTable.gridWidth;
				float cellY=(puzzleTable.gridRowPos[_r+1]-puzzleTable.gridRowPos[_r])*puzzleTable.gridHeight;
				// direction is fixed once the drag leaves the starting cell far enough
				if (Math.abs(dx)>Math.min(cellX,puzzleTable.gridWidth/16)) {
					horizontal=true;
					isFixedDirection=true;
				} else if (Math.abs(dy)>Math.min(cellY,puzzleTable.gridHeight/16)) {
					horizontal=false;
					isFixedDirection=true;
				}
			}
			lastX=p_x;
			lastY=p_y;
			int len;
			// The end cell is clamped to the grid, so dragging beyond the edge stops the line at
			// the border.
			if (horizontal) {
				int c=puzzleTable.getColByXPos(p_x);
				if (c<0) c=0;
				else if (c>puzzleTable.gridColPos.length-2) c=puzzleTable.gridColPos.length-2;
				len=c-_c;
			} else {
				int r=puzzleTable.getRowByYPos(p_y);
				if (r<0) r=0;
				else if (r>puzzleTable.gridRowPos.length-2) r=puzzleTable.gridRowPos.length-2;
				len=r-_r;
			}
			// Redraws only when the length or direction actually changed.
			if (_len != len || isHorizontal != horizontal) {
				_len=len;
				isHorizontal=horizontal;
				puzzleTable.parentView.invalidate();
			}
		}
		public int getR0() {
			// The getters order the run start to end and clamp it. For example, horizontally, _c 5
			// and _len -3 give C0 2 and C1 5.
			int r=_r;
			if (!isHorizontal && _len<0) r+=_len;
			if (r<0) r=0;
			else if (r>puzzleTable.gridRowPos.length-2) r=puzzleTable.gridRowPos.length-2;
			return r;
		}
		public int getC0() {
			int c=_c;
			if (isHorizontal && _len<0) c+=_len;
			if (c<0) c=0;
			else if (c>puzzleTable.gridColPos.length-2) c=puzzleTable.gridColPos.length-2;
			return c;
		}
		public int getR1() {
			int r=_r;
			if (!isHorizontal && _len>0) r+=_len;
			if (r<0) r=0;
			else if (r>=puzzleTable.gridRowPos.length-1) r=puzzleTable.gridRowPos.length-2;
			return r;
		}
		public int getC1() {
			int c=_c;
			if (isHorizontal && _len>0) c+=_len;
			if (c<0) c=0;
			else if (c>=puzzleTable.gridColPos.length-1) c=puzzleTable.gridColPos.length-2;
			return c;
		}
		/**
		 * Keeps the line valid so it can fade; visibility starts counting from p_now.
		 */
		public void end(long p_now) {
			_isActive=false;
			endMillis=p_now;
		}
		public void abort() {
			_isValid=false;
		}
		public boolean isValid() {
			// Leaving straight helper mode, for example by entering edit mode, invalidates the
			// line.
			if (_isValid && !puzzleTable.isStraightHelperMode()) _isValid=false;
			return _isValid;
		}
		public boolean isActive() {
			return isValid() && _isActive;
		}
		/** @return alpha of the helper, fades out after end() */
		public int visibility(long p_now) {
			// 224 while active. After end() it stays full for 250 ms, then fades linearly to 0 at
			// 500 ms and becomes invalid. For example, 375 ms after the end: 224*125/250 = 112.
			int i=0;
			if (_isValid) {
				if (_isActive) i=MAX_VISIBILITY;
				else {
					long remaining=endMillis+VISIBILITY_TIMEOUT-p_now;
					if (remaining>VISIBILITY_TIMEOUT/2) i=MAX_VISIBILITY;
					else if (remaining>0) i=(int)(MAX_VISIBILITY*remaining/(VISIBILITY_TIMEOUT/2));
					else _isValid=false;
				}
			}
			return i;
		}
	}

}
