/*
 * Base activity for a puzzle browser that imports bundled puzzle packs on resume, tracks which
 * play mode (basic class, free category or puzzle pack) is shown, keeps a selection of puzzle row
 * ids, and builds and runs the options and context menus for that selection. Subclasses supply the
 * views, dialogs, animations and spinners through abstract hooks, while this class decides what to
 * show and which PuzzleSqlHelper calls to make. The doCreateStuff through doDestroyStuff helpers
 * carry the lifecycle steps: start loads saved state from shared preferences, resume rebuilds play
 * modes and reloads the grid, pause writes state back and stop unloads the grid. setUpPlayModes
 * rebuilds the play modes into prev/next chains whose buttons the subclass draws, and the current
 * mode chooses which PuzzleGrid is loaded. Static helpers, which share the same preferences file,
 * let other components pick the next unsolved or random puzzle and record newly created puzzles.
 */
package net.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.jalvato.PuzzleSqlHelper.PuzzleCount;
import net.jalvato.puzzlepack.PuzzlePack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Also serves as the spinner selection listener. Instance state lives in fields that
 * putStateToBundle and processStateFromBundle persist, while a few static flags carry one-shot
 * navigation requests and unlock state across instances.
 */
public abstract class PuzzleLoaderA extends Activity implements
		AdapterView.OnItemSelectedListener {
	private static final String TAG = "AlexPLoader";
	static final boolean profile = false;
	static final boolean traceGestures = false;

	/**
	 * Placeholder tokens; selectItem swaps replaceCount in a resource message for the selection
	 * limit, so resource texts must contain these exact characters where a count belongs.
	 */
	public static final String replaceCount = "42";
	public static final String replaceCount2 = "43";

	/**
	 * Written into puzzlePackInstalledVersion when onResumePuzzleList starts importing any pack
	 * not named "default".
	 */
	static final int CURRENT_FREE_PUZZLE_PACK_VERSION = 5;

	/**
	 * Dialog codes handed to the subclass show*Dialog hooks; each value must stay distinct so the
	 * subclass can tell the dialogs apart.
	 */
	static final int DIALOG_MOVE_TO_TRASH = 1001;
	static final int DIALOG_SHOW_QR_IMAGE = 1002;
	static final int DIALOG_NEW_PUZZLE_CATEGORY = 1003;
	static final int DIALOG_INSTALL_QR_SCANNER = 1004;
	static final int DIALOG_EDIT_MESSAGE = 1005;
	static final int DIALOG_EDIT_MESSAGE_SEND_EMAIL_DEF = 1006;
	static final int DIALOG_EDIT_MESSAGE_SEND_EMAIL_STATE = 1007;
	static final int DIALOG_SEND_PUZZLES_EMAIL_DEF_WITH_TEXT = 1008;
	static final int DIALOG_SEND_PUZZLES_EMAIL_STATE_WITH_TEXT = 1009;
	static final int DIALOG_EDIT_MESSAGE_SEND_QR = 1010;
	static final int DIALOG_DELETE_TRASH = 1011;
	static final int DIALOG_EDIT_MESSAGE_SEND_TWEET = 1012;
	static final int DIALOG_EDIT_MESSAGE_SEND_SMS = 1013;
	static final int DIALOG_PRO_RESTRICTION = 1014;
	static final int DIALOG_EDIT_MESSAGE_COPY_CLIPBOARD = 1015;

	/**
	 * Request codes matched by onActivityResult and processActivityResult; any other code goes to
	 * the superclass.
	 */
	static final int REQUEST_CODE_QR_SCAN = 5;
	static final int REQUEST_CODE_PUZZLE_PACK_IMPORT = 6;
	static final int REQUEST_CODE_RESTORE_BACKUP = 7;
	static final int REQUEST_CODE_OPEN_FILE = 8;

	/**
	 * Prefixes put in front of a menu caption when that item shows a restriction message instead
	 * of doing the action.
	 */
	static final String paidPrefix = "[N/A] ";
	static final String trainingPrefix = "[N/A] ";
	static final String proReqPrefix = "[pro] ";
	static final int userCaptionColor = 0xFF00C000;
	static final int paidCaptionColor = 0xFFC04040;
	static final int freeCaptionColor = 0xFF0000C0;
	/**
	 * Puzzles wider or taller than this need the pro flag before the edit and copy entries in
	 * generatePuzzleMenu become real actions.
	 */
	static final int maxFreeTableSize = 15;
	/**
	 * Upper bound enforced by selectItem on the number of selected row ids.
	 */
	static final int MAX_SELECTION_SIZE = 50;

	static final int R_ID_PUZZLE_GRID_ITEM_FIRST = 0x03000000;
	static final int R_ID_PUZZLE_GRID_ITEM_LAST = 0x03FFFFFF;

	/**
	 * Category menu ids: INBOX stands for the empty category, and FIRST + i stands for the
	 * category at index i of the cached category list, so the default branch of executeMenuItem
	 * can turn an id back into an index by subtracting FIRST.
	 */
	static final int R_ID_CHANGE_PUZZLE_CATEGORY_INBOX = 0x01000000;
	static final int R_ID_CHANGE_PUZZLE_CATEGORY_FIRST = 0x01000001;
	static final int R_ID_CHANGE_PUZZLE_CATEGORY_LAST = 0x01FFFFFF;
	/**
	 * Group id given to the category entries built in updateMenuPuzzleCategories.
	 */
	static final int R_ID_GROUP_CHANGE_PUZZLE_CATEGORY = 0x02000000;

	/**
	 * Row limit passed to every fetchPuzzleCounts call here; updateMenuPuzzleCategories also
	 * derives its "new category" cutoff from it.
	 */
	private static final int MAX_CATEGORY_COUNT = 100;

	/**
	 * Preferences file shared by the instance save/load path and by the static helpers
	 * gimmeNextRowId, beginImport and puzzleCreated.
	 */
	private static final String SHARED_PREFERENCES = "net.jalvato.PuzzleLoader";

	public static final boolean isFixedLandscape = false;
	/**
	 * Unlocks all restricted menu entries and play modes; toggled by magicFlag and cleared by the
	 * menuGoFree item, each time copied into PuzzleBase.allEnabled.
	 */
	static boolean allEnabled = false;
	static boolean testAd = false;

	/**
	 * Cached result of getProFlag; the cache is trusted only while _proFlagValid is true, and pack
	 * changes reset that flag to force a recount.
	 */
	static boolean _proFlag = false;
	static boolean _proFlagValid = false;
	/**
	 * With this constant null, isEvaluate returns false, so the evaluation branch in getProFlag
	 * never grants the flag.
	 */
	static final String evaluateReason = null;

	/**
	 * Recomputes while the cache is invalid: any installed pack that PuzzlePack.isFreePuzzlePack
	 * rejects sets the flag, then an unexpired evaluation could set it too. allEnabled forces true
	 * on return without touching the cache.
	 */
	static public boolean getProFlag(Context p_context) {
		if (!_proFlagValid) {
			_proFlag = false;
			Map<String, String> dbVersions = PuzzleSqlHelper
					.getPuzzlePackVersions(p_context);
			for (String puzzlePackName : dbVersions.keySet()) {
				if (!PuzzlePack.isFreePuzzlePack(puzzlePackName)) {
					_proFlag = true;
				}
			}
			if (!_proFlag && !isEvaluateExpired(p_context)) {
				_proFlag = true;
			}
		}
		return (_proFlag || allEnabled);
	}

	/**
	 * Compared with M.md5 of a puzzle definition in magicFlag; a match toggles allEnabled.
	 */
	static final String allEnableMD5 = "a2cf2ec2b4aef148f0e4826b3e72cb89";

	/**
	 * Parallel arrays: randomPlayTypeStrs[i] is the value stored for the view id
	 * randomPlayTypeIds[i], and the static block below fills the ids in the same order, so adding
	 * a string means adding its id at the same index.
	 */
	protected static final String[] randomPlayTypeStrs = new String[] { "Ge", "Gm", "Gh",
			"Gvh", "GCe", "GCm", "GCh", "GCvh", "Me", "Mm", "Mh", "Mvh" };
	protected static final int[] randomPlayTypeIds = new int[randomPlayTypeStrs.length];
	/**
	 * Same pairing for puzzle sizes: randomPlaySizeStrs[i] belongs to randomPlaySizeIds[i].
	 */
	protected static final String[] randomPlaySizeStrs = new String[] { "5", "10", "15",
			"20", "25", "30", "35" };
	protected static final int[] randomPlaySizeIds = new int[randomPlaySizeStrs.length];

	static {
		randomPlayTypeIds[0] = R.id.puzzleLoader_randomPlay_Ge;
		randomPlayTypeIds[1] = R.id.puzzleLoader_randomPlay_Gm;
		randomPlayTypeIds[2] = R.id.puzzleLoader_randomPlay_Gh;
		randomPlayTypeIds[3] = R.id.puzzleLoader_randomPlay_Gvh;
		randomPlayTypeIds[4] = R.id.puzzleLoader_randomPlay_GCe;
		randomPlayTypeIds[5] = R.id.puzzleLoader_randomPlay_GCm;
		randomPlayTypeIds[6] = R.id.puzzleLoader_randomPlay_GCh;
		randomPlayTypeIds[7] = R.id.puzzleLoader_randomPlay_GCvh;
		randomPlayTypeIds[8] = R.id.puzzleLoader_randomPlay_Me;
		randomPlayTypeIds[9] = R.id.puzzleLoader_randomPlay_Mm;
		randomPlayTypeIds[10] = R.id.puzzleLoader_randomPlay_Mh;
		randomPlayTypeIds[11] = R.id.puzzleLoader_randomPlay_Mvh;

		randomPlaySizeIds[0] = R.id.puzzleLoader_randomPlay_size5;
		randomPlaySizeIds[1] = R.id.puzzleLoader_randomPlay_size10;
		randomPlaySizeIds[2] = R.id.puzzleLoader_randomPlay_size15;
		randomPlaySizeIds[3] = R.id.puzzleLoader_randomPlay_size20;
		randomPlaySizeIds[4] = R.id.puzzleLoader_randomPlay_size25;
		randomPlaySizeIds[5] = R.id.puzzleLoader_randomPlay_size30;
		randomPlaySizeIds[6] = R.id.puzzleLoader_randomPlay_size35;
	}

	/**
	 * MENU_OPTIONS is the options menu and clears contextMenuRowId; MENU_CONTEXT is a long press
	 * on a row; MENU_FAKE_CONTEXT is built like a context menu but lets generatePuzzleMenu treat
	 * the whole multiselection as the target without a pressed row.
	 */
	enum MENU_TYPE {
		MENU_OPTIONS, MENU_CONTEXT, MENU_FAKE_CONTEXT
	}

	/**
	 * Grid holders; getCurrentPuzzleGrid decides which one belongs to the current view and
	 * doDestroyStuff releases every non-null one.
	 */
	PuzzleGrid[] puzzleGrid = new PuzzleGrid[3];
	PuzzleGrid currentPuzzleGrid;
	
	
	Spinner orderBySpinner;
	Spinner showSolvedSpinner;
	ArrayList<String> pageList;
	/**
	 * Uptime of the last resume; resumeMillisElapsed measures from it so that taps right after a
	 * resume can be ignored. The runnable sets it to the current uptime when run.
	 */
	long lastResumeMillis = 0;
	Runnable lastResumeMillisUpdater = new Runnable() {
		@Override
		public void run() {
			lastResumeMillis = SystemClock.uptimeMillis();
		}
	};

	/**
	 * Row ids the next dialog acts on; set just before a show*Dialog call because the subclass
	 * dialog reads them later.
	 */
	long[] dialogRowIds = null;
	/**
	 * QR text shown by the QR dialog; persisted in the state bundle so the dialog content survives
	 * a restart.
	 */
	String dialogQrCode = null;
	Boolean randomPlayUsedEver = false;
	int puzzlePackInstalledVersion = 0;
	Boolean puzzleDrawnEver = false;
	/**
	 * Row that was long-pressed for the context menu, or null for the options menu.
	 */
	Long contextMenuRowId = null;
	/**
	 * Selected row ids; a set, so a row is held at most once and selectItem toggles membership.
	 */
	protected Set<Long> savedSelection = new HashSet<Long>();
	String customAuthor = "";
	boolean multiselect;
	boolean orderSwapTouch;
	String lastUsedPlayMode;
	String lastUsedCategory;
	/**
	 * -1 means no puzzle used yet; gridLoad receives it to reposition on the last played row.
	 */
	long lastUsedRowId;
	boolean isGetContent;

	/**
	 * Result stored by onActivityResult and consumed later by processActivityResult, which resets
	 * both to null and -1; -1 means nothing pending.
	 */
	Intent activityResultIntent = null;
	int activityResultRequestCode = -1;

	/**
	 * 90 days in milliseconds: 90 × 24 × 3600 × 1000 = 7,776,000,000.
	 */
	static final long evaluateExpirePeriod = 7776000000L; // 90 days
	static boolean isEvaluate() {
		return evaluateReason != null;
	}
	/**
	 * Build date plus the evaluation period when evaluating, else 0, which isEvaluateExpired
	 * compares with the current time so that 0 counts as expired.
	 */
	static long getEvaluateExpireDate(Context p_context) {
		return (!isEvaluate() ? 0 : MT.getAppBuildDate(p_context)
				+ evaluateExpirePeriod);
	}
	static boolean isEvaluateExpired(Context p_context) {
		Date now = (new Date());
		return (getEvaluateExpireDate(p_context) < now.getTime());
	}

	/**
	 * currentPlayMode null means no grid mode is active; _tmpPrevPlayMode is the last mode added,
	 * used by addPlayMode to link the chain; tmpOldPlayMode holds the mode from before a rebuild
	 * until a matching new mode replaces it.
	 */
	PlayMode currentPlayMode = null;
	private PlayMode _tmpPrevPlayMode;
	PlayMode tmpOldPlayMode = null;
	boolean freePlayModeEnabled = false;
	ArrayList<PlayMode> playModes = null;
	/**
	 * Count caches filled lazily by getClassCount and the getCategory helpers and cleared at the
	 * start of setUpPlayModes so a rebuild reads fresh counts.
	 */
	private PuzzleCount[] _classes;
	private PuzzleCount[] _categories;

	/**
	 * A puzzle pack offered for import on resume: its four fields must match the PuzzlePack
	 * element attributes of getXmlData before onResumePuzzleList starts the import.
	 */
	static protected abstract class ResumePackA {
		public String packageName;
		public String copyrightNote;
		public String version;
		public String name;

		protected abstract Document getXmlData();

		ResumePackA(String p_packageName, String p_copyrightNote,
				String p_version, String p_name) {
			packageName = p_packageName;
			copyrightNote = p_copyrightNote;
			version = p_version;
			name = p_name;
		}
	}

	/**
	 * Packs to import, keyed by any name; null values are logged and skipped.
	 */
	protected abstract Map<String, ResumePackA> getResumePackList();

	protected abstract int getRootFlipperCurrentViewId();

	protected abstract void setRootFlipperCurrentView(int p_viewId);

	protected abstract void setRootFlipperCurrentViewEnter(int p_viewId);

	protected abstract void setRootFlipperCurrentViewLeave(int p_viewId);

	protected abstract void setRootFlipperCurrentViewJump(int p_viewId);

	protected abstract void animatePrevRootView();

	protected abstract void animateNextRootView(boolean p_slow);

	protected abstract void animatePrevPuzzleGrid();

	protected abstract void animateNextPuzzleGrid(boolean p_slow);

	protected abstract void launchPuzzleActivity(Intent p_intent);

	protected abstract void startPuzzlePackImport(Intent p_intent, int p_code);

	protected abstract void showNewPuzzleCategoryDialog();

	protected abstract void showProRestrictionDialog();

	protected abstract void showQRImageDialog();

	protected abstract void showEditMessageDialog(int p_dialog);

	protected abstract void showDeleteTrashDialog();

	protected abstract void showCustomAuthorDialog();

	protected abstract void showMoveToTrashDialog();

	protected abstract void showSendMessageWithTextDialog(int p_dialog);

	protected abstract void openCreatePuzzleContextMenu();

	protected abstract void openMainMenu(boolean p_animate);

	protected abstract void shareOnJalvatoNet(Uri p_uri);

	protected abstract void setUpOrderBySpinner();

	protected abstract void setUpShowSolvedSpinner();

	protected abstract String getOrderByCode();

	protected abstract void setOrderByCode(String p_orderBy);

	protected abstract String getShowSolvedCode();

	protected abstract void setShowSolvedCode(String p_showSolved);

	protected abstract boolean executeQRScanActivity(boolean p_fromMenu);

	protected abstract void updateMainMenuButtons();

	protected abstract void updateEvaluationText();

	protected abstract void enableRandomPlayContinueButton(boolean p_enabled);

	protected abstract boolean doRestoreBackup();

	protected abstract void copyPuzzleToClipboard(long p_rowId,
			boolean p_sendMessage, String p_tmpName, String p_tmpMessage);

	protected abstract void updateSpinnerVisibility();

	protected abstract HashSet<String> getRandomPlayVals(int[] p_ids, String[] p_strs);

	protected abstract void setRandomPlayVals(int[] p_ids, String[] p_strs,
			Set<String> p_values);

	protected abstract void updateLastResumeMillis();

	/**
	 * Unloads the previous grid only when the subclass now returns a different one, then loads the
	 * current grid at lastUsedRowId and restarts the resume timer so taps during the switch are
	 * ignored.
	 */
	void updateCurrentGrid() {
		PuzzleGrid oldPuzzleGrid = currentPuzzleGrid;
		currentPuzzleGrid = getCurrentPuzzleGrid();
		if (oldPuzzleGrid != null && oldPuzzleGrid != currentPuzzleGrid) {
			oldPuzzleGrid.gridUnload();
		}
		if (currentPuzzleGrid != null) {
			currentPuzzleGrid.gridLoad(lastUsedRowId);
			updateLastResumeMillis();
		}
	}

	protected abstract PuzzleGrid getCurrentPuzzleGrid();

	/**
	 * Returns true when it started a backup restore or a pack import, or when it called finish. At
	 * most one import is started per call; the method returns right after it, so further packs are
	 * handled on a later resume once the result has been processed. Packs whose version already
	 * matches the database are removed from dbVersions, so whatever stays there after the loop is
	 * installed but no longer offered.
	 */
	protected boolean onResumePuzzleList() {
		boolean ret = false;
		if (doRestoreBackup()) {
			ret = true;
		} else {
			Map<String, String> dbVersions = PuzzleSqlHelper
					.getPuzzlePackVersions(getApplicationContext());
			if (dbVersions == null) {
				MT.e(TAG, " onResumePuzzleList() dbVersions:" + dbVersions);
			} else {
				Map<String, ResumePackA> resumePacks = getResumePackList();
				if (resumePacks != null) {
					// Free pack packages end in a number; for a package name of the prefix
					// followed by "3" the suffix parses to 3 and raises puzzlePackInstalledVersion
					// to at least 3. A non-numeric suffix only logs a warning.
					String freePkgPrefix = "net.jalvato.puzzlepack.free";
					for (String key : resumePacks.keySet()) {
						ResumePackA resumePack = resumePacks.get(key);
						if (resumePack == null) {
							MT.d(TAG, " resume problem: null");
							continue;
						}
						if (resumePack.packageName != null
								&& resumePack.packageName
										.startsWith(freePkgPrefix)) {
							try {
								int freeVersion = Integer.parseInt(resumePack.packageName
												.substring(freePkgPrefix
														.length()));
								if (puzzlePackInstalledVersion < freeVersion) {
									puzzlePackInstalledVersion = freeVersion;
								}
							} catch (NumberFormatException e) {
								MT.w(TAG, "onResume free pack version unknown:"
										+ key);
							}
						}

						// Equal version strings mean the pack is already imported; removing its
						// name keeps it out of the cleanup loop below.
						String dbVersion = dbVersions.get(resumePack.name);
						if (M.strEq(resumePack.version, dbVersion)) { // already
																		// imported
							dbVersions.remove(resumePack.name);
							continue;
						}
						Document doc = resumePack.getXmlData();
						Element e = M.getElement(doc,
								"PuzzlePack");
						String copyrightNote = (e == null ? null
								: M.getAttributeString(e,
										"copyrightNote", ""));
						String puzzlePackName = (e == null ? null
								: M.getAttributeString(e, "name", ""));
						String puzzlePackVersion = (e == null ? null
								: M.getAttributeString(e,
										"version", ""));
						if ((e == null)
								|| M.strEq(puzzlePackName, "", "")
								|| !M.strEq(puzzlePackVersion,
										resumePack.version) 
								|| !M.strEq(puzzlePackName,
										resumePack.name)
								|| !M.strEq(copyrightNote,
										resumePack.copyrightNote)
								|| !PuzzlePack.verifyCopyright(copyrightNote)) {
							MT.e(TAG, "  invalid resume parameter");
							continue;
						}
						String xmlData = M
								.XMLNode2String(doc);
						Intent importPuzzles = new Intent(
								getApplicationContext(),
								PuzzleActivity.class);
						importPuzzles
								.setAction(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK);
						importPuzzles.putExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_NAME,
								resumePack.name);
						importPuzzles.putExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_VERSION,
								resumePack.version);
						importPuzzles.putExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_COPYRIGHT_NOTE,
								resumePack.copyrightNote);
						importPuzzles.putExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLE_PACK_PUZZLE_XML, xmlData);

						startPuzzlePackImport(importPuzzles,
								REQUEST_CODE_PUZZLE_PACK_IMPORT);

						if (!M.strEq(resumePack.name, "default")) {
							puzzlePackInstalledVersion = CURRENT_FREE_PUZZLE_PACK_VERSION;
						}
						return true;
					}
					// Each remaining pack is disabled with flag "1" and its version cleared; if
					// clearing fails the activity finishes and the loop stops.
					for (String puzzlePackName : dbVersions.keySet()) {
						MT.d(TAG, "  puzzlePack:" + puzzlePackName
								+ " no longer available.");
						PuzzleSqlHelper.disablePuzzlePack(
								getApplicationContext(), puzzlePackName, "1");
						if (!PuzzleSqlHelper.setPuzzlePackVersion(this,
								puzzlePackName, null)) {
							MT.e(TAG,
									"setPuzzlePackVersion failed.");
							finish();
							ret = true;
							break;
						}
						// Removing a pack can change whether a non-free pack is installed, so
						// getProFlag must recount.
						_proFlagValid = false;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Only stores the result; the work happens in processActivityResult so it runs after the
	 * activity is resumed.
	 */
	@Override
	protected void onActivityResult(int p_requestCode, int p_resultCode,
			Intent p_data) {
		MT.d(TAG, "onActivityResult(" + p_requestCode + "," + p_resultCode
				+ "," + p_data + ")");
		switch (p_requestCode) {
		case REQUEST_CODE_QR_SCAN:
		case REQUEST_CODE_PUZZLE_PACK_IMPORT:
		case REQUEST_CODE_RESTORE_BACKUP:
		case REQUEST_CODE_OPEN_FILE:
			if (p_resultCode == RESULT_CANCELED) {
				activityResultIntent = null;
				activityResultRequestCode = -1;
				// A cancelled pack import or restore ends the loader, as an unfinished one does in
				// processActivityResult(), instead of starting it again on the next resume.
				if (p_requestCode == REQUEST_CODE_PUZZLE_PACK_IMPORT || p_requestCode == REQUEST_CODE_RESTORE_BACKUP) {
					MT.w(TAG,
							"Puzzle pack import canceled, finishing activity...");
					finish();
				}
				break;
			}
			activityResultIntent = p_data;
			activityResultRequestCode = p_requestCode;
			break;
		default:
			MT.w(TAG, "onActivityResult(" + p_requestCode + ","
					+ p_resultCode + "," + p_data
					+ ") rquest code unhandled");
			super.onActivityResult(p_requestCode, p_resultCode, p_data);
			break;
		}
	}

	/**
	 * Sets defaults before any saved state is loaded: single selection, no swap-on-touch and no
	 * last used row.
	 */
	protected void doCreateStuff() {
		updateEvaluationText();
		multiselect = false;
		orderSwapTouch = false;
		lastUsedRowId = -1l;
		doPuzzlePackScan = true;
		setUpOrderBySpinner();
		setUpShowSolvedSpinner();
	}

	protected void doStartStuff() {
		loadSharedPreferences();
		updateLastResumeMillis();
	}

	/**
	 * The three static one-shot flags are checked in priority order, go-create first, and each
	 * jumps to its root view with no play mode; otherwise the last free or basic category is
	 * reopened, falling back from a failed free launch to the basic check. All flags are cleared
	 * afterwards, and currentPuzzleGrid must be set by then because gridLoad is called on it.
	 */
	protected void doResumeStuff() {
		setUpPlayModes();
		if (isGoCreateNShare) {
			isGoCreateNShare = false;
			setPlayMode(null);
			setRootFlipperCurrentViewJump(R.id.puzzleLoader_rootFlipper_goCreate);
		} else if (isShowBasicPlay) {
			isShowBasicPlay = false;
			setPlayMode(null);
			setRootFlipperCurrentViewJump(R.id.puzzleLoader_rootFlipper_basicPlay);
		} else if (showMorePuzzles) {
			showMorePuzzles = false;
			setPlayMode(null);
			setRootFlipperCurrentViewJump(R.id.puzzleLoader_rootFlipper_getPuzzlePacks);
		} else {
			if (lastUsedCategory != null
					&& "FREE".equals(lastUsedPlayMode)
					&& freePlayModeEnabled
					&& launchPlayMode(PlayMode.FREE, lastUsedCategory, false)) {
				// nop
			} else if (lastUsedCategory != null
					&& "BASIC".equals(lastUsedPlayMode)) {
				launchPlayMode(PlayMode.BASIC, lastUsedCategory, false);
			}
		}
		isGoCreateNShare = false;
		isShowBasicPlay = false;
		showMorePuzzles = false;
		currentPuzzleGrid.gridLoad(lastUsedRowId);
	}

	/**
	 * False while fewer than p_millis uptime milliseconds have passed since lastResumeMillis; for
	 * example with a resume 200 ms ago, a 300 ms check returns false and a 100 ms check returns
	 * true.
	 */
	protected boolean resumeMillisElapsed(long p_millis) {
		boolean ret = true;
		long now = SystemClock.uptimeMillis();
		long elapsedMillis = now - lastResumeMillis;
		if (elapsedMillis < p_millis) {
			ret = false;
			MT.d(TAG, "resumeMillisElapsed(" + p_millis + "): within resume+"
							+ elapsedMillis + " mS");
		}
		return ret;
	}

	/**
	 * Returns true when the press was handled or swallowed; false only on the main menu with no
	 * play mode, so the caller can finish the activity.
	 */
	protected boolean doBackButtonStuff() {
		boolean ret = true;
		if (!resumeMillisElapsed(500)) { // swallow back presses right after resume
		} else if (currentPlayMode != null) {
			MT.d(TAG, "onBackPressed(): back to rootFlipper");
			setRootFlipperCurrentViewLeave(currentPlayMode.mode == PlayMode.BASIC ? R.id.puzzleLoader_rootFlipper_basicPlay
					: R.id.puzzleLoader_rootFlipper_freePlay);
			setPlayMode(null);
		} else if (currentPlayMode == null
				&& getRootFlipperCurrentViewId() != R.id.puzzleLoader_rootFlipper_mainMenu) {
			MT.d(TAG, "onBackPressed(): back to mainMenu");
			setRootFlipperCurrentViewLeave(R.id.puzzleLoader_rootFlipper_mainMenu);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Acts on the result stored by onActivityResult and then clears it; the import and restore
	 * branches finish the activity and return early, leaving the stored result in place.
	 */
	void processActivityResult() {
		MT.d(TAG, "processActivityResult() activityResultRequestCode:"
				+ activityResultRequestCode);
		switch (activityResultRequestCode) {
		case REQUEST_CODE_QR_SCAN:
			if (activityResultIntent != null) {
				String scan_result = activityResultIntent
						.getStringExtra("SCAN_RESULT");
				MT.d(TAG, "processActivityResult() activityResultIntent:"
						+ activityResultIntent);
				MT.d(TAG, "processActivityResult() scan result:" + scan_result);
				if (scan_result != null) {
					Intent intent = new Intent(getApplicationContext(),
							net.jalvato.PuzzleActivity.class);
					intent.setAction(PuzzleActivityA.ACTION_IMPORT_PUZZLES);
					String puzzle_uri = scan_result;
					// The scanned text is turned into puzzle XML and wrapped in a PuzzleList
					// element so PuzzleActivity imports it like a list of puzzles.
					intent.putExtra(PuzzleActivityA.ACTION_IMPORT_PUZZLES_PUZZLE_XML, "<PuzzleList>"
							+ Puzzle.QRURI2PuzzleXML(puzzle_uri) + "</PuzzleList>");
					launchPuzzleActivity(intent);
				} else {
					MT.d(TAG,
							"processActivityResult() activityResultIntent not handled:"
									+ activityResultIntent);
				}
			}
			break;
		case REQUEST_CODE_PUZZLE_PACK_IMPORT:
			MT.d(TAG,
					"processActivityResult() puzzle pack import result intent:"
							+ activityResultIntent);
			// A missing result or any action other than "DONE" ends the loader, since the pack
			// import was not completed.
			if (activityResultIntent == null
					|| !M.strEq("DONE",
							activityResultIntent.getAction())) {
				MT.w(TAG,
						"processActivityResult() initial import not DONE, finishing activity...");
				finish();
				return;
			}
			String puzzlePackName = activityResultIntent
					.getStringExtra("puzzlePackName");
			String puzzlePackVersion = activityResultIntent
					.getStringExtra("puzzlePackVersion");
			String copyrightNote = activityResultIntent
					.getStringExtra("copyrightNote");
			if (M.strEq(puzzlePackName, "", "")
					|| M.strEq(puzzlePackVersion, "", "")
					|| !PuzzlePack.verifyCopyright(copyrightNote)) {
				MT.e(TAG, " invalid resume result pp:" + puzzlePackName
						+ " pv:" + puzzlePackVersion + " "
						+ copyrightNote);
				finish();
				return;
			}
			// The pack is disabled with a null flag, where the cleanup in onResumePuzzleList
			// passes "1", and its new version is stored; the pro flag cache is then invalidated.
			PuzzleSqlHelper.disablePuzzlePack(getApplicationContext(),
					puzzlePackName, null);
			PuzzleSqlHelper.setPuzzlePackVersion(this, puzzlePackName,
					puzzlePackVersion);
			_proFlagValid = false;
			break;
		case REQUEST_CODE_RESTORE_BACKUP:
			if (activityResultIntent != null
					&& M.strEq("DONE", activityResultIntent.getAction())) {
				MT.d(TAG, "processActivityResult() restoreBackup finished OK.");
				break;
			}
			MT.w(TAG, "processActivityResult() initial import not DONE:"
					+ activityResultIntent.getAction()
					+ ", finishing activity...");
			finish();
			return;
		case REQUEST_CODE_OPEN_FILE:
			if (activityResultIntent != null) {
				MT.d(TAG, "processActivityResult() activityResultIntent:"
						+ activityResultIntent);
				launchPuzzleActivity(activityResultIntent);
			}
			break;
		default:
			break;
		}
		activityResultRequestCode = -1;
		activityResultIntent = null;
	}

	/**
	 * Walks the browser cursor in order and returns the first unsolved row at or after
	 * p_lastUsedRowId. If none follows, it returns the last unsolved row; if the last used row is
	 * not in the list, the first unsolved row; -1 when nothing is unsolved. Example: rows 4
	 * solved, 7 unsolved, 9 last used and solved, 12 unsolved returns 12; without row 12 it
	 * returns 7. Basic play is always ordered by ROWID, and the cursor is closed on every path.
	 */
	static public long getNextUnsolvedPuzzle(Context p_context,
			String p_playMode, String p_playModeParameter, String p_orderBy,
			long p_lastUsedRowId) {
		boolean foundLastUsed = false;
		long firstUnsolvedRowId = -1;
		long lastUnsolvedRowId = -1;
		long rowId;
		Cursor c = null;
		try {
			c = PuzzleSqlHelper.openPuzzleBrowserCursor(p_context, ("BASIC"
					.equals(p_playMode) ? p_playModeParameter : null), ("FREE"
					.equals(p_playMode) ? p_playModeParameter : null), ("PACK"
					.equals(p_playMode) ? p_playModeParameter : null),
					("BASIC".equals(p_playMode) ? "ROWID" : p_orderBy),
					"all");
			if (c != null) {
				int ROWID_COLUMN = c
						.getColumnIndex("ROWID");
				int PUZZLE_SOLVED_COLUMN = c
						.getColumnIndex("puzzle_solved");

				c.moveToFirst();
				// With no last used row (-1) the first unsolved row is returned at once.
				foundLastUsed = (p_lastUsedRowId == -1);
				for (; !c.isAfterLast(); c.moveToNext()) {
					rowId = c.getLong(ROWID_COLUMN);
					// Row id 0 is skipped and never returned.
					if (rowId != 0) {
						if (rowId == p_lastUsedRowId) {
							foundLastUsed = true;
						}
						String solved = c.getString(PUZZLE_SOLVED_COLUMN);
						if ("0".equals(solved)) {
							if (foundLastUsed) {
								return rowId;
							}
							if (firstUnsolvedRowId == -1) {
								firstUnsolvedRowId = rowId;
							}
							lastUnsolvedRowId = rowId;
						}
					}
				}
			}
			if (foundLastUsed) {
				return lastUnsolvedRowId;
			} else {
				return firstUnsolvedRowId;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * In import mode it pops the next id from the comma list that puzzleCreated builds newest
	 * first. For "15,12," the first call returns 15 and leaves "12,", the next returns 12 and
	 * leaves "", and the next finds no comma, returns -1 and stores null, which removes the key
	 * and also drops lastImportedCategory. Otherwise it picks the next puzzle for the saved play
	 * mode and writes the choice back. Returns -1 when nothing is found.
	 */
	static long gimmeNextRowId(Context p_context, boolean p_importMode) {
		SharedPreferences prefs = p_context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);

		long rowId = -1;

		String lastCreatedRowIdList = prefs
				.getString("lastCreatedRowIdList", null);

		// Cleared on each call; only the free-play fallback below can set it again.
		showMorePuzzles = false;

		if (p_importMode) {
			MT.d(TAG, "gimmeNextRowId(context," + p_importMode
					+ ") lastCreatedRowIdList:" + lastCreatedRowIdList);
			if (lastCreatedRowIdList != null) {
				// Unparsable entries are logged and skipped, so the loop keeps popping until a
				// number parses or the list runs out.
				while (lastCreatedRowIdList != null && rowId == -1) {
					int p = lastCreatedRowIdList.indexOf(',');
					if (p == -1) {
						lastCreatedRowIdList = null;
						continue;
					}
					String s = lastCreatedRowIdList.substring(0, p);
					lastCreatedRowIdList = lastCreatedRowIdList
							.substring(p + 1);
					try {
						rowId = Long.parseLong(s);
					} catch (NumberFormatException e) {
						MT.d(TAG, "onStart() last created rowId:" + s + " parse failed");
					}
				}
				Editor editor = prefs.edit();
				editor.putString("lastCreatedRowIdList", lastCreatedRowIdList);
				if (lastCreatedRowIdList == null) {
					editor.remove("lastImportedCategory");
				}
				editor.putLong("lastUsedRowId", rowId);
				editor.commit();
			}
		} else {
			String lastUsedPlayMode = prefs.getString("lastUsedPlayMode", "");
			String lastUsedCategory = prefs.getString("lastUsedCategory", "");
			String orderBy = prefs.getString("orderBy", "");
			long lastUsedRowId = prefs.getLong("lastUsedRowId", -1);

			MT.d(TAG, "gimmeNextRowId(context," + p_importMode + ") playMode:"
					+ lastUsedPlayMode + " playModeParameter:"
					+ lastUsedCategory + " orderBy:" + orderBy
					+ " lastUsedRowId:" + lastUsedRowId);

			// The saved row is the random-play slot, so a new random puzzle is drawn with the
			// saved type and size filters and no message boxes.
			if (lastUsedRowId == PuzzleBase.PUZZLE_ROWID__RANDOM_PLAY) {
				Set<String> types = null;
				Set<String> sizes = null;
				String s = prefs.getString("randomPlayTypes", null);
				if (s != null) {
					types = M.arrayToSet(s.split(",", -1));
				}
				s = prefs.getString("randomPlaySizes", null);
				if (s != null) {
					sizes = M.arrayToSet(s.split(",", -1));
				}
				rowId = _getRandomPuzzle(p_context, types, sizes, false);
			} else if ("BASIC".equals(lastUsedPlayMode)
					|| "FREE".equals(lastUsedPlayMode)
					|| "PACK".equals(lastUsedPlayMode)) {
				String nextPlayModeParameter = null;
				rowId = getNextUnsolvedPuzzle(p_context, lastUsedPlayMode,
						lastUsedCategory, orderBy, lastUsedRowId);
				// The saved category has nothing left unsolved, so a follow-up category is chosen.
				// Basic play moves B0 to B1, or B0 or B1 to B2, when that class has unsolved
				// puzzles; otherwise the basic play screen is requested. Free play takes the first
				// category with unsolved puzzles other than Workshop, Attic and Trash, and
				// requests the puzzle pack screen when categories exist but none qualifies.
				if (rowId == -1) { // current category notfound
					if ("BASIC".equals(lastUsedPlayMode)) {
						PuzzleCount[] classCounts = getClasses(p_context);
						if ("B0".equals(lastUsedCategory)
								&& hasUnsolved(getClassCount(classCounts, "B1"))) {
							nextPlayModeParameter = "B1";
						} else if ((("B0".equals(lastUsedCategory))
								|| ("B1".equals(lastUsedCategory)))
								&& hasUnsolved(getClassCount(classCounts, "B2"))) {
							nextPlayModeParameter = "B2";
						} else {
							isShowBasicPlay = true;// show PlayModes - let user
													// choose
						}
					} else if ("FREE".equals(lastUsedPlayMode)) {
						PuzzleCount[] categories = getCategories(p_context);
						for (PuzzleCount category : categories) {
							if (("Workshop").equals(category.value)
									|| ("Attic").equals(category.value)
									|| ("Trash").equals(category.value)) {
								continue;
							}
							if (nextPlayModeParameter == null
									&& hasUnsolved(category)) {										
								nextPlayModeParameter = category.value;
							}
						}		
						if (categories.length > 0 && nextPlayModeParameter == null) {
							showMorePuzzles = true;	// nothing left to play here, show "Get Puzzlepacks"
						}
					}
					// The last used row is passed again; when it is not in the new category, the
					// first unsolved row of that category is returned.
					if (nextPlayModeParameter != null) {
						rowId = getNextUnsolvedPuzzle(p_context,
								lastUsedPlayMode, nextPlayModeParameter,
								orderBy, lastUsedRowId);
					}
					MT.d(TAG, " current category notfound, "
							+ "nextPlayModeParameter:" + nextPlayModeParameter
							+ " rowId:" + rowId + " lastUsedRowId:"
							+ lastUsedRowId);
				}

				// Preferences change only when a puzzle was found, and the category only when a
				// follow-up one was chosen.
				if (rowId != -1) {
					Editor editor = prefs.edit();
					if (nextPlayModeParameter != null) {
						editor.putString("lastUsedCategory",
								nextPlayModeParameter);
					}
					editor.putLong("lastUsedRowId", rowId);
					editor.commit();
				}
			}
		}

		return rowId;
	}

	/**
	 * Null counts as nothing unsolved; otherwise a count of 10 with 10 solved gives false and with
	 * 9 solved gives true.
	 */
	private static final boolean hasUnsolved(PuzzleCount p_count) {
		return (p_count != null && p_count.count > p_count.solved);
	}

	public static boolean doPuzzlePackScan = true;

	/**
	 * Switches to the free Workshop mode first so the new puzzle is shown there, then saves it as
	 * new and opens it in edit mode with safe replace. Returns false, after a message box, when
	 * the Workshop mode cannot be found or saving fails.
	 */
	boolean createPuzzle(final Puzzle p_puzzle) {
		boolean ret = false;
		if (!launchPlayMode(PlayMode.FREE, "Workshop", false)) {
			MT.messageBox("Puzzle create failed",
					"Unable to launch play mode:" + "Workshop"
							+ ", puzzle not created.");
		} else {
			p_puzzle.category = "Workshop";
			if (!p_puzzle.saveAsNew(getApplicationContext())) {
				MT.messageBox("Puzzle save failed",
						"Failed to save new puzzle.");
			} else {
				lastUsedRowId = p_puzzle.rowId;
				puzzleDrawnEver = true;
				loadPuzzle(p_puzzle.rowId, true, false, true);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The copy is read from the database and saved as a new puzzle in Workshop through
	 * createPuzzle.
	 */
	void duplicatePuzzle(long p_rowId) {
		MT.d(TAG, "duplicatePuzzle(" + p_rowId + ")");
		Puzzle puzzle = new Puzzle();
		puzzle.readFrom(getApplicationContext(), p_rowId);
		createPuzzle(puzzle);
	}

	/**
	 * Marks the row as played and remembers it as lastUsedRowId before starting PuzzleActivity.
	 * replayMode is sent only when not editing. The help button is requested in warm-up class B0
	 * while no B1 puzzle was ever solved, or always when allEnabled: the condition groups as
	 * (count != null and solvedEver is 0) or allEnabled.
	 */
	void loadPuzzle(long p_rowId, boolean p_editMode, boolean p_replayMode,
			boolean p_safeReplace) {
		MT.d(TAG, "loadPuzzle(" + p_rowId + "," + p_editMode + ","
				+ p_replayMode + "," + p_safeReplace + ")");

		PuzzleSqlHelper.updatePuzzleLastPlayed(getApplicationContext(),
				new long[] { p_rowId });
		lastUsedRowId = p_rowId;
		Intent intent = new Intent(getApplicationContext(),
				PuzzleActivity.class);
		intent.setAction("net.jalvato.loadPuzzle");
		intent.putExtra("ROWID", p_rowId);
		intent.putExtra("editMode", p_editMode);
		if (!p_editMode) {
			intent.putExtra("replayMode", p_replayMode);
		}
		intent.putExtra("safeReplace", p_safeReplace);
		if (!p_editMode && currentPlayMode != null
				&& currentPlayMode.basicPlayClass != null
				&& currentPlayMode.basicPlayClass.equals("B0")) {
			PuzzleCount count = getClassCount("B1");
			if (count != null && count.solvedEver == 0 || allEnabled) {
				intent.putExtra("showHelpButton", true);
			}
		}
		launchPuzzleActivity(intent);
	}

	/**
	 * Returns the puzzle's QR URI, or null when PuzzleSqlHelper.verifyPuzzleImpossibility returns
	 * false for it.
	 */
	static String getPuzzleShortShare(Activity p_activity, long p_rowId,
			boolean p_sendMessage, String p_tmpName, String p_tmpMessage) {
		Puzzle p = new Puzzle();
		p.readFrom(p_activity.getApplicationContext(), p_rowId);
		String shortShare = null;
		if (!PuzzleSqlHelper.verifyPuzzleImpossibility(p, true)) {
		} else {
			shortShare = p.getQRURI(p_sendMessage, p_tmpName, p_tmpMessage,
					false, false);
		}
		return shortShare;
	}

	/**
	 * The QR text goes into dialogQrCode, which the QR dialog reads; nothing is shown when no
	 * share text was produced.
	 */
	void generatePuzzleQR(long p_rowId, boolean p_sendMessage,
			String p_tmpName, String p_tmpMessage) {
		dialogQrCode = getPuzzleShortShare(this, p_rowId, p_sendMessage,
				p_tmpName, p_tmpMessage);
		if (dialogQrCode != null) {
			showQRImageDialog();
		}
	}

	/**
	 * Builds a fresh logic object of the puzzle's type and loads its definition and state, passing
	 * '?' as the character for cells the state leaves open.
	 */
	PuzzleLogic getLogicFromPuzzle(Puzzle p_puzzle) {
		PuzzleLogic logic = PuzzleLogic.ensureLogicType(null,
				p_puzzle.puzzleType);
		logic.setTableDef(p_puzzle.puzzleDef);
		logic.setTableState(p_puzzle.puzzleState, '?');
		return logic;
	}

	/**
	 * One-shot navigation requests consumed by doResumeStuff; being static, they can be set from
	 * static helpers such as gimmeNextRowId and goCreateNShare before an instance resumes.
	 */
	static boolean restoreFailed = false;
	static boolean showMorePuzzles = false;
	static boolean isGoCreateNShare = false;
	static boolean isShowBasicPlay = false;

	/**
	 * Replaces the whole selection; null leaves it empty.
	 */
	public void setSelection(long[] p_selection) {
		savedSelection.clear();
		if (p_selection != null) {
			for (int i = 0; i < p_selection.length; i++) {
				savedSelection.add((long) p_selection[i]);
			}
		}
	}

	protected void refreshPuzzleGrids(boolean p_reopenCursor) {
		if (currentPuzzleGrid != null) {
			currentPuzzleGrid.refreshDataSet(p_reopenCursor);
		}
	}

	/**
	 * Toggles p_rowId in the selection and returns true when it changed. Adding is refused once
	 * MAX_SELECTION_SIZE rows are selected, with a message box whose text has the limit put in
	 * place of replaceCount. Only a change notifies the current grid.
	 */
	public boolean selectItem(int p_position, long p_rowId,
			boolean p_messageBox) {
		boolean ret = false;
		Long rowId = Long.valueOf(p_rowId);
		if (savedSelection.contains(rowId)) {
			ret = true;
			savedSelection.remove(rowId);
		} else if (savedSelection.size() < MAX_SELECTION_SIZE) {
			ret = true;
			savedSelection.add(rowId);
		} else if (p_messageBox) {
			MT
					.messageBox(
							MT
									.getResourceString(
											getApplicationContext(),
											R.string.messageBox_title_tooManyPuzzlesSelected),
							MT
									.getResourceString(
											getApplicationContext(),
											R.string.messageBox_message_tooManyPuzzlesSelected)
									.replace(replaceCount,
											"" + MAX_SELECTION_SIZE));
		}
		if (ret) {
			currentPuzzleGrid.selectionChanged(p_position, p_rowId);
		}
		return ret;
	}

	/**
	 * The grid is refreshed only while a play mode is active, because no grid is in use otherwise.
	 */
	public void resetSelection(boolean p_reopenCursor) {
		savedSelection.clear();
		if (currentPlayMode != null) {
			refreshPuzzleGrids(p_reopenCursor);
		}
	}

	/**
	 * Returns null for an empty selection; the array order follows HashSet iteration, not the
	 * order of selection.
	 */
	public long[] getSelection() {

		Iterator<Long> iterator;
		long tmpRet[];

		if (savedSelection.size() == 0) {
			tmpRet = null;
		} else {
			iterator = savedSelection.iterator();
			tmpRet = new long[savedSelection.size()];

			for (int i = 0; i < tmpRet.length; i++) {
				tmpRet[i] = iterator.next().longValue();
			}
		}

		return tmpRet;
	}

	/**
	 * In multiselect mode the selection wins; with no selection, or outside multiselect, the
	 * long-pressed row is used; null when neither exists.
	 */
	protected long[] getContextMenuRowIds() {
		long rowIds[] = null;

		if (multiselect) {
			rowIds = getSelection();
		}
		if (rowIds == null && contextMenuRowId != null) {
			rowIds = new long[] { contextMenuRowId.longValue() };
		}

		return rowIds;
	}

	/**
	 * Runs the action for a chosen menu item. Returns false for unhandled ids and for items whose
	 * only role is to open or fill a submenu, so that the submenu is still shown; true otherwise.
	 */
	protected boolean executeMenuItem(final MenuItem p_item) {
		boolean ret = true;

		int itemId = p_item.getItemId();

		switch (itemId) {
		case R.id.menuMultiselect:
			// Toggling multiselect always drops the current selection so the two modes never share
			// one.
			multiselect = !multiselect;
			resetSelection(false);
			break;
		case R.id.menuCreateJalvaTo:
			Puzzle puzzle = JalvaTo.createPuzzle(10, 10);
			createPuzzle(puzzle);
			break;
		case R.id.menuProRestriction:
			showProRestrictionDialog();
			break;
		case R.id.menuPaidPuzzleRestriction:
			MT.messageBox(R.string.messageBox_title_paidPuzzleRestriction,
					R.string.messageBox_message_paidPuzzleRestriction);
			break;
		case R.id.menuLongTapMessage:
			MT.messageBox(R.string.messageBox_title_longTapMessage,
					R.string.messageBox_message_longTapMessage);
			break;
		case R.id.menuTrainingRestriction:
			MT.messageBox(R.string.messageBox_title_trainingNotComplete,
					R.string.messageBox_message_trainingNotComplete);
			break;
		// Sets the class of every target row; the "no class" item stores an empty string. Play
		// modes are rebuilt and the cursor reopened because class counts change.
		case R.id.menuChangePuzzleClassB0:
		case R.id.menuChangePuzzleClassB1:
		case R.id.menuChangePuzzleClassB2:
		case R.id.menuChangePuzzleClassB3:
		case R.id.menuChangePuzzleClassB4:
		case R.id.menuChangePuzzleClassNull: {
			long rowIds[] = getContextMenuRowIds();
			if (rowIds != null) {
				String puzzleClass = null;
				switch (itemId) {
				case R.id.menuChangePuzzleClassB0:
					puzzleClass = "B0";
					break;
				case R.id.menuChangePuzzleClassB1:
					puzzleClass = "B1";
					break;
				case R.id.menuChangePuzzleClassB2:
					puzzleClass = "B2";
					break;
				case R.id.menuChangePuzzleClassB3:
					puzzleClass = "B3";
					break;
				case R.id.menuChangePuzzleClassB4:
					puzzleClass = "B4";
					break;
				case R.id.menuChangePuzzleClassNull:
					puzzleClass = "";
					break;
				default:
					break;
				}
				if (puzzleClass != null) {
					PuzzleSqlHelper.updatePuzzleClass(getApplicationContext(),
							rowIds, puzzleClass);
					setUpPlayModes();
					resetSelection(true);
				}
			}
			break;
		}
		case R.id.menuCopyJalvaTo:
		case R.id.menuCopyColorJalvaTo_pro: {
			long rowIds[] = getContextMenuRowIds();
			if (rowIds != null) {
				copyJalvaToPuzzles(rowIds,
						itemId == R.id.menuCopyColorJalvaTo_pro);
			}
			break;
		}

		case R.id.menuCreateColorJalvaTo_pro:
			puzzle = JalvaTo.createColorPuzzle(10, 10);
			createPuzzle(puzzle);
			break;
		case R.id.menuCreateMosaiclogic_pro:
			puzzle = MosaicLogic.createPuzzle(10, 10);
			createPuzzle(puzzle);
			break;
		case R.id.menuCopyMosaiclogic_pro: {
			long rowIds[] = getContextMenuRowIds();
			if (rowIds != null) {
				copyMosaiclogicPuzzles(rowIds);
			}
			break;
		}
		case R.id.menuNewPuzzleCategory:
			dialogRowIds = getContextMenuRowIds();
			if (dialogRowIds != null) {
				showNewPuzzleCategoryDialog();
			}
			break;
		// The puzzle pack submenu is refilled each time it opens, so newly installed packs appear.
		case R.id.menuChangePuzzlePackSub:
			SubMenu subMenu1 = p_item.getSubMenu();
			updateMenuPuzzlePacks(subMenu1);
			ret = false;
			break;
		// The create submenu is filled only on first use, when it is still empty.
		case R.id.menuCreatePuzzle:
			subMenu1 = p_item.getSubMenu();
			if (subMenu1.size() == 0) {
				subMenu1.add(0, R.id.menuCreateJalvaTo, 0,
						R.string.puzzleLoader_menuItem_createPuzzle_newJalvaTo);
				subMenu1.add(
						0,
						R.id.menuCreateColorJalvaTo_pro,
						0,
						MT
								.getResourceString(
										getApplicationContext(),
										R.string.puzzleLoader_menuItem_createPuzzle_newColorJalvaTo));
				subMenu1.add(
						0,
						R.id.menuCreateMosaiclogic_pro,
						0,
						MT
								.getResourceString(
										getApplicationContext(),
										R.string.puzzleLoader_menuItem_createPuzzle_newMosaic));
				subMenu1.add(0, R.id.menuCancel, 0,
						R.string.jalvato_button_cancel);
			}
			ret = false;
			break;
		case R.id.menuChangePuzzlePackItem:
		{
			long rowIds[] = getContextMenuRowIds();
			String puzzlePack = (String) p_item.getTitle();
			// The "user" entry stands for the empty pack name.
			if (puzzlePack.equals("user")) { // user puzzle pack is stored as
												// empty string
				puzzlePack = "";
			}
			PuzzleSqlHelper.updatePuzzlePack(getApplicationContext(), rowIds,
					puzzlePack);
			setUpPlayModes();
			resetSelection(true);
			break;
		}
		// One row goes through the edit-message dialog. Several rows are gathered with
		// collectPuzzleText: null sends nothing, non-empty text opens a dialog that includes it,
		// and an empty string sends the email at once, clearing the selection on success.
		case R.id.menuShareEmailDef:
		case R.id.menuShareEmailState:
			long rowIds[] = getContextMenuRowIds();
			if (rowIds != null) {
				if (rowIds.length == 1) {
					dialogRowIds = rowIds;
					showEditMessageDialog(itemId == R.id.menuShareEmailDef ? DIALOG_EDIT_MESSAGE_SEND_EMAIL_DEF
							: DIALOG_EDIT_MESSAGE_SEND_EMAIL_STATE);
				} else {
					String puzzleText = PuzzleSqlHelper.collectPuzzleText(
							getApplicationContext(), rowIds);
					if (puzzleText == null) {
						// nothing to send
					} else {
						if (!puzzleText.equals("")) {
							dialogRowIds = rowIds;
							showSendMessageWithTextDialog((itemId == R.id.menuShareEmailDef ? DIALOG_SEND_PUZZLES_EMAIL_DEF_WITH_TEXT
									: DIALOG_SEND_PUZZLES_EMAIL_STATE_WITH_TEXT));
						} else if (PuzzleSqlHelper.sendTablesInEmail(this,
								rowIds, itemId == R.id.menuShareEmailState,
								false, null, false, null, null, false)) {
							resetSelection(false);
						}
					}
				}
			}
			break;
		case R.id.menuShareJalvaToNet: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null && rowIds.length == 1) {
				String shortShare = getPuzzleShortShare(this, rowIds[0], false,
						null, null);
				if (shortShare != null) shareOnJalvatoNet(Uri.parse(shortShare));
			}
			break;
		}
		case R.id.menuHelpLoader:
			// magicFlag runs first; help opens only when it did not toggle anything. The QR scan
			// item below follows the same rule.
			if (magicFlag()) {
			} else {
				launchHelp(!freePlayModeEnabled);
			}
			break;
		case R.id.menuEditMessage:
			dialogRowIds = getContextMenuRowIds();
			if (dialogRowIds != null && dialogRowIds.length == 1) {
				showEditMessageDialog(DIALOG_EDIT_MESSAGE);
			}
			break;
		// Exports every row of the current grid, not only the selection; currentPlayMode must be
		// set because its pack name is passed along.
		case R.id.menuExportTables:
		case R.id.menuExportDefs:
			rowIds = currentPuzzleGrid.getAllRowIds();
			if (rowIds != null) {
				PuzzleSqlHelper.sendTablesInEmail(this, rowIds,
						itemId == R.id.menuExportTables, true,
						currentPlayMode.puzzlePackName, true, null, null, false);
			}
			break;
		case R.id.menuCopyPuzzle: {
			subMenu1 = p_item.getSubMenu();
			rowIds = getContextMenuRowIds();
			// The submenu is cleared before the size test, so it is rebuilt on every open; its
			// entries are enabled only when exactly one target row can be read.
			subMenu1.clear();
			if (subMenu1.size() == 0) {
				boolean isPuzzleSelected = false;
				if (rowIds != null && rowIds.length == 1) {
					Puzzle p = new Puzzle();
					if (p.readFrom(getApplicationContext(), rowIds[0])) {
						isPuzzleSelected = true;
					}
				}
				subMenu1.add(0, R.id.menuCopyJalvaTo, 0,
						MT
								.getResourceString(
										getApplicationContext(),
										R.string.puzzleLoader_menuItem_copyPuzzle_asJalvaTo))
						.setEnabled(isPuzzleSelected);
				subMenu1.add(
						0,
						R.id.menuCopyColorJalvaTo_pro,
						0,
						MT
								.getResourceString(
										getApplicationContext(),
										R.string.puzzleLoader_menuItem_copyPuzzle_asColorJalvaTo))
						.setEnabled(isPuzzleSelected);
				subMenu1.add(
						0,
						R.id.menuCopyMosaiclogic_pro,
						0,
						MT
								.getResourceString(
										getApplicationContext(),
										R.string.puzzleLoader_menuItem_copyPuzzle_asMosaic))
						.setEnabled(isPuzzleSelected);
				subMenu1.add(0, R.id.menuCancel, 0,
						R.string.jalvato_button_cancel);
			}
			ret = false;
			break;
		}
		case R.id.menuSharePuzzle: {
			ret = false;
			break;
		}
		case R.id.menuShareLink: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null && rowIds.length == 1) {
				dialogRowIds = rowIds;
				showEditMessageDialog(DIALOG_EDIT_MESSAGE_SEND_TWEET);
			}
			break;
		}
		case R.id.menuShareClipboard: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null && rowIds.length == 1) {
				dialogRowIds = rowIds;
				showEditMessageDialog(DIALOG_EDIT_MESSAGE_COPY_CLIPBOARD);
			}
			break;
		}
		case R.id.menuShareSms: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null && rowIds.length == 1) {
				dialogRowIds = rowIds;
				showEditMessageDialog(DIALOG_EDIT_MESSAGE_SEND_SMS);
			}
			break;
		}
		case R.id.menuClassify:
			ret = false;
			break;
		case R.id.menuShareQR: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null && rowIds.length == 1) {
				dialogRowIds = rowIds;
				showEditMessageDialog(DIALOG_EDIT_MESSAGE_SEND_QR);
			}
			break;
		}
		case R.id.menuQRScan: {
			if (magicFlag()) {
			} else {
				executeQRScanActivity(true);
			}
			break;
		}
		// Each fixed author item maps to a fixed author string stored for all target rows; the
		// default branch returns false without changing anything.
		case R.id.menuChangePuzzleAuthorMatyi:
		case R.id.menuChangePuzzleAuthorSDD:
		case R.id.menuChangePuzzleAuthorBeja:
		case R.id.menuChangePuzzleAuthorZoe:
		case R.id.menuChangePuzzleAuthorCs: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null) {
				String author;
				switch (itemId) {
				case R.id.menuChangePuzzleAuthorMatyi:
					author = "Alex";
					break;
				case R.id.menuChangePuzzleAuthorSDD:
					author = "rkt";
					break;
				case R.id.menuChangePuzzleAuthorBeja:
					author = "Sunnybee";
					break;
				case R.id.menuChangePuzzleAuthorZoe:
					author = "Mia";
					break;
				case R.id.menuChangePuzzleAuthorCs:
					author = "Dn";
					break;
				default:
					MT.messageBox("Author name unhandled", "itemId:" + itemId);
					ret = false;
					return ret;
				}
				PuzzleSqlHelper.updatePuzzleAuthor(getApplicationContext(),
						rowIds, author);
				setUpPlayModes();
				resetSelection(true);
			}
			break;
		}
		case R.id.menuChangePuzzleAuthorCustom: {
			rowIds = getContextMenuRowIds();
			if (rowIds != null) {
				showCustomAuthorDialog();
			}
			break;
		}
		case R.id.menuChangePuzzleCategory:
		case R.id.menuChangePuzzleCategory_paid: {
			ret = false;
			break;
		}
		// Turns off allEnabled and pins the pro flag to false with a valid cache, so getProFlag
		// returns false until something invalidates the cache.
		case R.id.menuGoFree: {
			allEnabled = false;
			PuzzleBase.allEnabled = allEnabled;
			_proFlag = false;
			_proFlagValid = true;
			setUpPlayModes();
			refreshPuzzleGrids(true);
			break;
		}
		// Resets the progress markers that are saved in the state bundle.
		case R.id.menuReStar: {
			puzzlePackInstalledVersion = 0;
			puzzleDrawnEver = false;
			randomPlayUsedEver = false;
			setUpPlayModes();
			refreshPuzzleGrids(true);
			break;
		}
		case R.id.menuReorder: {
			if (currentPlayMode.puzzlePackName == null) {
				MT.messageBox("PuzzlePack name required", "");
			} else {
				PuzzleSqlHelper.updatePuzzleOrder(getApplicationContext(),
						currentPlayMode.puzzlePackName);
				setUpPlayModes();
				resetSelection(true);
			}
			break;
		}
		case R.id.menuSwapWithPrevious: {
			rowIds = getContextMenuRowIds();
			swapWithPrevious(rowIds);
			break;
		}
		// Uses the all-trash sentinel as the target; while the show-solved spinner is not at
		// position 0 only a warning appears and nothing is deleted.
		case R.id.menuEmptyTrash: {
			dialogRowIds = new long[] { PuzzleBase.PUZZLE_ROWID__ALL_TRASH };
			if (showSolvedSpinner.getSelectedItemPosition() != 0)  {
				MT.messageBox(R.string.messageBox_title_cleanTrashFilterWarning,
						R.string.messageBox_message_cleanTrashFilterWarning);
			} else {
				showDeleteTrashDialog();
			}
			break;
		}
		case R.id.menuMoveToTrash: {
			dialogRowIds = getContextMenuRowIds();
			if (dialogRowIds != null) {
				showMoveToTrashDialog();
			}
			break;
		}
		case R.id.menuHardDelete: {
			dialogRowIds = getContextMenuRowIds();
			if (dialogRowIds != null) {
				showDeleteTrashDialog();
			}
			break;
		}
		case R.id.menuPlayPuzzle:
		case R.id.menuEditPuzzle_pro: {
			if (contextMenuRowId != null) {
				loadPuzzle(contextMenuRowId.longValue(),
						itemId == R.id.menuEditPuzzle_pro,
						itemId == R.id.menuPlayPuzzle, false);
			}
			break;
		}
		case R.id.menuOrderSwapTouch: {
			orderSwapTouch = !orderSwapTouch;
			break;
		}
		case R.id.menuCancel: {
			break;
		}
		case R.id.menuToggleTablet: {
			MT.toggleTablet();
			break;
		}
		case R.id.menuToggleAmazon: {
			PuzzlePack._isAmazonHack = !PuzzlePack._isAmazonHack;
			break;
		}
		case R.id.menuToggleTestAd: {
			testAd = !testAd;
			break;
		}
		// Ids outside the inbox id and the category range are logged as unhandled. Inside the
		// range, for example id FIRST + 2 selects the category at index 2, and the inbox id
		// selects "". An index out of range gives null and changes nothing.
		default: {
			if (itemId != R_ID_CHANGE_PUZZLE_CATEGORY_INBOX
					&& (itemId < R_ID_CHANGE_PUZZLE_CATEGORY_FIRST || itemId > R_ID_CHANGE_PUZZLE_CATEGORY_LAST)) {
				MT.e(TAG, "executeMenuItem(" + p_item + ") Menu item unhandled. "
								+ "name:" + p_item.getTitle()
								+ " id:" + itemId);
				ret = false;
			} else {
				String category = null;
				rowIds = getContextMenuRowIds();
				if (rowIds != null) {
					if (itemId == R_ID_CHANGE_PUZZLE_CATEGORY_INBOX) {
						category = "";
					} else {
						PuzzleCount pc = getCategory(itemId
								- R_ID_CHANGE_PUZZLE_CATEGORY_FIRST);
						if (pc != null) {
							category = pc.value;
						}
					}
					if (category != null) {
						PuzzleSqlHelper.updatePuzzleCategory(
								getApplicationContext(), rowIds, category);

						setUpPlayModes();
						resetSelection(true);
					}
				}
			}
		}
		}

		return ret;
	}

	/**
	 * Returns true only when it toggled allEnabled: exactly one target row must be readable and
	 * the M.md5 of its definition must equal allEnableMD5. On a toggle the spinner and play modes
	 * are rebuilt and multiselect is switched off.
	 */
	private boolean magicFlag() {
		boolean ret = true;
		long rowIds[] = getContextMenuRowIds();
		if (rowIds != null && rowIds.length == 1) {
			Puzzle puzzle = new Puzzle();
			if (puzzle.readFrom(getApplicationContext(), rowIds[0])
					&& allEnableMD5.equals(M.md5(puzzle.puzzleDef))) {
				allEnabled = !allEnabled;
				PuzzleBase.allEnabled = allEnabled;
				setUpOrderBySpinner();
				setUpPlayModes();
				resetSelection(true);
				multiselect = false;
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	void launchHelp(boolean p_basicPlay) {
		PuzzleLoader.launchLocalizedHelp(this, (p_basicPlay ? "index.html"
				: "free_play.html"));
	}

	/**
	 * Refuses with a message when a solved filter or a sort order is active or the target is not
	 * exactly one row. Otherwise the first matching rule gives the column that bounds the swap:
	 * class in a non-empty basic class (only when allEnabled), category null for free play with
	 * neither category nor pack, the free category, then the pack name. The grid reloads only when
	 * the helper does not return -1.
	 */
	void swapWithPrevious(long[] p_rowIds) {
		String column = null;
		String value = null;
		if (showSolvedSpinner.getSelectedItemPosition() != 0) {
			MT.messageBox(
					R.string.messageBox_title_cannotReorderPuzzles,
					R.string.messageBox_message_cannotReorderPuzzlesFilterWarning);
		}		
		else if (orderBySpinner.getSelectedItemPosition() != 0) {
			MT.messageBox(
					R.string.messageBox_title_cannotReorderPuzzles,
					R.string.messageBox_message_cannotReorderPuzzlesSortWarning);
		}
		else if (p_rowIds.length != 1) {
			MT.messageBox(
					R.string.messageBox_title_cannotReorderPuzzles,
					R.string.messageBox_message_cannotReorderPuzzlesMultiselWarning);
		} else if (allEnabled && currentPlayMode != null
				&& currentPlayMode.mode == PlayMode.BASIC
				&& currentPlayMode.basicPlayClass != null
				&& !currentPlayMode.basicPlayClass.equals("")) {
			column = "class";
			value = currentPlayMode.basicPlayClass;
		} else if (currentPlayMode != null
				&& currentPlayMode.mode == PlayMode.FREE
				&& currentPlayMode.freePlayCategory == null
				&& currentPlayMode.puzzlePackName == null) {
			column = "category";
			value = null;
		} else if (currentPlayMode != null
				&& currentPlayMode.mode == PlayMode.FREE
				&& currentPlayMode.freePlayCategory != null) {
			column = "category";
			value = currentPlayMode.freePlayCategory;
		} else if (currentPlayMode != null
				&& currentPlayMode.mode == PlayMode.FREE
				&& currentPlayMode.puzzlePackName != null
				&& !currentPlayMode.puzzlePackName.equals("")) {
			column = "puzzle_pack";
			value = currentPlayMode.puzzlePackName;
		} else {
			MT.messageBox(
					R.string.messageBox_title_cannotReorderPuzzles,
					R.string.messageBox_message_cannotReorderPuzzlesFreeplayWarning);
		}
		if (column != null) {
			long rc = PuzzleSqlHelper.swapPuzzleWithCategoryPrevious(
					getApplicationContext(), p_rowIds[0], column, value);
			if (rc != -1) {
				refreshPuzzleGrids(true);
			}
		}
	}

	/**
	 * Rows already of mosaic type are duplicated and invalid ones skipped. Others become a new
	 * mosaic puzzle of the same size: in the state, '?' becomes '-', '+', '-' and newlines stay,
	 * and any other symbol becomes '+'. Because replace changes every occurrence, each distinct
	 * symbol is handled once; "?x\n+?" becomes "-+\n+-". The definition is then derived from that
	 * state, and the copy is stored as solved.
	 */
	private void copyMosaiclogicPuzzles(long[] p_rowIds) {
		for (int ri = 0; ri < p_rowIds.length; ri++) {
			long rowId = p_rowIds[ri];
			Puzzle srcPuzzle = new Puzzle();
			srcPuzzle.readFrom(getApplicationContext(), rowId);
			PuzzleLogic srcLogic = getLogicFromPuzzle(srcPuzzle);
			if (srcLogic instanceof MosaicLogic) {
				duplicatePuzzle(rowId);
			} else if (!srcLogic.valid) {
			} else {
				Puzzle puzzle = MosaicLogic.createPuzzle(srcLogic.rows,
						srcLogic.cols);
				String state = srcLogic.getTableState();
				for (int i = 0; i < state.length(); i++) {
					char ch = state.charAt(i);
					switch (ch) {
					case '+':
					case '-':
					case '\n':
					case '?':
						if (ch == '?') {
							state = state.replace(ch, '-');
						}
						break;
					default:
						state = state.replace(ch, '+');
						break;
					}
				}
				puzzle.puzzleState = state;
				MosaicLogic targetLogic = (MosaicLogic) PuzzleLogic
						.ensureLogicType(null, puzzle.puzzleType);
				// The converted state is loaded as a finished table, with '-' for open cells, so
				// generateTriviaRules and parseTable can derive a definition that the stored state
				// solves.
				targetLogic.setTableDef(puzzle.puzzleDef);
				targetLogic.setTableState(puzzle.puzzleState, '-');
				targetLogic.generateTriviaRules(true);
				puzzle.puzzleDef = targetLogic.parseTable();
				puzzle.puzzleSolved = true;
				puzzle.puzzleSolvedEver = true;
				createPuzzle(puzzle);
			}
		}
	}

	/**
	 * Same conversion into JalvaTo puzzles: a source of the same kind and colour is duplicated,
	 * and in colour mode the symbols 'a' to 'd' are kept while any other filled symbol becomes
	 * '+'.
	 */
	private void copyJalvaToPuzzles(long[] p_rowIds, boolean p_color) {
		for (int ri = 0; ri < p_rowIds.length; ri++) {
			long rowId = p_rowIds[ri];
			Puzzle srcPuzzle = new Puzzle();
			srcPuzzle.readFrom(getApplicationContext(), rowId);
			PuzzleLogic srcLogic = getLogicFromPuzzle(srcPuzzle);
			if (srcLogic instanceof JalvaTo
					&& p_color == srcLogic.isColor()) {
				duplicatePuzzle(rowId);
			} else if (!srcLogic.valid) {
			} else {
				Puzzle puzzle = p_color ? JalvaTo.createColorPuzzle(
						srcLogic.rows, srcLogic.cols) : JalvaTo
						.createPuzzle(srcLogic.rows, srcLogic.cols);
				String state = srcLogic.getTableState();
				for (int i = 0; i < state.length(); i++) {
					char ch = state.charAt(i);
					switch (ch) {
					case '+':
					case '-':
					case '\n':
					case '?':
						if (ch == '?') {
							state = state.replace(ch, '-');
						}
						break;
					default:
						if (p_color) {
							switch (ch) {
							case 'a':
							case 'b':
							case 'c':
							case 'd':
								break;
							default:
								state = state.replace(ch, '+');
								break;
							}
						} else {
							state = state.replace(ch, '+');
						}
					}
				}
				puzzle.puzzleState = state;
				JalvaTo targetLogic = (JalvaTo) PuzzleLogic
						.ensureLogicType(null, puzzle.puzzleType);
				targetLogic.setTableDef(puzzle.puzzleDef);
				targetLogic.setTableState(puzzle.puzzleState, '-');
				puzzle.puzzleDef = targetLogic.parseTable();
				puzzle.puzzleSolved = true;
				puzzle.puzzleSolvedEver = true;
				createPuzzle(puzzle);
			}
		}
	}

	/**
	 * Category and class counts are read fresh from the database, capped at MAX_CATEGORY_COUNT
	 * rows each.
	 */
	private static final PuzzleCount[] getCategories(Context p_context) {
		return PuzzleSqlHelper.fetchPuzzleCounts(p_context,
				"category", MAX_CATEGORY_COUNT);
	}

	private static final PuzzleCount[] getClasses(Context p_context) {
		return PuzzleSqlHelper.fetchPuzzleCounts(p_context,
				"class", MAX_CATEGORY_COUNT);
	}

	/**
	 * Reads through the _classes cache, which is filled on first use and cleared by
	 * setUpPlayModes.
	 */
	private final PuzzleCount getClassCount(String p_class) {
		if (_classes == null) {
			_classes = getClasses(getApplicationContext());
		}
		return getClassCount(_classes, p_class);
	}

	/**
	 * Linear search by value; returns null when the class is absent. p_classes must be non-null.
	 */
	private static final PuzzleCount getClassCount(PuzzleCount[] p_classes,
			String p_class) {
		PuzzleCount ret = null;
		for (int i = 0; i < p_classes.length; i++) {
			if (p_class.equals(p_classes[i].value)) {
				ret = p_classes[i];
				break;
			}
		}
		return ret;
	}

	private final int getCategoryCount() {
		if (_categories == null) {
			_categories = getCategories(getApplicationContext());
		}
		return _categories.length;
	}

	/**
	 * Index into the cached category list, matching the FIRST + i menu ids; an index out of range
	 * is logged and gives null.
	 */
	private final PuzzleCount getCategory(int p_categoryIdx) {
		if (_categories == null) {
			_categories = getCategories(getApplicationContext());
		}
		PuzzleCount ret = null;
		if ((p_categoryIdx >= 0) && (p_categoryIdx < _categories.length)) {
			ret = _categories[p_categoryIdx];
		} else {
			MT.e(TAG, "getCategory(" + p_categoryIdx
							+ ") category not found. " + "_categories.length:"
							+ _categories.length);
		}
		return ret;
	}

	/**
	 * Lookup by value in the cached list using M.strEq; null when absent.
	 */
	private final PuzzleCount getCategory(String p_category) {
		if (_categories == null) {
			_categories = getCategories(getApplicationContext());
		}
		PuzzleCount ret = null;
		for (int i = 0; i < _categories.length; i++) {
			if (M.strEq(_categories[i].value, p_category)) {
				ret = _categories[i];
				break;
			}
		}
		return ret;
	}

	/**
	 * Fills the category submenu. "New category" appears only while fewer than 84 categories exist
	 * (MAX_CATEGORY_COUNT - 16). The inbox comes first, then each other category with id FIRST +
	 * its index. Trash is shown as a paid restriction for paid selections, and every category as a
	 * training restriction while free play is locked without allEnabled.
	 */
	private void updateMenuPuzzleCategories(SubMenu subMenu, boolean p_isPaid) {
		int categoryCnt = getCategoryCount();

		subMenu.clear();
		if (categoryCnt < MAX_CATEGORY_COUNT - 16) {
			subMenu.add(0, R.id.menuNewPuzzleCategory, 0,
					R.string.puzzleLoader_menuItem_changePuzzleCategory_newCategory);
		}
		subMenu.add(
				R_ID_GROUP_CHANGE_PUZZLE_CATEGORY,
				R_ID_CHANGE_PUZZLE_CATEGORY_INBOX,
				0,
				MT
						.getResourceString(
								getApplicationContext(),
								R.string.puzzleLoader_puzzleCategory_inbox));

		for (int i = 0; i < categoryCnt; i++) {
			PuzzleCount count = getCategory(i);
			if (M.strEq("", count.value)) { // inbox is added above
			} else {
				boolean isTrashCategory = M.strEq("Trash", count.value);
				if (isTrashCategory && p_isPaid) {
					subMenu.add(0, R.id.menuPaidPuzzleRestriction, 0,
							paidPrefix + count.caption);
				} else if (!freePlayModeEnabled && !allEnabled) {
					subMenu.add(0, R.id.menuTrainingRestriction, 0,
							trainingPrefix + count.caption);
				} else {
					subMenu.add(R_ID_GROUP_CHANGE_PUZZLE_CATEGORY,
							R_ID_CHANGE_PUZZLE_CATEGORY_FIRST + i, 0,
							count.caption);
				}
			}
		}
		subMenu.add(R_ID_GROUP_CHANGE_PUZZLE_CATEGORY, R.id.menuCancel, 0,
				R.string.jalvato_button_cancel);
	}

	/**
	 * Entry titles are pack names, read back through getTitle by the menuChangePuzzlePackItem
	 * branch; the empty pack is listed once as "user".
	 */
	private void updateMenuPuzzlePacks(SubMenu p_subMenu) {
		p_subMenu.clear();
		p_subMenu.add(0, R.id.menuChangePuzzlePackItem, 0, "user");

		Map<String, String> dbVersions = PuzzleSqlHelper
				.getPuzzlePackVersions(getApplicationContext());
		for (String puzzlePackName : dbVersions.keySet()) {
			if (M.strEq(puzzlePackName, "", "")) { // "user" is added above
			} else {
				p_subMenu.add(0, R.id.menuChangePuzzlePackItem, 0,
						puzzlePackName);
			}
		}
		p_subMenu
				.add(0, R.id.menuCancel, 0, R.string.jalvato_button_cancel);
	}

	protected void doDestroyStuff() {
		for (int i = 0; i < puzzleGrid.length; i++) {
			if (puzzleGrid[i] != null) {
				puzzleGrid[i].activityDestroy();
			}
		}
	}

	/**
	 * Builds the options, context or fake-context menu from the play mode, the selection and the
	 * unlock flags. Entries that would be blocked are added with a restriction id and prefix, so
	 * choosing them explains the block instead of acting.
	 */
	protected void generatePuzzleMenu(Menu p_menu, MENU_TYPE p_menuType) {
		if (p_menuType == MENU_TYPE.MENU_OPTIONS) {
			contextMenuRowId = null;
		}

		boolean basicPlay = (currentPlayMode != null)
				&& (currentPlayMode.mode == PlayMode.BASIC);
		boolean basicInbox = (currentPlayMode != null)
				&& (currentPlayMode.mode == PlayMode.BASIC)
				&& "".equals(currentPlayMode.freePlayCategory);
		boolean basicTrash = (currentPlayMode != null)
				&& (currentPlayMode.mode == PlayMode.BASIC)
				&& "Trash".equals(currentPlayMode.freePlayCategory);
		boolean freePlay = (currentPlayMode != null && currentPlayMode.mode != PlayMode.BASIC);
		boolean playMode = (basicPlay || freePlay);

		// Single selection holds when: a row was long-pressed outside multiselect; a row was
		// long-pressed in multiselect with nothing selected; or in multiselect exactly one row is
		// selected and no other row was pressed.
		boolean singleSel = // classic context menu
		((!multiselect && contextMenuRowId != null) ||
		// single element selection = no selection, but context menu id
		(multiselect && contextMenuRowId != null && savedSelection.size() == 0)
				||
				// multiselect, (aimed) single element selected
				(multiselect
						&& (contextMenuRowId == null || savedSelection
								.contains(contextMenuRowId)) && savedSelection
						.size() == 1));

		boolean isTrashCategory = (currentPlayMode != null && "Trash"
				.equals(currentPlayMode.freePlayCategory));
		// Multiple selection needs more than one selected row and either the fake context menu or
		// a pressed row that is part of the selection.
		boolean multiSel = (multiselect && (p_menuType == MENU_TYPE.MENU_FAKE_CONTEXT || savedSelection
				.contains(contextMenuRowId)) && savedSelection.size() > 1);
		boolean anySel = (singleSel || multiSel);
		// anySel is already computed, so outside a play mode the menu still counts as having a
		// target while the single and multi entries are hidden.
		if (!playMode) {
			singleSel = false;
			multiSel = false;
		}
		// true while every selected puzzle comes from a free puzzle pack
		boolean paidPuzzle = anySel;
		// true while no selected puzzle exceeds the free table size
		boolean proPuzzle = true;
		long rowIds[] = getContextMenuRowIds();
		if (rowIds != null) {
			Puzzle tmpPuzzle = new Puzzle();
			for (int i = 0; i < rowIds.length; i++) {
				// An unreadable row clears both flags, the same as a paid, oversized puzzle.
				if (tmpPuzzle.readFrom(getApplicationContext(), rowIds[i])) {
					if (!PuzzlePack.isFreePuzzlePack(tmpPuzzle.puzzlePack)) {
						paidPuzzle = false; // any paid puzzle in the selection clears the flag
					}
					if (tmpPuzzle.puzzleWidth > maxFreeTableSize
							|| tmpPuzzle.puzzleHeight > maxFreeTableSize) {
						proPuzzle = false;
					}
				} else {
					paidPuzzle = false;
					proPuzzle = false;
				}
			}
		}
		// When unlocked, any selection counts as free-pack and any active mode counts as free
		// play.
		if (allEnabled) {
			paidPuzzle |= anySel;			
			freePlay |= (currentPlayMode != null);
		}

		// The play and edit entries appear only in context menus outside Trash; edit goes through
		// the paid, training and pro checks in that order, and the pro-gated entry is disabled
		// unless the puzzle counts as free-pack.
		if (p_menuType != MENU_TYPE.MENU_OPTIONS && !isTrashCategory) {
			if (singleSel) {
				p_menu.add(0, R.id.menuPlayPuzzle, 0,
						R.string.puzzleLoader_menuItem_playPuzzle);
			}
			String edit = MT.getResourceString(getApplicationContext(),
					R.string.puzzleLoader_menuItem_editPuzzle);
			if (!anySel) {
				p_menu.add(0, R.id.menuLongTapMessage, 0, edit);
			} else if (singleSel) {
				if (!paidPuzzle && !allEnabled) {
					p_menu.add(0, R.id.menuPaidPuzzleRestriction, 0,
							paidPrefix + edit);
				} else if (!freePlayModeEnabled && !allEnabled) {
					p_menu.add(0, R.id.menuTrainingRestriction, 0,
							trainingPrefix + edit);
				} else {
					boolean success = proPuzzle || getProFlag(getApplicationContext());

					p_menu.add(0,
							success ? R.id.menuEditPuzzle_pro
									: R.id.menuProRestriction, 0,
							(success ? "" : proReqPrefix) + edit).setEnabled(
							paidPuzzle);
				}
			}
		}

		// Create is offered from the options or fake context menu only with no selection; it is
		// disabled while free play is locked.
		if (p_menuType != MENU_TYPE.MENU_CONTEXT && !anySel && !isTrashCategory) {
			SubMenu subMenu = p_menu.addSubMenu(0, R.id.menuCreatePuzzle, 0,
					R.string.puzzleLoader_menuItem_createPuzzle);
			subMenu.getItem().setIcon(
					android.R.drawable.ic_menu_edit)
					.setEnabled(freePlayModeEnabled);
		}

		if (p_menuType != MENU_TYPE.MENU_CONTEXT && !isTrashCategory
				&& (allEnabled || MT.hasCamera(getApplicationContext()))) {
			p_menu.add(0, R.id.menuQRScan, 0, R.string.puzzleLoader_menuItem_scanQR).setIcon(R.drawable.menu_qr_chart)
					.setEnabled(true);
		}

		// The multiselect caption shows the count while selecting, for example "(3)" after three
		// rows are picked.
		if (freePlay || (playMode && allEnabled) || basicInbox || basicTrash) {
			p_menu
					.add(
							0,
							R.id.menuMultiselect,
							0,
							MT.getResourceString(getApplicationContext(),
									R.string.puzzleLoader_menuItem_multiselect)
									+ ((multiselect && savedSelection.size() > 0) ? " ("
											+ savedSelection.size() + ")"
											: ""))
					.setIcon(
							multiselect ? android.R.drawable.checkbox_on_background
									: android.R.drawable.checkbox_off_background)
					.setCheckable(true).setChecked(multiselect).setEnabled(
							true);
		}

		// Share is gated like edit; within the submenu, link, clipboard, SMS and QR need a single
		// selection, and with several rows one disabled hint entry replaces them.
		if (playMode && p_menuType != MENU_TYPE.MENU_OPTIONS && anySel
				&& !isTrashCategory) {
			String share = MT.getResourceString(getApplicationContext(),
					R.string.puzzleLoader_menuItem_sharePuzzle);
			if (!anySel) {
				p_menu.add(0, R.id.menuLongTapMessage, 0, share);
			} else if (!paidPuzzle && !allEnabled) {
				p_menu.add(0, R.id.menuPaidPuzzleRestriction, 0, paidPrefix
						+ share);
			} else if (!freePlayModeEnabled && !basicInbox && !allEnabled) {
				p_menu.add(0, R.id.menuTrainingRestriction, 0, trainingPrefix
						+ share);
			} else {
				SubMenu subMenu = p_menu.addSubMenu(0, R.id.menuSharePuzzle,
						0, share);
				subMenu.getItem().setIcon(
						android.R.drawable.ic_menu_share).setEnabled(anySel);
				subMenu.add(0, R.id.menuShareEmailDef, 0,
						(singleSel ? R.string.puzzleLoader_menuItem_share_emailSingle
								: R.string.puzzleLoader_menuItem_share_emailMultipleAsChallenge))
						.setEnabled(anySel);
				if (multiSel) {
					subMenu
							.add(
									0,
									R.id.menuShareLink,
									0,
									R.string.puzzleLoader_menuItem_share_selectSingleForOtherShareOptions)
							.setEnabled(false);

				} else {
					subMenu.add(0, R.id.menuShareLink, 0,
							R.string.puzzleLoader_menuItem_share_link)
							.setEnabled(singleSel);
					subMenu.add(0, R.id.menuShareClipboard, 0,
							R.string.puzzleLoader_menuItem_share_clipboard)
							.setEnabled(singleSel);
					subMenu.add(0, R.id.menuShareSms, 0,
							R.string.puzzleLoader_menuItem_share_sms)
							.setEnabled(singleSel);
					subMenu.add(0, R.id.menuShareQR, 0,
							R.string.puzzleLoader_menuItem_share_qrCode)
							.setEnabled(singleSel);
				}
				subMenu.add(0, R.id.menuShareEmailState, 0,
						(singleSel ? R.string.puzzleLoader_menuItem_share_emailSingleWithTableState
								: R.string.puzzleLoader_menuItem_share_emailMultipleWithTableState))
						.setEnabled(anySel);
			}
		}

		// Free-pack selections get the real category submenu id and paid ones the _paid id; both
		// return false in executeMenuItem so the submenu opens, and updateMenuPuzzleCategories
		// marks Trash as restricted for paid rows.
		if (p_menuType != MENU_TYPE.MENU_OPTIONS && anySel
				&& ((freePlayModeEnabled && freePlay) || isTrashCategory)) {
			SubMenu subMenu = p_menu.addSubMenu(0,
					paidPuzzle ? R.id.menuChangePuzzleCategory
							: R.id.menuChangePuzzleCategory_paid, 0,
					(isTrashCategory ? R.string.puzzleLoader_menuItem_restoreFromTrash
							: R.string.puzzleLoader_menuItem_changePuzzleCategory));
			subMenu.getItem().setEnabled(anySel);
			if (anySel) {
				updateMenuPuzzleCategories(subMenu, !paidPuzzle);
			}
		}

		if (allEnabled && anySel && currentPlayMode != null && !isTrashCategory) {
			SubMenu subMenu = p_menu.addSubMenu(0,
					R.id.menuChangePuzzlePackSub, 0, "Change puzzle pack...");
			subMenu.getItem().setEnabled(anySel);
		}

		if (freePlayModeEnabled && freePlay
				&& p_menuType != MENU_TYPE.MENU_OPTIONS && singleSel
				&& !isTrashCategory) {
			p_menu.add(0, R.id.menuSwapWithPrevious, 0,
					R.string.puzzleLoader_menuItem_swapPuzzleWithPrevious).setEnabled(singleSel);
		}

		// Copy shows a pro restriction entry when needed and then either a paid or training
		// restriction entry or the copy submenu, which executeMenuItem fills on open.
		if (freePlay && p_menuType != MENU_TYPE.MENU_OPTIONS && singleSel
				&& !isTrashCategory) {
			boolean success = proPuzzle || getProFlag(getApplicationContext());

			if (!success && !allEnabled) {
				p_menu.add(
						0,
						R.id.menuProRestriction,
						0,
						proReqPrefix
								+ MT
										.getResourceString(
												getApplicationContext(),
												R.string.puzzleLoader_menuItem_copyPuzzle));
			}
			if (!paidPuzzle && !allEnabled) {
				p_menu
						.add(
								0,
								R.id.menuPaidPuzzleRestriction,
								0,
								paidPrefix
										+ MT
												.getResourceString(
														getApplicationContext(),
														R.string.puzzleLoader_menuItem_copyPuzzle));
			} else if (!freePlayModeEnabled && !allEnabled) {
				p_menu
						.add(
								0,
								R.id.menuTrainingRestriction,
								0,
								trainingPrefix
										+ MT
												.getResourceString(
														getApplicationContext(),
														R.string.puzzleLoader_menuItem_copyPuzzle));
			} else {
				p_menu
						.addSubMenu(
								0,
								R.id.menuCopyPuzzle,
								0,
								MT
										.getResourceString(
												getApplicationContext(),
												R.string.puzzleLoader_menuItem_copyPuzzle))
						.getItem().setEnabled(
								freePlay & singleSel & paidPuzzle);
			}
		}
		// In Trash, rows can be deleted for good; elsewhere they are moved to Trash, behind the
		// same paid and training checks as share. currentPlayMode is set on these paths because
		// freePlay and the basic flags need it.
		if ((freePlay || basicInbox || basicTrash)
				&& p_menuType != MENU_TYPE.MENU_OPTIONS && anySel) {
			if (M.strEq(currentPlayMode.freePlayCategory, "Trash")) {
				p_menu.add(
						0,
						R.id.menuHardDelete,
						0,
						singleSel ? R.string.puzzleLoader_menuItem_deleteSinglePuzzle
								: R.string.puzzleLoader_menuItem_deleteSelectedPuzzles)
						.setEnabled(paidPuzzle);
			} else {
				String delete = MT
						.getResourceString(
								getApplicationContext(),
								singleSel ? R.string.puzzleLoader_menuItem_movePuzzleToTrash
										: R.string.puzzleLoader_menuItem_moveSelectedPuzzlesToTrash);
				if (!paidPuzzle && !allEnabled) {
					p_menu.add(0, R.id.menuPaidPuzzleRestriction, 0,
							paidPrefix + delete);
				} else if (!freePlayModeEnabled && !basicInbox && !allEnabled) {
					p_menu.add(0, R.id.menuTrainingRestriction, 0,
							trainingPrefix + delete);
				} else {
					p_menu.add(0, R.id.menuMoveToTrash, 0, delete);
				}
			}
		}
		// Empty trash is enabled only when the grid holds at least one row.
		if (isTrashCategory) {
			p_menu.add(0, R.id.menuEmptyTrash, 0,
					R.string.puzzleLoader_menuItem_emptyTrash).setEnabled(
					currentPuzzleGrid.getCount() > 0).setIcon(
					android.R.drawable.ic_menu_delete);
		}
		if (allEnabled && playMode && !isTrashCategory) {
			p_menu.add(
					0,
					R.id.menuOrderSwapTouch,
					0,
					"swap order on touch").setIcon(
					orderSwapTouch ? android.R.drawable.checkbox_on_background
							: android.R.drawable.checkbox_off_background)
					.setCheckable(true).setChecked(orderSwapTouch).setEnabled(
							true);
		}
		if (allEnabled && freePlayModeEnabled && freePlay
				&& p_menuType != MENU_TYPE.MENU_OPTIONS && anySel
				&& !isTrashCategory) {
			p_menu.add(0, R.id.menuEditMessage, 0,
					R.string.puzzleLoader_menuItem_editPuzzleText).setEnabled(singleSel);
		}
		if (allEnabled && p_menuType != MENU_TYPE.MENU_OPTIONS && singleSel && !isTrashCategory) {
				p_menu.add(0, R.id.menuShareJalvaToNet, 0, "sharing.example").setEnabled(allEnabled || (freePlay && paidPuzzle));
		}
		// debug options
		if (allEnabled && p_menuType == MENU_TYPE.MENU_OPTIONS) {
			p_menu
					.add(
							0,
							R.id.menuToggleTablet,
							0,
							"Tablet ("
									+ (MT.isTablet(getApplicationContext()) ? "1"
											: "0") + ")").setIcon(
							android.R.drawable.ic_menu_revert).setEnabled(
							allEnabled);
			p_menu.add(0, R.id.menuToggleAmazon, 0, "Amazon Hack ("
					+ (PuzzlePack._isAmazonHack ? "1" : "0") + ")").setIcon(
					android.R.drawable.ic_menu_revert).setEnabled(allEnabled);
			p_menu.add(0, R.id.menuToggleTestAd, 0, "TestAd ("
					+ (testAd ? "1" : "0") + ")").setIcon(
					android.R.drawable.ic_menu_revert).setEnabled(allEnabled);
			p_menu.add(0, R.id.menuReStar, 0, "Re-star").setIcon(
					android.R.drawable.ic_menu_revert).setEnabled(allEnabled);
			p_menu.add(0, R.id.menuGoFree, 0, "Gofri").setIcon(
					android.R.drawable.ic_menu_revert).setEnabled(allEnabled);
		}
		// Extra entries from the loaderoptions menu resource, only when unlocked with a selection
		// in a play mode.
		if ((playMode && allEnabled) && anySel) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.loaderoptions, p_menu);
		}
		p_menu.add(0, R.id.menuHelpLoader, 0,
				R.string.jalvato_button_help).setIcon(
				android.R.drawable.ic_menu_help);
		if (p_menuType != MENU_TYPE.MENU_OPTIONS) {
			p_menu.add(0, R.id.menuCancel, 0,
					R.string.jalvato_button_cancel);
		}
	}

	/**
	 * Copies the preferences into a bundle so loading reuses processStateFromBundle, the same path
	 * as a saved instance state.
	 */
	protected void loadSharedPreferences() {
		MT.d(TAG, "loadSharedPreferences()");
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		Bundle bundle = new Bundle();

		MT.putSharedPreferencesToBundle(bundle, prefs);
		processStateFromBundle(bundle);
	}

	/**
	 * With p_clear every key is wiped before the bundle is written, so keys that are not in the
	 * bundle, such as lastCreatedRowIdList and lastImportedCategory, are dropped.
	 */
	static void updateSharedPreferences(Context p_context,
			Bundle p_bundle, boolean p_clear) {
		SharedPreferences prefs = p_context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (p_clear) {
			editor.clear();
		}
		MT.putBundleToSPEditor(editor, p_bundle);
		editor.commit();
	}

	void doPauseStuff() {
		saveSharedPreferences();
	}

	void doStopStuff() {
		currentPuzzleGrid.gridUnload();
	}

	/**
	 * Writes the full state with clear on, so the stored preferences hold exactly what
	 * putStateToBundle produced.
	 */
	void saveSharedPreferences() {
		MT.d(TAG, "saveSharedPreferences()");
		Bundle bundle = new Bundle();
		putStateToBundle(bundle);
		updateSharedPreferences(getApplicationContext(), bundle, true);
	}

	static void goCreateNShare() {
		isGoCreateNShare = true;
	}
	
	/**
	 * Starts a new import batch by forgetting the previous batch's category and row list.
	 */
	static public void beginImport(Context p_context) {
		SharedPreferences prefs = p_context.getSharedPreferences(
			SHARED_PREFERENCES, Context.MODE_PRIVATE);		
		Editor editor = prefs.edit();
		editor.remove("lastImportedCategory");		
		editor.remove("lastCreatedRowIdList");
		editor.commit();
	}
	

	/**
	 * Records a newly created puzzle for gimmeNextRowId. The first puzzle of a batch sets the
	 * category; a later puzzle in a different category other than Workshop, Attic or Trash changes
	 * it to "All". For example puzzles in "Kids" then "Animals" leave "All". The row id is put in
	 * front of the list, and free play in that category becomes the last used mode. p_puzzle must
	 * be non-null.
	 */
	static void puzzleCreated(Context p_context, Puzzle p_puzzle) {
		MT.d(TAG, "puzzleCreated(" + p_context + "," + p_puzzle + ") "
				+ "category:" + (p_puzzle == null ? null : p_puzzle.category));
		SharedPreferences prefs = p_context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String lastImportedCategory = prefs.getString("lastImportedCategory",
				"");
		if (M.strEq(lastImportedCategory, "", "")) {
			lastImportedCategory = p_puzzle.category;
		} else if (!M.strEq(lastImportedCategory, p_puzzle.category)
				&& !("Workshop").equals(p_puzzle.category) 				
				&& !("Attic").equals(p_puzzle.category)
				&& !("Trash").equals(p_puzzle.category)) {
			lastImportedCategory = "All";
		}
		String lastCreatedRowIdList = prefs.getString("lastCreatedRowIdList",
				"");
		lastCreatedRowIdList = p_puzzle.rowId + "," + lastCreatedRowIdList;
		Editor editor = prefs.edit();
		editor.putString("lastImportedCategory", lastImportedCategory);
		editor.putString("lastUsedPlayMode", "FREE");
		editor.putString("lastUsedCategory", lastImportedCategory);
		editor.putString("lastCreatedRowIdList", lastCreatedRowIdList);
		editor.commit();
	}

	/**
	 * The last used mode is derived from the current play mode, trying class, then free category,
	 * then pack, and stays empty without a mode; random play choices are saved as comma-joined
	 * values.
	 */
	protected void putStateToBundle(Bundle p_bundle) {
		p_bundle.putBoolean("multiselect", multiselect);
		p_bundle.putLong("lastUsedRowId", lastUsedRowId);
		if (currentPlayMode != null && currentPlayMode.basicPlayClass != null) {
			lastUsedPlayMode = "BASIC";
			lastUsedCategory = currentPlayMode.basicPlayClass;
		} else if (currentPlayMode != null
				&& currentPlayMode.freePlayCategory != null) {
			lastUsedPlayMode = "FREE";
			lastUsedCategory = currentPlayMode.freePlayCategory;
		} else if (currentPlayMode != null
				&& currentPlayMode.puzzlePackName != null) {
			lastUsedPlayMode = "PACK";
			lastUsedCategory = currentPlayMode.puzzlePackName;
		} else {
			lastUsedPlayMode = "";
			lastUsedCategory = "";
		}
		p_bundle.putString("lastUsedPlayMode", lastUsedPlayMode);
		p_bundle.putString("lastUsedCategory", lastUsedCategory);
		p_bundle.putString("dialogQrCode", dialogQrCode);
		p_bundle.putString("randomPlayTypes", M.join(M
				.setToArray(getRandomPlayVals(randomPlayTypeIds,
						randomPlayTypeStrs)), ","));
		p_bundle.putString("randomPlaySizes", M.join(M
				.setToArray(getRandomPlayVals(randomPlaySizeIds,
						randomPlaySizeStrs)), ","));
		p_bundle.putBoolean("randomPlayUsedEver", randomPlayUsedEver);
		p_bundle.putInt("puzzlePackInstalledVersion",
				puzzlePackInstalledVersion);
		p_bundle.putBoolean("puzzleDrawnEver", puzzleDrawnEver);
		p_bundle.putString("orderBy", getOrderByCode());
		p_bundle.putString("showSolved", getShowSolvedCode());
	}

	/**
	 * Restores saved state but always starts without multiselect or swap-on-touch and with the
	 * show-solved filter reset to null; random play checkboxes change only when their key exists.
	 */
	protected void processStateFromBundle(Bundle p_bundle) {
		MT.d(TAG, "processStateFromBundle(...bundle...)");
		multiselect = false;
		orderSwapTouch = false;
		resetSelection(false);
		lastUsedPlayMode = p_bundle.getString("lastUsedPlayMode");
		lastUsedCategory = p_bundle.getString("lastUsedCategory");
		lastUsedRowId = p_bundle.getLong("lastUsedRowId", -1);
		dialogQrCode = p_bundle.getString("dialogQrCode");
		String orderBy = p_bundle.getString("orderBy");
		setOrderByCode(orderBy);
		setShowSolvedCode(null);
		String s = p_bundle.getString("randomPlayTypes");
		if (s != null) {
			setRandomPlayVals(randomPlayTypeIds, randomPlayTypeStrs, M
					.arrayToSet(s.split(",", -1)));
		}
		s = p_bundle.getString("randomPlaySizes");
		if (s != null) {
			setRandomPlayVals(randomPlaySizeIds, randomPlaySizeStrs, M
					.arrayToSet(s.split(",", -1)));
		}
		randomPlayUsedEver = p_bundle.getBoolean("randomPlayUsedEver", false);
		puzzlePackInstalledVersion = p_bundle.getInt(
				"puzzlePackInstalledVersion", 0);
		puzzleDrawnEver = p_bundle.getBoolean("puzzleDrawnEver", false);
	}

	/**
	 * Reserved category names, lower-cased and trimmed, built on first use from fixed names and
	 * the localized captions, so later locale changes are not picked up.
	 */
	private static HashSet<String> invalidCategories = null;

	/**
	 * Null and empty names are invalid at once; other names are compared case-insensitively after
	 * trimming, so " TRASH " or the localized name of a puzzle class counts as invalid.
	 */
	protected static boolean invalidCategory(Context p_context,
			String p_category) {
		boolean ret;
		if (p_category == null || "".equals(p_category)) {
			ret = true;
		} else if (invalidCategories == null) {
			invalidCategories = new HashSet<String>();
			invalidCategories.add("All".toLowerCase(Locale.US).trim());
			invalidCategories.add("".toLowerCase(Locale.US).trim());
			invalidCategories.add("Workshop".toLowerCase(Locale.US).trim());
			invalidCategories.add("Attic".toLowerCase(Locale.US).trim());
			invalidCategories.add("Trash".toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleCategory_all)
							.toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleCategory_inbox)
							.toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleCategory_workshop)
							.toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleCategory_attic)
							.toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleCategory_trash)
							.toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleClass_warmup)
							.toLowerCase(Locale.US).trim());
			invalidCategories.add(MT
					.getResourceString(p_context,
							R.string.puzzleLoader_puzzleClass_easy)
					.toLowerCase(Locale.US).trim());
			invalidCategories
					.add(MT
							.getResourceString(
									p_context,
									R.string.puzzleLoader_puzzleClass_medium)
							.toLowerCase(Locale.US).trim());
			invalidCategories.add(MT
					.getResourceString(p_context,
							R.string.puzzleLoader_puzzleClass_hard)
					.toLowerCase(Locale.US).trim());
			invalidCategories.add(MT
					.getResourceString(p_context,
							R.string.puzzleLoader_puzzleClass_extreme)
					.toLowerCase(Locale.US).trim());
			ret = invalidCategories.contains(p_category
					.toLowerCase(Locale.US).trim());
		} else {
			ret = invalidCategories.contains(p_category
					.toLowerCase(Locale.US).trim());
		}
		return ret;
	}

	/**
	 * In the grid view it steps to the previous mode in the same group; the main menu and basic
	 * play pages ignore the gesture, and other pages animate back.
	 */
	protected void _prevPage(View p_view) {
		int rootId = getRootFlipperCurrentViewId();
		if (rootId == R.id.puzzleLoader_rootFlipper_mainMenu) {
		} else if (rootId == R.id.puzzleLoader_rootFlipper_gridHolders) {
			if (currentPlayMode != null && currentPlayMode.hasPrev()) {
				animatePrevPuzzleGrid();
				setPlayMode(currentPlayMode.prevPlayMode);
			}
		} else if (rootId == R.id.puzzleLoader_rootFlipper_basicPlay) {
		} else {
			animatePrevRootView();
		}
	}

	/**
	 * Forward counterpart: steps to the next grid mode in the same group, ignores random play, and
	 * refuses to leave a page while free play is locked.
	 */
	public void _nextPage(View p_view, boolean p_slow) {
		int rootId = getRootFlipperCurrentViewId();
		if (rootId == R.id.puzzleLoader_rootFlipper_mainMenu) {
		} else if (rootId == R.id.puzzleLoader_rootFlipper_gridHolders) {
			if (currentPlayMode != null && currentPlayMode.hasNext()) {
				animateNextPuzzleGrid(p_slow);
				setPlayMode(currentPlayMode.nextPlayMode);
			}
		} else if (rootId == R.id.puzzleLoader_rootFlipper_randomPlay) {
		} else if (!freePlayModeEnabled) {
		} else {
			animateNextRootView(p_slow);
		}
	}

	/**
	 * Rebuilds all play mode buttons from fresh counts. addPlayMode picks up the mode equal to the
	 * old current one; when none matches, the old mode stays current with its count caption
	 * replaced, so "Easy (3/10)" becomes "Easy (-)". The random continue button is enabled while
	 * the random slot holds an unsolved puzzle, and with free play locked and no mode the view
	 * jumps to basic play.
	 */
	protected void setUpPlayModes() {
		_classes = null;
		_categories = null;
		tmpOldPlayMode = currentPlayMode;
		currentPlayMode = null;
		playModes = new ArrayList<PlayMode>(16);
		setUpBasicPlayModes();
		setUpFreePlayModes();
		updateMainMenuButtons();
		if (currentPlayMode == null && tmpOldPlayMode != null) {
			currentPlayMode = tmpOldPlayMode;
			String caption = currentPlayMode.caption;
			int i = caption.lastIndexOf(" (");
			if (i > 0) {
				currentPlayMode.caption = caption.substring(0, i) + " (-)";
			}
		}
		tmpOldPlayMode = null;

		Puzzle tmpPuzzle = new Puzzle();
		boolean enableContinue = false;
		if (tmpPuzzle.readFrom(getApplicationContext(), PuzzleBase.PUZZLE_ROWID__RANDOM_PLAY)) {
			enableContinue = !tmpPuzzle.puzzleSolved;
		}
		enableRandomPlayContinueButton(enableContinue);

		if (!freePlayModeEnabled && currentPlayMode == null
				&& getRootFlipperCurrentViewId() != R.id.puzzleLoader_rootFlipper_mainMenu
				&& getRootFlipperCurrentViewId() != R.id.puzzleLoader_rootFlipper_basicPlay) {
			setRootFlipperCurrentViewJump(R.id.puzzleLoader_rootFlipper_basicPlay);
		}
		// With no mode, setPlayMode(null) still runs so the selection and grid match the empty
		// mode.
		if (currentPlayMode == null) {
			setPlayMode(currentPlayMode);
		}
	}

	/**
	 * Taps within 300 ms of a resume are ignored; then each button maps to a root view switch or
	 * an action.
	 */
	protected void buttonClicked(int p_buttonId) {
		if (!resumeMillisElapsed(300)) {
		} else {
			switch (p_buttonId) {
			case R.id.puzzleLoader_mainMenu_basicPlayButton:
				setRootFlipperCurrentViewEnter(R.id.puzzleLoader_rootFlipper_basicPlay);
				break;
			case R.id.puzzleLoader_mainMenu_freePlayButton:
				setRootFlipperCurrentViewEnter(R.id.puzzleLoader_rootFlipper_freePlay);
				break;
			case R.id.puzzleLoader_mainMenu_goCreate:
				setRootFlipperCurrentViewEnter(R.id.puzzleLoader_rootFlipper_goCreate);
				break;
			case R.id.puzzleLoader_mainMenu_getPuzzlePacks:
				setRootFlipperCurrentViewEnter(R.id.puzzleLoader_rootFlipper_getPuzzlePacks);
				break;
			case R.id.puzzleLoader_mainMenu_randomPlayButton:
				setRootFlipperCurrentViewEnter(R.id.puzzleLoader_rootFlipper_randomPlay);
				break;
			case R.id.puzzleLoader_goCreate_goButton:
				if (launchPlayMode(PlayMode.FREE, "Workshop", true)) {
					openCreatePuzzleContextMenu();
				}
				break;
			case R.id.puzzleLoader_morePuzzles_puzzlePacksButton:
				PuzzleLoader.launchGooglePlay(this, false);
				break;
			case R.id.puzzleLoader_morePuzzles_facebookButton:
				PuzzleLoader.goFollowFacebook(this);
				break;
			case R.id.puzzleLoader_randomPlay_playButton:
				doRandomPlay();
				break;
			case R.id.puzzleLoader_randomPlay_continueButton:
				loadPuzzle(PuzzleBase.PUZZLE_ROWID__RANDOM_PLAY, false, false,
						false);
				break;
			case R.id.puzzleLoader_puzzleGrid_optionsMenu:
				openMainMenu(false);
				break;
			case R.id.puzzleLoader_puzzleGrid_back:
				if (!doBackButtonStuff()) {
					finish();
				}
				break;
			case R.id.puzzleLoader_puzzleGrid_helpButton:
				launchHelp(!freePlayModeEnabled);
				break;
			default:
				MT.e(TAG, "onClickButton(" + p_buttonId + ") unhandled");
			}
		}
	}

	/**
	 * Builds the basic play chain. Resetting _tmpPrevPlayMode starts a new chain, so help, the
	 * class ladder and the special categories are not linked to each other. The ladder unlocks
	 * step by step: B1 needs B0 solvedEver ≥ count/2 (count/4 with the pro flag), so with 20
	 * warm-ups 10 must be solved (5 with pro); B2 needs half of B1 and B3 a quarter of B2, each
	 * waived by the pro flag. Integer division rounds down, so 5 puzzles need 2.
	 */
	public void setUpBasicPlayModes() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.puzzleLoader_basicPlay_buttons);
		PuzzleLoader.removePlayModeButtons(parent);

		_tmpPrevPlayMode = null;
		addPlayMode(this, parent, new PlayMode(PlayMode.HELP, MT
				.getResourceString(this, R.string.jalvato_button_help),
				null, null, null, 0, -1, true), false);
		boolean proFlag = (getProFlag(getApplicationContext()));
		boolean enabled = true;
		_tmpPrevPlayMode = null;
		addPlayModeSeparator(this, parent, true, null);
		PuzzleCount count = getClassCount("B0");
		addPlayMode(this, parent, new PlayMode(PlayMode.BASIC, MT
				.getResourceString(this, R.string.puzzleLoader_puzzleClass_warmup)
				+ (count == null ? "" : " " + count.describeSolved()),
				"B0", null, null, PlayMode.BASIC, -1, enabled),
				(count == null ? false : count.solvedEver == 0));
		// enabled only ever turns false, so a locked step locks every later one.
		enabled &= (count == null) || (count.solvedEver >= (count.count / (proFlag ? 4
				: 2)));
		MT.d(TAG, "setUpBasicPlayModes()"
				+ " enabled:" + enabled + (count == null ? "null"
				: (" count.solvedEver:" + count.solvedEver) + " count:"
						+ count.count));
		addPlayModeSeparator(this, parent, false, null);
		count = getClassCount("B1");
		addPlayMode(this, parent, new PlayMode(PlayMode.BASIC, MT
				.getResourceString(this, R.string.puzzleLoader_puzzleClass_easy)
				+ (count == null ? "" : " " + count.describeSolved()), "B1",
				null, null, PlayMode.BASIC, -1, enabled), enabled
				&& (count == null ? false : count.solvedEver == 0));
		enabled &= (count == null) || (count.solvedEver >= (count.count / 2))
				|| proFlag;
		addPlayModeSeparator(this, parent, false, null);
		count = getClassCount("B2");
		addPlayMode(this, parent, new PlayMode(PlayMode.BASIC, MT
				.getResourceString(this, R.string.puzzleLoader_puzzleClass_medium)
				+ (count == null ? "" : " " + count.describeSolved()), "B2",
				null, null, PlayMode.BASIC, -1, enabled), enabled
				&& (count == null ? false : count.solvedEver == 0));
		enabled &= (count == null) || (count.solvedEver >= (count.count / 4))
				|| proFlag;
		addPlayModeSeparator(this, parent, false, null);
		count = getClassCount("B3");
		addPlayMode(this, parent, new PlayMode(PlayMode.BASIC, MT
				.getResourceString(this, R.string.puzzleLoader_puzzleClass_hard)
				+ (count == null ? "" : " " + count.describeSolved()), "B3",
				null, null, PlayMode.BASIC, -1, enabled), false);

		// Free play unlocks together with B3 and B4, or always when allEnabled.
		freePlayModeEnabled = enabled || allEnabled;
		addPlayModeSeparator(this, parent, false, null);
		count = getClassCount("B4");
		addPlayMode(this,
				parent,
				new PlayMode(PlayMode.BASIC,
						MT
								.getResourceString(this,
										R.string.puzzleLoader_puzzleClass_extreme)
								+ (count == null ? "" : " "
										+ count.describeSolved()),
						"B4", null, null, PlayMode.BASIC, -1, enabled), false);
		_tmpPrevPlayMode = null;

		addPlayModeSeparator(this, parent, true, null);
		addPlayMode(this,
				parent,
				new PlayMode(PlayMode.NEXT_PAGE, MT.getResourceString(this,
						R.string.puzzleLoader_mainMenu_freePlay)
						+ " >>>", null, null, null, 0, -1,
						freePlayModeEnabled), freePlayModeEnabled);
		_tmpPrevPlayMode = null;

		PuzzleCount imported = getCategory("");
		if (imported != null && imported.count > 0) {
			addPlayModeSeparator(this, parent, true, null);
			addPlayMode(this,
					parent,
					new PlayMode(PlayMode.BASIC, imported.caption + " "
							+ imported.describeSolved(), null, imported.value,
							null, PlayMode.BASIC, -1, true), false);
		}
		PuzzleCount kids = getCategory("Kids");
		if (kids != null && kids.count > 0) {
			addPlayModeSeparator(this, parent, true, null);
			addPlayMode(this,
					parent,
					new PlayMode(PlayMode.BASIC, kids.caption + " "
							+ kids.describeSolved(), null, kids.value, null,
							PlayMode.BASIC, -1, true), false);
		}
		PuzzleCount trash = getCategory("Trash");
		if (trash != null && trash.count > 0) {
			addPlayModeSeparator(this, parent, true, null);
			addPlayMode(this,
					parent,
					new PlayMode(PlayMode.BASIC, trash.caption + " "
							+ trash.describeSolved(), null, trash.value, null,
							PlayMode.BASIC, -1, true), false);
		}
		if (allEnabled) {
			_tmpPrevPlayMode = null;
			addPlayModeSeparator(this, parent, true, null);
			addPlayMode(this, parent, new PlayMode(PlayMode.BASIC, "** Class not set",
					"", null, null, 1, -1, true), false);
		}
		_tmpPrevPlayMode = null;
	}

	/**
	 * Builds the free play chain: an "All" entry whose caption sums the free-play group, for
	 * example "(3/10)" or "(10)" once all are solved, then one mode per category, with a separator
	 * where the group changes and a label before hidden categories. When unlocked, a mode per
	 * puzzle pack is added with its stored version.
	 */
	public void setUpFreePlayModes() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.puzzleLoader_freePlay_buttons);
		_tmpPrevPlayMode = null;
		PuzzleLoader.removePlayModeButtons(parent);

		int sumCount = 0;
		int sumSolved = 0;
		int categoryCnt = getCategoryCount();

		for (int i = 0; i < categoryCnt; i++) {
			PuzzleCount count = getCategory(i);
			if (count.group == PuzzleSqlHelper.PUZZLE_CATEGORY_GROUP__FREE_PLAY) {
				sumCount += count.count;
				sumSolved += count.solved;
			}
		}
		addPlayMode(this,
				parent,
				new PlayMode(PlayMode.FREE, MT.getResourceString(this,
						R.string.puzzleLoader_puzzleCategory_all) + " ("
						+ (sumCount == sumSolved ? "" : sumSolved + "/")
						+ sumCount + ")", null, "All", null, PuzzleSqlHelper.PUZZLE_CATEGORY_GROUP__ALL,
						-1, freePlayModeEnabled), false);

		for (int i = 0; i < categoryCnt; i++) {
			PuzzleCount count = getCategory(i);
			boolean useSeparator = (_tmpPrevPlayMode != null && count.group != _tmpPrevPlayMode.group);
			addPlayModeSeparator(this, parent, useSeparator, null);
			if (useSeparator && count.group == PuzzleSqlHelper.PUZZLE_CATEGORY_GROUP__HIDDEN) {
				addPlayModeSeparator(this, parent, false, MT
						.getResourceString(this,
								R.string.puzzleLoader_puzzleCategorySeparator_hiddenPuzzles));
			}
			addPlayMode(this, parent, new PlayMode(PlayMode.FREE,
					(count.caption + " " + count.describeSolved()), null,
					count.value, null, count.group, -1,
					freePlayModeEnabled), false);
		}
		if (allEnabled) {
			addPlayModeSeparator(this, parent, true, null);
			PuzzleCount[] puzzlePackCounts = PuzzleSqlHelper
					.fetchPuzzleCounts(this, "puzzle_pack",
							MAX_CATEGORY_COUNT);
			Map<String, String> dbVersions = PuzzleSqlHelper
					.getPuzzlePackVersions(this);
			_tmpPrevPlayMode = null;
			for (PuzzleCount puzzlePackCount : puzzlePackCounts) {
				String puzzlePack;
				if (puzzlePackCount.value.length() == 0) {
					puzzlePack = "user";
				} else {
					puzzlePack = puzzlePackCount.value;
				}
				addPlayMode(
						this,
						parent,
						new PlayMode(PlayMode.FREE, puzzlePack + " - "
								+ dbVersions.get(puzzlePack) + " ("
								+ puzzlePackCount.count + ")", null, null,
								puzzlePack, 1, -1, true), false);
			}
		}
		_tmpPrevPlayMode = null;
	}

	protected abstract void addPlayModeSeparator(Context p_context,
			ViewGroup p_parent, boolean p_highlight, String p_caption);

	protected abstract void createPlayModeButton(Context p_context,
			ViewGroup p_parent, final PlayMode p_playMode, boolean p_highlight);

	/**
	 * Returns true and opens the random slot when a puzzle was found for the ticked filters.
	 */
	protected boolean doRandomPlay() {
		boolean retval = false;
		long rowId = _getRandomPuzzle(getApplicationContext(),
				getRandomPlayVals(randomPlayTypeIds, randomPlayTypeStrs),
				getRandomPlayVals(randomPlaySizeIds, randomPlaySizeStrs), true);
		if (rowId != -1) {
			randomPlayUsedEver = true;
			loadPuzzle(rowId, false, false, false);
			retval = true;
		}
		return retval;
	}

	/**
	 * Returns -1, with a message box if asked, when a filter set is empty or no puzzle matches.
	 * Otherwise the chosen puzzle is copied into the random play slot with class, category, texts,
	 * state, solved flag and undo history cleared, the original row is marked played, and the slot
	 * id is returned, not the original row.
	 */
	public static long _getRandomPuzzle(Context p_context,
			Set<String> typeSet, Set<String> sizeSet, boolean p_messageBox) {
		long rowId = -1;

		if (typeSet == null || typeSet.size() == 0 || sizeSet == null
				|| sizeSet.size() == 0) {
			if (p_messageBox) {
				MT.messageBox(R.string.messageBox_title_randomPlayFilterRequired,
						R.string.messageBox_message_randomPlayFilterRequired);
			}
		} else {
			rowId = PuzzleSqlHelper.fetchRandomPuzzleRowId(p_context, typeSet,
					sizeSet);
			if (rowId == -1) {
				if (p_messageBox) {
					MT.messageBox(R.string.messageBox_title_randomPlayNoSuchPuzzle,
							R.string.messageBox_message_randomPlayNoSuchPuzzle);
				}
			} else {
				Puzzle puzzle = new Puzzle();
				if (!puzzle.readFrom(p_context, rowId)) {
					MT.messageBox("Puzzle read failed",
							"Cannot read puzzle from database. " + "rowId:"
									+ rowId);
					rowId = -1;
				} else {
					// the random puzzle is played as a copy in the autosave slot
					puzzle.rowId = PuzzleBase.PUZZLE_ROWID__RANDOM_PLAY;
					puzzle.puzzleClass = "";
					puzzle.category = "";
					puzzle.name = "";
					puzzle.message = "";
					puzzle.messageRead = false;
					puzzle.puzzleState = null;
					puzzle.puzzleSolved = false;
					puzzle.puzzlePackDisabled = false;
					puzzle.undoBuffer = "";
					puzzle.redoBuffer = "";
					puzzle.save(p_context);
					PuzzleSqlHelper.updatePuzzleLastPlayed(p_context,
							new long[] { rowId });
					rowId = puzzle.rowId;
				}
			}
		}

		return rowId;
	}

	/**
	 * Opens the first mode in playModes that matches: p_playMode -1 accepts any mode, and
	 * p_category is compared with the class in basic play or with the free category otherwise,
	 * null accepting any. Returns false when nothing matches.
	 */
	public boolean launchPlayMode(int p_playMode, String p_category,
			boolean p_animate) {
		boolean rc = false;
		for (PlayMode playMode : playModes) {
			if ((p_playMode == -1 || p_playMode == playMode.mode)
					&& (p_category == null || p_category.equals(p_playMode == PlayMode.BASIC ? playMode.basicPlayClass
							: playMode.freePlayCategory))) {
				launchPlayMode(playMode, p_animate);
				rc = true;
				break;
			}
		}
		if (!rc) {
			MT.d(TAG, "launchPlayMode(" + p_playMode + ","
					+ p_category + "," + p_animate + ") failed, "
					+ "playMode not found. playModes:" + playModes);
			if (allEnabled) {
				for (PlayMode playMode : playModes) {
					MT.d(TAG, " playMode:"
							+ " caption:" + playMode.caption
							+ " cat:" + playMode.freePlayCategory
					);
				}
			}
		}
		return rc;
	}

	/**
	 * The view switches only when a mode was set; animated entry or an immediate jump.
	 */
	public void launchPlayMode(PlayMode p_playMode, boolean p_animate) {
		setPlayMode(p_playMode);
		if (currentPlayMode != null) {
			if (p_animate) {
				setRootFlipperCurrentViewEnter(R.id.puzzleLoader_rootFlipper_gridHolders);
			} else {
				setRootFlipperCurrentViewJump(R.id.puzzleLoader_rootFlipper_gridHolders);
			}
		}
	}

	/**
	 * The selection is cleared before the grid switch so the new grid starts empty, and basic
	 * modes always turn off multiselect and swap-on-touch.
	 */
	protected void setPlayMode(PlayMode p_playMode) {
		currentPlayMode = p_playMode;
		resetSelection(false);
		if (currentPlayMode != null && currentPlayMode.basicPlayClass != null) {
			multiselect = false;
			orderSwapTouch = false;
		}
		updateSpinnerVisibility();
		updateCurrentGrid();
	}

	/**
	 * Links the new mode after the previously added one. During a rebuild, tmpOldPlayMode's
	 * neighbour links are pointed at the new equal objects, and the mode equal to it becomes
	 * current. The button is then created and the mode becomes the link target for the next one.
	 */
	public void addPlayMode(Context p_context, ViewGroup p_parent,
			PlayMode p_playMode, boolean p_highlight) {
		playModes.add(p_playMode);
		if (tmpOldPlayMode != null) {
			if (p_playMode.equals(tmpOldPlayMode.prevPlayMode)) {
				tmpOldPlayMode.prevPlayMode = p_playMode;
			} else if (p_playMode.equals(tmpOldPlayMode.nextPlayMode)) {
				tmpOldPlayMode.nextPlayMode = p_playMode;
			} else if (p_playMode.equals(tmpOldPlayMode)) {
				currentPlayMode = p_playMode;
				tmpOldPlayMode = null;
			}
		}
		if (_tmpPrevPlayMode != null) {
			_tmpPrevPlayMode.nextPlayMode = p_playMode;
			p_playMode.prevPlayMode = _tmpPrevPlayMode;
		}
		createPlayModeButton(p_context, p_parent, p_playMode, p_highlight);
		_tmpPrevPlayMode = p_playMode;
	}

	public boolean puzzleIsSelected(Long p_rowId) {
		return savedSelection.contains(p_rowId);
	}

	/**
	 * A play mode button's target: mode kind, class, category or pack, group and caption, with
	 * prev/next links set by addPlayMode.
	 */
	static class PlayMode {
		static final int BASIC = 0;
		static final int FREE = 1;
		static final int HELP = 5;
		static final int NEXT_PAGE = 4;
		static final int MAIN_MENU = 6;

		String caption;
		int mode;
		String basicPlayClass;
		String freePlayCategory;
		String puzzlePackName;
		boolean enabled;
		PlayMode prevPlayMode;
		PlayMode nextPlayMode;
		int group;
		int mainMenuId;

		PlayMode(int p_mode, String p_caption, String p_basicPlayClass,
				String p_freePlayCategory, String p_puzzlePackName, int p_group,
				int p_mainMenuId, boolean p_enabled) {
			mode = p_mode;
			caption = p_caption;
			basicPlayClass = p_basicPlayClass;
			freePlayCategory = p_freePlayCategory;
			puzzlePackName = p_puzzlePackName;
			// Unlocking all makes every mode built while it is set enabled; modes built earlier
			// keep their value.
			enabled = (p_enabled || allEnabled);
			group = p_group;
			mainMenuId = p_mainMenuId;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it applies where the argument's static
		 * type is PlayMode, as in addPlayMode. Caption and enabled are not compared, so a rebuilt
		 * mode with new counts still matches.
		 */
		public boolean equals(PlayMode p_playMode) {
			return (p_playMode != null
					&& mode == p_playMode.mode
					&& group == p_playMode.group
					&& M.strEq(basicPlayClass, p_playMode.basicPlayClass) 
					&& M.strEq(freePlayCategory, p_playMode.freePlayCategory) 
					&& M.strEq(puzzlePackName, p_playMode.puzzlePackName));
		}

		/**
		 * Paging stays within one group and skips to nothing when the neighbour is disabled.
		 */
		public boolean hasPrev() {
			return (prevPlayMode != null
					&& prevPlayMode.enabled
					&& (prevPlayMode.group == group));
		}

		public boolean hasNext() {
			return (nextPlayMode != null
					&& nextPlayMode.enabled
					&& (nextPlayMode.group == group));
		}

		@Override
		public String toString() {
			return ("PlayMode{"
					+ "mode:" + mode
					+ ",group:" + group
					+ (basicPlayClass == null ? "" : ",class:"
							+ basicPlayClass)
					+ (freePlayCategory == null ? "" : ",category:"
							+ freePlayCategory)
					+ (puzzlePackName == null ? ""
							: (",pack:" + puzzlePackName)) + ""
					+ (enabled ? "" : ",NOT enabled")
					+ (caption == null ? "" : ",caption:" + caption)
					+ "} ");
		}
	}

}
