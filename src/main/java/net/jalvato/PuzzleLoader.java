/*
 * Runs the puzzle browsing screen. A root ViewFlipper holds the menu pages, and a second flipper
 * holds three PuzzleGrid instances that swipe gestures and page buttons rotate through. Lifecycle
 * callbacks hand off to doCreateStuff, doStartStuff and the other do...Stuff hooks. This class
 * supplies what those hooks need: view lookup, animations, spinners, menus, dialogs and outgoing
 * intents. Shared fields such as dialogRowIds, contextMenuRowId, lastResumeMillis and
 * doPuzzlePackScan are filled before a dialog or menu opens and consumed by its callbacks. Touch
 * input passes through a gesture detector first, whose accumulated scroll distance both flips
 * pages and suppresses clicks that were really drags.
 */
package net.jalvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import eu.cyvevan.matyibase.M;
import eu.cyvevan.matyibase.MAD;
import eu.cyvevan.matyibase.MT;
import eu.cyvevan.matyibase.MatyiHelp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.jalvato.puzzlepack.PuzzlePack;

import org.w3c.dom.Document;

/** Gallery view for loading puzzles.
 */
public class PuzzleLoader extends PuzzleLoaderA
{
    /**
     * Log tag for every MT logging call in this class, including the static helpers and the nested
     * ResumePack.
     */
    private static final String TAG=PuzzleLoader.class.getSimpleName();

    /**
     * Created in onCreate only when getProFlag reports false and null otherwise. onCreate uses
     * that null to hide the separator view, and onResume and onDestroy check it before touching
     * the view.
     */
    MAD mad;

    /** Hack to open a context menu by using the options menu button.
     * This will be used to host the menu while context menu is displayed.
     */
    Menu rootContextMenu_hack;

    /** ViewFlipper hosting the root pages.
     */
    ViewFlipper rootFlipper;
    /**
     * Registered for context menus in onCreate. Opening a context menu on it produces the
     * fake-context main menu built in onCreateContextMenu.
     */
    private View optionsMenuButton;
    /** ViewFlipper hosting the three PuzzleGrids.
     */
    ViewFlipper puzzleLoaderViewFlipper;
    /**
     * Pixel height for full play-mode separators, converted from 15 scaled pixels with the display
     * metrics. addPlayModeSeparator uses a tenth of it for the narrow variant.
     */
    private int _separatorDip;
    /**
     * Receives every touch event from dispatchTouchEvent before normal dispatch happens.
     */
    private GestureDetector gestureDetector;
    /**
     * Set true at the end of onCreate so the next onItemSelected from the order-by spinner is
     * dropped. That first call clears the flag, so later choices refresh the grids.
     */
    private boolean       ignoreOrderBySpinner_blameGoogle;
    /**
     * Same one-shot suppression for the show-solved spinner, cleared independently of the order-by
     * flag.
     */
    private boolean       ignoreShowSolvedSpinner_blameGoogle;
    /**
     * Loaded once by initAnimations and reused. Before every page change the flippers get a fresh
     * in/out pair, so the slide direction matches the move.
     */
    private Animation slideInLeft;
    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Animation slideInRightSlow;
    private Animation slideOutLeftSlow;
    private Animation jumpTo;
    private Animation slideOutUp;
    private Animation slideInDown;
    private Animation slideInUp;
    private Animation slideOutDown;

    /**
     * Absolute scroll distance accumulated since the last onDown. onDown resets it and onScroll
     * grows it. onFling and both click handlers read it to tell a tap from a drag.
     */
    private float gestureScrollXSum=0;
    private float gestureScrollYSum=0;
    /**
     * Threshold in raw event pixels. Once either sum reaches it, long presses are cancelled and
     * grid or play-mode clicks are swallowed.
     */
    private static final float GESTURE_CLICK_CANCEL_DISTANCE=10.0f;

    /**
     * Scanner actions tried by executeQRScanActivity in this order. The second is tried only if no
     * activity took the first.
     */
    static final String INTENT_ACTION_QR_DROID_SCAN ="xla.droid.qr.scan";
    static final String INTENT_ACTION_ZXING_SCAN    ="com.google.zxing.client.android.SCAN";
    /**
     * Store search opened from the install dialog when a retry still finds no scanner and the
     * store check is false.
     */
    static final String INTENT_DATA_QR_SCANNER_INSTALL="market://search?q=qr%20droid%20zxing%20barcode%20scanner&c=apps";
    /**
     * Prefixes completed with a package name to link a store details page;
     * PuzzlePack.isAmazonAppStore picks which one applies.
     */
    static final String INTENT_URI_AMAZON_APPSTORE_PREFIX ="amzn://apps/android?p=";
    static final String INTENT_URI_GOOGLE_PLAY_PREFIX     ="market://details?id=";

    /**
     * The four store targets that launchGooglePlay chooses between, using the store check and its
     * goToJalvatoDetails flag.
     */
    static final String INTENT_DATA_JALVATO_APP_AMAZON="amzn://apps/android?p=net.jalvato";
    static final String INTENT_DATA_JALVATO_APP_GOOGLE=INTENT_URI_GOOGLE_PLAY_PREFIX+"net.jalvato";
    static final String INTENT_DATA_PUZZLE_PACK_INSTALL_AMAZON="amzn://apps/android?s=net.jalvato.puzzlepack";
    static final String INTENT_DATA_PUZZLE_PACK_INSTALL_GOOGLE="market://search?q=pub:ExamplePuzzlePublisher";
    /**
     * Web targets for the follow helpers. goFollowFacebook also uses the first one when the native
     * app is absent or cannot be launched.
     */
    static final String INTENT_DATA_FOLLOW_FACEBOOK="https://www.facebook.com/examplepuzzles";
    static final String INTENT_DATA_FOLLOW_GOOGLE_PLUS="https://plus.google.com/000000000000000000000?prsrc=3";


    /**
     * The displayed child of puzzleLoaderViewFlipper is one of the grid holders, so this finds the
     * PuzzleGrid that createPuzzleGrid added there under the id GridView.
     */
    @Override
    protected PuzzleGrid getCurrentPuzzleGrid()
    {
        return (PuzzleGrid)(puzzleLoaderViewFlipper.getCurrentView().findViewById(R.id.GridView));
    }

    /**
     * Builds the screen in a fixed order: MT context and animations, layout, MAD, the base hook
     * doCreateStuff, saved state, then the three grids. The grids are created after
     * processStateFromBundle, and updateCurrentGrid runs only once all three slots of puzzleGrid
     * are filled.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        MT.d(TAG,"onCreate("+savedInstanceState+")");
        super.onCreate(savedInstanceState);
        MT.initContext(this, R.drawable.graphilogicon);
        ExceptionBox.initOops(getApplicationContext());
        initAnimations();
        gestureDetector=new GestureDetector(this,new GridFlipperGestureListener());
        PuzzleLogicAndroid.setDisplayDensityDpi (MT.getDisplayDensityDpi(this));

        // Converts 15 scaled pixels to pixels; at density 2.0 with the default font scale this
        // gives 30 px.
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _separatorDip=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,15,metrics);

        // When this instance is not the task root, it finishes at once. Raising the shared
        // doPuzzlePackScan flag makes the surviving instance rescan packs on its next onResume.
        if(!isTaskRoot())
        {
            final Intent intent=getIntent();
            MT.d(TAG," onCreate("+intent+"): we are not root.  Finishing...");
            doPuzzlePackScan=true;
            finish();
            return;
        }
        // Phones are locked to portrait; tablets keep free rotation and get their own layout.
        boolean tabletUI=MT.isTablet(getApplicationContext());
        if(!tabletUI)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(tabletUI?R.layout.puzzle_loader_tablet:R.layout.puzzle_loader_phone);
        isGetContent=false;
        // Only a GET_CONTENT action marks this instance as a content picker; any other action, or
        // a null intent, leaves isGetContent false.
        final Intent intent=getIntent();
        MT.d(TAG," getIntent():"+MT.intentToString(intent));
        if(intent!=null)
        {
            if("android.intent.action.GET_CONTENT".equals(intent.getAction()))
                isGetContent=true;
        }
        puzzleLoaderViewFlipper=(ViewFlipper)findViewById(R.id.puzzleLoader_gridHolder_viewFlipper);
        rootFlipper=(ViewFlipper)findViewById(R.id.puzzleLoader_rootViewFlipper);
        setRootFlipperCurrentViewJump(R.id.puzzleLoader_rootFlipper_mainMenu);
        optionsMenuButton=findViewById(R.id.puzzleLoader_puzzleGrid_optionsMenu);
        registerForContextMenu(optionsMenuButton);


        final LinearLayout rootView=(LinearLayout)findViewById(R.id.puzzleLoader_root);
        // Only non-pro installs get a MAD view. On tablets the root's bottom padding shrinks by
        // 50dp plus a 4dp margin. At density 2.0 that is 100+8=108 px, so a 120 px padding becomes
        // 12 px, and a smaller one is clamped to 0 by Math.max.
        if(!getProFlag(getApplicationContext()))
        {
            final LinearLayout.LayoutParams adParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            adParams.weight=0;
            int pxExtra=0;
            int pxMargin=0;
            if(tabletUI)
            {
                final DisplayMetrics tabletMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(tabletMetrics);
                pxExtra=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, tabletMetrics));
                pxMargin=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, tabletMetrics));
                pxExtra+=pxMargin;
            }
            final LinearLayout madParent=(LinearLayout)findViewById(R.id.puzzleLoader_madParent);
            // Resource id chosen in priority order: testAd first, then the store check, then the
            // normal loader id.
            final int admob_id_id=testAd?R.string.admob_id_test:(PuzzlePack.isAmazonAppStore(getApplicationContext())?R.string.admob_id_kindle_loader:R.string.admob_id_loader);
            // Falls back to rootView as the parent when the layout has no puzzleLoader_madParent.
            // The last argument is zero on tablets and opaque black on phones.
            mad=new MAD(this,admob_id_id,(madParent==null)?rootView:madParent,-1,adParams,tabletUI?0:0xFF000000);
            mad.setVisibility(View.VISIBLE);
            mad.setPadding(0,0,0,pxMargin);
            rootView.setPadding(rootView.getPaddingLeft(),rootView.getPaddingTop(),rootView.getPaddingRight(),Math.max(rootView.getPaddingBottom()-pxExtra,0));
        }

        // The separator shows only when a MAD view exists; layouts without a separator are skipped
        // by the null check.
        final View madSeparator=findViewById(R.id.puzzleLoader_madSeparator);
        if(madSeparator!=null)
            madSeparator.setVisibility((mad==null)?View.GONE:View.VISIBLE);
        doCreateStuff();
        // The bundle is still passed to processStateFromBundle despite the warning text. This
        // happens before the grids exist.
        if(savedInstanceState!=null)
        {
            MT.w(TAG,"onCreate() savedInstanceState ignored.");
            processStateFromBundle(savedInstanceState);
        }
        puzzleGrid[0]=createPuzzleGrid(R.id.puzzleLoader_gridHolder0);
        puzzleGrid[1]=createPuzzleGrid(R.id.puzzleLoader_gridHolder1);
        puzzleGrid[2]=createPuzzleGrid(R.id.puzzleLoader_gridHolder2);
        updateCurrentGrid();
        // Armed after all setup, so the selection callback for each spinner's initial adapter
        // state does not call refreshPuzzleGrids.
        ignoreOrderBySpinner_blameGoogle=true;
        ignoreShowSolvedSpinner_blameGoogle=true;
    }

    /**
     * In evaluation mode, fills the main-menu note from a resource template, replacing the
     * EVALUATE_REASON and EVALUATE_EXPIRES placeholders and rendering the result as HTML.
     * Otherwise the note is hidden with GONE.
     */
    protected void updateEvaluationText()
    {
        final TextView mainMenuText=(TextView)findViewById(R.id.puzzleLoader_mainMenu_text);
        if(isEvaluate())
        {
            String text=MT.getResourceString(getApplicationContext(),R.string.puzzleLoader_mainMenu_evaluateVersion);
            text=text.replace("EVALUATE_REASON",evaluateReason);
            // The expiry timestamp is formatted with the default-locale SimpleDateFormat instance.
            // " ALREADY EXPIRED" is appended when isEvaluateExpired reports true.
            final String expires=SimpleDateFormat.getInstance().format(new Date(getEvaluateExpireDate(getApplicationContext())));
            text=text.replace("EVALUATE_EXPIRES",expires+(isEvaluateExpired(getApplicationContext())?" ALREADY EXPIRED":""));
            mainMenuText.setText(Html.fromHtml(text));
            mainMenuText.setVisibility(View.VISIBLE);
        }
        else
            mainMenuText.setVisibility(View.GONE);
    }

