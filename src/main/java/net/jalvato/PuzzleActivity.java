package net.jalvato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.cyvevan.matyibase.MAD;
import eu.cyvevan.matyibase.MT;

import java.util.Locale;

import net.jalvato.puzzlepack.PuzzlePack;

/**
 * Activity hosting the puzzle view in a vertical LinearLayout root, optionally with an ad banner,
 * separator, help button and import progress panel around it.
 */
public class PuzzleActivity extends PuzzleActivityA {
  private ViewGroup _rootLayout = null;
  static final int REQUEST_CODE_OVERLAY_IMAGE = 1;

  private MAD adBanner;

  private static final String TAG = "PuzzleActivityS";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean fs;
    MT.d(TAG, "onCreate(" + savedInstanceState + ")");
    super.onCreate(savedInstanceState);

    MT.initContext(this, R.drawable.graphilogicon);
    ExceptionBox.initOops(getApplicationContext());

    activityStartIntent = getIntent();
    // The start intent is moved into activityStartIntent and cleared on the activity, so onResume
    // sees it only once; a later resume without a valid puzzle then finishes the activity instead
    // of reloading the same start request.
    setIntent(null);

    // Window features must be requested before setContentView; calling this after the layout is
    // set throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);                    //title bar off
    PuzzleLogicAndroid.setDisplayDensityDpi(MT.getDisplayDensityDpi(this));

    enableAd = !PuzzleLoaderA.getProFlag(getApplicationContext());
    final boolean tablet = MT.isTablet(getApplicationContext());
    // Portrait is forced only on phones that show ads and are not importing a puzzle pack, so the
    // ad row stays above the puzzle; tablets and pro users keep free rotation.
    if (enableAd && !tablet && !isPuzzlePackImport())                         //on phones ad is swaped on top
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    //portrait is forced
    fs = !tablet;   //fullscreen

    setFullscreen(fs);                                                  //fullscreen

    setContentView(R.layout.puzzle_activity);
    doCreateStuff();

    registerForContextMenu(puzzleView);

  } // onCreate();

  @Override
  public void onResume() {
    super.onResume();
    MT.initContext(this, R.drawable.graphilogicon);
    MT.initSoundPool(this, R.raw.class.getFields());

    MT.d(TAG, "onResume() activityStartIntent:" + activityStartIntent);

    if (adBanner != null) {
      MT.postFullscreen(this, !MT.isTablet(getApplicationContext()));
    }

    // Resume proceeds only with a pending start intent or an already valid puzzle; with neither
    // there is nothing to show, so the activity finishes.
    if (activityStartIntent != null || puzzleView.puzzleIsValid()) {
      doResumeStuff();

      //ring volume changed since the last warning: show the sound state
      if (puzzleView.importPuzzles == null && !puzzleView.tableMesh.editMode
              && lastWarnedRingVolumePercent != MT.getRingVolumePercent(getApplicationContext())) {
        // Posting with a short delay lets the view finish its resume layout before the sound state
        // overlay is drawn.
        puzzleView.postDelayed(new Runnable() {
          @Override
          public void run() {
            puzzleView.displaySoundState(false);
          }
        }, 50);
      }

    } else {
      MT.d(TAG, "onResume() neither activityStartIntent, nor currentPuzzle: finishing activity."
      );

      finish();
    }

  } // onResume();


