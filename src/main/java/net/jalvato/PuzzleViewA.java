/*
 * Abstract Android puzzle screen built on MView. It puts a PuzzleTable mesh, an overlay picture
 * and slider, button and droplist controls into one DDWorld, wires their click runnables to table
 * operations, and positions everything in updateLayout according to orientation and which button
 * set is active. Puzzles come from intents, saved bundles or the database into currentPuzzle and
 * reach the table through setPuzzle. askSave decides between a silent save, a save-as dialog or
 * aborting the caller's action. Imports run in the nested ImportPuzzles, which drains a Puzzle
 * array on an AsyncTask and reports back on the UI thread; while importPuzzles is non-null the
 * table and play controls are hidden.
 */
package net.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import eu.cyvevan.matyibase.DDMesh.DDWorld;
import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MControl.Button;
import eu.cyvevan.matyibase.MControl.Droplist;
import eu.cyvevan.matyibase.MControl.MView;
import eu.cyvevan.matyibase.MControl.Picture;
import eu.cyvevan.matyibase.MControl.Slider;
import eu.cyvevan.matyibase.MT;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.jalvato.puzzlepack.PuzzlePack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the menu and all dialogs through the abstract methods; the base keeps puzzle,
 * table and control state in step.
 */
abstract public class PuzzleViewA extends MView
{
	static final String		TAG								= "MatyiPView";

	/**
	 * doInBackground compares massDowngradeAction against these constants with ==, so that field
	 * must be assigned these exact constants for a mass choice to take effect.
	 */
	static final String		MASS_DOWNGRADE_DO_KEEP			= "KEEP";
	static final String		MASS_DOWNGRADE_DO_DOWNGRADE		= "DOWNGRADE";

	/**
	 * Sentinel row id: when processStateFromBundle finds lastOverlayImageRowId equal to this, it
	 * binds the overlay image to the restored puzzle's rowId.
	 */
	static final long		OVERLAY_IMAGE_ROW_ID_CURRENT	= -1342;

	/**
	 * Passed to askSave, which then never shows a save-as dialog and never lets the author prompt
	 * be cancelled.
	 */
	static final int		DIALOG_SAVE_AS_ON_PAUSE			= -1;
	/**
	 * For this id and DIALOG_SAVE_AS_BEFORE_EXIT, askSave waits for the difficulty calculation
	 * before copying the table into the puzzle.
	 */
	static final int		DIALOG_SAVE_AS_OR_RELOAD		= 1002;
	/**
	 * askSaveDone reacts to this id by processing the activity's start intent once the save-as
	 * dialog is done.
	 */
	static final int		DIALOG_SAVE_AS_BEFORE_INTENT	= 1003;

	/**
	 * askSaveDone reacts to this id by cleaning up and finishing the activity.
	 */
	static final int		DIALOG_SAVE_AS_BEFORE_EXIT		= 1007;

	PuzzleActivityA			puzzleActivityA;

	public PuzzleTable		tableMesh;
	/**
	 * Set by updateLayout after any 90-degree swap; mdraw uses it to decide whether the uncovered
	 * strip lies right of or below the table.
	 */
	private boolean			isLandscape;

	private Picture			pictureCtrl;
	private Button			menuCtrl;
	public Slider			zoomCtrl;
	private Button			undoCtrl;
	private Button			redoCtrl;
	Droplist				paintCtrl;
	private Slider			pictureAlphaCtrl;

	private Button			jupeeCtrl;

	private Button			shareCtrl;
	private Button			sharePaidCtrl;

	private Button			restartCtrl;
	private Button			exitCtrl;

	/**
	 * Selects how parseIntentPuzzlesFromXML assigns puzzle-pack fields and what
	 * ImportPuzzles.processResult does once all puzzles are handled.
	 */
	enum ImportMode
	{
		PUZZLE_XML, PUZZLE_PACK, RESTORE_BACKUP
	}

	protected Puzzle		currentPuzzle;

	/**
	 * When true, every resizeLogic call converts the overlay bitmap into the table again.
	 */
	public boolean			autoConvertImage				= false;
	public boolean			ditherConvertImage				= false;

	/**
	 * Set by beginImport and handed to PuzzleLoaderA.gimmeNextRowId when picking the next puzzle;
	 * handleBack clears it when the view is left.
	 */
	boolean					isImportSource					= false;

	/**
	 * Null means every downgrade found during import stops the import and asks the user.
	 */
	String					massDowngradeAction				= null;

	/**
	 * Path of the overlay image; loadPuzzle drops it when lastOverlayImageRowId belongs to another
	 * puzzle, and -1 in the row id means no image.
	 */
	String					lastOverlayImagePath			= null;
	long					lastOverlayImageRowId			= -1;

	/**
	 * Always white; mdraw fills the area outside the table with it, and during import the whole
	 * background.
	 */
	Paint					bgPaint;

	/**
	 * Uptime of the last back press that showed a warning; handleBack lets a second press within
	 * 5000 ms leave.
	 */
	long					lastBackPressedMilis			= 0;
	/**
	 * Makes the warm-up "not solved" message in handleBack appear at most once.
	 */
	boolean					finishSolveMesssageAlready		= false;

	public boolean			showJupeeButtons;

	/**
	 * Becomes true only when a visible celebration was shown; handleBack uses it to decide whether
	 * to show the warm-up message.
	 */
	boolean					jupeeEver						= false;

	public boolean			showHelpButton;

	public boolean			enableSound						= true;
	public boolean			enableStraightHelper			= true;

	/**
	 * Guards against a repeated celebration; tableSolved, delayedJupee and the solve menu item all
	 * check or set it.
	 */
	protected boolean		alreadyJupee					= false;
	public boolean			alreadyShowMessage;

	/**
	 * Created lazily by tableSolved and reused on later solves.
	 */
	private Runnable		delayedJupeeRunnable			= null;

	/**
	 * Non-null exactly while an import is set up or running; mdraw, updateLayout,
	 * updateControlVisibility and handleBack all switch behaviour on it.
	 */
	ImportPuzzles			importPuzzles;

