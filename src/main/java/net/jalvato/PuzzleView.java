/*
 * Android dialogs and a few helpers layered on the puzzle view from PuzzleViewA: the message shown
 * once a puzzle is solved, the save, replace or discard choice, the palette editor, the choice
 * between a downgraded import and the saved copy, and prompts for verify problems, editing, reset
 * and text size. Each dialog reads and changes the shared currentPuzzle and tableMesh and is
 * driven only by its buttons and cancel listeners. Those listeners hand control back to base-class
 * steps such as askSaveDone, showNextPuzzleOrFinish or importPuzzles.process. Sound volume and
 * restoring a backup file reuse the same shared state.
 */
package net.jalvato;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MT;

import java.util.Locale;

import net.jalvato.puzzlepack.PuzzlePack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds concrete dialogs to PuzzleViewA; the puzzle, table, activity and import state it uses all
 * come from the base class.
 */
public class PuzzleView extends PuzzleViewA {

	/*
	 * START dialog helper
	 */
	private Handler delayedShowMessageHandler = new Handler();
	/**
	 * Checks its conditions again when it runs, because the table may have been edited or unsolved
	 * during the delay; alreadyShowMessage makes sure the message opens at most once.
	 */
	private Runnable delayedShowMessageRunnable = new Runnable() {
		public void run() {
			// All four conditions must hold: not editing, logic complete, logic solved, and no
			// message shown yet.
			if (!tableMesh.editMode && tableMesh.logicIsComplete && tableMesh.logicIsSolved && !alreadyShowMessage) {
				alreadyShowMessage = true;
				showMessage(true);
			}
		}
	};
	/*
	 * END dialog helper
	 */

	public PuzzleView(PuzzleActivityA p_puzzleActivity) {
		super(p_puzzleActivity);
	}

	/**
	 * Opens the activity's context menu for this view; the passed view is not used.
	 */
	protected void openMenu(PuzzleViewA view) {
	    puzzleActivityA.openContextMenu(this);
		
	}
	/**
	 * Removes any pending run before posting, so calls made in quick succession restart the 1500
	 * ms wait and only the last one fires.
	 */
	protected void delayedShowMessage() {
		delayedShowMessageHandler.removeCallbacks(delayedShowMessageRunnable);
		delayedShowMessageHandler.postDelayed(delayedShowMessageRunnable, 1500);
	}
	