// ------------ MENU START --------------------------------------

  /**
   * Menus are only activated from puzzleView, this ensures that activation is right.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Only the puzzle view is registered for a context menu, so menus raised from other views are
    // ignored.
    if (v == puzzleView) {
      generatePuzzleMenu(menu);
    }
  } //onCreateContextMenu();

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MT.d(TAG, "onPrepareOptionsMenu()");
    return generatePuzzleMenu(menu);
  } //onPrepareOptionsMenu();


  /**
   * Called when an options menu item is selected. The default implementation simply returns false
   * to have the normal processing happen (calling the item's Runnable or sending a message to its
   * Handler as appropriate). You can use this method for any items for which you would like to do
   * processing without those other facilities.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    MT.d(TAG, "onOptionsItemSelected(" + item + ") name:" + item.getTitle() + " id:" + item.getItemId());
    // Checkable items are toggled here before dispatch, so executeMenuItem sees the new checked
    // state.
    if (item.isCheckable())
      item.setChecked(!item.isChecked());

    // Both options and context menus go through executeMenuItem; only ids it does not handle fall
    // back to the framework.
    handled = executeMenuItem(item.getItemId());
    if (!handled) {
      Log.e(TAG, "onOptionItemSelected(" + item + ") Menu item unhandled. name:" + item.getTitle()
      + " id:" + item.getItemId());
      handled = super.onOptionsItemSelected(item);
    }
    return (handled);
  } // onOptionsItemSelected(..);

  /**
   * This hook is called whenever an item in a context menu is selected. The default  implementation
   * simply returns false to have the normal processing happen (calling the item's Runnable or
   * sending a message to its Handler as appropriate). You can use this method for any items for
   * which you would like to do processing without those other facilities.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int itemId = item.getItemId();
    MT.d(TAG, "onContextItemSelected(" + item + ") title:" + item.getTitle() + " itemId:" + itemId);

    handled = executeMenuItem(item.getItemId());
    if (!handled) {
      Log.e(TAG, "onContextItemSelected(" + item + ") Menu item unhandled. name:" + item.getTitle()
      + " id:" + item.getItemId());
      handled = super.onContextItemSelected(item);
    }
    return (handled);
  } // onContextItemSelected(..);

// -------------- MENU END --------------------------------------

  @Override
  public void onBackPressed() {
    if (!puzzleView.handleBack())   //handle back return true if handled
      doExit();                   //Default action exit
  } // onBackPressed();

  @Override
  public void onPause() {
    MT.d(TAG, "onPause()");
    // Puzzle state is saved before the shared context and sound pool are released, since saving
    // may still need them; the backup check runs afterwards on the saved data.
    doPauseStuff();
    MT.cleanupContext(this);
    MT.closeSoundPool();
    PuzzleSqlHelper.checkBackupReq(this);

    super.onPause();
  } // onPause();

  @Override
  public void onDestroy() {
    closeAd();
    super.onDestroy();
  } // onDestroy();

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    PuzzleLogicAndroid.setDisplayDensityDpi(MT.getDisplayDensityDpi(this));
    MT.d(TAG, "onConfigurationChanged() o1:" + getResources().getConfiguration().orientation
    + " o2:" + display.getOrientation());
  } // onConfigurationChanged(..);

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    MT.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + MT.intentToString(data) + ")");

    switch (requestCode) {
      case REQUEST_CODE_OVERLAY_IMAGE:
        // Cancel, or a result without data, is treated as no selection; any other result is read
        // as a chosen image.
        if (resultCode == RESULT_CANCELED || data == null) { //action abandoned  (back button pressed or empty selected)
          Log.w(TAG, " Open image canceled...");
        } else {                //normal action (ok or some other button)
          String selectedImagePath = MT.getImagePath(this, data.getData());
          overlayImageSelected(selectedImagePath);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }  // onActivityResult();

  @SuppressWarnings("deprecation")
  @Override
  protected void setFullscreen(boolean fullscreen) {
    MT.setFullscreen(this, fullscreen);
  } // setFullscreen(..);

  @Override
  protected void addPuzzleviewToLayout() {
    LinearLayout.LayoutParams grParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    // Weight 1 lets the puzzle view take all space left over by the weight-0 ad, separator and
    // help button rows.
    grParams.weight = 1;
    getRootLayout().addView(puzzleView, grParams);
  }

  /**
   * The root layout is looked up once and cached; it stays null until setContentView has run.
   */
  private ViewGroup getRootLayout() {
    if (_rootLayout == null) {
      _rootLayout = (LinearLayout) findViewById(R.id.puzzleViewRoot);
    }
    return (_rootLayout);
  }


  @Override
  protected void initAd() {
    // Set to true even though onCreate may have cleared it, because an ad is being created and its
    // visibility checks rely on this flag.
    enableAd = true; //For show when Ad view (phone has ad on top)
    LinearLayout.LayoutParams lpad = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    lpad.weight = 0;

    int adId;
    // The test ad id takes precedence over the store-specific ids.
    if(PuzzleLoaderA.testAd){
      adId = R.string.admob_id_mediation_test;
    }else{
      if (PuzzlePack.isAmazonAppStore(getApplicationContext()))
        adId = R.string.admob_id_kindle_puzzle;
      else
        adId = R.string.admob_id_puzzle;
    }
    adBanner = new MAD(this, adId, getRootLayout(), 0, lpad, 0);

    adBanner.setVisibility(View.VISIBLE);

    // Add separator under ad
    LinearLayout.LayoutParams sepparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    sepparams.weight = 0;
    View view = new View(this);
    view.setBackgroundColor(Color.BLACK);
    getRootLayout().addView(view, sepparams);
  }

  @Override
  /**
   * Overlay image selection
   * Starts of Activity to choose a picture to use as overlay image.
   */
  public void launchOverlayImageActivity() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(intent, REQUEST_CODE_OVERLAY_IMAGE);
  }

  @Override
  protected boolean getAdVisibility() {
    // Both a live banner and the flag are required; after closeAd the banner is null, so this
    // reports false regardless of enableAd.
    return (adBanner != null && enableAd);
  }

  @Override
  protected void setAdVisibility(boolean visibility) {
    MT.d(TAG, "setADVisibility(" + visibility + ") mad:" + adBanner);
    if (adBanner != null) {
      // The banner is hidden while a puzzle import runs, even when ads are enabled; the visibility
      // argument itself is not consulted.
      adBanner.setVisibility((enableAd && puzzleView.importPuzzles == null ? View.VISIBLE : View.GONE));
      MT.setFullscreen(this, !MT.isTablet(getApplicationContext()));
    }

  }

  @Override
  public void refreshAd() {
    if (adBanner != null && enableAd)
      adBanner.refreshAd();
  }

  @Override
  protected void closeAd() {
    if (adBanner != null) {
      adBanner.onDestroy();
      adBanner = null;
    }
  }

  private Button helpButton = null;

  @Override
  public void showHelpButton() {
    // Adding happens once; a second call while the button exists does nothing, and
    // removeHelpButton resets it so it can be added again.
    if (helpButton == null && getRootLayout() != null) {
      getRootLayout().setBackgroundColor(Color.WHITE);
      helpButton = (Button) (LayoutInflater.from(getApplicationContext()).inflate(R.layout.play_mode_button, null).findViewById(R.id.PlayModeButton));
      helpButton.setText(R.string.jalvato_button_help);
      helpButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          startHelpActivity(false);
        }
      });

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.weight = 0;
      getRootLayout().addView(helpButton, lp);
    }
  }

  @Override
  public void removeHelpButton() {
    if (helpButton != null) {
      getRootLayout().removeView(helpButton);
      helpButton = null;
      // Clearing the view flag keeps the puzzle view from asking for the button again right after
      // it is removed.
      puzzleView.showHelpButton = false;
    }
  } // removeHelpButton();

  @Override
  public void updateImportProgress() {
    boolean importRunning;
    PuzzleViewA.ImportPuzzles ip = puzzleView.importPuzzles;
    importRunning = ip != null;

    View importRoot = findViewById(R.id.puzzleActivity_importRoot);

    if (importRunning) {
      int progress = ip.getProgress();
      int progMax = ip.getProgressMax();

      TextView caption = (TextView) findViewById(R.id.puzzleActivity_importCaption);
      caption.setText(ip.getImportCaption());

      ProgressBar progr = (ProgressBar) findViewById(R.id.puzzleActivity_importProgress);
      // The max is set before the progress so the progress value is not clamped to the previous
      // maximum.
      progr.setMax(progMax);
      progr.setProgress(progress);

      TextView createdCntView = (TextView) findViewById(R.id.puzzleActivity_importDescription);
      createdCntView.setText(ip.getCreatedCntDescription());
    }
    // The import panel and puzzle view are toggled oppositely, so exactly one of them is visible.
    importRoot.setVisibility(importRunning ? View.VISIBLE : View.GONE);
    puzzleView.setVisibility(importRunning ? View.GONE : View.VISIBLE);

    MT.d(TAG, "ImportRunning:" + importRunning);
    setAdVisibility(enableAd && !importRunning);

  } // updateImportProgress();

  @Override
  protected void showSetAuthorDialog() {
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle(R.string.messageBox_title_setAuthorName);
    alert.setIcon(R.drawable.graphilogicon);
    alert.setMessage(R.string.messageBox_message_setAuthorName);

    // Initialise a text editor.
    final EditText input = new EditText(this);
    // Author names are limited to 20 characters at input time.
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
    alert.setView(input);
    input.setText(author);

    alert.setPositiveButton(R.string.jalvato_button_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String newName = input.getText().toString().trim();
        // A fixed US locale keeps the reserved-name comparison independent of the device language,
        // e.g. the Turkish dotless i.
        String newNameLower = newName.toLowerCase(Locale.US);
        // Reserved names are refused unless all features are enabled; the comparison uses the
        // trimmed, lowercased text, while the stored author keeps its original case.
        if (!PuzzleLoaderA.allEnabled && ("jalvato".equals(newNameLower) || "devname".equals(newNameLower) || "studioname".equals(newNameLower))) {
          MT.messageBox(R.string.messageBox_title_nameIsReserved, R.string.messageBox_message_nameIsReserved);
        } else {
          author = newName;
        }
      }
    });

    alert.show();
  } // showSetAuthorDialog();

} // PuzzleActivity;