	/**
	 * Builds every control into the shared world, attaches click runnables, then calls
	 * updatePaintModes and updateLayout; updateLayout returns at once while windowWidth is still 0
	 * or less.
	 */
	public PuzzleViewA(final PuzzleActivityA p_puzzleActivity)
	{
		super(p_puzzleActivity, new DDWorld("PuzzleView"));
		puzzleActivityA = p_puzzleActivity;
		bgPaint = new Paint(0);
		bgPaint.setColor(Color.WHITE);

		tableMesh = new PuzzleTable(this, world);
		tableMesh.addLast(world, 0, 0, 0, 0);

		pictureCtrl = new Picture(this, world, "Picture");
		pictureCtrl.setBgColor(Color.TRANSPARENT);
		// The overlay starts at 30% opacity; pictureAlphaCtrl below takes this as its starting
		// value.
		pictureCtrl.setAlpha(0.3f);

		pictureCtrl.setDrawMode(4, null);

		menuCtrl = new Button(this, world, "Menu");
		// Zoom slider runs from 0.5 to 2 starting at 1; loadPuzzle resets it to its minimum when a
		// solved puzzle opens with the celebration buttons.
		zoomCtrl = new Slider(this, world, "Zoom", 0.5f, 2, 1);
		undoCtrl = new Button(this, world, "Undo");
		redoCtrl = new Button(this, world, "Redo");

		paintCtrl = new Droplist(this, world, "Paint");

		// Opacity slider clamped to 0.2..0.95 so the overlay never fully hides or fully covers the
		// grid.
		pictureAlphaCtrl = new Slider(this, world, "PicAlpha", 0.2f, 0.95f, pictureCtrl.getAlpha());

		jupeeCtrl = new Button(this, world, "Jupee");

		shareCtrl = new Button(this, world, "Share");
		sharePaidCtrl = new Button(this, world, "SharePaid");

		restartCtrl = new Button(this, world, "Restart");
		exitCtrl = new Button(this, world, "Exit");

		{
			// The table keeps a reference to the droplist, and the droplist asks the table to
			// rebuild its paint states through this view whenever they need updating.
			tableMesh.setPaintCtrl(paintCtrl);
			final PuzzleViewA view = this;
			paintCtrl.setUpdateStatesRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					tableMesh.doUpdatePaintModes(paintCtrl, view);
				}
			});
		}
		currentPuzzle = null;

		menuCtrl.addState("menu", R.drawable.options_menu_portrait, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				openMenu(PuzzleViewA.this);
			}
		});
		zoomCtrl.addState("zoom", R.drawable.zoom, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				tableMesh.updateGrid();
			}
		});
		pictureAlphaCtrl.addState("alpha", R.drawable.menu_overlay, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				// Copies the slider value into the overlay alpha, then redraws the grid so the
				// change shows.
				pictureCtrl.setAlpha(pictureAlphaCtrl.value);
				tableMesh.updateGrid();
			}
		});
		undoCtrl.addState("undo", R.drawable.undo, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				tableMesh.undoValue();
			}
		});
		redoCtrl.addState("redo", R.drawable.redo, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				tableMesh.redoValue();
			}
		});

		jupeeCtrl.addState("jupee", R.drawable.jupee, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				// Only when askSave does not abort (no dialog pending, save succeeded) does the
				// next puzzle load; cleanup is requested so running out of puzzles leads to
				// doExit.
				if (!askSave(DIALOG_SAVE_AS_BEFORE_EXIT))
				{
					showNextPuzzleOrFinish(true, isImportSource);
				}
			}
		});

		sharePaidCtrl.addState("share_paid", R.drawable.share_paid, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				MT.messageBox(R.string.messageBox_title_paidPuzzleRestriction, R.string.messageBox_message_paidPuzzleRestriction);
			}
		});

		shareCtrl.addState("share", R.drawable.share, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				// Uses currentPuzzle.rowId; updateControlVisibility enables this button only when
				// a puzzle is loaded and its pack is free.
				PuzzleLoader.sharePuzzleAsTweet(puzzleActivityA, currentPuzzle.rowId, true, null, null);
			}
		});

		restartCtrl.addState("restart", R.drawable.restart, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				showResetPuzzleDialog();
			}
		});

		exitCtrl.addState("exit", R.drawable.exit, "_click", new Runnable()
		{
			@Override
			public void run()
			{
				// Same save gate as the celebration button, but always exits instead of loading
				// another puzzle.
				if (!askSave(DIALOG_SAVE_AS_BEFORE_EXIT))
				{
					puzzleActivityA.doExit();
				}
			}
		});

		updatePaintModes();
		updateLayout();
	}

	abstract protected void openMenu(PuzzleViewA p_puzzleView);

	/**
	 * Without table logic there are no paint modes to show, so the droplist is left as it is.
	 */
	public void updatePaintModes()
	{
		if (tableMesh.logic != null)
		{
			tableMesh.updatePaintModes(paintCtrl);
		}
	}

	/**
	 * A puzzle counts as playable only if both the Puzzle data and the table's logic report valid.
	 */
	boolean puzzleIsValid()
	{
		return currentPuzzle != null && currentPuzzle.puzzleIsValid(false) && tableMesh.logic != null && tableMesh.logic.valid;
	}

	/**
	 * Fills the window with the table's background during play, or white during import; when these
	 * differ, the strip not covered by the table is repainted white, using swapped window
	 * dimensions when windowRotate is 90.
	 */
	@Override
	public void mdraw(Canvas p_canvas)
	{
		int bgColor = importPuzzles == null ? tableMesh.getBackgroundColor() : bgPaint.getColor();
		p_canvas.drawColor(bgColor);
		if (bgColor != bgPaint.getColor())
		{
			if (isLandscape)
				p_canvas.drawRect(tableMesh.tableWidth, 0, windowRotate == 0 ? windowWidth : windowHeight, windowRotate == 0 ? windowHeight : windowWidth, bgPaint);
			else
				p_canvas.drawRect(0, tableMesh.tableHeight, windowRotate == 0 ? windowWidth : windowHeight, windowRotate == 0 ? windowHeight : windowWidth, bgPaint);
		}
		// Controls and table are drawn by the base view after the background so they appear on
		// top.
		super.mdraw(p_canvas);
	}

	/**
	 * Requests a screen orientation, optionally rotates the logical window, reserves a control
	 * column (landscape) or row (portrait), places the controls, gives the rest to the table and
	 * lazily loads the overlay bitmap.
	 */
	@Override
	public void updateLayout()
	{
		// No layout is possible before the view has been measured.
		if (windowWidth <= 0)
			return;

		float xpos = 0;
		float ypos = 0;
		float windowRight = windowWidth;
		float windowBottom = windowHeight;

		PuzzleLogic logic = tableMesh.getLogic();
		// During import only portrait is forced, and only when an ad is visible on a phone;
		// otherwise orientation follows the puzzle's shape.
		if (importPuzzles != null)
		{
			// import puzzles or resume import mode.
			if (puzzleActivityA.getAdVisibility() && !MT.isTablet(context))
				puzzleActivityA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else
		{
			// play
			if (logic != null && logic.valid && logic.cols > logic.rows)
			{
				// Wide puzzles want landscape, except on phones showing ads where portrait is
				// kept.
				if (puzzleActivityA.getAdVisibility() && !MT.isTablet(context))
					puzzleActivityA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					puzzleActivityA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else
			{
				puzzleActivityA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// When the puzzle's shape does not match the window's, the layout works on a rotated
		// window. Example: 20 cols by 10 rows in a 480x800 window gives true != false, so
		// windowRotate becomes 90 and the working area is 800x480.
		if (importPuzzles == null && logic != null && logic.valid && (logic.cols > logic.rows) != (windowRight > windowBottom))
		{
			windowRotate = 90;
			float tmp = windowRight;
			windowRight = windowBottom;
			windowBottom = tmp;
		} else
			windowRotate = 0;

		
		isLandscape = windowRight > windowBottom;
		zoomCtrl.vertical = isLandscape;
		if (isLandscape)
		{
			// Control size is the smaller of a tenth of the width and a sixth of the height; for
			// 800x480 that is min(80, 80) = 80 with a gap of 2.5, and that 80-pixel column is
			// taken from the table's width.
			float ctrlSize = Math.min((windowRight - xpos) / 10.0f, (windowBottom - ypos) / 6.0f);
			float ctrlWidth = ctrlSize;
			float ctrlHeight = ctrlSize;
			float gap = ctrlSize / 32.0f;
			float ctrlY = ypos;
			windowRight -= ctrlWidth;
			if (showJupeeButtons)
			{
				// evenly spaced buttons
				float buttonXSize = 1.0f;
				if (showHelpButton)
					buttonXSize = 1.5f;

				float ypad = (showHelpButton ? 0 : ctrlHeight / 2.0f);
				// The column height, less a half-control pad when there is no help button, is
				// split into 13 slots (16 when PuzzleLoaderA.allEnabled); buttons are centred on
				// slots 2, 5, 8, 11 and 14. Example: height 480, ctrl 80, no help button: (480 -
				// 40) / 13 = 33.8, so the jupee button centres near 67.7.
				float buttonGap = ((windowBottom - ypos) - ypad) / (PuzzleLoaderA.allEnabled ? 16 : 13);
				// Enlarged 1.5x buttons are shifted left by the extra half width so their right
				// edge stays on the window edge.
				float buttonX = windowRight - (buttonXSize - 1.0f) * ctrlWidth;

				jupeeCtrl.xpos = buttonX;
				jupeeCtrl.ypos = 2.0f * buttonGap + ypos - ctrlHeight * buttonXSize / 2.0f;
				jupeeCtrl.xsize = ctrlWidth * buttonXSize;
				jupeeCtrl.ysize = ctrlHeight * buttonXSize;
				shareCtrl.xpos = buttonX;
				shareCtrl.ypos = 5.0f * buttonGap + ypos - ctrlHeight * buttonXSize / 2.0f;
				shareCtrl.xsize = ctrlWidth * buttonXSize;
				shareCtrl.ysize = ctrlHeight * buttonXSize;

				sharePaidCtrl.xpos = buttonX;
				// The free and paid share buttons share one slot; updateControlVisibility shows at
				// most one of them.
				sharePaidCtrl.ypos = 5.0f * buttonGap + ypos - ctrlHeight * buttonXSize / 2.0f;
				sharePaidCtrl.xsize = ctrlWidth * buttonXSize;
				sharePaidCtrl.ysize = ctrlHeight * buttonXSize;

				restartCtrl.xpos = buttonX;
				restartCtrl.ypos = 8.0f * buttonGap + ypos - ctrlHeight / 2.0f;
				restartCtrl.xsize = ctrlWidth * buttonXSize;
				restartCtrl.ysize = ctrlHeight * buttonXSize;
				exitCtrl.xpos = buttonX;
				exitCtrl.ypos = 11.0f * buttonGap + ypos - ctrlHeight * buttonXSize / 2.0f;
				exitCtrl.xsize = ctrlWidth * buttonXSize;
				exitCtrl.ysize = ctrlHeight * buttonXSize;

				undoCtrl.xpos = buttonX;
				undoCtrl.ypos = 14.0f * buttonGap + ypos - ctrlHeight * buttonXSize / 2.0f;
				undoCtrl.xsize = ctrlWidth;
				undoCtrl.ysize = ctrlHeight;
			} else if (!showHelpButton)
			{
				// column of buttons at the right
				paintCtrl.xpos = windowRight;
				paintCtrl.ypos = ctrlY;
				paintCtrl.xsize = ctrlWidth;
				paintCtrl.ysize = ctrlHeight;
				// The droplist opens to the left of this x so its list does not cover the control
				// column.
				paintCtrl.setDropLeftArea(windowRight);
				ctrlY += ctrlHeight + gap;
				redoCtrl.xpos = windowRight;
				redoCtrl.ypos = ctrlY;
				redoCtrl.xsize = ctrlWidth;
				redoCtrl.ysize = ctrlHeight;
				ctrlY += ctrlHeight + gap;
				undoCtrl.xpos = windowRight;
				undoCtrl.ypos = ctrlY;
				undoCtrl.xsize = ctrlWidth;
				undoCtrl.ysize = ctrlHeight;
				ctrlY += ctrlHeight;
				zoomCtrl.xpos = windowRight;
				zoomCtrl.ypos = ctrlY;
				zoomCtrl.size = ctrlWidth;
				// Zoom length ends half a control plus a gap above the bottom, which is where the
				// half-height menu button sits.
				zoomCtrl.len = windowBottom - ctrlY - (ctrlWidth / 2f + gap);
				ctrlY += zoomCtrl.len;
			}
			// Menu button is half height and anchored in the bottom-right corner of the column.
			menuCtrl.setStateDrawable("menu", R.drawable.options_menu_landscape);
			menuCtrl.xpos = windowRight;
			menuCtrl.ypos = windowBottom - ctrlHeight / 2f;
			menuCtrl.xsize = ctrlWidth;
			menuCtrl.ysize = ctrlHeight / 2f;
			// With the help button the table reclaims three quarters of the column width;
			// otherwise a one-pixel margin keeps it off the controls.
			if (showHelpButton)
			{
				windowRight += (ctrlWidth * 3) / 4.0f;
			} else
			{
				windowRight -= 1;
			}
		} else
		{
			// Portrait mirror of the landscape sizing: the smaller of a tenth of the height and a
			// sixth of the width, reserved as a bottom row.
			float ctrlSize = Math.min((windowBottom - ypos) / 10.0f, (windowRight - xpos) / 6.0f);
			float ctrlWidth = ctrlSize;
			float ctrlHeight = ctrlSize;
			float gap = ctrlSize / 32.0f;
			float ctrlX = windowRight;
			windowBottom -= ctrlHeight;
			if (showJupeeButtons)
			{
				// evenly spaced buttons
				float buttonXSize = 1.0f;
				if (showHelpButton)
					buttonXSize = 1.5f;

				float xpad = (showHelpButton ? 0 : ctrlWidth / 2.0f);
				
				// Width is split into 13 or 16 slots as in landscape. With allEnabled the buttons
				// start three slots further right, so undo on slot -1 lands on slot 2 and the rest
				// on 5, 8, 11 and 14.
				float buttonGap = ((windowRight - xpos) - xpad) / (PuzzleLoaderA.allEnabled ? 16 : 13);

				float buttonX = xpos + xpad + (PuzzleLoaderA.allEnabled ? 3.0f * buttonGap : 0);
				// Enlarged buttons are raised by their extra height so their bottom stays on the
				// window edge.
				float buttonY = windowBottom - (buttonXSize - 1.0f) * ctrlHeight;
				jupeeCtrl.ypos = buttonY;
				// Order runs right to left compared with landscape: exit on slot 2, restart 5,
				// share 8, jupee 11.
				jupeeCtrl.xpos = 11.0f * buttonGap + buttonX - ctrlWidth * buttonXSize / 2.0f;
				jupeeCtrl.xsize = ctrlWidth * buttonXSize;
				jupeeCtrl.ysize = ctrlHeight * buttonXSize;
				shareCtrl.ypos = buttonY;
				shareCtrl.xpos = 8.0f * buttonGap + buttonX - ctrlWidth * buttonXSize / 2.0f;
				shareCtrl.xsize = ctrlWidth * buttonXSize;
				shareCtrl.ysize = ctrlHeight * buttonXSize;

				sharePaidCtrl.ypos = buttonY;
				sharePaidCtrl.xpos = 8.0f * buttonGap + buttonX - ctrlWidth * buttonXSize / 2.0f;
				sharePaidCtrl.xsize = ctrlWidth * buttonXSize;
				sharePaidCtrl.ysize = ctrlHeight * buttonXSize;

				restartCtrl.ypos = buttonY;
				restartCtrl.xpos = 5.0f * buttonGap + buttonX - ctrlWidth * buttonXSize / 2.0f;
				restartCtrl.xsize = ctrlWidth * buttonXSize;
				restartCtrl.ysize = ctrlHeight * buttonXSize;
				exitCtrl.ypos = buttonY;
				exitCtrl.xpos = 2.0f * buttonGap + buttonX - ctrlWidth * buttonXSize / 2.0f;
				exitCtrl.xsize = ctrlWidth * buttonXSize;
				exitCtrl.ysize = ctrlHeight * buttonXSize;
				undoCtrl.ypos = buttonY;
				undoCtrl.xpos = -1.0f * buttonGap + buttonX - ctrlWidth * buttonXSize / 2.0f;
				undoCtrl.xsize = ctrlWidth;
				undoCtrl.ysize = ctrlHeight;
			} else if (!showHelpButton)
			{
				// row of buttons at the bottom.
				ctrlX -= ctrlWidth;
				paintCtrl.ypos = windowBottom;
				paintCtrl.xpos = ctrlX;
				paintCtrl.xsize = ctrlWidth;
				paintCtrl.ysize = ctrlHeight;
				// The droplist opens upward from the row so its list does not cover the controls.
				paintCtrl.setDropUpArea(windowBottom);
				ctrlX -= ctrlWidth + gap;
				redoCtrl.ypos = windowBottom;
				redoCtrl.xpos = ctrlX;
				redoCtrl.xsize = ctrlWidth;
				redoCtrl.ysize = ctrlHeight;
				ctrlX -= ctrlWidth + gap;
				undoCtrl.ypos = windowBottom;
				undoCtrl.xpos = ctrlX;
				undoCtrl.xsize = ctrlWidth;
				undoCtrl.ysize = ctrlHeight;

				zoomCtrl.ypos = windowBottom;
				zoomCtrl.xpos = ctrlWidth / 2f;
				zoomCtrl.size = ctrlHeight;
				zoomCtrl.len = ctrlX - zoomCtrl.xpos;
			}
			// Half-width menu button in the bottom-left corner, left of the zoom slider's start.
			menuCtrl.setStateDrawable("menu", R.drawable.options_menu_portrait);
			menuCtrl.ypos = windowBottom;
			menuCtrl.xpos = 0;
			menuCtrl.xsize = ctrlWidth / 2f;
			menuCtrl.ysize = ctrlHeight;

			if (showHelpButton)
			{
				// As in landscape, the help button lets the table reclaim three quarters of the
				// reserved row.
				windowBottom += (ctrlHeight * 3) / 4.0f;
			} else
			{
				windowBottom -= 1;
			}
		}

		MT.d(TAG, "updateLayout() windowW:" + windowWidth + " h:" + windowHeight + " x:" + xpos + ".." + windowRight + " y:" + ypos + ".." + windowBottom
			+ " rotate:" + windowRotate + " landscape:" + isLandscape);

		{
			// The table gets what is left after control space was taken, in the possibly rotated
			// coordinates.
			tableMesh.xpos = xpos;
			tableMesh.ypos = ypos;
			tableMesh.tableWidth = windowRight - xpos;
			tableMesh.tableHeight = windowBottom - ypos;

			tableMesh.updateLayout();

			// The overlay bitmap is decoded only when it becomes visible and is not already
			// loaded; cleanupOverlayImage frees it on pause, so it is decoded again here after
			// resume.
			if (isEditPictureVisible())
			{
				if (pictureCtrl.bitmap == null)
				{
					Bitmap overlayImage = null;
					BitmapFactory.Options options;

					try
					{
						// get the dimension as quick as possible
						BitmapFactory.Options justBoundsOptions = new BitmapFactory.Options();
						// A bounds-only decode gives the image size without allocating pixels.
						justBoundsOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(lastOverlayImagePath, justBoundsOptions);

						options = new BitmapFactory.Options();

						// size must be limited to avoid out of memory exception!
						options.inSampleSize = Math.max(justBoundsOptions.outWidth / 320, justBoundsOptions.outHeight / 320);

						overlayImage = BitmapFactory.decodeFile(lastOverlayImagePath, options);
						// A null decode means the file could not be read; cleanupOverlayImage
						// clears the path so later layouts stop trying to load it.
						if (overlayImage == null)
						{
							MT.messageBox(MT.getResourceString(context, R.string.messageBox_title_cannotOpenImage), MT.getResourceString(
								context, R.string.messageBox_message_cannotOpenImageFileNotFound)
								+ lastOverlayImagePath);
							cleanupOverlayImage();
						}
					} catch (OutOfMemoryError e)
					{
						cleanupOverlayImage();
						MT.messageBox(R.string.messageBox_title_cannotOpenImage, R.string.messageBox_message_cannotOpenImageOutOfMemory);
						e.printStackTrace();
					}

					// Set even when null so the picture control holds no stale bitmap.
					pictureCtrl.setBitmap(overlayImage);
				}
				// The opacity slider shares the zoom slider's slot: zoom is halved in thickness
				// and the opacity slider placed beside it across the slider's axis.
				pictureAlphaCtrl.vertical = zoomCtrl.vertical;
				pictureAlphaCtrl.len = zoomCtrl.len;
				pictureAlphaCtrl.size = zoomCtrl.size = zoomCtrl.size * 0.5f;
				pictureAlphaCtrl.xpos = zoomCtrl.xpos;
				pictureAlphaCtrl.ypos = zoomCtrl.ypos;
				if (pictureAlphaCtrl.vertical)
					pictureAlphaCtrl.xpos += zoomCtrl.size;
				else
					pictureAlphaCtrl.ypos += zoomCtrl.size;
				updatePictureCtrlLayout();
			}
		}
	}

	/**
	 * Aligns the overlay picture with the table's grid rectangle and sets customAspect to cell
	 * width over cell height; example: a 300x200 grid of 30 cols and 10 rows gives 10 / 20 = 0.5.
	 */
	private void updatePictureCtrlLayout()
	{
		PuzzleLogic logic = tableMesh.getLogic();
		pictureCtrl.xpos = tableMesh.gridX;
		pictureCtrl.ypos = tableMesh.gridY;
		pictureCtrl.xsize = tableMesh.gridWidth;
		pictureCtrl.ysize = tableMesh.gridHeight;
		float customAspect = 1;
		if (logic != null && logic.valid)
		{
			float gridRatioW = tableMesh.gridWidth / tableMesh.logic.cols;
			float gridRatioH = tableMesh.gridHeight / tableMesh.logic.rows;
			customAspect = gridRatioW / gridRatioH;
		}
		pictureCtrl.customAspect = customAspect;
		pictureCtrl.updateLayout();
	}

	public void updatePictureLayout()
	{
	}

	/**
	 * Undo and redo follow the table's buffers; the paint droplist is always enabled here.
	 */
	public void updateButtons()
	{
		undoCtrl.setEnabled(tableMesh.canUndo());
		redoCtrl.setEnabled(tableMesh.canRedo());
		paintCtrl.setEnabled(true);
	}

	public String getPaintMode()
	{
		String paintMode = paintCtrl.getUserState();
		return paintMode;
	}

	/**
	 * Paint modes depend on the puzzle's logic, so they are refreshed after each puzzle change.
	 */
	public void setPuzzle(Puzzle p_puzzle, boolean p_resetUndo)
	{
		tableMesh.setPuzzle(p_puzzle, p_resetUndo);
		updatePaintModes();
	}

	/**
	 * Shows the already saved version on the table by temporarily swapping the saved state and
	 * definition in, then puts the incoming values back on the Puzzle so the dialog's choice can
	 * still use either.
	 */
	public void askToDowngrade(Puzzle p_puzzle)
	{
		currentPuzzle = p_puzzle;
		String tmpState = currentPuzzle.puzzleState;
		String tmpDef = currentPuzzle.puzzleDef;
		currentPuzzle.puzzleState = currentPuzzle.savedPuzzleState;
		currentPuzzle.puzzleDef = currentPuzzle.savedPuzzleDef;
		setPuzzle(currentPuzzle, true);
		currentPuzzle.puzzleState = tmpState;
		currentPuzzle.puzzleDef = tmpDef;
		showUseDowngradedOrBetterSavedDialog();
	}

	/**
	 * Re-reads the puzzle from the database by rowId and reverts it to its saved state; if the
	 * read fails the previous puzzle object stays current.
	 */
	public void discardChanges(Context p_context)
	{
		Puzzle prevPuzzle = currentPuzzle;
		currentPuzzle = new Puzzle();
		if (currentPuzzle.readFrom(p_context, prevPuzzle.rowId))
		{
			currentPuzzle.revertToSaved(p_context);
			setPuzzle(currentPuzzle, true);
			tableMesh.logicStateChanged(false, false, false);
			puzzleActivityA.saveSharedPreferences();
		} else
		{
			MT.messageBox("Failed to read puzzle", "Puzzle.readFrom(DB," + currentPuzzle.rowId + ") failed.");
			currentPuzzle = prevPuzzle;
		}
	}

	/**
	 * The overlay is only shown while editing outside import mode, with no help button and a known
	 * image path.
	 */
	boolean isEditPictureVisible()
	{
		return !showHelpButton && importPuzzles == null && tableMesh.editMode && lastOverlayImagePath != null;
	}

	/**
	 * Play controls appear only when neither help nor celebration buttons are shown and no import
	 * is running. Undo stays visible with allEnabled so it can join the celebration buttons, and
	 * the free and paid share buttons are mutually exclusive.
	 */
	void updateControlVisibility()
	{
		boolean isPlayControlsVisible = !showHelpButton && !showJupeeButtons && importPuzzles == null;
		boolean isJupeeControlVisible = showJupeeButtons && importPuzzles == null;
		boolean isPictureVisible = isEditPictureVisible();

		paintCtrl.setVisible(isPlayControlsVisible);
		undoCtrl.setVisible(isPlayControlsVisible || PuzzleLoaderA.allEnabled);
		redoCtrl.setVisible(isPlayControlsVisible);
		zoomCtrl.setVisible(isPlayControlsVisible);
		menuCtrl.setVisible(!showHelpButton && importPuzzles == null);

		jupeeCtrl.setVisible(isJupeeControlVisible);

		// With no puzzle loaded the puzzle counts as free, so the paid-share button stays hidden.
		boolean isPuzzleFree = currentPuzzle == null || PuzzlePack.isFreePuzzlePack(currentPuzzle.puzzlePack);
		shareCtrl.setVisible(isJupeeControlVisible && !showHelpButton && isPuzzleFree);
		sharePaidCtrl.setVisible(isJupeeControlVisible && !showHelpButton && !isPuzzleFree);
		shareCtrl.setEnabled(currentPuzzle != null && isPuzzleFree);

		restartCtrl.setVisible(isJupeeControlVisible && !showHelpButton);
		exitCtrl.setVisible(isJupeeControlVisible);

		pictureAlphaCtrl.setVisible(isPictureVisible);
		pictureCtrl.setVisible(isPictureVisible);
		tableMesh.isVisible = importPuzzles == null;

		// Table icons are drawn at full size in celebration or edit mode and hidden otherwise.
		if (showJupeeButtons || tableMesh.editMode)
			tableMesh.iconZoom = 1.0f;
		else
			tableMesh.iconZoom = 0.0f;
	}

	/**
	 * Loads the puzzle named by the ROWID extra and sets edit, replay and safeReplace from the
	 * intent; returns true only when the puzzle was read and not rejected by the free table size
	 * check.
	 */
	public boolean loadPuzzle(Context p_context, Intent p_intent)
	{
		boolean success = false;
		long rowId = p_intent.getLongExtra("ROWID", 0);
		tableMesh.editMode = p_intent.getBooleanExtra("editMode", false);

		boolean isReplay = p_intent.getBooleanExtra("replayMode", false);
		tableMesh.safeReplace = p_intent.getBooleanExtra("safeReplace", false);

		currentPuzzle = new Puzzle();
		if (currentPuzzle.readFrom(p_context, rowId))
		{
			// An overlay image tied to a different puzzle is dropped so it is not laid over this
			// one.
			if (lastOverlayImagePath != null && currentPuzzle.rowId != lastOverlayImageRowId)
			{
				MT.d(TAG, "PuzzleView.loadPuzzle(" + p_context + "," + p_intent + ") rowId:" + currentPuzzle.rowId + "<>" + lastOverlayImageRowId + " mismatch, cleaning up overay Image:"
					+ lastOverlayImagePath);
				cleanupOverlayImage();
			}
			setPuzzle(currentPuzzle, true);
			// Editing a table larger than the free limit without the pro flag is refused and the
			// table cleared.
			if (tableMesh.editMode && !verifyFreeTableSize(tableMesh.logic.rows, tableMesh.logic.cols))
			{
				tableMesh.editMode = false;
				setPuzzle(null, true);
			} else
			{
				showHelpButton = p_intent.getBooleanExtra("showHelpButton", false);
				boolean solved = (tableMesh.logic != null && tableMesh.logic.valid && tableMesh.logic.tableIsSolved(false));
				// replay of a solved puzzle: start it over.
				if (solved && isReplay && !tableMesh.editMode && !warnImpossiblePuzzle(currentPuzzle))
				{
					solved = false;
					tableMesh.resetLogic();
				}
				// A solved puzzle outside edit mode opens straight into the celebration buttons,
				// and alreadyJupee stops a second celebration.
				showJupeeButtons = solved && !tableMesh.editMode;
				alreadyJupee = solved;
				if (showJupeeButtons && !tableMesh.editMode && zoomCtrl.value != zoomCtrl.minValue)
				{
					// reset zoom to minimum.
					zoomCtrl.value = zoomCtrl.minValue;
					tableMesh.updateGrid();
				}
				updateControlVisibility();
				tableMesh.logicStateChanged(false, false, false);
				// Edit mode on an incomplete or unsolved table asks how to proceed instead of
				// showing the puzzle message.
				if (tableMesh.editMode && (!tableMesh.logic.tableIsComplete() || !tableMesh.logic.tableIsSolved(false)))
				{
					showEditUnsolvedPuzzleDialog();
				} else
				{
					if (!tableMesh.logicIsSolved && !tableMesh.editMode)
						warnImpossiblePuzzle(currentPuzzle);
					showMessage(false);
				}
				success = true;
			}
		}
		return success;
	}

	public Puzzle getCurrentPuzzle()
	{
		return currentPuzzle;
	}

	/**
	 * Continuation after a save-as dialog, keyed by the dialog id given to askSave; reload needs
	 * no follow-up action.
	 */
	public void askSaveDone(int p_dialog_id)
	{
		MT.d(TAG, "askSaveDone(" + p_dialog_id + ")");
		switch (p_dialog_id)
		{
		case DIALOG_SAVE_AS_OR_RELOAD:
			break;

		case DIALOG_SAVE_AS_BEFORE_INTENT:
			puzzleActivityA.processStartIntent(puzzleActivityA.activityStartIntent);
			break;

		case DIALOG_SAVE_AS_BEFORE_EXIT:
			puzzleActivityA.cleanup();
			puzzleActivityA.finish();
			break;

		default:
			MT.e(TAG, "askSaveDone(" + p_dialog_id + ") unknown dialog.");
			break;
		}
	}

	/**
	 * Returns false for ids it does not know so the caller can handle them.
	 */
	public boolean executeMenuItem(int p_menuId)
	{
		boolean handled = true;
		switch (p_menuId)
		{
		case R.id.menuSaveOrReload:
			askSave(DIALOG_SAVE_AS_OR_RELOAD);
			break;
		case R.id.menuAutoRules:
			// Auto rules apply only in edit mode to valid MosaicLogic tables; logicStateChanged
			// then refreshes the table's derived state.
			if (tableMesh.editMode && tableMesh.logic != null && tableMesh.logic.valid && tableMesh.logic instanceof MosaicLogic)
			{
				((MosaicLogic) tableMesh.logic).generateTriviaRules(true);
				tableMesh.logicStateChanged(false, false, false);
			}
			break;
		case R.id.menuWidthPlus5:
			// The signs select growing or shrinking along one axis; tableMesh.resizeLogic decides
			// the actual size change.
			resizeLogic(1, 0);
			break;
		case R.id.menuHeightPlus5:
			resizeLogic(0, 1);
			break;
		case R.id.menuWidthMinus5:
			resizeLogic(-1, 0);
			break;
		case R.id.menuHeightMinus5:
			resizeLogic(0, -1);
			break;
		case R.id.menuRotateImage:
			tableMesh.rotateLogic();
			invalidate();
			break;
		case R.id.menuOpenOverlayImage:
			puzzleActivityA.launchOverlayImageActivity();
			break;
		case R.id.menuConvertImage:
			// Turning auto-convert on converts at once; turning it off leaves the table as it is.
			autoConvertImage = !autoConvertImage;
			if (autoConvertImage)
			{
				convertImage(false);
			}
			break;
		case R.id.menuInvert:
			tableMesh.invertLogic();
			invalidate();
			break;
		case R.id.menuReset:
			showResetPuzzleDialog();
			break;
		case R.id.menuSetAuthor:
			puzzleActivityA.showSetAuthorDialog();
			break;
		case R.id.menuExit:
			if (!askSave(DIALOG_SAVE_AS_BEFORE_EXIT))
			{
				puzzleActivityA.doExit();
			}
			break;
		case R.id.menuShowMessage:
			showMessage(true);
			break;
		case R.id.menuSetTextSize:
			showTextSizeDialog();
			break;
		case R.id.menuSound:
			enableSound = !enableSound;
			displaySoundState(true);
			break;
		case R.id.menuVerify:
			tableMesh.verifyLogic();
			break;
		case R.id.menuSolve:
			// alreadyJupee is set before solving so a later tableSolved call skips the delayed,
			// visible celebration.
			alreadyJupee = true;
			tableMesh.solveLogic();
			break;
		case R.id.menuToggleStraightHelper:
			enableStraightHelper = !enableStraightHelper;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Import job state: result moves from INIT to RUNNING in process, then to ASK_TO_DOWNGRADE,
	 * FINISHED or CANCELED when the background pass stops; the counters feed calculateResults.
	 */
	static class ImportPuzzles
	{
		public int result = INIT;

		static final int INIT = 0;
		static final int ASK_TO_DOWNGRADE = 1;
		static final int FINISHED = 2;
		static final int CANCELED = 3;
		static final int RUNNING = 4;

		ImportMode importMode;
		Puzzle askPuzzle = null;
		/**
		 * Work list; the background task nulls each slot as it takes it, so a resumed run
		 * continues after the last handled puzzle.
		 */
		Puzzle puzzles[] = null;
		String puzzlePackName;
		String puzzlePackVersion;
		String copyrightNote;
		int upgradedCnt = 0;
		int createdCnt = 0;
		int failedCnt = 0;
		int alreadyCnt = 0;
		int downgradeCnt = 0;
		/**
		 * Number of slots consumed so far, read by the progress display through getProgress.
		 */
		int progressCnt;

		int resultsLines;
		String resultsLog;

		ImportPuzzles(PuzzleViewA p_puzzleView, ImportMode p_importMode, String p_puzzlePackName, String p_puzzlePackVersion, String p_copyrightNote, Puzzle[] p_puzzles)
		{
			puzzleView = p_puzzleView;
			importMode = p_importMode;
			puzzles = p_puzzles;
			puzzlePackName = p_puzzlePackName;
			puzzlePackVersion = p_puzzlePackVersion;
			copyrightNote = p_copyrightNote;
		}

		/**
		 * Starts one background pass; throws if a pass is still running. processResult clears
		 * asyncImport, so process can be called again after a downgrade question is answered.
		 */
		boolean process()
		{
			boolean run = false;
			if (asyncImport != null)
			{
				throw new RuntimeException("process(): AsyncImport already started. asyncImport:" + asyncImport);
			} else
			{
				askPuzzle = null;
				result = RUNNING;
				asyncImport = new AsyncImport();
				asyncImport.execute(this);
				run = true;
			}
			return run;
		}

		public boolean cancelRequest;
		AsyncImport asyncImport;

		/**
		 * Runs on the UI thread from onPostExecute and acts on the result left by the background
		 * pass.
		 */
		public void processResult()
		{
			asyncImport = null;
			switch (result)
			{
			case ASK_TO_DOWNGRADE:
				puzzleView.askToDowngrade(askPuzzle);
				break;

			case FINISHED:
			{
				Intent resultIntent = new Intent("DONE");
				// The result intent carries whichever pack details were given to the import.
				if (puzzleView.importPuzzles.puzzlePackName != null)
					resultIntent.putExtra("puzzlePackName", puzzleView.importPuzzles.puzzlePackName);
				if (puzzleView.importPuzzles.puzzlePackVersion != null)
					resultIntent.putExtra("puzzlePackVersion", puzzleView.importPuzzles.puzzlePackVersion);
				if (puzzleView.importPuzzles.copyrightNote != null)
					resultIntent.putExtra("copyrightNote", puzzleView.importPuzzles.copyrightNote);
				puzzleView.puzzleActivityA.setResult(Activity.RESULT_OK, resultIntent);

				// importPuzzles is cleared before updateImportProgress so the activity sees that
				// import mode has ended.
				puzzleView.importPuzzles = null;
				puzzleView.puzzleActivityA.updateImportProgress();

				switch (importMode)
				{
				case PUZZLE_PACK:
					puzzleView.puzzleActivityA.finish();
					break;

				case PUZZLE_XML:
					// For plain XML imports, when only a toast was shown the next puzzle is opened
					// at once; a dialog defers that to the dialog.
					if (!displayImportResults())
					{
						puzzleView.showNextPuzzleOrFinish(false, puzzleView.isImportSource);
					}
					break;

				case RESTORE_BACKUP:
				{
					File rest = new File(puzzleView.activity.getFilesDir() + "/" + PuzzleSqlHelper.restore_fname);
					MT.d(TAG, "processResult() restore backup finished, removing restore file.");
					// The activity finishes only after the restore file is gone; otherwise
					// restoreFailed is set and the activity stays open with an error.
					if (!rest.delete())
					{
						PuzzleLoaderA.restoreFailed = true;
						MT.e(TAG, "processActivityResult() restore file delete failed:" + rest.getPath());
						MT.messageBox("Cannot purge restore info", "file:" + rest.getPath());
					} else
					{
						PuzzleLoaderA.restoreFailed = false;
						puzzleView.puzzleActivityA.finish();
					}
				}
					break;

				}
			}
				break;

			// Cancel reports RESULT_CANCELED and leaves; puzzles already stored stay stored.
			case CANCELED:
				puzzleView.importPuzzles = null;
				puzzleView.puzzleActivityA.setResult(Activity.RESULT_CANCELED, null);
				puzzleView.puzzleActivityA.finish();
				break;
			}
		}

		class AsyncImport extends AsyncTask<ImportPuzzles, Void, ImportPuzzles>
		{
			@Override
			protected ImportPuzzles doInBackground(ImportPuzzles... p_importPuzzles)
			{
				ImportPuzzles ip = p_importPuzzles[0];

				while (true)
				{
					Puzzle nextPuzzle = null;
					int nextPuzzleIdx = 0;
					if (ip.cancelRequest)
					{
						ip.result = CANCELED;
						return ip;
					}

					try
					{
						// The index is incremented after the slot is taken, so progressCnt is the
						// slot count consumed; the first puzzle at index 0 gives 1.
						for (nextPuzzleIdx = 0; nextPuzzleIdx < ip.puzzles.length && nextPuzzle == null; nextPuzzleIdx++)
						{
							nextPuzzle = puzzles[nextPuzzleIdx];
							if (nextPuzzle != null)
							{
								ip.puzzles[nextPuzzleIdx] = null;
							}
						}
						if (nextPuzzle == null)
						{
							ip.result = FINISHED;
							return ip;
						}

						progressCnt = nextPuzzleIdx;
						puzzleView.backgroundThread_updateImportProgress();

						// Each version code from findPuzzleVersions maps to one outcome: -3 fails,
						// -2 and 1 save and count as created and upgraded, -1 and 0 count as
						// already present, 2 is a downgrade.
						switch (nextPuzzle.findPuzzleVersions(puzzleView.activity.getApplicationContext(), puzzlePackName != null))
						{
						case -3:
							ip.failedCnt++;
							break;
							
						case -2:
							if (nextPuzzle.save(puzzleView.activity.getApplicationContext()))
							{
								PuzzleLoaderA.puzzleCreated(puzzleView.activity.getApplicationContext(), nextPuzzle);
								ip.createdCnt++;
							} else
							{
								ip.failedCnt++;
							}
							break;

						case -1:
							PuzzleLoaderA.puzzleCreated(puzzleView.activity.getApplicationContext(), nextPuzzle);
							ip.alreadyCnt++;
							break;

						// had already this version.
						case 0:
							PuzzleLoaderA.puzzleCreated(puzzleView.activity.getApplicationContext(), nextPuzzle);
							ip.alreadyCnt++;
							break;

						case 1:
							if (nextPuzzle.save(puzzleView.activity.getApplicationContext()))
							{
								PuzzleLoaderA.puzzleCreated(puzzleView.activity.getApplicationContext(), nextPuzzle);
								ip.upgradedCnt++;
							} else
							{
								ip.failedCnt++;
							}
							break;

						// downgrade: ask unless a mass action was chosen.
						case 2:
							// With no mass choice the puzzle is parked in askPuzzle and the pass
							// ends; its slot was already nulled, so the next pass does not see it
							// again.
							if (puzzleView.massDowngradeAction == MASS_DOWNGRADE_DO_KEEP)
							{
								PuzzleLoaderA.puzzleCreated(puzzleView.activity.getApplicationContext(), nextPuzzle);
								ip.alreadyCnt++;
							} else if (puzzleView.massDowngradeAction == MASS_DOWNGRADE_DO_DOWNGRADE)
							{
								if (nextPuzzle.save(puzzleView.activity.getApplicationContext()))
								{
									PuzzleLoaderA.puzzleCreated(puzzleView.activity.getApplicationContext(), nextPuzzle);
									ip.downgradeCnt++;
								} else
								{
									ip.failedCnt++;
								}
							} else
							{
								ip.askPuzzle = nextPuzzle;
								ip.result = ASK_TO_DOWNGRADE;
								return ip;
							}
							break;
						}
					} catch (Exception ex)
					{
						MT.d(TAG, "doInBackground(...) failed to import puzzle");
						ex.printStackTrace();
						ip.failedCnt++;
					}
				}
			}

			@Override
			protected void onPostExecute(ImportPuzzles p_result)
			{
				p_result.processResult();
			}

		}

		public String getImportCaption()
		{
			String importCaption;
			switch (importMode)
			{
			case PUZZLE_XML:
				importCaption = MT.getResourceString(puzzleView.context, R.string.puzzleActivity_import_importingPuzzles);
				break;
			case PUZZLE_PACK:
				// The resource text's "42" token is replaced by the pack name.
				importCaption = MT.getResourceString(puzzleView.context, R.string.puzzleActivity_import_importingPuzzlePack).replace("42", "" + puzzlePackName);
				break;
			case RESTORE_BACKUP:
				importCaption = MT.getResourceString(puzzleView.context, R.string.puzzleActivity_import_restoreBackup);
				break;
			default:
				importCaption = "importMode:" + importMode;
			}
			return importCaption;
		}
		
		public int getCreatedCnt()
		{
			return createdCnt;
		}

		public int getProgress()
		{
			return progressCnt;
		}

		/**
		 * Returns 1 instead of 0 when no array is present so the progress maximum is never zero.
		 */
		public int getProgressMax()
		{
			return puzzles == null ? 1 : puzzles.length;
		}

		private PuzzleViewA puzzleView;

		/**
		 * Builds one line per non-zero counter, using singular texts when exactly one puzzle was
		 * offered and replacing "42" with the count otherwise; an empty report becomes the "no
		 * puzzles found" line. trim drops the trailing newline.
		 */
		public void calculateResults()
		{
			int lineCnt = 0;
			String log = "";
			if (createdCnt > 0)
			{
				log += getCreatedCntDescription() + "\n";
				lineCnt++;
			}

			if (failedCnt > 0)
			{
				if (puzzles.length == 1)
				{
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_failedToSave_single) + "\n";
				} else
				{
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_failedToSave_multiple).replace("42", "" + failedCnt) + "\n";
				}
				lineCnt++;
			}

			if (upgradedCnt > 0)
			{
				if (puzzles.length == 1)
				{
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_upgraded_single) + "\n";
				} else
				{
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_upgraded_multiple).replace("42", "" + upgradedCnt) + "\n";
				}

				lineCnt++;
			}

			if (alreadyCnt > 0)
			{
				if (puzzles.length == 1)
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_alreadyExists_single) + "\n";
				else
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_alreadyExists_multiple).replace("42", "" + alreadyCnt) + "\n";
				lineCnt++;
			}

			if (downgradeCnt > 0)
			{
				if (puzzles.length == 1)
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_puzzleReplaced_single) + "\n";
				else
					log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_puzzleReplaced_multiple).replace("42", "" + downgradeCnt) + "\n";
				lineCnt++;
			}

			if (lineCnt == 0)
			{
				log += MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_noPuzzlesFound);
				lineCnt++;
			}

			resultsLines = lineCnt;
			resultsLog = log.trim();
		}

	
		public String getCreatedCntDescription()
		{
			String description;
			
			// An empty import has no created-count text.
			if (puzzles.length == 0){
				return "";
			} else if (puzzles.length == 1)
			{
				description = MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_newPuzzle_single);
			} else
			{
				description = MT.getResourceString(puzzleView.context, R.string.puzzleActivity_importLog_newPuzzle_multiple).replace("42", "" + createdCnt);
			}
			return description;
		}

		/**
		 * A dialog is used when any puzzle was downgraded or the report has more than one line;
		 * otherwise a long toast shows it and false tells the caller no dialog is pending.
		 */
		public boolean displayImportResults()
		{
			boolean dialogShown = true;
			calculateResults();
			if (downgradeCnt > 0 || resultsLines > 1)
			{
				puzzleView.showImportResultsDialog(resultsLog, puzzles.length);
			} else
			{
				Toast.makeText(puzzleView.activity, resultsLog, Toast.LENGTH_LONG).show();
				dialogShown = false;
			}
			return dialogShown;
		}
	}

	void beginImport()
	{
		isImportSource = true;
		PuzzleLoaderA.beginImport(puzzleActivityA.getApplicationContext());
	}

	abstract public void backgroundThread_updateImportProgress();

	/**
	 * Collects each child element named Puzzle that reads successfully and stores the job in
	 * importPuzzles. Pack names that are null or start with "free" in any case become an empty
	 * pack for PUZZLE_PACK imports.
	 */
	void parseIntentPuzzlesFromXML(Element p_rootElement, ImportMode p_importMode, String p_puzzlePackName, String p_puzzlePackVersion, String p_copyrightNote)
	{
		NodeList nodeList = p_rootElement.getChildNodes();
		ArrayList<Puzzle> puzzles = new ArrayList<Puzzle>(nodeList.getLength());
		String nonFreePuzzlePack = p_puzzlePackName == null || p_puzzlePackName.toLowerCase(Locale.US).startsWith("free") ? "" : p_puzzlePackName;

		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node n = nodeList.item(i);
			if (n instanceof Element && n.getNodeName().equals("Puzzle"))
			{
				Puzzle puzzle = new Puzzle();
				if (puzzle.readFrom((Element) n, true))
				{
					switch (p_importMode)
					{
					// Plain XML imports carry no pack.
					case PUZZLE_XML:
						puzzle.puzzlePack = "";
						puzzle.puzzlePackDisabled = false;
						break;
					case PUZZLE_PACK:
						// For the pack named "default", a puzzle whose own pack does not pass the
						// M.strEq test keeps that pack; every other pack puzzle gets
						// nonFreePuzzlePack.
						if ("default".equals(nonFreePuzzlePack) && !M.strEq(puzzle.puzzlePack, "", ""))
						{
							// leave puzzle pack name.
						} else
						{
							puzzle.puzzlePack = nonFreePuzzlePack;
						}
						puzzle.puzzlePackDisabled = false;
						break;
					case RESTORE_BACKUP:
						// Restored puzzles keep their pack name but are marked disabled.
						puzzle.puzzlePackDisabled = true;
						break;
					}
					puzzles.add(puzzle);
				}
			}
		}
		importPuzzles = new ImportPuzzles(this, p_importMode, p_puzzlePackName, p_puzzlePackVersion, p_copyrightNote, puzzles.toArray(new Puzzle[puzzles.size()]));
		updateControlVisibility();
	}

	public boolean parseAndProcessIntentPuzzlePack(Intent p_intent)
	{
		importPuzzles = null;
		boolean processed = false;
		Document doc = M.parseXMLDoc(p_intent.getStringExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_PUZZLE_XML));
		if (doc == null)
		{
			MT.d(TAG, "parseAndProcessIntentPuzzles(" + p_intent + ") unable to parse puzzle pack");
		} else
		{
			String puzzlePackName = p_intent.getStringExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_NAME);
			String puzzlePackVersion = p_intent.getStringExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_VERSION);
			String copyrightNote = p_intent.getStringExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_COPYRIGHT_NOTE);
			Element rootElement = M.getElement(doc, "PuzzlePack");
			if (rootElement == null
				|| !M.strEq(M.getAttributeString(rootElement, "name", ""), puzzlePackName)
				|| !M.strEq(M.getAttributeString(rootElement, "version", ""), puzzlePackVersion)
				|| !M.strEq(M.getAttributeString(rootElement, "copyrightNote", ""), copyrightNote) || M.strEq(puzzlePackName, "", "")
				|| !PuzzlePack.verifyCopyright(copyrightNote))
			{
				MT.e(TAG, " invalid resume parameters");
			} else
			{
				processed = _parseAndProcessIntentPuzzles(rootElement, ImportMode.PUZZLE_PACK, puzzlePackName, puzzlePackVersion, copyrightNote);
			}
		}
		return processed;
	}

	/**
	 * Import always leaves edit mode; returns true only when the background import was started.
	 */
	protected boolean _parseAndProcessIntentPuzzles(Element p_rootElement, ImportMode p_importMode, String p_puzzlePack, String p_puzzlePackVersion, String p_copyrightNote)
	{
		parseIntentPuzzlesFromXML(p_rootElement, p_importMode, p_puzzlePack, p_puzzlePackVersion, p_copyrightNote);
		tableMesh.editMode = false;

		return importPuzzles != null ? importPuzzles.process() : false;
	}

	/**
	 * Parses a PuzzleList document and starts an import; out-of-memory while parsing and a non-XML
	 * input are reported to the user, the latter with at most its first 32 characters.
	 */
	public boolean parseAndProcessIntentPuzzles(String p_puzzles)
	{
		Document doc = null;
		boolean processed = false;
		importPuzzles = null;
		try
		{
			doc = M.parseXMLDoc(p_puzzles);
		} catch (OutOfMemoryError ex)
		{
			MT.messageBox(R.drawable.warning, "Out of memory parsing input file", ex.getMessage());
			return false;
		}
		if (doc == null)
		{
			MT.messageBox(R.drawable.warning, "File is not a valid xml file.", p_puzzles == null ? "null" : p_puzzles.substring(0, Math.min(p_puzzles.length(), 32)));
			processed = false;
		} else
		{
			Element rootElement = M.getElement(doc, "PuzzleList");
			if (rootElement == null)
			{
				rootElement = doc.getDocumentElement();
				MT.e(TAG, "parseAndProcessIntentPuzzles(...): unhandled root tag:" + (rootElement == null ? null : rootElement.getNodeName()));
				processed = false;
			} else
			{
				processed = _parseAndProcessIntentPuzzles(rootElement, ImportMode.PUZZLE_XML, null, null, null);
			}
		}
		return processed;
	}

	/**
	 * Opens the next puzzle chosen by PuzzleLoaderA; a row id of -1 means none is left and the
	 * activity exits (with cleanup) or just finishes. Returns true when a puzzle was opened.
	 */
	boolean showNextPuzzleOrFinish(boolean p_doCleanup, boolean p_importMode)
	{
		long nextRowId = PuzzleLoaderA.gimmeNextRowId(activity.getApplicationContext(), p_importMode);
		boolean nextPuzzleLoaded = false;
		if (nextRowId == -1)
		{
			if (p_doCleanup)
			{
				puzzleActivityA.doExit();
			} else
			{
				puzzleActivityA.finish();
			}
		} else
		{
			currentPuzzle = new Puzzle();
			if (!currentPuzzle.readFrom(activity.getApplicationContext(), nextRowId))
			{
				// A failed read leaves no current puzzle, and the table is given null.
				currentPuzzle = null;
			}

			setPuzzle(currentPuzzle, true);
			tableMesh.logicStateChanged(false, false, false);
			// The help button is removed when the next puzzle is a colour JalvaTo puzzle.
			if (showHelpButton && tableMesh.logic instanceof JalvaTo && ((JalvaTo) tableMesh.logic).isColor())
			{
				showHelpButton = false;
				puzzleActivityA.removeHelpButton();
			}
			puzzleActivityA.saveSharedPreferences();
			updateControlVisibility();
			updateLayout();
			if (!tableMesh.logicIsSolved && !tableMesh.editMode)
				warnImpossiblePuzzle(currentPuzzle);
			// Both flags are reset so the new puzzle can celebrate and show its message.
			alreadyJupee = false;
			alreadyShowMessage = false;
			showMessage(false);
			puzzleActivityA.refreshAd();
			nextPuzzleLoaded = true;
		}
		return nextPuzzleLoaded;
	}

	/**
	 * Always stores options, table lookout, overlay image and import flag; edit mode, paint mode,
	 * the puzzle and undo/redo buffers are stored only for a valid puzzle. The puzzle is first
	 * refreshed from the table so the bundle holds the current board.
	 */
	public void putStateToBundle(Bundle p_bundle)
	{
		p_bundle.putBoolean("enableSound", enableSound);
		p_bundle.putBoolean("enableStraightHelper", enableStraightHelper);
		Document saveDoc = M.createXMLDoc();
		tableMesh.getLookout((Element) saveDoc.appendChild(saveDoc.createElement("Lookout")));
		p_bundle.putString("lookout", M.XMLNode2String(saveDoc));

		updateCurrentPuzzleFromTable(false);
		p_bundle.putString("lastOverlayImagePath", lastOverlayImagePath);
		p_bundle.putLong("lastOverlayImageRowId", lastOverlayImageRowId);
		p_bundle.putBoolean("isImportSource", isImportSource);

		if (currentPuzzle != null && currentPuzzle.puzzleIsValid(false))
		{
			p_bundle.putBoolean("editMode", tableMesh.editMode);
			p_bundle.putBoolean("showHelpButton", showHelpButton);
			p_bundle.putBoolean("showJupee", showJupeeButtons);

			p_bundle.putString("paintMode", getPaintMode());
			currentPuzzle.putToBundle(p_bundle);
			saveDoc = M.createXMLDoc();
			tableMesh.getUndoBuffer(saveDoc, (Element) saveDoc.appendChild(saveDoc.createElement("UndoBuffer")));
			p_bundle.putString("undoBuffer", M.XMLNode2String(saveDoc));

			saveDoc = M.createXMLDoc();
			tableMesh.getRedoBuffer(saveDoc, (Element) saveDoc.appendChild(saveDoc.createElement("RedoBuffer")));
			p_bundle.putString("redoBuffer", M.XMLNode2String(saveDoc));
		}
		MT.d(TAG, "putStateToBundle(" + (p_bundle == null ? null : "...") + ") currentPuzzle:" + currentPuzzle);
	}

	/**
	 * Recycles the overlay bitmap and forgets its path; with the path null, isEditPictureVisible
	 * stays false until a new path is set.
	 */
	public void cleanupOverlayImage()
	{
		if (pictureCtrl.bitmap != null)
		{
			pictureCtrl.bitmap.recycle();
			pictureCtrl.setBitmap(null);
		}
		lastOverlayImagePath = null;
		lastOverlayImageRowId = -1;

	}

	public void setOverlayImagePath(String p_path, long p_rowId)
	{
		MT.d(TAG, "setOverlayImagePath(" + p_path + "," + p_rowId + ")");
		lastOverlayImagePath = p_path;
		lastOverlayImageRowId = p_rowId;
	}

	/**
	 * Rebuilds view state from a bundle, using defaults for every value when the bundle is null,
	 * then loads the restored puzzle into the table.
	 */
	public void processStateFromBundle(Bundle p_bundle)
	{
		currentPuzzle = new Puzzle();
		currentPuzzle.readFrom(activity.getApplicationContext(), p_bundle);
		enableSound = p_bundle == null ? true : p_bundle.getBoolean("enableSound", true);
		enableStraightHelper = p_bundle == null ? true : p_bundle.getBoolean("enableStraightHelper", true);
		Document savedDoc = M.parseXMLDoc(p_bundle == null ? null : p_bundle.getString("lookout"));
		tableMesh.setLookout(M.getElement(savedDoc, "Lookout"));

		tableMesh.editMode = p_bundle == null ? false : p_bundle.getBoolean("editMode", false);
		isImportSource = p_bundle == null ? false : p_bundle.getBoolean("isImportSource", false);

		// The sentinel row id binds an already set overlay image to the restored puzzle instead of
		// reading one from the bundle.
		if (lastOverlayImageRowId == OVERLAY_IMAGE_ROW_ID_CURRENT)
		{
			lastOverlayImageRowId = currentPuzzle.rowId;
		} else
		{
			String path = p_bundle == null ? null : p_bundle.getString("lastOverlayImagePath");
			long rowId = p_bundle == null ? -1 : p_bundle.getLong("lastOverlayImageRowId", -1);

			MT.d(TAG, "processStateFromBundle(...) path:" + path + " rowId:" + rowId);
			if (path != null)
			{
				// A path already set is kept; the bundle's path is only used when none is present.
				if (lastOverlayImagePath == null)
				{
					setOverlayImagePath(path, rowId);
				} else
				{
					MT.d(TAG, "processStateFromBundle(...) overlay Image already set, ignoring bundle path:" + lastOverlayImagePath);
				}
			}
		}
		showHelpButton = p_bundle == null ? false : p_bundle.getBoolean("showHelpButton", false);
		String defaultPaint = p_bundle == null ? "" : p_bundle.getString("paintMode");
		// A missing or empty stored paint mode falls back to the table's default.
		paintCtrl.setValue(defaultPaint == null || defaultPaint.equals("") ? PuzzleTable.defaultPaintMode : defaultPaint);

		// Celebration state is cleared before the puzzle is set so a restored solved board does
		// not celebrate again from stale state.
		tableMesh.resetJupee();

		setPuzzle(currentPuzzle, true);
		tableMesh.logicStateChanged(false, false, false);

		updateControlVisibility();
	}

	public void cleanup()
	{
		tableMesh.logic = null;
		currentPuzzle = null;
	}

	/**
	 * Outside edit mode, warns when the puzzle's difficulty passes the M.strEq test or its
	 * hardsolve number exceeds 5; example: hardsolve "7" warns, while a non-numeric value stays 0.
	 * Returns whether the warning was shown.
	 */
	boolean warnImpossiblePuzzle(Puzzle p_puzzle)
	{
		boolean warned = false;
		if (!tableMesh.editMode)
		{
			int hardsolve = 0;
			try
			{
				if (p_puzzle != null && p_puzzle.hardsolve != null && !"".equals(p_puzzle.hardsolve))
					hardsolve = Integer.parseInt(p_puzzle.hardsolve);
			} catch (NumberFormatException ex)
			{
			}
			if (p_puzzle != null && (M.strEq(p_puzzle.difficulty, "", "") || hardsolve > 5))
			{
				MT.w(TAG, "warnImpossiblePuzzle(" + p_puzzle + ") hardsolve:" + p_puzzle.hardsolve + "=" + hardsolve + " difficulty:" + p_puzzle.difficulty);
				MT.messageBox(R.string.messageBox_title_impossiblePuzzle, R.string.messageBox_message_impossiblePuzzle);
				warned = true;
			}
		}
		return warned;
	}

	/**
	 * Returns true when the press was consumed. An open paint list closes first; then askSave may
	 * consume it by showing a dialog; then a warning requires a second press.
	 */
	public boolean handleBack()
	{
		boolean handeled = true;
		if (tableMesh.paintCtrl.isVisible && tableMesh.paintCtrl.handleBack())
		{

		} else if (!askSave(DIALOG_SAVE_AS_BEFORE_EXIT))
		{
			long now = SystemClock.uptimeMillis();
			// Warns only if the last warning was more than 5000 ms ago and either an import runs
			// or a valid unsolved puzzle has been played for over 30000 ms since resume. Example:
			// warning at 100 s and a second press at 103 s is within 5000 ms, so the view is left.
			if (!finishSolveMesssageAlready && now - lastBackPressedMilis > 5000
				&& (importPuzzles != null || (!tableMesh.editMode && tableMesh.logic != null && tableMesh.logic.valid && now - tableMesh.lastResumeUptimeMilis > 30000
					&& !tableMesh.logicIsSolved)))
			{
				// Unsolved warm-up puzzles with a help button, never celebrated, get a one-time
				// message box instead of the toast.
				if (importPuzzles == null && wantHelpButton() && !jupeeEver && !tableMesh.logicIsComplete)
				{
					MT.messageBox(R.string.messageBox_title_warmupPuzzleNotSolved, R.string.messageBox_message_warmupPuzzleNotSolved);
					finishSolveMesssageAlready = true;
				} else
				{
					Toast.makeText(activity, importPuzzles != null ? R.string.puzzleActivity_toast_interruptImport : R.string.puzzleActivity_toast_leavePuzzle, Toast.LENGTH_SHORT).show();
				}
				lastBackPressedMilis = now;
			} else if (importPuzzles != null)
			{
				// The background import sees the flag before its next puzzle and ends as CANCELED.
				importPuzzles.cancelRequest = true;
			} else
			{
				isImportSource = false;
				handeled = false;
			}
		}
		return handeled;
	}

	public abstract void showPaletteEditorDialog();

	protected abstract void showTextSizeDialog();

	protected abstract void showMaxFreeTableSizeDialog();

	/**
	 * Persists the read flag only once; after that safeReplace is off.
	 */
	protected void messageRead()
	{
		if (!currentPuzzle.messageRead)
		{
			currentPuzzle.messageRead = true;
			currentPuzzle.save(context);
			tableMesh.safeReplace = false;
		}
	}

	protected abstract void delayedShowMessage();

	/**
	 * Celebrates only a complete, solved table outside edit mode that has not celebrated yet.
	 */
	private void delayedJupee()
	{
		if (!tableMesh.editMode && tableMesh.logicIsComplete && tableMesh.logicIsSolved && !alreadyJupee)
		{
			doJupee(true);
			alreadyJupee = true;
		}
	}

	/**
	 * The celebration buttons are always shown; jupeeEver is set only for a visible celebration.
	 */
	private void doJupee(boolean p_visible)
	{
		tableMesh.showJupee(p_visible);
		setShowJupeeButtons(true);
		if (p_visible)
			jupeeEver = true;
	}

	/**
	 * Controls are shown again and laid out only when the flag actually changes.
	 */
	public void setShowJupeeButtons(boolean p_show)
	{
		if (showJupeeButtons != p_show)
		{
			showJupeeButtons = p_show;
			updateControlVisibility();
			updateLayout();
		}
	}

	/**
	 * Decodes the message on solve. A solve not made by the user marks celebration and message as
	 * done, so only the invisible doJupee(false) runs. The runnable runs synchronously here.
	 */
	public void tableSolved(boolean p_isUser)
	{
		if (currentPuzzle != null)
		{
			currentPuzzle.message = PuzzleBase.decodeMessage(currentPuzzle.message);
			if (!tableMesh.editMode)
			{
				if (p_isUser)
				{
					tableMesh.resetLastChangeTime();
				} else
				{
					alreadyJupee = true;
					alreadyShowMessage = true;
				}
				if (alreadyJupee)
				{
					doJupee(false);
				} else
				{
					if (delayedJupeeRunnable == null)
					{
						delayedJupeeRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								delayedJupee();
							}
						};
					}
					delayedJupeeRunnable.run();
				}
				if (!alreadyShowMessage)
				{
					delayedShowMessage();
				}
			}
		}
	}

	/**
	 * A puzzle name counts as a message whatever the solve state; the message text counts only
	 * when the table is solved or p_force is set.
	 */
	public boolean hasMessage(boolean p_force)
	{
		boolean hasMessage = false;
		if (currentPuzzle != null)
		{
			if (!M.strEq(currentPuzzle.name, "", ""))
			{
				hasMessage = true;
			} else if (!M.strEq(currentPuzzle.message, "", "") && (tableMesh.logicIsSolved || p_force))
			{
				hasMessage = true;
			}
		}
		return hasMessage;
	}

	/**
	 * alreadyShowMessage is set only on a solved table, so a forced display before solving does
	 * not suppress the message shown at solve time.
	 */
	public void showMessage(boolean p_force)
	{
		if (tableMesh.editMode || !hasMessage(p_force))
		{
			// no name and message
		} else
		{
			updateCurrentPuzzleFromTable(false);
			showShowMessageDialog();
			if (tableMesh.logicIsSolved)
				alreadyShowMessage = true;
		}
	}

	public abstract void showEraseVerifyMismatchDialog();

	/**
	 * Without the pro flag, tables are limited to 15 rows and 15 columns; example: 16 rows and 10
	 * columns shows the limit dialog and returns false.
	 */
	public boolean verifyFreeTableSize(int p_rows, int p_cols)
	{
		if (!PuzzleLoaderA.getProFlag(activity.getApplicationContext()) && (p_rows > 15 || p_cols > 15))
		{
			showMaxFreeTableSizeDialog();
			return false;
		}
		return true;
	}

	abstract protected void showSaveAsDialog(int id, boolean p_edited);

	abstract protected void showShowMessageDialog();

	/**
	 * Clears the board and all celebration and message flags so the puzzle can be solved again.
	 */
	public void doResetTableStuff()
	{
		tableMesh.resetLogic();
		alreadyJupee = false;
		alreadyShowMessage = false;
		setShowJupeeButtons(false);
		invalidate();
	}

	public void doEraseVerifyProblemsStuff()
	{
		tableMesh.eraseVerifyProblems();
	}

	public void doUnmarkVerifyProblemsStuff()
	{
		tableMesh.verifyReady = 0;
		invalidate();
	}

	public abstract void displaySoundState(boolean display);

	/**
	 * Frees the overlay bitmap and its path on pause.
	 */
	public void activityPause()
	{
		cleanupOverlayImage();

	}

	public void activityResume()
	{
		tableMesh.activityResume();
	}

	abstract protected void showImportResultsDialog(String p_resultText, int p_maxPuzzleCnt);

	public boolean wantHelpButton()
	{
		return tableMesh.logic != null && tableMesh.logic.valid && showHelpButton;
	}

	public void gridChanged()
	{
		pictureCtrl.setGrid(tableMesh.gridRowPos, tableMesh.gridColPos);

	}

	abstract protected void showUseDowngradedOrBetterSavedDialog();

	abstract protected void showResetPuzzleDialog();

	abstract protected void showEditUnsolvedPuzzleDialog();

	/**
	 * Re-converts the overlay after resizing when auto-convert is on, then redraws.
	 */
	protected void resizeLogic(int p_deltaWidth, int p_deltaHeight)
	{
		tableMesh.resizeLogic(p_deltaWidth, p_deltaHeight);
		if (autoConvertImage)
		{
			convertImage(false);
		}
		invalidate();
	}

	/**
	 * Needs a loaded overlay bitmap; without one nothing is converted.
	 */
	void convertImage(boolean p_updatePalette)
	{
		if (pictureCtrl.bitmap != null)
		{
			tableMesh.convertImage(pictureCtrl.bitmap, p_updatePalette, ditherConvertImage);
		}
	}

	/**
	 * In edit mode the puzzle definition is re-parsed from the table, optionally after waiting for
	 * the difficulty calculation; in play mode only play state is copied. Without valid logic
	 * nothing changes.
	 */
	protected void updateCurrentPuzzleFromTable(boolean p_waitDifficulty)
	{
		if (tableMesh.logic != null && tableMesh.logic.valid)
		{
			if (tableMesh.editMode)
			{
				if (p_waitDifficulty)
					tableMesh.waitDifficultyCalculation(activity.getApplicationContext());
				currentPuzzle.parseFrom(tableMesh);
			} else
			{
				currentPuzzle.updateFrom(tableMesh);
			}
		} else
		{
			MT.d(TAG, "updateCurrentPuzzleFromTable(" + p_waitDifficulty + ") logic:" + tableMesh.logic + " valid:" + (tableMesh.logic == null ? "null" : tableMesh.logic.valid)
				+ ", not updating.");
		}
	}

	/**
	 * Returns true when the caller must not continue: a save-as dialog was shown, the author
	 * prompt was cancelled or a save failed. Without valid logic it returns false at once.
	 */
	boolean askSave(int p_dialog_id)
	{
		boolean abort = true;
		if (tableMesh.logic != null && tableMesh.logic.valid)
		{
			Boolean waitDifficulty = (p_dialog_id == DIALOG_SAVE_AS_BEFORE_EXIT) || (p_dialog_id == DIALOG_SAVE_AS_OR_RELOAD);
			updateCurrentPuzzleFromTable(waitDifficulty);

			MT.d(TAG, "askSave(" + p_dialog_id + ") edited:" + currentPuzzle.edited() + " played:" + currentPuzzle.played() + " diff:" + currentPuzzle.difficulty + " editMode:"
				+ tableMesh.editMode + " solved:" + currentPuzzle.puzzleSolved + "/" + currentPuzzle.puzzleSolvedEver + " diff:" + currentPuzzle.difficulty + "/"
				+ currentPuzzle.savedDifficulty + " hard:" + currentPuzzle.hardsolve);

			// A difficulty that is set and differs from the saved one still has to be stored.
			boolean difficultyNotCalculated = !"".equals(currentPuzzle.difficulty) && !M.strEq(currentPuzzle.savedDifficulty, currentPuzzle.difficulty);

			boolean editedPuzzle = currentPuzzle.edited();
			if (editedPuzzle || p_dialog_id == DIALOG_SAVE_AS_OR_RELOAD || difficultyNotCalculated)
			{
				// Only edited puzzles outside the pause path may cancel at the author prompt;
				// otherwise a null author becomes empty.
				boolean allowCancel = (p_dialog_id != DIALOG_SAVE_AS_ON_PAUSE && editedPuzzle);
				String author = puzzleActivityA.getAuthor(allowCancel);
				if (author == null)
				{
					if (allowCancel)
					{
						// no author given, do not save.
						return abort;
					}
					author = "";
				}

				// The author is filled in when missing, and replaced only under safeReplace with a
				// non-empty name.
				if (currentPuzzle.author == null || currentPuzzle.author.equals(""))
				{
					currentPuzzle.author = author;
				} else if (tableMesh.safeReplace && author != null && !author.equals(""))
				{
					currentPuzzle.author = author;
				}

				// A puzzle that would overwrite without safeReplace, or an explicit
				// save-or-reload, goes through the save-as dialog; on pause no dialog is shown and
				// nothing is saved.
				if ((!currentPuzzle.willNotOverwrite() && !tableMesh.safeReplace) || p_dialog_id == DIALOG_SAVE_AS_OR_RELOAD)
				{
					if (p_dialog_id != DIALOG_SAVE_AS_ON_PAUSE)
					{
						showSaveAsDialog(p_dialog_id, editedPuzzle || difficultyNotCalculated);
						return abort;
					}
				} else
				{
					// A direct save needs an author; a successful save ends safeReplace.
					if (currentPuzzle.author != null && !currentPuzzle.author.equals(""))
					{
						if (!currentPuzzle.save(activity.getApplicationContext()))
						{
							return abort;
						} else
						{
							tableMesh.safeReplace = false;
						}
					} else
					{
						MT.d(TAG, "askSave(" + p_dialog_id + ") not saving, currentPuzzle.author:" + currentPuzzle.author);
					}
				}
			} else
			{
				// Unedited puzzles are saved only when they were played.
				if (currentPuzzle.played())
				{
					if (!currentPuzzle.save(activity.getApplicationContext()))
					{
						return abort;
					} else
					{
						tableMesh.safeReplace = false;
					}
				}
			}
			abort = false;
		} else
		{
			MT.d(TAG, "askSave(" + p_dialog_id + ") logic:" + tableMesh.logic + " valid:" + (tableMesh.logic == null ? "null" : tableMesh.logic.valid) + ", not asking.");
			abort = false;
		}
		return abort;
	}

	/**
	 * Replaces every '?' in the state with '-' and records the saved state as an undo step, so the
	 * edit can be undone back to the saved board.
	 */
	protected void setEditUnsolvedPuzzle()
	{
		currentPuzzle.puzzleState = currentPuzzle.puzzleState.replace('?', '-');
		setPuzzle(currentPuzzle, true);
		tableMesh.addTableUndo(currentPuzzle.savedPuzzleState, null);
	}

	/**
	 * Leaves edit mode, clears the puzzle and table, and finishes with RESULT_CANCELED.
	 */
	protected void cancelEditUnsolvedPuzzle()
	{
		tableMesh.editMode = false;
		currentPuzzle = null;
		setPuzzle(currentPuzzle, true);
		puzzleActivityA.setResult(Activity.RESULT_CANCELED, null);
		puzzleActivityA.finish();
	}

	enum ShowControls
	{
		HELP, PLAY, JUPEE
	}

}