    @Override
    public void onStart()
    {
        MT.d(TAG, "onStart()" + " lastUsedRowId:" + lastUsedRowId+" resReqCode:"+activityResultRequestCode);
        super.onStart();
        MT.initContext(this, R.drawable.graphilogicon);
        doStartStuff();
    }

    /**
     * Only stores the intent. onResume reads it afterwards, so a relaunch carrying the pack-scan
     * extra takes effect there.
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        MT.d(TAG, "onNewIntent() intent:" + intent);
        setIntent(intent);
    }

    /**
     * Consumes a one-time scan request from the intent extras and processes any pending activity
     * result. It then hides MAD if the install is now pro, and runs either the pack scan or the
     * normal resume. When onResumePuzzleList returns true the method returns early:
     * doPuzzlePackScan stays set, and doResumeStuff and the fullscreen post are skipped.
     */
    @Override
    public void onResume()
    {
        MT.d(TAG, "onResume()" + " doPPS:" + doPuzzlePackScan+" lastUsedCat:"+lastUsedCategory+" lastUsedPlayMode:"+lastUsedPlayMode);
        super.onResume();
        MT.initContext(this, R.drawable.graphilogicon);
        {
            final Intent intent=getIntent();
            final Bundle extras = (intent == null) ? null : intent.getExtras();
            if(extras!=null && extras.getBoolean("net.jalvato.doPuzzlePackScan",false))
            {
                MT.d(TAG, " onResume() puzzlePackScan requested");
                doPuzzlePackScan=true;
                // The extra is removed and the intent stored back, so a later resume with the same
                // intent does not request a second scan.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.removeExtra("net.jalvato.doPuzzlePackScan");
                setIntent(intent);
            }
        }
        processActivityResult();
        // A pro flag gained while away only hides the existing MAD view; the view is destroyed in
        // onDestroy.
        if(mad!=null && getProFlag(getApplicationContext()))
            mad.setVisibility(View.GONE);
        if(doPuzzlePackScan)
            {
                if(onResumePuzzleList())
                return;
                // Cleared only when onResumePuzzleList returns false, so normal resume work
                // follows in the same call.
                doPuzzlePackScan=false;
            }
        doResumeStuff();
        MT.postFullscreen(this,false);
    }

    @Override
    public void onBackPressed()
    {
        MT.d(TAG, "onBackPressed()...");
        if(doBackButtonStuff())
            return; // processed, aborted within doBackButtonStuff
        super.onBackPressed(); // no further processing, leave activity
    }

    /**
     * The incoming bundle is cleared before super saves view state. It therefore ends up holding
     * only the framework's entries plus those added by putStateToBundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        MT.d(TAG,"onSaveInstanceState("+savedInstanceState+")");
        savedInstanceState.clear();
        super.onSaveInstanceState(savedInstanceState);
        putStateToBundle(savedInstanceState);
    }

    /**
     * doPauseStuff runs before MT.cleanupContext. onStart and onResume both call MT.initContext
     * again, so each resume restores the context released here.
     */
    @Override
    public void onPause()
    {
        MT.d(TAG, "onPause()");
        doPauseStuff();
        MT.cleanupContext(this);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        MT.d(TAG, "onStop()");
        doStopStuff();
        // Runs after doStopStuff on every stop, with this activity as context.
        PuzzleSqlHelper.checkBackupReq(this);
        super.onStop();
    }

    /**
     * MAD is destroyed before doDestroyStuff and the platform teardown. It is null on pro installs
     * and when onCreate finished early.
     */
    public void onDestroy(){
        if(mad!=null)
            mad.onDestroy();
        doDestroyStuff();
        super.onDestroy();
    }