	/**
	 * Builds the puzzle's message dialog from the puzzle's name and message text. Action buttons
	 * appear only when the message contains certain phrases. isOk stays true only while the packs,
	 * create, follow and rate buttons are all hidden, and in that case the close button reads OK;
	 * otherwise it reads Cancel.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void showShowMessageDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.dialog_show_message);
		TextView name = (TextView) dialog.findViewById(R.id.puzzleName);
		TextView noName = (TextView) dialog.findViewById(R.id.puzzleNoName);
		TextView message = (TextView) dialog.findViewById(R.id.puzzleMessage);
		TextView hiddenMessage = (TextView) dialog.findViewById(R.id.puzzleHiddenMessage);
		boolean isEncoded = currentPuzzle.messageIsEncoded();
		boolean isEmpty = M.strEq(currentPuzzle.message, "", ""); 
		// An encoded message shows only the hidden-message view; the plain message view is shown
		// only when the message is neither encoded nor empty.
		hiddenMessage.setVisibility(isEncoded ? View.VISIBLE : View.GONE);
		message.setVisibility(isEncoded || isEmpty ? View.GONE : View.VISIBLE);
		// set when the message contains a link; then it is only marked read once the link is opened
		boolean dontRead = false;
		boolean hasName = !M.strEq(currentPuzzle.name, "", "");
		noName.setVisibility(hasName ? View.GONE : View.VISIBLE);
		name.setVisibility(!hasName ? View.GONE : View.VISIBLE);
		name.setText(PuzzlePack.appstorize(puzzleActivityA, currentPuzzle.name));
		name.setMovementMethod(new ScrollingMovementMethod());
		message.setText(PuzzlePack.appstorize(puzzleActivityA, currentPuzzle.message));
		message.setMovementMethod(new ScrollingMovementMethod());
		ImageView image = (ImageView) dialog.findViewById(R.id.puzzleLoaderItemImage);
		image.setImageDrawable(PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, false, "default"));

		boolean isOk = true;
		Button puzzlePacks = (Button) dialog.findViewById(R.id.puzzleMessagePuzzlePacks);
		// The packs button needs an unencoded, non-null message outside the Kids category that
		// contains "puzzle pack" in any case; the null check comes first so toLowerCase is never
		// called on null.
		boolean hidePacks = isEncoded || currentPuzzle.message == null || 
				M.strEq(currentPuzzle.category, "Kids") ||
				currentPuzzle.message.toLowerCase(Locale.US).indexOf("puzzle pack") == -1; 
		isOk &= hidePacks;
		if (!hidePacks) {
			// Only a visible button gets its layout label passed through PuzzlePack.appstorize.
			puzzlePacks.setText(PuzzlePack.appstorize(puzzleActivityA, (String)puzzlePacks.getText()));
		}
		puzzlePacks.setVisibility(hidePacks ? View.GONE : View.VISIBLE);
		puzzlePacks.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PuzzleLoader.launchGooglePlay(activity, false);
				dialog.cancel();
			} 
		});

		Button goCreate = (Button) dialog.findViewById(R.id.puzzleMessageGoCreateButton);
		// indexOf must be exactly 0, so the message has to start with "draw ": a message beginning
		// "Draw your own" shows the button, while "Please draw ..." (index 7) hides it.
		boolean hideCreate = isEncoded || currentPuzzle.message == null ||
				currentPuzzle.message.toLowerCase(Locale.US).indexOf("draw ") != 0; 
		isOk &= hideCreate;
		goCreate.setVisibility(hideCreate ? View.GONE : View.VISIBLE);
		goCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Besides closing the dialog, this finishes the puzzle activity after starting the
				// create flow.
				PuzzleLoaderA.goCreateNShare();
				dialog.cancel();
				puzzleActivityA.finish();
			} 
		});

		View followButtons = dialog.findViewById(R.id.puzzleMessageFollowButtons);
		// The follow buttons are shown when "follow jalvato" appears anywhere in the message,
		// ignoring case; their listeners are attached only in that case.
		boolean showFollow = !isEncoded && currentPuzzle.message != null &&
				currentPuzzle.message.toLowerCase(Locale.US).indexOf("follow jalvato") > -1; 
		isOk &= !showFollow;
		followButtons.setVisibility(showFollow ? View.VISIBLE : View.GONE);
		if (showFollow) {
			Button followFacebook = (Button) dialog.findViewById(R.id.puzzleMessageFollowFacebook);
			followFacebook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PuzzleLoader.goFollowFacebook(activity);
					dialog.cancel();
				} 
			});
			Button followGooglePlus = (Button) dialog.findViewById(R.id.puzzleMessageFollowGooglePlus);
			followGooglePlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PuzzleLoader.goFollowGooglePlus(activity);
					dialog.cancel();
				} 
			});
		}
		Button googlePlayRate = (Button) dialog.findViewById(R.id.puzzleMessageGooglePlayRating);
		// Both checks must pass: "Google Play" is matched case-sensitively and "rate " ignoring
		// case, so "rate us on google play" keeps the button hidden.
		boolean hideRate = isEncoded || currentPuzzle.message == null || 
				currentPuzzle.message.indexOf("Google Play") == -1 || 
				currentPuzzle.message.toLowerCase(Locale.US).indexOf("rate ") == -1; 
		isOk &= hideRate;
		if (!hideRate) {
			googlePlayRate.setText(PuzzlePack.appstorize(puzzleActivityA, (String)googlePlayRate.getText()));
		}
		googlePlayRate.setVisibility(hideRate ? View.GONE : View.VISIBLE);
		googlePlayRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PuzzleLoader.launchGooglePlay(activity, true);
				dialog.cancel();
			} 
		});
		
		Button openLink = (Button) dialog.findViewById(R.id.puzzleMessageOpenLink);
		String link = isEncoded ? null :  currentPuzzle.message;
		if (link != null) {
			int p = link.toLowerCase(Locale.US).indexOf("http://");
			if (p == -1) {
				p = link.toLowerCase(Locale.US).indexOf("https://");
			}
			if (p >= 0) {
				link = link.substring(p);
			} else {
				p = link.toLowerCase(Locale.US).indexOf("www.");
				if (p >= 0) {
					link = "http://" + link.substring(p);
				} else {
					link = null;
				}
			}
			if (link != null) {
				// Tabs and newlines become spaces so that a single indexOf(' ') finds where the
				// link ends.
				link = link.replace('\n', ' ').replace('\t', ' ');
				p = link.indexOf(' ');
				// p is never 0 here, because the link starts with the scheme; with no whitespace
				// at all, the rest of the message is kept.
				if (p > 0) {
					link = link.substring(0, p);
				}
				// When a link exists, marking the message read waits until the link opens
				// successfully in the listener below.
				dontRead = true;
			}
		}
		final String finalLink = link;
		openLink.setVisibility(link == null ? View.GONE : View.VISIBLE);
		openLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message counts as read only when launchViewIntent reports success; the
				// dialog closes either way.
				if (PuzzleLoader.launchViewIntent(activity, finalLink)) {
					messageRead();
				}
				dialog.cancel();
			} 
		});
		
		Button ok = (Button) dialog.findViewById(R.id.puzzleMessageOk);
		ok.setText(isOk ? R.string.jalvato_button_ok : R.string.jalvato_button_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			} 
		});
		
		// Marks the message read at once unless a link is waiting to be opened; an encoded,
		// non-empty message is never marked read here.
		if (!dontRead && (isEmpty || !isEncoded)) messageRead();
		
		dialog.show();
	}

	/**
	 * Shows the pro-required dialog with the table-size message; nothing else changes.
	 */
	@Override
	public void showMaxFreeTableSizeDialog() {
		Dialog dialog = PuzzleLoader.createProRequiredDialog(
				activity,
				R.string.messageBox_title_proRequired,
				R.string.messageBox_message_tableSizeRequiresPro);
		dialog.show();
	}
	
