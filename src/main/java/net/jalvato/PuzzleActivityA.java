/*
 * Sets up the shared activity behaviour for the puzzle screen: it creates the PuzzleView, keeps
 * the screen on while resumed, and saves and restores the author and view state through private
 * shared preferences. It also builds the options menu from the current puzzle state and turns a
 * start intent into a load, an import or a backup restore. Subclasses supply the ad, layout,
 * dialog and fullscreen parts through the abstract methods. doCreateStuff must run before the
 * resume, pause and menu methods, because they all use puzzleView without a null check.
 */
package net.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class PuzzleActivityA extends Activity {

	
	private static final String TAG = "MatyiGAct";

	/**
	 * Intent actions that processStartIntent dispatches on when the intent has no URI scheme; the
	 * extra-key constants below belong to the import actions.
	 */
	static final String ACTION_IMPORT_PUZZLES = "net.jalvato.importPuzzles";
	/**
	 * Has the same key string as ACTION_IMPORT_PUZZLE_PACK_PUZZLE_XML, so both import actions read
	 * their puzzle XML from the same extra.
	 */
	static final String ACTION_IMPORT_PUZZLES_PUZZLE_XML = "puzzleXML";
	static final String ACTION_IMPORT_PUZZLE_PACK = "net.jalvato.importPuzzlePack";
	static final String ACTION_IMPORT_PUZZLE_PACK_PUZZLE_XML = "puzzleXML";
	static final String ACTION_IMPORT_PUZZLE_PACK_COPYRIGHT_NOTE = "copyrightNote";
	static final String ACTION_IMPORT_PUZZLE_PACK_NAME = "puzzlePackName";
	static final String ACTION_IMPORT_PUZZLE_PACK_VERSION = "puzzlePackVersion";
	static final String ACTION_LOAD_PUZZLE = "net.jalvato.loadPuzzle";
	static final String ACTION_RESTORE_BACKUP = "net.jalvato.restoreBackup";

	/**
	 * Accepted next to Intent.ACTION_VIEW for http links that carry a puzzle in their URI.
	 */
	static final String INTENT_ACTION_PLAY = "net.jalvato.PLAY";

	/**
	 * 1000 ms * 60 * 15 = 900000 ms, which is fifteen minutes, passed to the screen keeper on
	 * every resume.
	 */
	private final static long SCREEN_TIMEOUT = 1000l * 60l * 15l;
	
	// Preferences that are saved in this activity
	private static final String SHARED_PREFERENCES = "net.jalvato.PuzzleActivity";

	static final boolean startupProfile = false;

	/**
	 * Read when the view is created and when the menu is built; choosing the hide-ad menu item
	 * sets it to false.
	 */
	protected boolean enableAd = true;

	PuzzleView puzzleView;

	String author;	// Name of puzzle author

	/**
	 * Stays set until doResumeStuff processes it, so an intent that is held back by a pending save
	 * question is tried again on the next resume.
	 */
	Intent activityStartIntent = null;

	/**
	 * Static, so the uptime of the last pause outlives this activity instance; uptimeMillis does
	 * not count time spent in deep sleep.
	 */
	static long lastPauseMillis = 0;

	static int lastWarnedRingVolumePercent = -1;
	
	public abstract void updateImportProgress();

	/**
	 * True only while an unprocessed start intent holds a restore, puzzle-import or pack-import
	 * action; a load action or a null intent gives false.
	 */
	protected boolean isPuzzlePackImport() {
		return activityStartIntent != null && (ACTION_RESTORE_BACKUP.equals(activityStartIntent.getAction()) || ACTION_IMPORT_PUZZLES.equals(activityStartIntent.getAction()) || ACTION_IMPORT_PUZZLE_PACK.equals(activityStartIntent.getAction()));
	}

	protected abstract void initAd();

	protected abstract void closeAd();

	public abstract void refreshAd();

	protected abstract void addPuzzleviewToLayout();

	protected abstract boolean getAdVisibility();

	protected abstract void setAdVisibility(final boolean visible);

	/**
	 * Creates the puzzle view, initializes the ad if enabled and adds the view to the layout.
	 */
	protected void doCreateStuff() {
		// The view has to exist before the ad is set up and before it is added to the layout.
		puzzleView = new PuzzleView(this);
		if (enableAd) {
			initAd();
		}
		addPuzzleviewToLayout();
		// Runs after the view is in the layout so that import progress can be shown on it.
		updateImportProgress(); 
	}

	protected abstract void showSetAuthorDialog();

	public abstract void removeHelpButton();

	protected void doResumeStuff() {
		// screen keeper
		MT.initScreenKeeper(this, SCREEN_TIMEOUT);
		MT.keepScreenOn();

    	puzzleView.activityResume();
    	
    	// Preferences are loaded before the intent is handled, so the author and the saved view
    	// state are in place before a puzzle is loaded or imported.
    	loadSharedPreferences();

    	if (activityStartIntent != null) {
			// The start intent is processed only if no save question is pending
			if (!puzzleView.askSave(PuzzleViewA.DIALOG_SAVE_AS_BEFORE_INTENT)) {
				processStartIntent(activityStartIntent);
				activityStartIntent = null;
			}
    	}
	}
	
	/**
	 * Clears and reinflates the menu on every call, so item states always match the current mode
	 * and puzzle; most items stay disabled unless a puzzle logic exists and is valid. For example,
	 * with rows equal to minTableSize() the height-minus item is disabled, and it is enabled again
	 * once rows is larger.
	 */
	protected boolean generatePuzzleMenu(final Menu menu) {
		MenuInflater mi = getMenuInflater();
		menu.clear();
		if (puzzleView.tableMesh.editMode) {
		    mi.inflate(R.menu.editoptions, menu);
		} else {
		    mi.inflate(R.menu.playoptions, menu);
		}

		for (int mii = 0; mii < menu.size(); mii++) {
		    final MenuItem menuItem = menu.getItem(mii);
			final int menuItemId = menuItem.getItemId();
			final PuzzleLogic logic = puzzleView.tableMesh.logic;
		    switch(menuItemId) {
				case R.id.menuSaveOrReload:
				case R.id.menuInvert:
				case R.id.menuReset:
					menuItem.setEnabled(logic != null && logic.valid);
					break;
	
				case R.id.menuConvertImage:
					menuItem.setVisible(PuzzleLoaderA.allEnabled && (logic != null) && logic.valid);
					menuItem.setEnabled(puzzleView != null && puzzleView.isEditPictureVisible());
					menuItem.setChecked(puzzleView != null && puzzleView.autoConvertImage);
					break;
	
				case R.id.menuSetAuthor:
					menuItem.setTitle(MT.getResourceString(getApplicationContext(), R.string.puzzleActivity_menuItem_setMyName) + " (" + M.nvl(author, "") + ")");
					break;
	
				case R.id.menuHeightMinus5:
					menuItem.setEnabled(logic != null && logic.valid && logic.rows > logic.minTableSize());
					break;
				case R.id.menuWidthMinus5:
					menuItem.setEnabled(logic != null && logic.valid && logic.cols > logic.minTableSize());
					break;
				case R.id.menuHeightPlus5:
					menuItem.setEnabled(logic != null && logic.valid && logic.rows < logic.maxTableSize());
					break;
				case R.id.menuWidthPlus5:
					menuItem.setEnabled(logic != null && logic.valid && logic.cols < logic.maxTableSize());
					break;
				case R.id.menuRotateImage:
					menuItem.setEnabled(logic != null && logic.valid);
					break;
				case R.id.menuVerify:
		            // While the jupee buttons are shown, verify is disabled even for a valid
		            // puzzle.
		            if (logic != null && logic.valid && puzzleView.showJupeeButtons) {
		                menuItem.setEnabled(false);
		            } else {
		                menuItem.setEnabled(logic != null && logic.valid);
		            }
					break;
				case R.id.menuHideAD:
					menuItem.setVisible(enableAd);
					break;
					
				case R.id.menuAutoRules:
					menuItem.setVisible(puzzleView.tableMesh.editMode && logic != null && logic.valid && logic instanceof MosaicLogic);
					break;
		
			    case R.id.menuSound:
			    	menuItem.setChecked(puzzleView.enableSound);
			    	menuItem.setIcon(puzzleView.enableSound ? R.drawable.menu_sound_is_on : R.drawable.menu_sound_is_off);
			    	menuItem.setTitle(puzzleView.enableSound ? R.string.puzzleActivity_menuItem_soundIsOn : R.string.puzzleActivity_menuItem_soundIsOff);
					break;


				case R.id.menuSetTextSize:
					menuItem.setVisible(puzzleView.tableMesh.usesTextSize());
					break;

		        case R.id.menuExit:
		            // Exit is hidden in every mode.
		            menuItem.setVisible(false);
		            break;

		        case R.id.menuHelpEdit:
		        case R.id.menuHelpPlay:
					// Help is offered in the menu only when the view does not want its own help
					// button.
					menuItem.setVisible(!puzzleView.wantHelpButton());
					break;

		        case R.id.menuShowMessage:
					menuItem.setVisible(!puzzleView.tableMesh.editMode && puzzleView.hasMessage(true));
					break;
		        case R.id.menuSolve:
	                menuItem.setVisible(PuzzleLoaderA.allEnabled);
		            menuItem.setEnabled(logic != null && logic.valid);
		            break;

		        case R.id.menuToggleStraightHelper:
					menuItem.setVisible(!puzzleView.wantHelpButton());
					menuItem.setChecked(puzzleView.enableStraightHelper);
					menuItem.setIcon(puzzleView.enableStraightHelper ? R.drawable.menu_straight_helper_is_on : R.drawable.menu_straight_helper_is_off);
					menuItem.setTitle(puzzleView.enableStraightHelper ? R.string.puzzleActivity_menuItem_straightHelperIsOn : R.string.puzzleActivity_menuItem_straightHelperIsOff);
					// This second setVisible overrides the one a few lines above; only a valid
					// JalvaTo puzzle in play mode shows the item.
					menuItem.setVisible(puzzleView.tableMesh != null && puzzleView.tableMesh.logic != null && puzzleView.tableMesh.logic instanceof JalvaTo && puzzleView.tableMesh.logic.valid && !puzzleView.tableMesh.editMode);
		            break;
				default:
			}
		    // Other checkable items show their checked state with the system checkbox icons.
		    if (menuItem.isCheckable() && !(menuItemId == R.id.menuToggleStraightHelper || menuItemId == R.id.menuSound)) {	// Items with their own icons keep them
		    	if (menuItem.isChecked()) {
		    		menuItem.setIcon(android.R.drawable.checkbox_on_background);
		    	} else {
		    		menuItem.setIcon(android.R.drawable.checkbox_off_background);
		    	}
		    }
		}
		return true;
	}

	/**
	 * Handles hiding the ad and opening help here and passes every other id to the view, returning
	 * the view's result in that case and true for the two handled here.
	 */
	protected boolean executeMenuItem(final int itemId) {
		boolean result = true;
		switch (itemId) {
			case R.id.menuHideAD:
				enableAd = false;
				setAdVisibility(enableAd);
				break;

			case R.id.menuHelpEdit:
			case R.id.menuHelpPlay:
				startHelpActivity(itemId == R.id.menuHelpEdit);
				break;
			default:
				result = puzzleView.executeMenuItem(itemId);
				break;
		}
		return result;
	}

	
	protected void doPauseStuff() {
		// The save question is asked before the preferences are written and before the view is
		// paused.
		puzzleView.askSave(PuzzleViewA.DIALOG_SAVE_AS_ON_PAUSE);
		saveSharedPreferences();
		puzzleView.activityPause();

		MT.releaseScreenOn();
		MT.closeScreenKeeper();

		// Recorded last, after the screen keeper has been released.
		lastPauseMillis = SystemClock.uptimeMillis();
	}

	protected void overlayImageSelected(final String selection) {
		puzzleView.setOverlayImagePath(selection, PuzzleViewA.OVERLAY_IMAGE_ROW_ID_CURRENT);
	}
	
	public abstract void launchOverlayImageActivity();

	/**
	 * Picks the handling from the URI scheme: no scheme dispatches on the action string, http
	 * decodes puzzle data from the link, and content or file reads the whole stream as text. The
	 * result is true only when an import or restore parser returns true; loading a puzzle,
	 * unhandled cases and read failures all give false.
	 */
	protected boolean processStartIntent(final Intent intent) {
		boolean result = false;
		final String scheme = intent.getScheme();	// null for intent, "content" for mime attachment, "http" for links
		MT.d(TAG, "processStartIntent() intent:" + intent + " scheme:" + scheme + " extras:" + intent.getExtras());

		// Cleared at the start of each intent so no earlier import state is carried over.
		puzzleView.isImportSource = false;
		if (scheme == null) {
			if (intent.getAction().equals(ACTION_LOAD_PUZZLE)) {
				puzzleView.loadPuzzle(getApplicationContext(), intent);
				if (puzzleView.wantHelpButton()) {
					showHelpButton();
					puzzleView.tableMesh.updateGrid();
				}
			} else if (intent.getAction().equals(ACTION_RESTORE_BACKUP)) {	// if it was a Jalvato backup restore action
				// Every import path calls beginImport before its parser runs.
				puzzleView.beginImport();
				result = puzzleView.parseAndProcessRestoreBackup();
			} else if (intent.getAction().equals(ACTION_IMPORT_PUZZLES)) {	// If it was intent that carries a PuzzleXML
				puzzleView.beginImport();
				result = puzzleView.parseAndProcessIntentPuzzles(intent.getStringExtra(ACTION_IMPORT_PUZZLES_PUZZLE_XML));
			} else if (intent.getAction().equals(ACTION_IMPORT_PUZZLE_PACK)) {
				puzzleView.beginImport();
				result = puzzleView.parseAndProcessIntentPuzzlePack(intent);
			} else {
				MT.messageBox("Unhandled intent", "Action not supported by the current version of jalvato:" + intent.getAction());
			}
		} else {
			puzzleView.beginImport();
			if (scheme.equals("http")) {	// Received from link
				final String action = intent.getAction();
				if (action.equals(Intent.ACTION_VIEW) || action.equals(INTENT_ACTION_PLAY)) {	// Received by Android link handler 
                    final String puzzle_data = intent.getDataString();
                    String exported_puzzle_xml = Puzzle.QRURI2PuzzleXML(puzzle_data);    
                    
                    // Wrapping the single puzzle in a PuzzleList element lets it go through the
                    // same list parser as the other imports.
                    exported_puzzle_xml = "<PuzzleList>" + exported_puzzle_xml + "</PuzzleList>";
                    result = puzzleView.parseAndProcessIntentPuzzles(exported_puzzle_xml);
				} else {
				MT.messageBox("Unhandled http request", "Action not supported by the current version of jalvato:" + intent.getAction());
				}
			} else if (scheme.equals("content") || scheme.equals("file")) {

				InputStream input_stream;
				try {
					input_stream = getApplicationContext().getContentResolver().openInputStream(intent.getData());
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					MT.messageBox(R.drawable.warning, "File or content open failed.", e1.getMessage());
					// Returns false before any reader exists, so there is nothing to close.
					return result;
				}
				// Reads through an 8192-char buffer using the platform default charset.
				final BufferedReader in = new BufferedReader(new InputStreamReader(input_stream), 8192);
				try {
					final StringBuilder sb = new StringBuilder();					
					String l;
					while ((l = in.readLine()) != null) (sb.append(l)).append("\n");
					result = puzzleView.parseAndProcessIntentPuzzles(sb.toString());
				} catch (final IOException e) {
					e.printStackTrace();
					MT.messageBox(R.drawable.warning, "File or content open failed!", e.getMessage());
				} catch (final OutOfMemoryError e) {
					e.printStackTrace();
					MT.messageBox(R.drawable.warning, "File or content open failed!", e.getMessage());
				} finally {
					try {
						// Closing the reader also closes the stream opened from the content
						// resolver.
						in.close();
					} catch (final IOException e) {
						e.printStackTrace();
						MT.e(TAG, "File close failed:" + e.getMessage());
					}
				}

			} else {
				MT.messageBox(R.drawable.warning, "Unhandled intent", "Scheme is not supported by the current version of jalvato:" + scheme);
			}
		}
		return result;
	}

	/**
	 * Returns the author's name as initialized in loadSharedPreferences().
	 * If no name is set and one is required, calls showSetAuthorDialog() and returns null.
	 * @param required	if setup is must, calls showSetAuthorDialog()
	 * @return	author name retrieved from preferences, or null if the dialog was shown
	 */
	public String getAuthor(final boolean required) {
		// An empty name counts as no name; when it is not required, null or the empty string is
		// returned as is.
		if ((author == null || author.equals("")) && required) {
			showSetAuthorDialog();
			return null;
		}
		return author;
	}

	
	void startHelpActivity(final boolean editMode) {
		// Edit mode opens edit_mode.html, play mode opens index.html.
		PuzzleLoader.launchLocalizedHelp(this, editMode ? "edit_mode.html" : "index.html");
	}

	public abstract void showHelpButton();

	void cleanup() {
		puzzleView.cleanup();
	}

	void doExit() {
		// The view is cleaned up before the activity finishes.
		cleanup();
		finish();
	}

	//
	// Preferences:
	//

	/**
	 * Loads the author and the puzzle view state from the shared preferences.
	 */
	protected void loadSharedPreferences() {
		MT.d(TAG, "loadSharedPreferences()");
		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		Bundle bundle = new Bundle();
		// Every stored preference is copied into a bundle, so the view reads its state from the
		// same key/value shape it writes in saveSharedPreferences.
		MT.putSharedPreferencesToBundle(bundle, sharedPrefs);
		author = bundle.getString("author");

		puzzleView.processStateFromBundle(bundle);
	}


	/**
	 * Replaces the shared preferences with the author and the puzzle view state.
	 */
	protected void saveSharedPreferences() {
		MT.d(TAG, "saveSharedPreferences()");

		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Bundle bundle = new Bundle();
		bundle.putString("author", author);
		puzzleView.putStateToBundle(bundle);

		SharedPreferences.Editor ed = sharedPrefs.edit();
		// Clearing first drops any key that is no longer in the bundle, so the file holds only the
		// current author and view state; commit writes synchronously.
		ed.clear();
		MT.putBundleToSPEditor(ed, bundle);
		ed.commit();
	}

	protected abstract void setFullscreen(final boolean fullscreen);

}