    /**
     * Fed by dispatchTouchEvent. onDown returns true so the detector keeps following the gesture,
     * but none of these return values consume events, because dispatchTouchEvent ignores them.
     */
    private class GridFlipperGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // don't swallow, but don't process
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            // allow it to process further
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // allow it to process further
        }

        /**
         * Long presses on all three grids are cancelled once per gesture, at the moment either sum
         * first reaches the threshold. Example: sums of 4 and 3 plus a distanceX of 7 give an X
         * sum of 11. Both old sums were below 10 and the new one is not, so cancelLongPress runs.
         * Later steps find an old sum already at or above 10 and do nothing.
         */
        @Override
        public boolean onScroll(final MotionEvent event1,final MotionEvent event2,final float distanceX,final float distanceY) {
            final float oldXSum=gestureScrollXSum;
            final float oldYSum=gestureScrollYSum;
            gestureScrollXSum+=Math.abs(distanceX);
            gestureScrollYSum+=Math.abs(distanceY);
            if(oldXSum<GESTURE_CLICK_CANCEL_DISTANCE && oldYSum <GESTURE_CLICK_CANCEL_DISTANCE && (gestureScrollXSum>=GESTURE_CLICK_CANCEL_DISTANCE || gestureScrollYSum >=GESTURE_CLICK_CANCEL_DISTANCE))
            {
                // gesture similiar to scroll: cancel long press
                for(int i=0;i<puzzleGrid.length;i++)
                    puzzleGrid[i].cancelLongPress();
            }
            return false; // always pass to child
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Each new touch starts a fresh distance count, which also re-enables clicks after an
            // earlier drag.
            gestureScrollXSum=0;
            gestureScrollYSum=0;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1,MotionEvent event2,float velocityX,float velocityY)
        {
            // A fling flips pages only when it is mainly horizontal in both distance and speed.
            // Example: X sum 120, Y sum 40, velocityX -900, velocityY 200. Then 120>80, 900>400,
            // 900>500 and 120>50 all hold, and the negative velocity calls onClick_nextPage. A
            // velocityX of exactly zero flips nothing.
            if(Math.abs(gestureScrollXSum)>Math.abs(gestureScrollYSum*2)
                    && Math.abs(velocityX)>Math.abs(velocityY*2)
                    && Math.abs(velocityX)>500
                    && Math.abs(gestureScrollXSum)>50
                    )
            {
                if(velocityX<0.0f)
                    onClick_nextPage(null);
                else if(velocityX>0.0f)
                    onClick_prevPage(null);
            }
            return true;
        }
    }

    /**
     * Builds one PuzzleGrid inside the given holder, links it to the holder's caption and arrow
     * views, and registers it for context menus. Tablets get 90 sp columns, 10 dp top padding, an
     * inset scrollbar and tablet_frame. Phones get 80 sp columns, 5 dp top padding, an overlay
     * scrollbar and phone_frame.
     */
    private PuzzleGrid createPuzzleGrid(int viewGroupId)
    {
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup layout=(ViewGroup)findViewById(viewGroupId);
        PuzzleGrid puzzleGrid=new PuzzleGrid(getApplicationContext(),this);
        puzzleGrid.captionTextView=(TextView)layout.findViewById(R.id.puzzleLoader_gridHolder_subtitle);
        puzzleGrid.prevPageButton=(ImageView)layout.findViewById(R.id.puzzleLoader_gridHolder_prevPage);
        puzzleGrid.nextPageButton=(ImageView)layout.findViewById(R.id.puzzleLoader_gridHolder_nextPage);
        puzzleGrid.setId(R.id.GridView);

        LinearLayout.LayoutParams grParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        grParams.weight=1;

        final boolean isTablet=MT.isTablet(getApplicationContext());
        final int pxColumnWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,isTablet?90:80,metrics);
        puzzleGrid.setColumnWidth(pxColumnWidth);
        final int px5dp=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,metrics);
        final int px10dp=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,metrics);
        puzzleGrid.setPadding(px5dp,isTablet?px10dp:px5dp,px5dp,px5dp);
        puzzleGrid.setHorizontalSpacing(px5dp);
        puzzleGrid.setVerticalSpacing(px5dp);
        // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many columns of the given width as the grid
        // allows and spreads the leftover width across them.
        puzzleGrid.setNumColumns(GridView.AUTO_FIT);
        puzzleGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        puzzleGrid.setScrollbarFadingEnabled(false);
        if(isTablet)
        {
            puzzleGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_INSET);
            puzzleGrid.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablet_frame));
        }
        else
        {
            puzzleGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
            puzzleGrid.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_frame));
        }
        layout.addView(puzzleGrid,grParams);

        puzzleGrid.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL|Gravity.CLIP_HORIZONTAL|Gravity.CLIP_VERTICAL);

        // A drag past the threshold swallows the click, and so does a click within 500 ms after
        // lastResumeMillis. updateLastResumeMillis sets that time 10 s ahead, so mSecPassed stays
        // negative and clicks are ignored until the posted updater runs. An id of -1 is never
        // acted on.
        puzzleGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(final AdapterView<?> gridView,final View itemView,final int position,final long id)
                    {
                        if(Math.abs(gestureScrollXSum)>GESTURE_CLICK_CANCEL_DISTANCE
                                || Math.abs(gestureScrollYSum)>GESTURE_CLICK_CANCEL_DISTANCE
                                )
                        {
                            // swallow, do not process
                        }
                        else
                        {
                            final long mSecPassed=SystemClock.uptimeMillis()-lastResumeMillis;
                            if(mSecPassed<500)
                                MT.d(TAG,"puzzleGrid.onItemClick(): ignoring click within resume+"+mSecPassed+" mS");
                            else if(id!=-1)
                            {
                                // Mode precedence: multiselect toggles the selection; otherwise
                                // orderSwapTouch swaps the item with its predecessor; otherwise
                                // the puzzle is loaded.
                                if(multiselect)
                                    selectItem(position,id,true);
                                else if(orderSwapTouch)
                                    swapWithPrevious(new long[]{id});
                                else
                                    loadPuzzle(id,false,false,false);
                            }
                        }
                    }
                }
        );

        registerForContextMenu(puzzleGrid);
        return puzzleGrid;
    }

    /**
     * The menu is rebuilt on every opening. Clearing contextMenuRowId means no row from an earlier
     * context menu carries into this options menu.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MT.d(TAG,"onPrepareOptionsMenu()");
        menu.clear();
        contextMenuRowId=null;
        generatePuzzleMenu(menu,MENU_TYPE.MENU_OPTIONS);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId=item.getItemId();
        MT.d(TAG,"onOptionsItemSelected("+item+") name:"+item.getTitle()+" id:"+itemId);
        // Checkable items are toggled before dispatch, so executeMenuItem sees the new checked
        // state.
        if(item.isCheckable())
            item.setChecked(!item.isChecked());
        contextMenuRowId=null;
        if(!executeMenuItem(item))
            return super.onOptionsItemSelected(item);
        return true;
    }

    public void onOptionsMenuClosed(Menu menu)
    {
        MT.d(TAG,"onOptionsMenuClosed("+menu+")");
    }

    /**
     * Opens the fake-context menu on optionsMenuButton, then triggers its create-puzzle item
     * through rootContextMenu_hack. If no menu was stored, only the menu opens.
     */
    protected void openCreatePuzzleContextMenu()
    {
        openContextMenu(optionsMenuButton);
        if(rootContextMenu_hack!=null)
            rootContextMenu_hack.performIdentifierAction(R.id.menuCreatePuzzle,0);
    }

    protected void openMainMenu(final boolean calledFromPuzzleDrawn)
    {
        openContextMenu(optionsMenuButton);
    }

    /* context menu generation callback for PuzzleGrid: add puzzle dependent stuff */
    @Override
    public void onCreateContextMenu(ContextMenu menu,View view,ContextMenu.ContextMenuInfo menuInfo)
    {
        MT.d(TAG,"onCreateContextMenu("+menu+","+view+","+menuInfo+")"+(menuInfo==null?"null":menuInfo.getClass().getSimpleName()));

        super.onCreateContextMenu(menu,view,menuInfo);
        // Two sources arrive here. A long press on a grid item builds the per-puzzle menu for the
        // row under the finger and records it in lastUsedRowId. A context menu on
        // optionsMenuButton builds the fake-context menu. A grid item whose row id cannot be
        // resolved gets no puzzle items.
        if(view instanceof PuzzleGrid)
        {
            if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            {
                final AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
                contextMenuRowId=currentPuzzleGrid.puzzleAdapter.getRowIdByView(info.targetView);
                lastUsedRowId=contextMenuRowId;
                MT.d(TAG," onCreateContextMenu(...) rowId:"+contextMenuRowId);
                if(contextMenuRowId!=null)
                {
                    menu.setHeaderTitle("Context Menu");
                    generatePuzzleMenu(menu,MENU_TYPE.MENU_CONTEXT);
                }
            }
        } else
        if(view==optionsMenuButton)
        {
            MT.d(TAG,"onPrepareContextMenu() fake context");
            // The fake menu targets a row only when savedSelection holds exactly one id; with none
            // or several, contextMenuRowId is null. The menu object stays in rootContextMenu_hack
            // until onContextMenuClosed.
            contextMenuRowId=(savedSelection==null || savedSelection.size()!=1)?null:savedSelection.iterator().next();
            menu.clear();
            generatePuzzleMenu(menu,MENU_TYPE.MENU_FAKE_CONTEXT);
            rootContextMenu_hack=menu;
        }
    }

    /** Context menu callback for PuzzleGrid: handle selection, add stuff further than
     * simple PuzzleLoaderA.onContextItemSelected()
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int  itemId=item.getItemId();
        MT.d(TAG,"onContextItemSelected("+item+") title:"+item.getTitle()+" itemId:"+itemId+" contextMenuRowId:"+contextMenuRowId);
        // Same executeMenuItem path as the options menu; contextMenuRowId keeps the row the menu
        // was built for.
        if(executeMenuItem(item))
            return true;
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        MT.d(TAG,"onContextMenuClosed("+menu+") contextMenuRowId:"+contextMenuRowId);
        // Cleared so openCreatePuzzleContextMenu cannot act on a menu that has closed.
        rootContextMenu_hack=null;
        super.onContextMenuClosed(menu);
    }

    /** finger touch events -> e.g. gesture recognition */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Every event goes through the detector first. Its return value is ignored and super
        // always dispatches, so gestures observe touches without taking them from grids or
        // buttons.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * The listener is this activity, whose onItemSelected refreshes the grids after the one-shot
     * guard is spent.
     */
    protected void setUpShowSolvedSpinner()
    {
        showSolvedSpinner=(Spinner)findViewById(R.id.puzzleLoader_showSolvedSpinner);
        ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this,R.array.puzzleLoader_showSolved_names,MT.isTablet(getApplicationContext())?R.layout.spinner_text_tablet:R.layout.spinner_text_phone);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        showSolvedSpinner.setAdapter(adapter);
        showSolvedSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Repopulates the order-by spinner from one of two string arrays, chosen by allEnabled. On a
     * repeat call the previous position is restored, or reset to 0 if the new array is shorter.
     * Example: position 5 with a 4-item array selects 0.
     */
    protected void setUpOrderBySpinner()
    {
        int oldItemPos=-1;
        if(orderBySpinner==null)
            orderBySpinner=(Spinner)findViewById(R.id.puzzleLoader_orderBySpinner);
        else
            oldItemPos=orderBySpinner.getSelectedItemPosition();
        final int birdBread=allEnabled?R.array.puzzleLoader_orderBy_namesAllEnabled:R.array.puzzleLoader_orderBy_names;
        ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this,birdBread,MT.isTablet(getApplicationContext())?R.layout.spinner_text_tablet:R.layout.spinner_text_phone);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderBySpinner.setAdapter(adapter);
        orderBySpinner.setOnItemSelectedListener(this);
        if(oldItemPos>=0)
        {
            if(oldItemPos<adapter.getCount())
                orderBySpinner.setSelection(oldItemPos,true);
            else
                orderBySpinner.setSelection(0,true);
        }
    }

    protected String getShowSolvedCode()
    {
        return MT.getSpinnerValueCode(getApplicationContext(),showSolvedSpinner,R.array.puzzleLoader_showSolved_codes);
    }

    protected String getOrderByCode()
    {
        return MT.getSpinnerValueCode(getApplicationContext(),orderBySpinner,R.array.puzzleLoader_orderBy_codes);
    }

    /**
     * Both setters select by code, looking it up in the same codes arrays the getters read.
     */
    protected void setOrderByCode(final String code)
    {
        MT.setSpinnerValueByCode(getApplicationContext(),orderBySpinner,R.array.puzzleLoader_orderBy_codes,code);
    }

    protected void setShowSolvedCode(final String value)
    {
        MT.setSpinnerValueByCode(getApplicationContext(),showSolvedSpinner,R.array.puzzleLoader_showSolved_codes,value);
    }

    /**
     * INVISIBLE rather than GONE keeps the filter bar's space. It shows only when a play mode is
     * set and that mode either has no basicPlayClass or allEnabled is true.
     */
    protected void updateSpinnerVisibility()
    {
        final View filters=findViewById(R.id.puzzleLoader_gridHolder_filters);
        filters.setVisibility((currentPlayMode!=null && (currentPlayMode.basicPlayClass==null || allEnabled))?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * The guards drop one callback per spinner after onCreate. Any other selection change on
     * either spinner refreshes all grids.
     */
    public void onItemSelected(final AdapterView<?> parent,final View view,final int pos,final long id)
    {
        if(parent==orderBySpinner && ignoreOrderBySpinner_blameGoogle) // called from setUpOrderBySpinner()
        {
            ignoreOrderBySpinner_blameGoogle=false;
            return;
        }
        if(parent==showSolvedSpinner && ignoreShowSolvedSpinner_blameGoogle) // called from setUpShowSolvedSpinner()
        {
            ignoreShowSolvedSpinner_blameGoogle=false;
            return;
        }
        final Object item=parent.getItemAtPosition(pos);
        MT.d(TAG,"onItemSelected("+parent+","+view+","+pos+","+id+") class:"+item.getClass()+' '+":"+item);
        refreshPuzzleGrids(true);
    }

    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Builds the share text with getPuzzleShortShare. A null result shows a long failure toast and
     * leaves the clipboard untouched.
     */
    protected void copyPuzzleToClipboard(long rowId,boolean sendMessage,final String tmpName,final String tmpMessage) {
        String msg=getPuzzleShortShare(this,rowId,sendMessage,tmpName,tmpMessage);
        if(msg!=null)
        {
            ClipboardManager clipboard=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(msg);
            Toast.makeText(this, R.string.puzzleLoader_clipboardCopyDone, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,R.string.puzzleLoader_clipboardCopyFailed,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plain startActivity; no result comes back to this activity.
     */
    protected void launchPuzzleActivity(final Intent intent)
    {
        startActivity(intent);
    }

    @Override
    protected void startPuzzlePackImport(final Intent intent,final int requestCode)
    {
        // The result comes back with REQUEST_CODE_PUZZLE_PACK_IMPORT whatever requestCode is passed
        // in.
        startActivityForResult(intent,REQUEST_CODE_PUZZLE_PACK_IMPORT);
    }

    /**
     * Finds activities that open the puzzle-pack MIME type and returns their packages keyed by
     * pack name. Returns null when no such activity exists or this app's own package info cannot
     * be read. A package is kept only when: its name passes the prefix check; it has exactly one
     * signature, found among this app's signatures; its minVersionCode meta-data (default 1) is
     * not above this app's versionCode; and it is enabled.
     */
    protected Map<String,ResumePackA> getResumePackList()
    {
        PackageManager pm = getPackageManager();
        Map<String,ResumePackA> resumePacks=new HashMap<String,ResumePackA>();
        final Intent puzzlePackIntent=new Intent(Intent.ACTION_VIEW);
        puzzlePackIntent.setType(PuzzlePack.mimeType_puzzlePack);
        final List<ResolveInfo> resInfoList=pm.queryIntentActivities(puzzlePackIntent,0);
        if(resInfoList==null || resInfoList.isEmpty())
        {
            MT.e(TAG," getResumePackList("+puzzlePackIntent+") resInfo list:"+resInfoList+" size:"+(resInfoList==null?-1:resInfoList.size()));
            return null;
        }
        // This app's versionCode and signature strings are the reference for every candidate
        // below.
        int myVersion=-1;
        Set<String> mySignatures=null;
        try
        {
            final PackageInfo myInfo=pm.getPackageInfo(getApplicationContext().getPackageName(),PackageManager.GET_SIGNATURES);
            myVersion=myInfo.versionCode;
            mySignatures=new HashSet<String>();
            for(final Signature signature : myInfo.signatures)
                mySignatures.add(signature.toCharsString());
        }
        catch(PackageManager.NameNotFoundException e)
        {
            mySignatures=null;
            e.printStackTrace();
        }
        if(mySignatures==null)
        {
            MT.w(TAG,"  invalid resume myInfo for "+getApplicationContext().getPackageName());
            return null;
        }
        for(final ResolveInfo puzzlePack : resInfoList)
        {
            final String packageName=puzzlePack.activityInfo.packageName;
            // Only packages under the net.jalvato.puzzlepack prefix, or the app itself, are
            // considered.
            if(!packageName.startsWith("net.jalvato.puzzlepack") && !packageName.equals("net.jalvato"))
            {
                MT.w(TAG,"  invalid resume parameter");
                continue;
            }
            try
            {
                final ApplicationInfo appInfo=pm.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
                final PackageInfo info=pm.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
                // Signatures are compared as char strings; a package with zero or several
                // signatures is rejected.
                if(info.signatures==null)
                    MT.e(TAG," invalid resume info null");
                else if(info.signatures.length!=1)
                    MT.e(TAG," invalid resume info:"+info.signatures.length);
                else if(!mySignatures.contains(info.signatures[0].toCharsString()))
                    MT.e(TAG," invalid resume info contains");
                else
                {
                    final Bundle metaData=appInfo.metaData;
                    // Example: a pack declaring minVersionCode 40 is skipped at versionCode 39 and
                    // accepted at 40 or above. Absent meta-data counts as 1.
                    final int minVersionCode=(metaData==null)?1:metaData.getInt("minVersionCode",1);
                    if(minVersionCode>myVersion)
                        MT.w(TAG," minVersionCode mismatch:"+minVersionCode+" myVersionCode:"+myVersion);
                    else
                    {
                        final String puzzlePackTitle=(metaData==null)?null:metaData.getString("puzzlePackTitle");
                        // The map key is puzzlePackTitle when present, else puzzlePackName.
                        // Without meta-data the key is null.
                        final String puzzlePackName=(puzzlePackTitle!=null)?puzzlePackTitle:((metaData==null)?null:metaData.getString("puzzlePackName"));
                        if(!appInfo.enabled)
                            MT.d(TAG," resume problem: !enabled");
                        else if(resumePacks.containsKey(puzzlePackName))
                        {
                            // A name seen twice is stored with a null value, so neither package is
                            // kept under that key. Further duplicates leave it null because
                            // containsKey is still true. Values in the returned map can therefore
                            // be null.
                            MT.w(TAG,"  resume parameter conflict:"+puzzlePackName);
                            resumePacks.put(puzzlePackName,null);
                        }
                        else
                        {
                            final String copyrightNote=(metaData==null)?null:metaData.getString("copyrightNote");
                            final String version=(metaData==null)?null:metaData.getString("puzzlePackVersion");
                            final ResumePackA resume=new ResumePack(getApplicationContext(),appInfo,appInfo.packageName,copyrightNote,version,puzzlePackName);
                            resumePacks.put(puzzlePackName,resume);
                        }
                    }
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {
                // A package that disappears between the query and this lookup is skipped; the scan
                // continues with the rest.
                e.printStackTrace();
            }
        }
        return resumePacks;
    }

    /**
     * Keeps the owner context and ApplicationInfo so getXmlData can load the pack's XML from its
     * meta-data when it is asked for.
     */
    protected static class ResumePack extends ResumePackA
    {
        private Context context;
        private ApplicationInfo appInfo;

        ResumePack(final Context context,final ApplicationInfo appInfo,final String packageName,final String copyrightNote,final String version,final String name) {
            super(packageName,copyrightNote,version,name);
            this.context=context;
            this.appInfo=appInfo;
        }

        protected Document getXmlData()
        {
            final PackageManager pm=context.getPackageManager();
            // The pack named "default" loads the puzzlePack_evaluate meta-data while evaluation
            // mode is on; every other case loads puzzlePack. A missing resource yields null
            // instead of a document.
            final XmlResourceParser xmlParser=appInfo.loadXmlMetaData(pm,(M.strEq(name,"default") && isEvaluate())?"puzzlePack_evaluate":"puzzlePack");
            if(xmlParser==null)
            {
                MT.e(TAG,"  loadMetaData failed");
                return null;
            }
            else
                return MT.XMLResourceParser2DOMDocument(xmlParser);
        }
    }

    /**
     * Returns false when the restore file is absent or unreadable, or when a restore has already
     * failed. Otherwise it hands the restore to PuzzleActivity and returns true.
     */
    protected boolean doRestoreBackup()
    {
        final File rest=new File(getFilesDir()+"/"+PuzzleSqlHelper.restore_fname);
        if (!rest.exists() || !rest.canRead() || restoreFailed)
        {
            return false;
        }
        Intent intent=new Intent(getApplicationContext(), PuzzleActivity.class);
        intent.setAction(PuzzleActivityA.ACTION_RESTORE_BACKUP);
        MT.d(TAG," Restore file found, about to restore");
        // The result comes back with REQUEST_CODE_RESTORE_BACKUP.
        PuzzleLoader.this.startActivityForResult(intent,REQUEST_CODE_RESTORE_BACKUP);
        return true;
    }

    /**
     * Tries the two scanner actions in order and returns true once a chooser was started. On a
     * first try with allEnabled both are skipped and the install dialog opens directly. The
     * dialog's retry calls this with firstTry false, which tries the scanners regardless of
     * allEnabled and does not reopen the dialog.
     */
    protected boolean executeQRScanActivity(boolean firstTry)
    {
        boolean eaten=false;

        // QR Droid
        if(!allEnabled || !firstTry)
        {
            {
                // The chooser is started for result with request code 5.
                final Intent tmpIntent=new Intent(INTENT_ACTION_QR_DROID_SCAN);
                tmpIntent.putExtra("la.droid.qr.complete",true);
                eaten|=tryStartIntent(tmpIntent,"Scan QR code using...",5);
            }
            // ZXing Barcode Scanner
            if(!eaten)
            {
                final Intent tmpIntent=new Intent(INTENT_ACTION_ZXING_SCAN);
                tmpIntent.putExtra("SCAN_MODE","QR_CODE_MODE");
                eaten|=tryStartIntent(tmpIntent,"Scan QR code using...",5);
            }
        }
        if(firstTry && !eaten)
        {
            showDialog(DIALOG_INSTALL_QR_SCANNER);
        }
        return eaten;
    }

    /** Starts the intent through a chooser if any activity can handle it. */
    private boolean tryStartIntent(final Intent intent,final String message,final int requestCode)
    {
        boolean started=false;
        // The resolver check avoids opening an empty chooser. ActivityNotFoundException is still
        // caught and reported as false.
        final List<ResolveInfo> puzzlePackList=getPackageManager().queryIntentActivities(intent,0);
        if(!puzzlePackList.isEmpty())
        {
            try
            {
                final Intent chooser = Intent.createChooser(intent, message);
                startActivityForResult(chooser, requestCode);
                started=true;
            } catch(ActivityNotFoundException e)
            {
                MT.d(TAG,"tryStartIntent() activityNotFoundException. Intent:"+MT.intentToString(intent));
                e.printStackTrace();
            }
        } else
        {
            MT.d(TAG,"tryStartIntent() resolveInfo empty, activity not found. Intent:"+MT.intentToString(intent));
        }
        return started;
    }

    
    static protected void launchLocalizedHelp(final Activity activity, final String resourceName)
    {
        final Intent intent = new Intent(activity.getApplicationContext(), MatyiHelp.class);
        intent.setAction("eu.cyvevan.matyibase.MatyiHelp.WEB_VIEW");
        final String languageCode = Locale.getDefault().getLanguage();
        String folder = "files-"+languageCode;
        MT.d(TAG, "launchLocalizedHelp("+activity+","+resourceName+") languageCode:" + languageCode +" folder:" + folder);
        try {
            activity.getResources().getAssets().open(folder + "/" + resourceName).close();
        } catch (IOException e) {
            MT.d(TAG, "launchLocalizedHelp() languageCode:" + languageCode + " folder:"+folder+" " + e);
            folder = "files";
        }
        intent.putExtra("eu.cyvevan.matyibase.MatyiHelp.URL","file:///android_asset/"+folder+"/"+resourceName);
        activity.startActivity(intent);
    }

    /**
     * Uses the native app when its package is installed, otherwise the web page. A failed launch
     * of the profile URI also falls back to the web page, so the result is false only when that
     * web intent cannot start either.
     */
    public static boolean goFollowFacebook(final Activity activity) {

        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
        } catch (final Exception e) {
            return PuzzleLoader.launchViewIntent(activity,PuzzleLoader.INTENT_DATA_FOLLOW_FACEBOOK);
        }
        final Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse( "fb://profile/000000000000000" ));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean ok;
        try {
            activity.startActivity(intent);
            ok=true;
        } catch(ActivityNotFoundException e) {
            MT.d(TAG,"goFollowFacebook("+intent+") failed. Exception:"+e);
            ok=PuzzleLoader.launchViewIntent(activity,PuzzleLoader.INTENT_DATA_FOLLOW_FACEBOOK);
        }
        return ok;
    }

    public static void goFollowGooglePlus(final Activity activity) {
        PuzzleLoader.launchViewIntent(activity,PuzzleLoader.INTENT_DATA_FOLLOW_GOOGLE_PLUS);
    }

    static boolean launchGooglePlay(final Activity activity,final boolean goToJalvatoDetails)
    {
        // Four targets from two choices: the store check picks the store, and goToJalvatoDetails
        // picks this app's details page over the puzzle-pack search.
        final String uriAndroidMarket =
                PuzzlePack.isAmazonAppStore(activity)? (goToJalvatoDetails?INTENT_DATA_JALVATO_APP_AMAZON:INTENT_DATA_PUZZLE_PACK_INSTALL_AMAZON):
                (goToJalvatoDetails?INTENT_DATA_JALVATO_APP_GOOGLE:INTENT_DATA_PUZZLE_PACK_INSTALL_GOOGLE);
        // On success the shared doPuzzlePackScan flag is raised so the next onResume rescans for
        // new packs. On failure a message box explains it.
        boolean ok=launchViewIntent(activity,uriAndroidMarket);
        if(ok)
        {
            doPuzzlePackScan=true;
        }
        else
            MT.messageBox(R.string.messageBox_title_cannotOpenGooglePlay,R.string.messageBox_message_cannotOpenGooglePlay);
        return ok;
    }


    /**
     * Returns false only when no activity handles the VIEW intent. NEW_TASK lets callers pass any
     * Activity, including from dialog listeners.
     */
    static boolean launchViewIntent(final Activity activity,final String uriString)
    {
        MT.d(TAG,"launchViewIntent("+uriString+")");
        final Intent intent = new Intent( "android.intent.action.VIEW" );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uriString));
        boolean ok;
        try {
            activity.startActivity(intent);
            ok=true;
        } catch(ActivityNotFoundException e) {
            MT.d(TAG,"startActivity("+intent+") failed. Exception:"+e);
            ok=false;
        }
        return ok;
    }

    /**
     * Static share through the system chooser. Nothing happens when getPuzzleShortShare returns
     * null.
     */
    public static void sharePuzzleAsTweet(final Activity activity,final long rowId,final boolean sendMessage,final String tmpName,final String tmpMessage)
    {
        final String message=getPuzzleShortShare(activity,rowId,sendMessage,tmpName,tmpMessage);
        if(message!=null)
        {
            final Intent intent = new Intent( "android.intent.action.SEND" );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,message);
            activity.startActivity(Intent.createChooser(intent, MT.getResourceString(activity, R.string.intentChooser_sharePuzzle)));
        }
    }

    /**
     * Opens the messaging app with an empty sms: address and the text in sms_body. A null share
     * text skips it.
     */
    protected void sharePuzzleAsSms(long rowId,boolean sendMessage,final String tmpName,final String tmpMessage)
    {
        String message=getPuzzleShortShare(this,rowId,sendMessage,tmpName,tmpMessage);
        if(message!=null)
        {
            final Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("sms:"));
            intent.putExtra("sms_body",message);
            startActivity(intent);
        }
    }

    /** Updates the enabled state and the highlights of the main menu buttons. */
    protected void updateMainMenuButtons() {
        // All four main-menu entries follow freePlayModeEnabled; the next-page arrow swaps
        // drawables instead of being disabled.
        View button=findViewById(R.id.puzzleLoader_mainMenu_freePlayButton);
        button.setEnabled(freePlayModeEnabled);
        button=findViewById(R.id.puzzleLoader_mainMenu_getPuzzlePacks);
        button.setEnabled(freePlayModeEnabled);
        button=findViewById(R.id.puzzleLoader_mainMenu_randomPlayButton);
        button.setEnabled(freePlayModeEnabled);
        button=findViewById(R.id.puzzleLoader_mainMenu_goCreate);
        button.setEnabled(freePlayModeEnabled);

        final ImageView btn=(ImageView)findViewById(R.id.puzzleLoader_basicPlay_nextPage);
        if(btn!=null)
            btn.setImageResource(freePlayModeEnabled?R.drawable.next_page:R.drawable.next_page_disabled);

        // Each highlight pair (main menu and sub-page) shows only while free play is enabled and
        // the feature is still new. That means no puzzle drawn yet, an installed pack version
        // below 5, or random play never used.
        View highlight=findViewById(R.id.puzzleLoader_mainMenu_goCreateButtonHighlight);
        if(highlight!=null)
            highlight.setVisibility(!puzzleDrawnEver && freePlayModeEnabled?View.VISIBLE:View.GONE);
        highlight=findViewById(R.id.puzzleLoader_goCreate_goButtonHighlight);
        if(highlight!=null)
            highlight.setVisibility(!puzzleDrawnEver && freePlayModeEnabled?View.VISIBLE:View.GONE);
        highlight=findViewById(R.id.puzzleLoader_mainMenu_getPuzzlePacksButtonHighlight);
        if(highlight!=null)
            highlight.setVisibility((puzzlePackInstalledVersion<5) && freePlayModeEnabled?View.VISIBLE:View.GONE);
        highlight=findViewById(R.id.puzzleLoader_getPuzzlePacks_showButtonHighlight);
        if(highlight!=null)
            highlight.setVisibility((puzzlePackInstalledVersion<5) && freePlayModeEnabled?View.VISIBLE:View.GONE);
        highlight=findViewById(R.id.puzzleLoader_mainMenu_randomPlayButtonHighlight);
        if(highlight!=null)
            highlight.setVisibility(!randomPlayUsedEver && freePlayModeEnabled?View.VISIBLE:View.GONE);
        highlight=findViewById(R.id.puzzleLoader_randomPlay_playButtonHighlight);
        if(highlight!=null)
            highlight.setVisibility(randomPlayUsedEver || !freePlayModeEnabled?View.GONE:View.VISIBLE);
    }

    public void onButtonClick(final View button)
    {
        buttonClicked(button.getId());
    }

    private void initAnimations() {
        jumpTo=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.jump_to);
        slideInLeft=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_left);
        slideOutRight=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_right);
        slideInRight=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right);
        slideInRightSlow=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_right_slow);
        slideOutLeft=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_left);
        slideOutLeftSlow=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_left_slow);
        slideInUp=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_up);
        slideOutDown=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_down);
        slideInDown=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_down);
        slideOutUp=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_up);
    }

    public void onClick_prevPage(final View view)
    {
        _prevPage(view);
    }

    /**
     * Backward moves slide the new page in from the left and the old one out to the right. Forward
     * moves use the mirror pair, optionally the slow variants.
     */
    protected void animatePrevRootView()
    {
        rootFlipper.setInAnimation(slideInLeft);
        rootFlipper.setOutAnimation(slideOutRight);
        rootFlipper.showPrevious();
    }

    protected void animatePrevPuzzleGrid()
    {
        puzzleLoaderViewFlipper.setInAnimation(slideInLeft);
        puzzleLoaderViewFlipper.setOutAnimation(slideOutRight);
        puzzleLoaderViewFlipper.showPrevious();
    }

    public void onClick_nextPage(final View view)
    {
        _nextPage(view,false);
    }


    protected void animateNextRootView(final boolean slow)
    {
        rootFlipper.setInAnimation(slow?slideInRightSlow:slideInRight);
        rootFlipper.setOutAnimation(slow?slideOutLeftSlow:slideOutLeft);
        rootFlipper.showNext();
    }

    protected void animateNextPuzzleGrid(final boolean slow)
    {
        puzzleLoaderViewFlipper.setInAnimation(slow?slideInRightSlow:slideInRight);
        puzzleLoaderViewFlipper.setOutAnimation(slow?slideOutLeftSlow:slideOutLeft);
        puzzleLoaderViewFlipper.showNext();
    }


    /**
     * ids and vals are parallel arrays: vals[i] is collected when the toggle with ids[i] exists
     * and is checked, and missing views are skipped. Example: ids {A,B,C}, vals {"x","y","z"} with
     * only B checked gives {"y"}.
     */
    protected HashSet<String> getRandomPlayVals(final int[] ids,final String[] vals)
    {
        HashSet<String> types=new HashSet<String>();
        for(int i=0;i<ids.length;i++)
        {
            final ToggleButton tb=(ToggleButton)findViewById(ids[i]);
            if(tb!=null && tb.isChecked())
                types.add(vals[i]);
        }
        return types;
    }
    
    /**
     * Inverse of getRandomPlayVals. Toggles absent from the layout are left alone, and a value not
     * in types unchecks its toggle.
     */
    protected void setRandomPlayVals(final int[] ids,final String[] vals,final Set<String> types)
    {
        for(int i=0;i<ids.length;i++)
        {
            final ToggleButton tb=(ToggleButton)findViewById(ids[i]);
            if(tb!=null)
                tb.setChecked(types.contains(vals[i]));
        }
    }

    protected void enableRandomPlayContinueButton(final boolean enabled)
    {
        final View button=findViewById(R.id.puzzleLoader_randomPlay_continueButton);
        if(button!=null)
            button.setEnabled(enabled);
    }
    
    /**
     * Returns 0 when the flipper or its shown child is missing, so callers get a plain number
     * instead of an exception.
     */
    protected int getRootFlipperCurrentViewId()
    {
        int id=0;
        if(rootFlipper!=null)
        {
            final View view=rootFlipper.getChildAt(rootFlipper.getDisplayedChild());
            if(view!=null)
                id=view.getId();
        }
        return id;
    }

    /**
     * Jump, enter and leave differ only in the animation pair set on rootFlipper before
     * delegating.
     */
    protected void setRootFlipperCurrentViewJump(final int id)
    {
        rootFlipper.setInAnimation(jumpTo);
        rootFlipper.setOutAnimation(jumpTo);
        setRootFlipperCurrentView(id);
    }

    protected void setRootFlipperCurrentViewEnter(final int id)
    {
        rootFlipper.setInAnimation(slideInDown);
        rootFlipper.setOutAnimation(slideOutUp);
        setRootFlipperCurrentView(id);
    }

    protected void setRootFlipperCurrentViewLeave(final int id)
    {
        rootFlipper.setInAnimation(slideInUp);
        rootFlipper.setOutAnimation(slideOutDown);
        setRootFlipperCurrentView(id);
    }

    /**
     * Does nothing when the id is already shown. Otherwise it scans the flipper's children for the
     * view found by that id. A match is displayed, and lastResumeMillis is pushed forward so
     * clicks during the switch are ignored. A missing view or flipper only logs with a stack
     * trace.
     */
    protected void setRootFlipperCurrentView(final int id)
    {
        final View requestedView=findViewById(id);
        if(id==getRootFlipperCurrentViewId())
            return; // already displayed
        if(requestedView==null)
        {
            MT.e(TAG,"setRootFlipperCurrentView("+id+") view not found");
            Thread.dumpStack();
        }
        else if(rootFlipper==null)
        {
            MT.e(TAG,"setRootFlipperCurrentView("+id+") rootFlipper is null");
            M.printStackTrace();
        }
        else
            for(int i=0;i<rootFlipper.getChildCount();i++)
            {
                final View viewAtI=rootFlipper.getChildAt(i);
                if(viewAtI==requestedView)
                {
                    rootFlipper.setDisplayedChild(i);
                    updateLastResumeMillis();
                }
            }
    }

    /**
     * Example: at uptime 1000 ms the value becomes 11000. A grid click at 1200 ms then computes
     * -9800, below both the 500 ms and 300 ms guards, and is ignored.
     */
    protected void updateLastResumeMillis()
    {
        lastResumeMillis=SystemClock.uptimeMillis()+10000; // ignore all events until the posted updater runs
        rootFlipper.post(lastResumeMillisUpdater);
    }

    /**
     * Inflates one of four button layouts (tablet or phone, highlighted or plain). It climbs from
     * the button to the topmost inflated ancestor and adds that whole tree to layout, so any
     * highlight wrapper comes along.
     */
    protected void createPlayModeButton(final Context context, final ViewGroup layout, final PlayMode playMode, final boolean highlight)
    {
        final LayoutInflater inflater=LayoutInflater.from(context);
        final View createButtonParent2=inflater.inflate(MT.isTablet(context)?(highlight?R.layout.play_mode_highlight_button_tablet:R.layout.play_mode_button_tablet):(highlight?R.layout.phone_play_mode_highlight_button:R.layout.phone_play_mode_button),null);
        final Button createButton2=(Button)createButtonParent2.findViewById(R.id.PlayModeButton);
        View createButtonParent=createButton2;
        while(createButtonParent.getParent()!=null)
            createButtonParent=(View)createButtonParent.getParent();
        createButton2.setText(playMode.caption);
        createButton2.setEnabled(playMode.enabled);
        createButton2.setOnClickListener(new PlayButtonListener(playMode));
        layout.addView(createButtonParent);
    }
    /**
     * With text, inflates a label. Otherwise it adds an empty view whose minimum height is
     * _separatorDip, or a tenth of it by integer division. Example: 30 px gives 30 or 3 px.
     */
    protected void addPlayModeSeparator(final Context context, final ViewGroup layout, final boolean separate, final String text)
    {
        View separatorView;
        if(text!=null)
        {
            TextView textView=(TextView)LayoutInflater.from(context).inflate(R.layout.play_mode_button_separator_text,null);
            textView.setText(text);
            separatorView=textView;
        }
        else
        {
            separatorView=new View(context);
            separatorView.setMinimumHeight(separate?_separatorDip:_separatorDip/10);
        }
        layout.addView(separatorView);
    }

    /**
     * Walks from the last child down, so each removal shifts only indices already visited.
     */
    protected static void removePlayModeButtons(final ViewGroup layout)
    {
        for(int i=layout.getChildCount()-1;i>=0;i--)
            if(layout.getChildAt(i) instanceof Button || layout.getChildAt(i) instanceof View || layout.getChildAt(i) instanceof TextView)
                layout.removeViewAt(i);
    }
    
    /**
     * Binds one PlayMode to its button. Mode 4 moves to the next page and mode 5 opens help; every
     * other mode starts through launchPlayMode.
     */
    class PlayButtonListener implements View.OnClickListener
    {
        PlayMode playMode;
        
        PlayButtonListener(final PlayMode playMode)
        {
            this.playMode=playMode;
        }

        public void onClick(View button)
        {
            // Same filters as grid clicks, but with a 300 ms window after lastResumeMillis.
            final long mSecPassed=SystemClock.uptimeMillis()-lastResumeMillis;
            if(mSecPassed<300)
                MT.d(TAG,"PlayButtonListener.onClick(): ignoring button within resume+"+mSecPassed+" mS");
            else if(Math.abs(gestureScrollXSum)>GESTURE_CLICK_CANCEL_DISTANCE
                    || Math.abs(gestureScrollYSum)>GESTURE_CLICK_CANCEL_DISTANCE
                    )
            {
                // swallow, do not process
            }
            else
                if(playMode.mode==4)
                    _nextPage(null,true);
                else if(playMode.mode==5)
                    launchHelp(true);
                else
                    launchPlayMode(playMode,true);
        }
    }

    protected void showQRImageDialog() {showDialog(DIALOG_SHOW_QR_IMAGE);}

    protected void showNewPuzzleCategoryDialog() {showDialog(DIALOG_NEW_PUZZLE_CATEGORY);}

    protected void showProRestrictionDialog() {showDialog(DIALOG_PRO_RESTRICTION);}

    protected void showMoveToTrashDialog() {showDialog(DIALOG_MOVE_TO_TRASH);}

    protected void showDeleteTrashDialog() {showDialog(DIALOG_DELETE_TRASH);}

    protected void showSendMessageWithTextDialog(int dialogType)
    {
        showDialog(dialogType);
    }

    protected void showEditMessageDialog(int dialogType)
    {
        showDialog(dialogType);
    }

    /**
     * Input is limited to 20 characters and trimmed on OK. The result is stored in customAuthor
     * and written to every row from getContextMenuRowIds, then the play modes and the selection
     * are rebuilt. Cancelling clears dialogRowIds.
     */
    protected void showCustomAuthorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.messageBox_title_setAuthorName);
        builder.setIcon(R.drawable.graphilogicon);
        builder.setMessage(R.string.messageBox_message_setAuthorName);

        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        builder.setView(input);
        input.setText(customAuthor);

        builder.setPositiveButton(R.string.jalvato_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String author = input.getText().toString().trim();
                customAuthor=author;
                long[] rowIds=getContextMenuRowIds();
                PuzzleSqlHelper.updatePuzzleAuthor(getApplicationContext(),rowIds,customAuthor);
                setUpPlayModes();
                resetSelection(true);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface p_dialog)
            {
                dialogRowIds =null;
            }
        });

        builder.show();
    }



    /**
     * Static so other activities can show it. OK dismisses and calls launchGooglePlay with false,
     * which opens the puzzle-pack search; Cancel just cancels.
     */
    public static Dialog createProRequiredDialog(final Activity activity,final int title_resource_id,final int message_resource_id) {
        final Context context=activity.getApplicationContext();
        final String title=context.getResources().getString(title_resource_id);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setIcon(R.drawable.graphilogicon);
        builder.setMessage(context.getResources().getString(message_resource_id));
        builder.setPositiveButton(context.getResources().getString(R.string.messageBox_button_pleaseUpgradeOk),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,int whichButton) {
                        dialog.dismiss();
                        PuzzleLoader.launchGooglePlay(activity,false);
                    }
                }
        );
        builder.setNegativeButton(context.getResources().getString(R.string.messageBox_button_pleaseUpgradeCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Managed-dialog factory, called once per id; per-use content is filled in onPrepareDialog.
     * Unknown ids are logged and return null.
     */
    public Dialog onCreateDialog(final int id) {
        MT.d(TAG,"onCreateDialog("+id+")");
        Dialog dialog=null;
        switch(id)
        {
            // All edit-message variants share one layout; onPrepareDialog decides which buttons
            // show.
            case DIALOG_EDIT_MESSAGE:
            case DIALOG_EDIT_MESSAGE_SEND_EMAIL_DEF:
            case DIALOG_EDIT_MESSAGE_SEND_EMAIL_STATE:
            case DIALOG_EDIT_MESSAGE_SEND_QR:
            case DIALOG_EDIT_MESSAGE_SEND_TWEET:
            case DIALOG_EDIT_MESSAGE_SEND_SMS:
            case DIALOG_EDIT_MESSAGE_COPY_CLIPBOARD: {
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_edit_message);
                break;
            }
            // Cancelling drops the pending row ids.
            case DIALOG_SEND_PUZZLES_EMAIL_DEF_WITH_TEXT:
            case DIALOG_SEND_PUZZLES_EMAIL_STATE_WITH_TEXT: {
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_show_message_list);
                dialog.setTitle(R.string.dialogSharePuzzlesWithAttachedText_question);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        dialogRowIds =null;
                    }
                });
                break;
            }
            // Full-screen theme without a title bar; the image is set in onPrepareDialog.
            case DIALOG_SHOW_QR_IMAGE: { dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar); dialog.setTitle("Scan me!"); dialog.setContentView(R.layout.dialog_qr_image); break; }
            case DIALOG_PRO_RESTRICTION: {
                dialog=createProRequiredDialog(this,R.string.messageBox_title_proRequired,R.string.messageBox_message_tableSizeRequiresPro);
                break;
            }
            // One builder serves both ids; the id captured by the listener picks the action.
            case DIALOG_MOVE_TO_TRASH:
            case DIALOG_DELETE_TRASH: {
                final Context context = getApplicationContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setTitle("Delete...");

                builder.setPositiveButton(R.string.jalvato_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // dialogRowIds is read when OK is pressed, not when the dialog was built,
                        // so it has to be set before each showDialog call. When it is null, OK
                        // does nothing.
                        MT.d(TAG, "onClick() " + (id == DIALOG_DELETE_TRASH ? "DELETE_TRASH" : "MOVE_TO_TRASH") + " dialogRowIds:" + dialogRowIds);
                        if (dialogRowIds != null) {
                            final boolean success;
                            // DIALOG_DELETE_TRASH deletes the puzzles permanently, and
                            // DIALOG_MOVE_TO_TRASH moves them to the "Trash" category.
                            if (id == DIALOG_DELETE_TRASH)
                                success = PuzzleSqlHelper.deletePuzzles(context, dialogRowIds);
                            else {
                                success = PuzzleSqlHelper.updatePuzzleCategory(context, dialogRowIds, "Trash");
                            }
                            dialogRowIds = null;
                            setUpPlayModes();
                            // Success resets the selection; failure only refreshes, so the current
                            // selection stays.
                            if (success)
                                resetSelection(true);
                            else
                                refreshPuzzleGrids(true);
                        }
                    }
                });
                builder.setNegativeButton(R.string.jalvato_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        dialogRowIds =null;
                    }
                });
                dialog = builder.create();

                break;
            }
            // The name is trimmed. Its lowercase copy is checked for a leading "*" and against
            // invalidCategory, but the trimmed name is stored with its original case. On rejection
            // a message box appears, the dialog closes and dialogRowIds is kept.
            case DIALOG_NEW_PUZZLE_CATEGORY: {
                final Context context = getApplicationContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Create new category");
                builder.setIcon(R.drawable.graphilogicon);
                builder.setMessage("Enter category name");
                final EditText input = new EditText(this);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                builder.setView(input);
                input.setText("");

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String category = input.getText().toString().trim();
                        String catTrimmedLower = category.trim().toLowerCase(Locale.US);
                        if (catTrimmedLower.startsWith("*") || invalidCategory(context,catTrimmedLower)) {
                            MT.messageBox(
                                    MT.getResourceString(context, R.string.messageBox_title_categoryReserved).replace("$name$", "" + category),
                                    MT.getResourceString(context, R.string.messageBox_message_categoryReserved)
                            );
                        } else {
                            PuzzleSqlHelper.updatePuzzleCategory(context, dialogRowIds, category);
                            dialogRowIds = null;
                            setUpPlayModes();
                            resetSelection(true);
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        dialogRowIds =null;
                    }
                });

                dialog = builder.create();
                break;
            }
            // Store links use the prefix chosen by the store check. On that store the first
            // suggestion is left out and the second link points at a different package.
            // LinkMovementMethod makes the anchors clickable.
            case DIALOG_INSTALL_QR_SCANNER: {
            	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(R.string.dialogQRScannerNotInstalled_title);
            	builder.setIcon(R.drawable.graphilogicon);
            	final TextView textView = new TextView(this);
            	textView.setMovementMethod(LinkMovementMethod.getInstance());
            	builder.setView(textView);
            	final boolean isAmazon=PuzzlePack.isAmazonAppStore(getApplicationContext());
            	final String hrefAndroidMarket=isAmazon?INTENT_URI_AMAZON_APPSTORE_PREFIX:INTENT_URI_GOOGLE_PLAY_PREFIX;
            	textView.setText(Html.fromHtml(
            			MT.getResourceString(this, R.string.dialogQRScannerNotInstalled_message_pleaseInstall)+"<br/>" +
                                (isAmazon? "": "- " +
            			 		"<a href=\""+hrefAndroidMarket+"com.google.android.apps.unveil\">Google Goggles</a><br/> " +
            			 		MT.getResourceString(this, R.string.dialogQRScannerNotInstalled_message_or)+"<br/>"
                                )+
            			 		"- " +
            			 		"<a href=\""+hrefAndroidMarket+(isAmazon?"la.droid.qr":"la.droid.qr.priva")+"\">QR Droid (Private)</a><br/> " +
            			 		MT.getResourceString(this, R.string.dialogQRScannerNotInstalled_message_or)+"<br/>" +
            			 		"- " +
            			 		"<a href=\""+hrefAndroidMarket+"com.google.zxing.client.android\">ZXing Barcode Scanner</a><br/>" +
                                PuzzlePack.appstorize(this,MT.getResourceString(this, R.string.dialogQRScannerNotInstalled_message_fromGooglePlay))
                ));
                final PuzzleLoader loader=this; // used in the dialog listener
            	builder.setPositiveButton(R.string.dialogQRScannerNotInstalled_button_doneTryAgain, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog,int whichButton) {
                        // Retry runs the scan with firstTry false. If nothing handles it still, a
                        // store details page or search opens, depending on the store check.
                        if(!executeQRScanActivity(false))
                            PuzzleLoader.launchViewIntent((Activity)loader,isAmazon?INTENT_URI_AMAZON_APPSTORE_PREFIX+"la.droid.qr":INTENT_DATA_QR_SCANNER_INSTALL);
            	    }
            	});
            	builder.setNegativeButton(R.string.dialogQRScannerNotInstalled_button_noThanks, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.dismiss();
            	    }
            	});
                dialog = builder.create();
                break;
            }
            default:
                MT.e(TAG, "onCreateDialog(" + id + ") unknown dialog.");
                return null;
        }
        return dialog;
    }

    /**
     * Runs before every show. It fills per-use content from dialogRowIds or dialogQrCode and
     * consumes them, and dismisses the dialog when the data it needs is missing.
     */
    public void onPrepareDialog(int id, final Dialog dialog)
    {
        MT.d(TAG,"onPrepareDialog("+id+","+dialog+")");
        switch(id) {
            case DIALOG_EDIT_MESSAGE:
            case DIALOG_EDIT_MESSAGE_SEND_EMAIL_DEF:
            case DIALOG_EDIT_MESSAGE_SEND_EMAIL_STATE:
            case DIALOG_EDIT_MESSAGE_SEND_QR:
            case DIALOG_EDIT_MESSAGE_SEND_TWEET:
            case DIALOG_EDIT_MESSAGE_SEND_SMS:
            case DIALOG_EDIT_MESSAGE_COPY_CLIPBOARD: {
                final Context context = getApplicationContext();
                final Puzzle puzzle=new Puzzle();
                // Needs exactly one row that reads successfully. Otherwise OK is disabled, the ids
                // are dropped and the dialog is dismissed.
                if(dialogRowIds==null || dialogRowIds.length!=1  || !puzzle.readFrom(context,dialogRowIds[0]))
                {
                    MT.e(TAG,"onPrepareDialog("+id+","+dialog+") dialogRowIds:null is null, or puzzle read failed, no dialog created");
                    final Button ok=(Button)dialog.findViewById(R.id.puzzleMessageOk);
                    if(ok!=null)
                        ok.setEnabled(false);
                    dialogRowIds=null;
                    dialog.dismiss();
                    break;
                }
                final long rowId=puzzle.rowId;
                // The row id is kept in a local, which frees the shared field for the next dialog
                // while this one is open.
                dialogRowIds =null;
                // DIALOG_EDIT_MESSAGE is the plain edit-and-save dialog. Every other id in this group is
                // a send variant that shows the send buttons and the "store text" option.
                final boolean isSend=id!=DIALOG_EDIT_MESSAGE;

                dialog.setTitle(R.string.dialogEditMessage_title);
                final EditText editName=(EditText)dialog.findViewById(R.id.puzzleName);
                editName.setText(puzzle.name);

                final EditText editMessage=(EditText)dialog.findViewById(R.id.puzzleMessage);
                final TextView hiddenMessage=(TextView)dialog.findViewById(R.id.puzzleHiddenMessage);
                // Encoded messages are not editable: the field is hidden, the hidden-message view
                // is shown, and trimming and validation of the message are skipped.
                final boolean isEncoded=puzzle.messageIsEncoded();
                hiddenMessage.setVisibility(isEncoded?View.VISIBLE:View.GONE);
                editMessage.setVisibility(isEncoded?View.GONE:View.VISIBLE);
                editMessage.setText(puzzle.message);

                final CheckBox chkSaveMessage=(CheckBox)dialog.findViewById(R.id.puzzleStoreText);
                chkSaveMessage.setVisibility(isSend?View.VISIBLE:View.GONE);
                chkSaveMessage.setChecked(false);

                final ImageView image=(ImageView)dialog.findViewById(R.id.puzzleLoaderItemImage);
                image.setImageDrawable(PuzzleLogicAndroid.generatePuzzleBitmapDrawable(puzzle,true,"default"));

                final Button ok=(Button)dialog.findViewById(R.id.puzzleMessageOk);
                // The plain edit dialog shows OK and Cancel. Send variants show only the two send
                // buttons, so their OK label is set but stays hidden.
                ok.setVisibility((id==DIALOG_EDIT_MESSAGE)?View.VISIBLE:View.GONE);
                final Button canc=(Button)dialog.findViewById(R.id.puzzleMessageCancel);
                canc.setVisibility((id==DIALOG_EDIT_MESSAGE)?View.VISIBLE:View.GONE);

                final Button sendWith=(Button)dialog.findViewById(R.id.puzzleSendWithText);
                sendWith.setVisibility((id!=DIALOG_EDIT_MESSAGE)?View.VISIBLE:View.GONE);
                final Button sendWithout=(Button)dialog.findViewById(R.id.puzzleSendWithoutText);
                sendWithout.setVisibility((id!=DIALOG_EDIT_MESSAGE)?View.VISIBLE:View.GONE);

                ok.setText(isSend?(id==DIALOG_EDIT_MESSAGE_SEND_QR?"Generate QR code":"Share puzzle..."):"Save puzzle");

                final boolean isSendMode=isSend;
                final PuzzleLoader loader=this; // used in the click listener
                // One listener serves OK and both send buttons. The name, and unless encoded the
                // message, are right-trimmed and validated; an invalid entry shows a message box
                // and leaves the dialog open. Saving happens for the plain edit, or when the
                // store-text box is ticked. Sending then branches on the dialog id, with email as
                // the remaining case. Which button was pressed decides whether text is included.
                final View.OnClickListener onClick=new View.OnClickListener()
                {
                    public void onClick(final View button)
                    {
                        String name = M.trimRight(editName.getText().toString());
                        String message = editMessage.getText().toString();
                        if(!isEncoded)
                            message=M.trimRight(message);
                        String msg=Puzzle.validateMessage(name);
                        if(msg==null && !isEncoded)
                            msg=Puzzle.validateMessage(message);
                        if(msg!=null)
                        {
                            MT.w(TAG, "puzzle message invalid:"+msg);

                            MT.messageBox(MT.getResourceString(context,R.string.messageBox_title_invalidPuzzleMessage),
                                    MT.getResourceString(context,R.string.messageBox_message_invalidPuzzleMessage));
                        }
                        else
                        {
                            if(!isSendMode || chkSaveMessage.isChecked())
                            {
                                puzzle.name=name;
                                puzzle.message=message;
                                // Only plain messages are marked read; an encoded one keeps its
                                // previous flag.
                                if(!isEncoded)
                                    puzzle.messageRead=true;
                                puzzle.save(context);
                                refreshPuzzleGrids(true);
                            }
                            if(isSendMode)
                            {
                                final boolean sendMsg=(button.getId()==R.id.puzzleSendWithText);
                                if(id==DIALOG_EDIT_MESSAGE_SEND_QR)
                                    PuzzleLoader.this.generatePuzzleQR(rowId,sendMsg,name,message);
                                else if(id==DIALOG_EDIT_MESSAGE_SEND_TWEET)
                                    sharePuzzleAsTweet((Activity)loader,rowId,sendMsg,name,message);
                                else if(id==DIALOG_EDIT_MESSAGE_SEND_SMS)
                                    PuzzleLoader.this.sharePuzzleAsSms(rowId,sendMsg,name,message);
                                else if(id==DIALOG_EDIT_MESSAGE_COPY_CLIPBOARD)
                                    PuzzleLoader.this.copyPuzzleToClipboard(rowId,sendMsg,name,message);
                                else
                                    PuzzleSqlHelper.sendTablesInEmail((Activity)loader,new long[]{rowId},id==DIALOG_EDIT_MESSAGE_SEND_EMAIL_STATE,false,null,sendMsg,name,message,false);
                            }
                            // Listeners are cleared on both dismiss and cancel, so a reused
                            // managed dialog holds no closure over the previous puzzle until
                            // onPrepareDialog rewires it.
                            ok.setOnClickListener(null);
                            sendWith.setOnClickListener(null);
                            sendWithout.setOnClickListener(null);
                            dialog.dismiss();
                        }
                    }
                };
                sendWith.setOnClickListener(onClick);
                sendWithout.setOnClickListener(onClick);
                ok.setOnClickListener(onClick);
                canc.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(final View view)
                    {
                        dialog.cancel();
                    }
                });

                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(final DialogInterface cancelledDialog)
                            {
                                ok.setOnClickListener(null);
                                sendWith.setOnClickListener(null);
                                sendWithout.setOnClickListener(null);
                            }
                        }
                );
                }
                break;
            // Shows the collected text of all rows, with null text becoming empty. Both send
            // buttons pass the state flag derived from the id and differ only in the with-text
            // argument. Each clears dialogRowIds and resets the selection without a refresh. The
            // cancel button is hidden.
            case DIALOG_SEND_PUZZLES_EMAIL_DEF_WITH_TEXT:
            case DIALOG_SEND_PUZZLES_EMAIL_STATE_WITH_TEXT:
            {
                if(dialogRowIds==null)
                {
                    MT.e(TAG,"onPrepareDialog("+id+","+dialog+") dialogRowIds:null is null");
                    dialog.dismiss();
                    break;
                }
                String text=PuzzleSqlHelper.collectPuzzleText(this,dialogRowIds);
                text=M.nvl(text,"");
                final TextView textView=(TextView)dialog.findViewById(R.id.puzzleMessage);
                textView.setText(text);
                textView.setTextColor(textView.getCurrentTextColor());
                textView.setMovementMethod(ScrollingMovementMethod.getInstance());

                final Button sendWith=(Button)dialog.findViewById(R.id.puzzleSendWithText);
                final Button sendWithout=(Button)dialog.findViewById(R.id.puzzleSendWithoutText);
                final Button sendCancel=(Button)dialog.findViewById(R.id.puzzleCancel);
                final PuzzleLoader loader=this; // used in the click listeners
                sendWith.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(final View view)
                    {
                        if(dialogRowIds !=null)
                        {
                            PuzzleSqlHelper.sendTablesInEmail((Activity)loader,dialogRowIds,id==DIALOG_SEND_PUZZLES_EMAIL_STATE_WITH_TEXT,false,null,true,null,null,false);
                            dialogRowIds =null;
                            resetSelection(false);
                            dialog.dismiss();
                        }
                    }
                });
                sendWithout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(final View view)
                    {
                        if(dialogRowIds !=null)
                        {
                            PuzzleSqlHelper.sendTablesInEmail((Activity)loader,dialogRowIds,id==DIALOG_SEND_PUZZLES_EMAIL_STATE_WITH_TEXT,false,null,false,null,null,false);
                            dialogRowIds =null;
                            resetSelection(false);
                            dialog.dismiss();
                        }
                    }
                });
                sendCancel.setVisibility(View.GONE);
                sendCancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(final View view)
                    {
                        dialog.cancel();
                    }
                });
                }
                break;
            // Sets the title only; the action runs from onCreateDialog's OK listener. A single
            // PUZZLE_ROWID__ALL_TRASH row means emptying the trash. For several rows, the "42"
            // placeholder in the resource text is replaced by the count, so 3 rows turn "42" into
            // "3".
            case DIALOG_DELETE_TRASH:
            case DIALOG_MOVE_TO_TRASH: {
                if(dialogRowIds==null)
                {
                    MT.w(TAG, "onPrepareDialog("+id+","+dialog + ") dialogRowIds:"+dialogRowIds);
                    dialog.dismiss();
                }
                else if(dialogRowIds.length==1 && dialogRowIds[0]==PuzzleBase.PUZZLE_ROWID__ALL_TRASH)
                {
                    if(id==DIALOG_DELETE_TRASH)
                        dialog.setTitle(R.string.dialogDeletePuzzles_emptyTrash);
                    else
                        dialog.setTitle("Delete dialog error, press cancel!");
                }
                else if(dialogRowIds.length==1)
                {
                    if(id==DIALOG_DELETE_TRASH)
                        dialog.setTitle(R.string.dialogDeletePuzzles_deleteSingle);
                    else
                        dialog.setTitle(R.string.dialogDeletePuzzles_moveToTrashSingle);
                }
                else
                {
                    if(id==DIALOG_DELETE_TRASH)
                        dialog.setTitle(MT.getResourceString(this, R.string.dialogDeletePuzzles_deleteMultiple)
                                .replace("42",""+dialogRowIds.length));
                    else
                        dialog.setTitle(MT.getResourceString(this, R.string.dialogDeletePuzzles_moveToTrashMultiple)
                                .replace("42",""+dialogRowIds.length));
                }
                }
                break;
            // Encodes dialogQrCode as a bitmap with density 120 and bounds of 900 by 900.
            // Filtering, dithering and anti-aliasing are off, so scaled modules keep hard edges.
            // Tapping opens the code as a VIEW URI and cancels. Cancelling clears dialogQrCode, so
            // a later show without a new code dismisses at once.
            case DIALOG_SHOW_QR_IMAGE: {
                if(dialogQrCode==null) {
                    dialog.dismiss();
                } else {
                    Bitmap bm=Puzzle.qrEncode(dialogQrCode);
                    bm.setDensity(120);
                    BitmapDrawable bmd=new BitmapDrawable(bm);
                    bmd.setAntiAlias(false);
                    bmd.setBounds(0, 0, 900, 900);
                    bmd.setAntiAlias(false);
                    bmd.setDither(false);
                    bmd.setColorFilter(null);
                    bmd.setFilterBitmap(false);
                    ImageButton image = (ImageButton) dialog.findViewById(R.id.qrImage);
                    image.setBackgroundDrawable(bmd);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(dialogQrCode==null) {
                                dialog.dismiss();
                            } else {
                                Uri uri = Uri.parse(dialogQrCode);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PuzzleLoader.this.startActivity(intent);
                                dialog.cancel();
                            }
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialogQrCode = null;
                        }
                    });
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Offers the URI to every VIEW handler except the net.jalvato package. With one remaining
     * target it starts that target directly. With more, the first becomes the chooser's main
     * intent and the rest go in EXTRA_INITIAL_INTENTS. Nothing happens when no activity resolves
     * at all.
     */
    protected void shareOnJalvatoNet(Uri urlUri) {
        Intent intent=new Intent(android.content.Intent.ACTION_VIEW,urlUri);
        List<Intent> targetedIntents = new ArrayList<>();
        final List<ResolveInfo> resInfo=getPackageManager().queryIntentActivities(intent,0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo:resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                if(M.strEq(packageName,"net.jalvato"))
                    continue;
                Intent targetIntent = new Intent(intent);
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetIntent.setPackage(packageName);
                targetedIntents.add(targetIntent);
            }
            Intent first=targetedIntents.remove(0);
            if(targetedIntents.isEmpty())
                startActivity(first);
            else
                {
                Intent chooserIntent = Intent.createChooser(first, "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        }
    }
}