	/**
	 * Dialog offering three choices: replace the saved puzzle, save as a new one, or discard (or
	 * reload). Large changes need a second tap to confirm replace or discard.
	 */
	@Override
	protected void showSaveAsDialog(final int p_dialog_id, final boolean p_isEdited) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_save_as);
		dialog.setTitle(R.string.dialogSaveOrReload_title);

		final Context tmpContext = dialog.getContext();
		int lateSolvedCnt = 0;
		int stillSolvedCnt = 0;
		// Counts the cells whose solved mark ('+') differs between the saved state and the current
		// state. With no saved state, every cell counts as unchanged; positions beyond a shorter
		// saved state count as changed.
		for (int i = currentPuzzle.puzzleState.length() - 1; i >= 0; i--) {
			if (currentPuzzle.savedPuzzleState == null || 
				currentPuzzle.savedPuzzleState.length() > i &&
				(currentPuzzle.savedPuzzleState.charAt(i) == '+') == (currentPuzzle.puzzleState.charAt(i) == '+')){
				stillSolvedCnt++;
			} else {
				lateSolvedCnt++;
			}
		}
		// The change is small below 10 differing cells or below the square root of the cell count.
		// With 400 cells and 15 changed, 15 < 20 makes it small; with 100 cells and 15 changed, 15
		// is not under 10, so confirmation is needed.
		final boolean smallDiff = lateSolvedCnt < 10 || lateSolvedCnt < Math.sqrt(stillSolvedCnt + lateSolvedCnt);
		// Replacing is allowed for allEnabled, for a puzzle with no author, or when the author
		// matches the activity's current author.
		final boolean enableReplace = PuzzleLoaderA.allEnabled || currentPuzzle.author == null || currentPuzzle.author.equals("") ||
				currentPuzzle.author.equals(puzzleActivityA.getAuthor(false));
		MT.d(TAG, "prepareSaveAsDialog(...) puzzle author:" + currentPuzzle.author + 
				" activity author:" + puzzleActivityA.getAuthor(false) + " replace:" + enableReplace);
		TextView view = (TextView) dialog.findViewById(R.id.dialogSaveAsNonauthor);
		// The non-author notice appears only for an edited puzzle that may not be replaced; the
		// no-change notice appears whenever nothing was edited.
		view.setVisibility(enableReplace || !p_isEdited ? View.GONE : View.VISIBLE);
		view = (TextView) dialog.findViewById(R.id.dialogSaveAsNochange);
		view.setVisibility(!p_isEdited ? View.VISIBLE : View.GONE);
		Button replaceButton = (Button) dialog.findViewById(R.id.puzzleSaverReplace);
		replaceButton.setEnabled(enableReplace && p_isEdited);
		Drawable bmd = PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, true, "replace");
		replaceButton.setCompoundDrawablesWithIntrinsicBounds(null, bmd, null, null);
		replaceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// When the change is large, the first tap does not save. After 200 ms the button
				// is relabeled "are you sure", gets a new icon and a new listener, so a second tap
				// saves.
				if (smallDiff) {
					boolean isSaved = currentPuzzle.save(tmpContext);
					dialog.dismiss();
					if (isSaved) {
						// safeReplace is cleared only after a successful save, before askSaveDone
						// continues with the step for this dialog id.
						tableMesh.safeReplace = false;
						askSaveDone(p_dialog_id);
					}
				} else {
					// On first press ask for confirmation instead of replacing
					v.postDelayed(new Runnable()
					{
						@Override 
						public void run() {
							final Button b = (Button)v;
							b.setText(R.string.dialogSaveOrReload_button_areYouSure);
							b.setCompoundDrawablesWithIntrinsicBounds(null, 
							        PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, true, "RUSure_replace"), null, null);
							b.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									boolean isSaved = currentPuzzle.save(tmpContext);
									dialog.dismiss();
									if (isSaved) {
										tableMesh.safeReplace = false;
										askSaveDone(p_dialog_id);
									}
								}
							});
						}
					}, 200);
				}
			}
		});
		
		Button newButton = (Button) dialog.findViewById(R.id.puzzleSaverNew);
		newButton.setCompoundDrawablesWithIntrinsicBounds(null, 
		        PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, false, "default"), null, null);
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves a copy under the current author (getAuthor(true)) in the Workshop
				// category. If saving fails, the old author and category are put back, so the
				// in-memory puzzle is not left relabeled.
				String oldAuthor = currentPuzzle.author;
				String oldCategory = currentPuzzle.category;
				currentPuzzle.author = puzzleActivityA.getAuthor(true);
				currentPuzzle.category = "Workshop";

				boolean isSaved = currentPuzzle.saveAsNew(tmpContext);
				dialog.dismiss();
				if (isSaved) {
					tableMesh.safeReplace = false;
					// Only a successful save-as-new is reported through puzzleCreated, after
					// safeReplace has been cleared.
					PuzzleLoaderA.puzzleCreated(activity.getApplicationContext(), currentPuzzle);
					askSaveDone(p_dialog_id);
				} else {
					currentPuzzle.author = oldAuthor;
					currentPuzzle.category = oldCategory;
				}
			}
		});
		
		Button discardButton = (Button) dialog.findViewById(R.id.puzzleSaverDiscard);
		// DIALOG_SAVE_AS_OR_RELOAD turns Discard into Reload, which is only enabled once the puzzle
		// has been edited. Other ids always allow discarding.
		if (p_dialog_id == DIALOG_SAVE_AS_OR_RELOAD) {
			discardButton.setText(R.string.dialogSaveOrReload_button_reload);
			discardButton.setEnabled(p_isEdited);
			bmd = PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, true, "default");
			discardButton.setCompoundDrawablesWithIntrinsicBounds(null, bmd, null, null);
		} else {
			discardButton.setText(R.string.dialogSaveOrReload_button_discard);
			discardButton.setEnabled(true);
			Drawable dr = activity.getApplicationContext().getResources().getDrawable(
					p_dialog_id == DIALOG_SAVE_AS_OR_RELOAD ? 
							android.R.drawable.ic_menu_close_clear_cancel : 
							android.R.drawable.ic_menu_delete);
			dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
			discardButton.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);
		}
		discardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Same two-step confirmation as replace, with a 250 ms delay before the button
				// switches to "are you sure".
				if (smallDiff) {
					discardChanges(tmpContext);
					dialog.dismiss();
					askSaveDone(p_dialog_id);
				} else {
					// On first press ask for confirmation instead of discarding
					v.postDelayed(new Runnable()
					{
						@Override 
						public void run() {
							final Button b = (Button)v;
							b.setText(R.string.dialogSaveOrReload_button_areYouSure);
							b.setCompoundDrawablesWithIntrinsicBounds(null, 
							        PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, false, "RUSure_discard"), null, null);
							b.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									discardChanges(tmpContext);
									dialog.dismiss();
									askSaveDone(p_dialog_id);
								}
							});
						}
					}, 250);
				}
			}
		});
		dialog.show();
	}

	/**
	 * With sound enabled, turning sound on raises the music stream to at least a third of its
	 * maximum (at least 1): with a maximum of 15 and a volume of 2, it becomes max(2, max(5, 1)) =
	 * 5. Otherwise the volume UI is shown at the unchanged level when the ring volume is 0% or the
	 * music percentage is more than twice it: 12 of 15 is 80%, and with ring at 30%, 80 > 60 shows
	 * it.
	 */
	@Override
	public void displaySoundState(boolean p_setSound) {
		if (enableSound) {
			AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);		
			if (audioManager != null) {
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				boolean showVolume = false;
				if (p_setSound) {
					volume = Math.max(volume, Math.max(maxVolume / 3, 1));
				} else {
					int pct = MT.getRingVolumePercent(context);
					if (pct == 0 || volume * 100 / maxVolume > pct * 2) {
						showVolume = true;
					} 
				}
				if (p_setSound || showVolume) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
				}
			}
		} else {
			// This branch runs only with sound disabled, so the toast reports that sound is off.
			Toast.makeText(puzzleActivityA, 
					enableSound ? R.string.puzzleActivity_menuItem_soundIsOn : R.string.puzzleActivity_menuItem_soundIsOff, 
					Toast.LENGTH_SHORT).show();
		}
		// Runs on every path, so the last warned ring percentage always tracks the current ring
		// volume.
		PuzzleActivityA.lastWarnedRingVolumePercent = MT.getRingVolumePercent(context);
	}

	@Override
	public void backgroundThread_updateImportProgress() {
		// Posts the update to the view's UI thread, so the caller may run on a worker thread.
		post(new Runnable() {			
			public void run() {
				puzzleActivityA.updateImportProgress();
			}
		});
	}

	/**
	 * Returns false, after a message box, when the backup file cannot be read or parsed. It also
	 * returns false, after logging the root tag, when there is no PuzzleList element; otherwise it
	 * hands the list to the shared importer in RESTORE_BACKUP mode. importPuzzles is cleared first
	 * so no earlier import state is reused.
	 */
	public boolean parseAndProcessRestoreBackup() {
		importPuzzles = null;
		String backupData = MT.readFromFile(activity, PuzzleSqlHelper.restore_fname, true);
		Document doc = backupData == null ? null : M.parseXMLDoc(backupData);
		if (doc == null)  {
			MT.d(TAG, "parseAndProcessRestoreBackup() unable to parse XML file:" + PuzzleSqlHelper.restore_fname);
			MT.messageBox("Unable to restore puzzles", "Backup file is not valid.");
			return false;
		}
		Element elemPuzzleList = M.getElement(doc, "PuzzleList");
		if (elemPuzzleList == null) {
			String xml = doc.getDocumentElement().getNodeName();
			MT.e(TAG, "parseAndProcessIntentPuzzles(...): unhandled root tag:" + xml);
			return false;
		}
		return _parseAndProcessIntentPuzzles(elemPuzzleList, ImportMode.RESTORE_BACKUP, null, null, null);
	}

	/*
	 * Display import result log
	 */
	@Override
	protected void showImportResultsDialog(String p_resultsLog, int p_puzzleCount) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.graphilogicon);
		// The title resource holds the placeholder "42", which is replaced by the puzzle count.
		builder.setTitle(MT.getResourceString(context, R.string.puzzleActivity_importLog_title).replace("42", "" + p_puzzleCount));
		builder.setMessage(p_resultsLog);
		// OK cancels rather than dismisses, so the cancel listener below runs for OK and for Back
		// alike and moves on to the next puzzle or finishes.
		builder.setPositiveButton(R.string.jalvato_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				showNextPuzzleOrFinish(false, isImportSource);
			}
		});
		builder.show();
	}

	/*
	 * Show palette editor dialog.
	 */
	public void showPaletteEditorDialog() {
		MT.d(TAG, "showPaletteEditorDialog()");
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setTitle("Palette editor");
		dialog.setContentView(R.layout.dialog_palette_editor);
		final PaletteEditorView paletteEditorView = (PaletteEditorView)dialog.findViewById(R.id.paletteEditorView);
		// The current puzzle is synced from the table before the editor opens. The forced undo
		// entry records the pre-edit state and definition, so palette changes can be undone.
		updateCurrentPuzzleFromTable(false);
		if (paletteEditorView == null) {
			MT.messageBox("preparePaletteEditorDialog failed", "PaletteEditor view not found in dialog");
		} else {
			tableMesh.addTableUndoForce(currentPuzzle.puzzleState, currentPuzzle.puzzleDef);

			Button saveButton = (Button)dialog.findViewById(R.id.paletteSaveButton);
			saveButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			// Runs for the Save button (which cancels) and for Back. The Cancel button dismisses
			// instead, which skips this listener and only reloads the puzzle.
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface p_dialog) {
					tableMesh.logic.updateRuleColors();
					tableMesh.lastUsedColor = PuzzleLogic.getPaintColorFromIdx(paletteEditorView.colorIdx);
			        String msg = paletteEditorView.collectWarnings();
					if (msg != null) {
						// Warnings containing "***" get a blocking message box; any other warning
						// is shown as a long toast.
						if (msg.indexOf("***") >= 0) {
					    	MT.messageBox(R.drawable.warning, 
									MT.getResourceString(context, R.string.dialogPaletteCheck_title), 
									msg);
						} else {
							Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
						}
					}

					
					// A last used color of '-' is replaced by '+'; the paint control is updated
					// only when its current paint color has a valid color index.
					if (tableMesh.lastUsedColor == '-') tableMesh.lastUsedColor = '+';
					int oldColorIdx = PuzzleLogic.getColorIdx(PuzzleLogic.getPaintColor(paintCtrl.getValue())); 
					if (oldColorIdx >= 0) {
						tableMesh.lastPaintMode = PuzzleLogic.getPaintMode(tableMesh.lastUsedColor);
						paintCtrl.setValue(tableMesh.lastPaintMode);
					}
					// If the table's state and definition still match the stored puzzle, the
					// puzzle is reloaded; otherwise paint modes are rebuilt and the change is
					// signalled and redrawn.
					if (M.strEq(tableMesh.logic.getTableState(), currentPuzzle.puzzleState) && 
						M.strEq(tableMesh.logic.parseTable(), currentPuzzle.puzzleDef)) {
						tableMesh.setPuzzle(currentPuzzle, true);
					} else {
						updatePaintModes();
						tableMesh.logicStateChanged(false, false, false);
						invalidate();
					}
				}
			});

			// Maps the color character to a palette index with 'a' at 2 and 'b' at 3. Anything
			// outside 1 to colors.size() - 1 falls back to 1: '+' gives 43 - 97 + 2 = -52, so it
			// uses 1.
			int colorIdx = tableMesh.lastUsedColor - 'a' + 2; 
			if (colorIdx < 1 || colorIdx >= tableMesh.logic.colors.size()) colorIdx = 1;

			Button cancelButton = (Button)dialog.findViewById(R.id.paletteCancelButton);
			BitmapDrawable bmd = PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, false, "default");
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(bmd, null, null, null);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tableMesh.setPuzzle(currentPuzzle, true);
					dialog.dismiss();
				}
			});
			Button addColorButton = (Button)dialog.findViewById(R.id.paletteAddColor);
			addColorButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					paletteEditorView.addColor();
				}
			});
			Button removeColorButton = (Button)dialog.findViewById(R.id.paletteRemoveColor);
			removeColorButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					paletteEditorView.removeColor();
				}
			});
			// setPuzzle is called after all listeners are set; setButtons hands the editor the
			// save, add and remove buttons.
			paletteEditorView.setPuzzle(
					this, currentPuzzle, tableMesh.logic, colorIdx, tableMesh.editMode, PuzzleLogic.getReservedColors());
			paletteEditorView.setButtons(saveButton, addColorButton, removeColorButton);
			dialog.show();
		}
	}

	/**
	 * Lets the user keep either the incoming (downgraded) puzzle or the better saved copy during
	 * an import. The checkbox stores the choice in massDowngradeAction as "DOWNGRADE" or "KEEP".
	 * Each path updates the importer's counters and calls process() to continue, but only when
	 * importPuzzles is set.
	 */
	@Override
	protected void showUseDowngradedOrBetterSavedDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_downgrade);
		dialog.setTitle("Import puzzle...");

		final Context tmpContext = dialog.getContext();
		final CheckBox massDowngrade = (CheckBox) dialog.findViewById(R.id.puzzleDowngradeDoForAll);
		
		Button downgradeButton = (Button) dialog.findViewById(R.id.puzzleDowngradeDowngrade);
		downgradeButton.setCompoundDrawablesWithIntrinsicBounds(null,
				PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, false, "default"), null, null);
		downgradeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (massDowngrade.isChecked()) massDowngradeAction = "DOWNGRADE";
				// Loads the incoming puzzle and adds the saved state to the undo history, then
				// syncs from the table before saving over the stored copy.
				setPuzzle(currentPuzzle, true);
				tableMesh.addTableUndo(currentPuzzle.savedPuzzleState, null);

				updateCurrentPuzzleFromTable(false);
				boolean isSaved = currentPuzzle.save(tmpContext);
				if (importPuzzles != null) {
					// A successful save counts as a downgrade and is reported through
					// puzzleCreated; a failed one counts in failedCnt. Either way the import
					// continues.
					if (isSaved) {
						PuzzleLoaderA.puzzleCreated(activity.getApplicationContext(), currentPuzzle);
						importPuzzles.downgradeCnt++;
					} else {
						importPuzzles.failedCnt++;
					}
					importPuzzles.process();
				}
				dialog.dismiss();
			}
		});

		Button useSavedButton = (Button) dialog.findViewById(R.id.puzzleDowngradeUseSaved);
		useSavedButton.setCompoundDrawablesWithIntrinsicBounds(null,
				PuzzleLogicAndroid.generatePuzzleBitmapDrawable(currentPuzzle, true, "default"), null, null);
		useSavedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeping the saved copy works through cancel, so the cancel listener below does
				// the work for this button and for Back alike.
				if (massDowngrade.isChecked()) massDowngradeAction = "KEEP";
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Restores the saved state into the puzzle before reloading it, and counts the
				// puzzle as already present.
				currentPuzzle.puzzleState = currentPuzzle.savedPuzzleState;
				setPuzzle(currentPuzzle, true);
				if (importPuzzles != null) {
					importPuzzles.alreadyCnt++;
					importPuzzles.process();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Created once on first use and reused later; the isShowing check keeps a second call from
	 * showing it again while it is open.
	 */
	private Dialog eraseVerifyMismatchDialog;
	@Override
	public void showEraseVerifyMismatchDialog() {

		if (eraseVerifyMismatchDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.dialogVerifyProblems_title);
			builder.setMessage(R.string.dialogVerifyProblems_question);
			builder.setPositiveButton(R.string.dialogVerifyProblems_button_erase, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doEraseVerifyProblemsStuff();
				}
			});
			builder.setNegativeButton(R.string.dialogVerifyProblems_button_unmark, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doUnmarkVerifyProblemsStuff();
				}
			});
			eraseVerifyMismatchDialog = builder.create(); 
		}
		if (!eraseVerifyMismatchDialog.isShowing()) {
			eraseVerifyMismatchDialog.show();
		}
	}


	/**
	 * A puzzle with an encoded message gets a refusal with a single Ok button. Otherwise a warning
	 * offers to edit and lose progress. The cancel listener calls cancelEditUnsolvedPuzzle, and
	 * both Ok and the cancel-edit button call dialog.cancel() to reach it; the edit button calls
	 * setEditUnsolvedPuzzle instead.
	 */
	public void showEditUnsolvedPuzzleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (currentPuzzle != null && currentPuzzle.messageIsEncoded()) {
			builder.setTitle("Sorry");
			builder.setMessage("You can't edit a puzzle with hidden message.");
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		} else {
			builder.setIcon(R.drawable.warning);
			builder.setTitle(R.string.dialogEditUnsolvedPuzzle_title);
			builder.setMessage(R.string.dialogEditUnsolvedPuzzle_message);
			builder.setPositiveButton(R.string.dialogEditUnsolvedPuzzle_button_editAndLose, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setEditUnsolvedPuzzle();
				}
			});
			builder.setNegativeButton(R.string.dialogEditUnsolvedPuzzle_button_cancelEdit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		}
		builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelEditUnsolvedPuzzle();
			}
		});
		builder.show();
	}

	protected void showResetPuzzleDialog() {
		// Shown only for a valid logic and either edit mode or warnImpossiblePuzzle returning
		// false; in edit mode that check is skipped by short-circuit.
		if (tableMesh.logic != null && tableMesh.logic.valid && (tableMesh.editMode || !warnImpossiblePuzzle(currentPuzzle))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setTitle(R.string.dialogResetTable_question);
			builder.setPositiveButton(R.string.jalvato_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doResetTableStuff();
				}
			});
			builder.setNegativeButton(R.string.jalvato_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
		}
	}

	protected void showTextSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.puzzleActivity_menuItem_fontSize);

		// The seek bar runs from 0 to max - min and is offset by the minimum: with a range of 8 to
		// 32 sp, progress 10 gives 18 sp. Each change is applied to the table at once, so Ok has
		// nothing left to do.
		final SeekBar fontSizeSeekBar = new SeekBar(activity);
		fontSizeSeekBar.setPadding(10, 10, 10, 10);
		builder.setView(fontSizeSeekBar);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface p_dialog, int whichButton) {
			}
		});

		final int minTextSize = PuzzleTable.getMinTextSizeSP();
		final int maxTextSize = PuzzleTable.getMaxTextSizeSP();
		fontSizeSeekBar.setMax(maxTextSize - minTextSize);
		fontSizeSeekBar.setProgress((int)tableMesh.getTextSizeSP() - minTextSize);
		fontSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar p_seekBar) {
				MT.d(TAG, "onStopTrackingTouch(" + p_seekBar + ")");
			}
			public void onStartTrackingTouch(SeekBar p_seekBar) {
				MT.d(TAG, "onStartTrackingTouch(" + p_seekBar + ")");
			}
			public void onProgressChanged(SeekBar p_seekBar, int p_progress, boolean p_fromUser) {
				MT.d(TAG, "onProgressChanged(" + p_seekBar + "," + p_progress + "," + p_fromUser + ") minTextSize:" + minTextSize + " maxTextSize:" + maxTextSize );
				tableMesh.setTextSizeSP(minTextSize + p_progress);
			}
		});
		builder.show();
	}
}
