/*
 * Provides touch controls drawn as nodes of a DDMesh scene, together with the Android View that
 * hosts the scene. MView passes size changes, timed ticks, drawing and touches from Android to its
 * root world mesh, and it can rotate the whole scene. Each MControl keeps a list of named states,
 * each with an icon, a touch-event string and a Runnable. stateChange reads event strings to
 * switch between these states or run them. Button, Droplist, Slider and Picture read the current
 * state's icon or Runnable while drawing or handling touches, so at least one state must be added
 * before a control is drawn or touched.
 */
package eu.cyvevan.matyibase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Base control node: the constructor hangs it under its parent with zero geometry, so each
 * subclass's size fields (xsize/ysize, len/size) must be set by the caller before layout, touch or
 * drawing mean anything.
 */
abstract public class MControl extends DDMesh {
    final public static String TAG="MatyiCtrl";

    /**
     * Host view for one world mesh: onSizeChanged, onDraw and onTouchEvent forward to the world,
     * and _timeElapsed runs a self-rescheduling tick loop on the view's handler; subclasses supply
     * updateLayout for their own layout before the world's.
     */
    static public abstract class MView extends View 
    {
        /** previous jiffy */
        long lastTimeElapsedMillis=-1;
        /**
         * Uptime in milliseconds when the pending posted invalidation is due, or -1 when none is
         * pending; requestRedraw compares against it to keep only the earliest request.
         */
        public long nextInvalidate=-1;
        protected DDMesh world;
        public float windowWidth;
        public float windowHeight;
        /**
         * Both Runnables are made on first use and then reused, so removeCallbacks can find the
         * same instance that was posted.
         */
        Runnable invalidator;
        Runnable timeElapser;
        public Activity activity;
        public Context context;
        /**
         * Rotation in degrees; when nonzero, onDraw turns the canvas and touch turns the touch
         * coordinates by it before the world sees them.
         */
        public float windowRotate;
        /**
         * Static, so every MView shares one event object; parseEvent refills it for each
         * MotionEvent, so its contents are only meaningful during that dispatch.
         */
        static MTouchEvent touchEvent=new MTouchEvent();

        /**
         * Android calls this on every resize; the new size is stored first because _updateLayout
         * and subclass layouts read windowWidth/windowHeight.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            MT.d(TAG,"onSizeChanged("+w+","+h+","+oldw+","+oldh+")");
            windowWidth=w; windowHeight=h;
            _updateLayout();
        }

        /**
         * Uses the caller's world as root; the view itself is built on the application context
         * rather than the activity.
         */
        public MView(Activity p_activity, DDMesh p_world) {
            super(p_activity.getApplicationContext());

            world=p_world;
            activity=p_activity;
            context=activity.getApplicationContext();
        }

        /**
         * Constructor with attribute set: the view gets its own fresh DDWorld as root instead of a
         * supplied one.
         */
        public MView(Context p_context, AttributeSet attrs, int defStyle, Activity p_activity) {
          super(p_context, attrs, defStyle);
          world=new DDWorld("MView.World");
          activity=p_activity;
          context=p_context;
        }

        /** 
         * Forwards the elapsed time to the world.
         *
         * @return Nr of millisec the next timeElapsed() should be called.
         */
        public long timeElapsed(long p_elapsedMillis)
        {
            long nextTimeElapsedMillis=world._timeElapsed(p_elapsedMillis);
            return nextTimeElapsedMillis;
        }

        /**
         * Each tick measures the time since the previous one and clamps any negative or over 2000
         * ms gap to 0, so the very first call (last value -1 gives the whole uptime) and long
         * pauses don't make the world jump; e.g. last 1000, now 1016 gives 16.
         */
        public void _timeElapsed()
        {
            long now=SystemClock.uptimeMillis();
            long elapsedMillis=now-lastTimeElapsedMillis;
            if(elapsedMillis<0 || elapsedMillis>2000) elapsedMillis=0;
            long nextTimeElapsedMillis=timeElapsed(elapsedMillis);
            // NEXT_TIME_NEVER is the world's answer for no further tick; any other value schedules
            // the next call.
            if(nextTimeElapsedMillis!=NEXT_TIME_NEVER) {
                if(timeElapser==null) {
                    timeElapser=new Runnable() { public void run() { _timeElapsed(); } };
                }
                // The next post is shortened by the time the world tick itself took, keeping ticks
                // on the requested spacing: asked for 33 ms, tick took 5 ms, so the post is 28 ms.
                long now2=SystemClock.uptimeMillis();
                postDelayed(timeElapser,nextTimeElapsedMillis - (now2-now));
            }
            // Stored after scheduling so the next call's elapsed time is measured from the start
            // of this tick.
            lastTimeElapsedMillis=now;
        }

        /**
         * onDraw calls this after any rotation, so a subclass overriding it replaces the world
         * drawing step while keeping the rotation.
         */
        public void mdraw(Canvas p_canvas)
        {
            world._draw(p_canvas,0f,1f);
        }

        /**
         * Clearing nextInvalidate here means a requestRedraw made during or after this draw
         * schedules a fresh invalidation instead of being absorbed by one that has already
         * happened.
         */
        public void onDraw(Canvas p_canvas) {
            nextInvalidate=-1;
            if(windowRotate!=0) {
                p_canvas.rotate(windowRotate,windowWidth/2f,windowWidth/2f);
            }
            mdraw(p_canvas);
        }

        /**
         * Merges redraw requests: a new post is made only when none is pending or the new deadline
         * is earlier; e.g. pending at now+100, a request for 30 reschedules to now+30, while a
         * later request for 200 is dropped.
         */
        public void requestRedraw(long p_millis)
        {
            long now=SystemClock.uptimeMillis();
            if(nextInvalidate==-1 || nextInvalidate>now+p_millis) {
                nextInvalidate=now+p_millis;
                if(invalidator==null) {
                    invalidator=new Runnable() {
                        public void run() { nextInvalidate=-1; invalidate(); }
                    };
                } else {
                    // The earlier posting is removed before the sooner one is posted, so only one
                    // invalidation stays queued.
                    removeCallbacks(invalidator);
                }
                postDelayed(invalidator,nextInvalidate-now);
            }
        }

        abstract public void updateLayout();

        /**
         * Ignores which mesh changed and redraws the whole view.
         */
        public void invalidate(DDMesh p_mesh)
        {
            invalidate();
        }

        /**
         * Turns the shared event by windowRotate and hands that shared event to the world; p_touch
         * is not read here.
         */
        public void touch(MTouchEvent p_touch)
        {
            if(windowRotate!=0) {
                touchEvent.rotate(windowRotate,
                        windowWidth/2f,windowWidth/2f);
            }
            world._touch(touchEvent);
        }

        /**
         * Always returns true, which makes Android keep delivering the rest of the gesture (moves
         * and ups) to this view.
         */
        public boolean onTouchEvent(MotionEvent p_event) {
            MT.keepScreenOn();
            touchEvent.parseEvent(p_event);
            touch(touchEvent);
            return true;
        }
        /**
         * Subclass layout runs before the world's, so world layout sees sizes the subclass has
         * just set.
         */
        void _updateLayout()
        {
            updateLayout();
            world._updateLayout();
        }
    };

    /**
     * Icon alpha out of 255 used for disabled controls, and for a Droplist with fewer than two
     * states.
     */
    static final int DISABLED_ALPHA=64;
    /**
     * One named appearance of a control: icon is drawn while it is current, onTouch is the event
     * string stateChange uses for "_touch", and runnable is run on "_click", on Droplist selection
     * and on Slider changes.
     */
    static public final class State {
        public String name;
        public Drawable icon;
        public String onTouch;
        public Runnable runnable;

        public State(String p_state,
                Drawable p_icon, String p_onTouch, Runnable p_runnable) {
            name=p_state;     icon=p_icon;
            onTouch=p_onTouch;  runnable=p_runnable;
        }

        /**
         * Hook called by clearStates for each removed state; it does nothing here.
         */
        public void cleanup() {
        }
    }

    protected MView view;
    protected Paint iconPaint;
    /**
     * When false, Button and Droplist ignore presses and draw at DISABLED_ALPHA.
     */
    boolean isEnabled;

    /**
     * Tracks one touch for this control; subclasses feed it every event with whether the action
     * lies inside, and it reports new touches, moves, releases and cancels.
     */
    public MSingleToucher toucher;

    /**
     * Null until the first addState; getStateIdx and getStateCount treat null as empty.
     */
    ArrayList<State> states;
    protected State currentState;

    /**
     * Requires at least one added state; otherwise currentState is null.
     */
    protected Drawable getCurrentStateIcon()
    {
        return currentState.icon;
    }
    protected void currentStateRun()
    {
        currentState.runnable.run();
    }

    /**
     * Last state chosen with p_user true (or the first added); "_prevUserState" returns to it.
     */
    State prevUserState;

    public MControl(MView p_view, DDMesh p_parent, String p_name)
    {
        super(p_name);
        // Attaches this control under p_parent immediately, at zero position and size.
        addLast(p_parent, 0, 0, 0, 0);
        view=p_view;
        iconPaint=null;
        isEnabled=true;
        states=null;
        currentState=null;
        prevUserState=null;
        toucher=new MSingleToucher(TAG);
    }

    /**
     * Linear search returning the first state with that name, or -1 when none matches or no states
     * exist; with duplicate names, later ones are never found.
     */
    public int getStateIdx(String p_state)
    {
        if(states!=null) {
            for(int i=0;i<states.size();++i) {
                if(states.get(i).name.equals(p_state)) return i;
            }
        }
        return -1;
    }

    /**
     * An unknown name logs a warning and leaves both current and user state untouched; the return
     * value tells callers whether the switch happened.
     */
    public boolean setState(String p_state, boolean p_user)
    {
        boolean ret;
        int stateIdx=getStateIdx(p_state);
        if(stateIdx==-1) {
            MT.w(TAG,"setState("+p_state+","+p_user+") state not found.");
            ret=false;
        } else {
            currentState=states.get(stateIdx);
            if(p_user) {
                prevUserState=currentState;
            }
            ret=true;
        }
        return ret;
    }

    /**
     * Returns the empty string, not null, when no user state exists, unlike getStateName.
     */
    public String getUserState()
    {
        return prevUserState!=null ? prevUserState.name : "";
    }

    public String getStateName()
    {
        return currentState==null ? null : currentState.name;
    }

    /**
     * Event strings: "_touch" is replaced by the current state's onTouch and marks the change as a
     * user change, "_nop" does nothing, "_click" runs the runnable, "_prevUserState" restores the
     * user state, "state:NAME" switches to NAME. E.g. onTouch "state:on" makes a touch call
     * setState("on",true), which also updates prevUserState. "_touch" and "_click" need a current
     * state.
     */
    public void stateChange(String p_event)
    {
        boolean user=false;
        String evnt=p_event;
        String statePrefix="state:";
        if(evnt.equals("_touch")) {
            evnt=currentState.onTouch;
            user=true;
        }
        if(evnt.equals("_nop")) {
        } else if(evnt.equals("_click")) {
            currentState.runnable.run();
        } else if(evnt.equals("_prevUserState")) {
            if(prevUserState!=null) {
                currentState=prevUserState;
            }
        } else if(evnt.startsWith(statePrefix)) {
            // The substring after the six-character prefix is the state name, e.g. "state:off"
            // gives "off".
            setState(evnt.substring(statePrefix.length()),user);
        } else {
            MT.e(TAG,"stateChange("+p_event+"): unknown MCtrl evnt:"+evnt);
        }
    }

    /**
     * Resource-id form: loads the drawable through the view's context, then adds it like the
     * Drawable form.
     */
    public void addState(String p_state, int p_icon, String p_onTouch,
            Runnable p_runnable)
    {
        addState(p_state, view.context.getResources().getDrawable(p_icon),
                p_onTouch, p_runnable);
    }

    /**
     * The first state added becomes both current and user state; a null icon is rejected here so
     * draw never meets one, and duplicate names are appended although getStateIdx only finds the
     * first.
     */
    public void addState(String p_state,
            Drawable p_icon, String p_onTouch, Runnable p_runnable) {
        if(states==null) {
            states=new ArrayList<State>();
        }
        if(p_icon==null) {
            throw new RuntimeException("addState("+p_state+","+p_icon+","+p_onTouch+","+p_runnable+"): icon is null");
        }
        State state=new State(p_state,p_icon,p_onTouch,p_runnable);
        if(currentState==null) currentState=state;
        if(prevUserState==null) prevUserState=state;
        states.add(state);
    }

    /**
     * Unknown state names are ignored without a warning.
     */
    public void setStateDrawable(String p_state, int p_icon) {
        int idx=getStateIdx(p_state);
        if(idx!=-1) {
            State state=states.get(idx);
            state.icon=view.context.getResources().getDrawable(p_icon);
        }
    }

    public int getStateCount()
    {
        return states==null ? 0 : states.size();
    }

    /**
     * Removes states from the front one at a time, calling cleanup on each; the list object stays,
     * empty.
     */
    public void clearStates()
    {
        if(states!=null) {
            // TODO speed up.
            while(!states.isEmpty()) {
                // The current and user states are cleared as they go, so code reading them after
                // this must allow for null.
                State s=states.remove(0);
                if(s==currentState) currentState=null;
                if(s==prevUserState) prevUserState=null;
                s.cleanup();
            }
        }
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setEnabled(boolean p_enabled)
    {
        if(isEnabled!=p_enabled) {
            isEnabled=p_enabled;
            view.invalidate(this);
        }
    }

    /**
     * isVisible is inherited from DDMesh; as with setEnabled, a redraw is requested only on
     * change.
     */
    public void setVisible(boolean p_visible) {
        if(isVisible!=p_visible) {
            isVisible=p_visible;
            view.invalidate(this);
        }
    }

    /**
     * Push button: isDown tracks whether the held touch is over it, and a release inside while
     * enabled fires stateChange("_touch").
     */
    static public class Button extends MControl {
        final private static String TAG="MatyiBCtrl";
        /**
         * Size in local coordinates, 0 until the caller sets it.
         */
        public float xsize,ysize;

        boolean isDown;

        public Button(MView p_view, DDMesh p_parent, String p_name)
        {
            super(p_view, p_parent, p_name);
            isDown=false;
        }

        /**
         * Inclusive bounds test in local coordinates, e.g. with 48x48 both (0,0) and (48,48) count
         * as inside.
         */
        private boolean isInside(float x, float y)
        {
            return x>=0 && y>=0 && x<=xsize && y<=ysize;
        }

        /**
         * Inside is only computed for enabled controls and events with an action, so a disabled
         * button never claims new touches; the toucher decides whether this control owns the
         * gesture before anything else is done.
         */
        public void touch(MTouchEvent p_touch) {
            {
                Boolean inside=false;
                if(p_touch.hasAction() && isEnabled) {
                    float x=p_touch.getActionX();
                    float y=p_touch.getActionY();
                    inside=isInside(x,y);
                }
                if(toucher.handleTouch(p_touch,inside)) {

                    // TODO should handle multi-touches

                    MSingleToucher.MSingleTouch stouch=toucher.getSingleTouch();
                    if(stouch==null) {
                    } else {
                        float x=stouch.x, y=stouch.y;
                        // A cancel clears the pressed look without firing anything.
                        if(stouch.newCancel) {
                            MT.d(TAG,"onTouchEvent() CANCEL");
                            isDown=false;
                            view.invalidate(this);
                        } else if(stouch.newRelease) {
                            isDown=false;
                            if(isInside(x,y) && isEnabled) {
                                stateChange("_touch");
                            }
                            view.invalidate(this);
                        } else {
                            // During a move, a redraw is requested only when the finger crosses
                            // the edge, not on every move.
                            boolean tmpInside=isInside(x,y);
                            if(isDown!=tmpInside) view.invalidate(this);
                            isDown=tmpInside;
                        }
                    }
                }
            }
        }

        /**
         * Bounds are the size minus one, rounded, e.g. xsize 48 gives 0..47.
         */
        public void draw(Canvas p_canvas, float p_zpos) {
            Drawable icon=currentState.icon;
            icon.setBounds(0, 0, Math.round(xsize-1), Math.round(ysize-1));
            icon.setAlpha(isEnabled ? 255 : DISABLED_ALPHA);
            icon.draw(p_canvas);
        }
    }

    /**
     * Drop-down chooser: draws the current state's icon, and a press opens a strip showing every
     * state inside dropSpace; releasing over an item selects it, sets value and runs its runnable.
     */
    static public class Droplist extends MControl {
        final private static String TAG="MatyiDLCtrl";
        public float xsize,ysize;

        /**
         * Boxed flag, true at construction; while true, touch, draw and calculateDropSize call
         * updateStates, which runs updateStatesRunnable once and then clears it.
         */
        public Boolean updateStatesDirty;
        Runnable updateStatesRunnable;
        public void setUpdateStatesRunnable(Runnable p_updateStatesRunnable)
        {
            updateStatesRunnable=p_updateStatesRunnable;
        }

        private String value;
        public String getValue() { return value; }
        /**
         * Reselects the state named by value as a user state when the current one differs, then,
         * if the dirty flag is set and a runnable exists, runs it and clears the flag; the flag
         * stays set while no runnable is present.
         */
        void updateStates()
        {
            if(!M.strEq(getStateName(),value)) {
                setState(value,true);
            }
            if(updateStatesDirty && updateStatesRunnable!=null) {
                updateStatesRunnable.run();
                updateStatesDirty=false;
            }
        }

        /**
         * Stores the name even when no state has it; setState then only logs a warning.
         */
        public void setValue(String p_paintMode) {
            value=p_paintMode;
            setState(value,true);
        }

        /**
         * True while the strip is shown; touch and draw both branch on it.
         */
        private boolean isOpen;

        /**
         * Rectangle in control coordinates where the strip may open, set by setDropUpArea or
         * setDropLeftArea; it is empty until one of them is called.
         */
        private RectF dropSpace;
        /**
         * Band above the control, as wide as it and p_area tall, e.g. area 200 and xsize 48 gives
         * (0,-200,48,0); taller than wide, so the strip is vertical.
         */
        public void setDropUpArea(float p_area)
        {
            dropSpace.left=0;
            dropSpace.top=-p_area;
            dropSpace.right=xsize;
            dropSpace.bottom=0;
            if(isOpen) calculateDropSize();
        }
        /**
         * Band to the left of the control, as tall as it; wider than tall when p_area exceeds
         * ysize, giving a horizontal strip.
         */
        public void setDropLeftArea(float p_area)
        {
            dropSpace.left=-p_area;
            dropSpace.top=0;
            dropSpace.right=0;
            dropSpace.bottom=ysize;
            if(isOpen) calculateDropSize();
        }


        /**
         * After calculateDropSize with states, exactly one step is nonzero and gives the strip's
         * orientation; dropX/dropY is where the strip starts and dropHighlightIdx is the
         * highlighted item, -1 for none.
         */
        private float stepX,stepY;
        private float dropX,dropY;
        private float dropHighlightIdx;
        private Paint dropBgPaint,dropBorderPaint,dropHighlightPaint;

        public Droplist(MView p_view, DDMesh p_parent, String p_name)
        {
            super(p_view, p_parent, p_name);

            isOpen=false;
            dropSpace=new RectF();
            dropBgPaint=new Paint();
            dropBgPaint.setColor(0xffffffff);
            dropBorderPaint=new Paint();
            dropBorderPaint.setStrokeWidth(2);
            dropBorderPaint.setStyle(Paint.Style.STROKE);
            dropBorderPaint.setColor(0xff000000);
            dropHighlightPaint=new Paint();
            dropHighlightPaint.setStyle(Paint.Style.STROKE);
            dropHighlightPaint.setColor(0x600000ff);
            updateStatesDirty=true;
        }

        /**
         * Orients the strip along the longer side of dropSpace, with each item's step set to the
         * available length divided by the state count but no larger than the control. E.g. up area
         * 200, ysize 48, 3 states: stepY=min(66.7,48)=48; more room lies above, so
         * dropY=max(min(48,0)-144,-200)=-144 and the strip spans -144..0. Returns false, with all
         * steps 0, when there are no states.
         */
        boolean calculateDropSize()
        {
            if(updateStatesDirty) {
                updateStates();
            }
            dropX=0;
            dropY=0;
            stepX=0;
            stepY=0;
            boolean ret;
            if(states==null || states.size()==0) {
                ret=false;
            } else {
                int stateCnt=states.size();
                if(dropSpace.width()>dropSpace.height()) {
                    stepX=Math.min(dropSpace.width()/stateCnt,xsize);
                    // When more room lies before the control than after it, the strip's far end is
                    // aligned to the control's edge (or the area's end) and the strip extends
                    // backwards, not past the area's start; otherwise it starts at the control or
                    // the area's start.
                    if(0-dropSpace.left>dropSpace.right-xsize) {
                        dropX=Math.max(Math.min(xsize,dropSpace.right)-stepX*stateCnt,dropSpace.left);
                    } else {
                        dropX=Math.min(Math.max(0,dropSpace.left),dropSpace.right-stepX*stateCnt);
                    }
                } else {
                    stepY=Math.min(dropSpace.height()/stateCnt,ysize);
                    if(0-dropSpace.top>dropSpace.bottom-ysize) {
                        dropY=Math.max(Math.min(ysize,dropSpace.bottom)-stepY*stateCnt,dropSpace.top);
                    } else {
                        dropY=Math.min(Math.max(0,dropSpace.top),dropSpace.bottom-stepY*stateCnt);
                    }
                }
                ret=true;
            }
            return ret;
        }

        /**
         * Maps a point to a strip item. The point is shifted to the strip's start, the cross-axis
         * is accepted within half of dropSpace's extent beyond it, and the index is the along-axis
         * distance over the step. E.g. stepY 48, dropY -144, y=-100 gives 44/48=0.92, item 0.
         * Needs a non-null state list.
         */
        public int getDropTouchIdx(float x, float y)
        {
            float ix=x-dropX, iy=y-dropY;
            float ddi;
            int stateCnt=states.size();
            if(stepY==0) {
                float margin=dropSpace.height()/2f;
                if(iy<dropSpace.top-margin || iy>=dropSpace.bottom+margin) {
                    ddi=-1;
                } else {
                    ddi=ix/stepX;
                }
            } else {
                float margin=dropSpace.width()/2f;
                if(ix<dropSpace.left-margin || ix>=dropSpace.right+margin) {
                    ddi=-1;
                } else {
                    ddi=iy/stepY;
                }
            }

            // snap touches slightly outside the first/last item onto it
            if(ddi<0 && ddi>-0.2) ddi=0;
            else if(ddi>=stateCnt && ddi<stateCnt+0.2) ddi=stateCnt-1;

            // The cast truncates toward zero, so -0.5 would become 0; the range check below is
            // what turns out-of-strip values into -1.
            int ret=(int)ddi;
            if(ddi<0 || ddi>=stateCnt) ret=-1;
            return ret;
        }

        /**
         * While open, a hit on any strip item counts as inside, as well as the control's own
         * bounds.
         */
        private boolean isInside(float x, float y)
        {
            return isOpen && getDropTouchIdx(x,y)!=-1 ||
                x>=0 && y>=0 && x<=xsize && y<=ysize;
        }

        /**
         * A Droplist with fewer than two states never reports inside, so it can't open. A
         * first-pointer touch-down outside an open strip closes it.
         */
        public void touch(MTouchEvent p_touch) {
            if(updateStatesDirty) updateStates();
            {
                Boolean inside=false;
                if(p_touch.hasAction() && isEnabled && states!=null && states.size()>=2) {
                    float x=p_touch.getActionX();
                    float y=p_touch.getActionY();
                    inside=isInside(x,y) || isOpen && getDropTouchIdx(x,y)!=-1;

                    if(!inside && isOpen && p_touch.actionPid==0 && p_touch.isDown ) {
                        isOpen=false;
                        view.invalidate(this);
                    }
                }
                if(toucher.handleTouch(p_touch,inside)) {
                    MSingleToucher.MSingleTouch stouch=toucher.getSingleTouch();
                    if(stouch==null) {
                    } else {
                        float x=stouch.x, y=stouch.y;
                        if(stouch.newCancel) {
                            MT.d(TAG,"onTouchEvent() CANCEL");
                            if(isOpen) {
                                isOpen=false;
                                view.invalidate(this);
                            }
                        } else if(stouch.newRelease) {
                            if(isOpen) {
                                int stateIdx=getDropTouchIdx(x,y);
                                if(stateIdx!=-1 && isEnabled) {
                                    String selValue=states.get(stateIdx).name;
                                    value=selValue;
                                    boolean ret=setState(value,true);
                                    if(ret) {
                                        currentState.runnable.run();
                                    }
                                    isOpen=false;
                                    view.invalidate(this);
                                } else if(!inside || stouch.userN==42) {
                                    isOpen=false;
                                    view.invalidate(this);
                                }
                            }
                        } else if(stouch.newTouch) {
                            if(isOpen) {
                                stouch.userN=42;
                            } else {
                                // Opening recomputes the strip layout first and does nothing when
                                // there are no states; the current state is highlighted unless the
                                // control is disabled.
                                boolean ret=calculateDropSize();
                                if(ret) {
                                    if(isEnabled) {
                                        dropHighlightIdx=getStateIdx(currentState.name);
                                    } else {
                                        dropHighlightIdx=-1;
                                    }
                                    isOpen=true;
                                    stouch.userN=0;
                                    view.invalidate(this);
                                }
                            }
                        } else {
                            // Moves highlight the item under the finger, falling back to the
                            // current state when none is hit, and redraw only when the highlight
                            // changes.
                            if(isEnabled) {
                                int stateIdx=getDropTouchIdx(x,y);
                                if(stateIdx==-1) stateIdx=getStateIdx(currentState.name);
                                if(stateIdx!=dropHighlightIdx) {
                                    dropHighlightIdx=stateIdx;
                                    view.invalidate(this);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The closed icon is drawn at full alpha only when enabled with at least two states. When
         * open, the background and border are drawn first, with the border pushed out by half its
         * stroke, e.g. stroke 2 gives 1, so it lies outside the fill; then each icon is drawn,
         * advancing by the single nonzero step.
         */
        public void draw(Canvas p_canvas, float p_zpos) {
            if(updateStatesDirty) updateStates();
            {
                Drawable icon=currentState.icon;
                icon.setBounds(0, 0, Math.round(xsize-1), Math.round(ysize-1));
                icon.setAlpha(isEnabled ? (states!=null && states.size()>=2 ? 255 : DISABLED_ALPHA) : DISABLED_ALPHA );
                icon.draw(p_canvas);

                if(isOpen) {
                    int stateCnt=states.size();
                    float x=dropX,y=dropY;
                    float xs,ys;float borderGap=dropBorderPaint.getStrokeWidth()/2f;
                    if(stepX>0) {
                        p_canvas.drawRect(dropX, dropSpace.top,dropX+stepX*stateCnt, dropSpace.bottom,dropBgPaint);
                        p_canvas.drawRect(dropX-borderGap, dropSpace.top-borderGap,
                            dropX+stepX*stateCnt+borderGap, dropSpace.bottom+borderGap,dropBorderPaint);
                        // The item icon is a step wide and as high as the control, as a vertical
                        // strip's is a step high; e.g. step 24 of 48 gives 24 wide by 48 high.
                        xs=xsize * (stepX/xsize);
                        ys=ysize;
                    } else {
                        p_canvas.drawRect(dropSpace.left,dropY, dropSpace.right,dropY+stepY*stateCnt,dropBgPaint);
                        p_canvas.drawRect(dropSpace.left-borderGap,dropY-borderGap,
                            dropSpace.right+borderGap,dropY+stepY*stateCnt+borderGap,dropBorderPaint);
                        xs=xsize;
                        ys=ysize * (stepY/ysize);
                    }
                    for(int i=0;i<states.size();++i) {
                        icon=states.get(i).icon;
                        icon.setBounds((int)x,(int)y, Math.round(x+xs), Math.round(y+ys));
                        icon.setAlpha(255);
                        icon.draw(p_canvas);
                        x+=stepX;y+=stepY;
                    }

                    if(dropHighlightIdx!=-1) {
                        // Highlight stroke is a tenth of the step, at least 2, and is inset by
                        // half its width so it stays inside the item cell; e.g. step 48 gives
                        // stroke 4.8 and inset 2.4.
                        dropHighlightPaint.setStrokeWidth(Math.max(Math.max(stepX,stepY)/10f,2));
                        float highlightInset=dropHighlightPaint.getStrokeWidth()/2f;
                        if(stepX>0) {
                            p_canvas.drawRect(dropX+dropHighlightIdx*stepX+highlightInset, dropSpace.top+highlightInset,
                                dropX+(dropHighlightIdx+1)*stepX-highlightInset, dropSpace.bottom-highlightInset, dropHighlightPaint);
                        } else {
                            p_canvas.drawRect(dropSpace.left+highlightInset, dropY+dropHighlightIdx*stepY+highlightInset,
                                dropSpace.right-highlightInset, dropY+(dropHighlightIdx+1)*stepY-highlightInset, dropHighlightPaint);
                        }
                    }
                }
            }
        }

        /**
         * Closes an open strip and returns true so the caller treats the back press as consumed;
         * returns false when closed.
         */
        public boolean handleBack()
        {
            boolean ret;
            if(isOpen) {
                isOpen=false;
                view.invalidate(this);
                ret=true;
            } else {
                ret=false;
            }
            return ret;
        }
    };

    /**
     * Knob on a track len long and size thick; value runs from minValue to minValue+valueRange.
     * vertical swaps the axes so the top end is the maximum.
     */
    static public class Slider extends MControl {
        public float len,size;
        public float value;
        public float minValue,valueRange;
        public boolean vertical;
        protected Paint linePaint;

        public Slider(MView p_view, DDMesh p_parent, String p_name,
                float p_minValue, float p_maxValue, float p_value)
        {
            super(p_view, p_parent, p_name);
            minValue=p_minValue;
            valueRange=p_maxValue-p_minValue;
            value=p_value;
            linePaint=new Paint();
            linePaint.setARGB(255,32,32,32);
            linePaint.setStrokeWidth(Math.max(1,size/5));
        }

        public void touch(MTouchEvent p_touch) {
            Boolean inside=false;
            if(p_touch.hasAction()) {
                float x=p_touch.getActionX();
                float y=p_touch.getActionY();
                if(vertical) {
                    // Vertical input is mapped onto the horizontal case, with x=len-y so that
                    // moving up increases the value.
                    float tmp=x; x=len-y; y=tmp;
                }

                if(x>0 && y>0 && x<len && y<size) {
                    // Only a press near the knob is accepted: the knob centre is size/2 plus the
                    // value fraction times (len-size), and scaling dx by 0.8 widens the horizontal
                    // hit zone to 0.625 size each side.
                    float buttonx=size/2f+(len-size)*((value-minValue)/valueRange);
                    float buttony=size*0.5f;
                    float dx=(buttonx-x)*0.8f;
                    float dy=buttony-y;
                    inside=Math.abs(dx)<size*0.5 && Math.abs(dy)<size*0.5;
                }
            }

            if(toucher.handleTouch(p_touch,inside)) {
                MSingleToucher.MSingleTouch stouch=toucher.getSingleTouch();
                if(stouch==null || stouch.newCancel) {
                } else {
                    float x=stouch.x, y=stouch.y;
                    if(vertical) {
                        x=len-y;
                    }
                    // On a new touch the knob-to-finger offset is stored in userX and added to
                    // every later position, so the knob doesn't jump to the finger.
                    if(stouch.newTouch) {
                        float buttonx=size/2f+(len-size)*((value-minValue)/valueRange);
                        stouch.userX=buttonx-x;
                    }
                    x=stouch.userX+x;
                    // Position becomes a 0..1 fraction, snapped to 0 below 0.01 and to 1 above
                    // 0.99, which also clamps overshoot. E.g. len 200, size 40, range 0..10, knob
                    // x 120: (120-20)/160=0.625, value 6.25.
                    float tmp_value=(x-size/2f)/(len-size);
                    if(tmp_value<0.01) tmp_value=0;
                    else if(tmp_value>0.99) tmp_value=1;
                    tmp_value=valueRange*tmp_value+minValue;

                    // The runnable runs only when the value actually changes, and needs a current
                    // state.
                    if(value!=tmp_value) {
                        value=tmp_value;
                        view.invalidate(this);
                        currentState.runnable.run();
                    }
                }
            }
        }

        /**
         * The knob icon is a size-by-size square placed along the track; vertically it is placed
         * at (len-size)*(1-rv) so the maximum is at the top.
         */
        public void draw(Canvas p_canvas, float p_zpos) {
            Drawable icon=currentState.icon;
            float rv=(value-minValue)/valueRange;
            if(vertical) {
                p_canvas.drawLine(size/2f,size/2f,size/2f,len-size/2f, linePaint);
                icon.setBounds(0, Math.round((len-size)*(1-rv)),
                    Math.round(size), Math.round(size+(len-size)*(1-rv)));
                icon.draw(p_canvas);
            } else {
                p_canvas.drawLine(size/2f,size/2f,len-size/2f,size/2f, linePaint);
                icon.setBounds(Math.round((len-size)*rv), 0, Math.round(size+(len-size)*rv), Math.round(size));
                icon.draw(p_canvas);
            }
        }
    }

    /**
     * Shows a bitmap scaled into xsize by ysize by drawMode. updateLayout computes a mapping
     * u=u0+x/uscale, and from it the visible source rect and its canvas rect, which draw and the
     * coordinate converters use. Call updateLayout again after changing the bitmap, mode, aspect
     * or size.
     */
    static public class Picture extends MControl {
        final private static String TAG="MatyiPicV";
        public float xsize,ysize;

        public Bitmap bitmap;
        Paint bitmapPaint;

        public static final int DRAW_MODE_FIT=1;
        public static final int DRAW_MODE_FILL=2;
        public static final int DRAW_MODE_STRETCH=3;
        public static final int DRAW_MODE_CUSTOMFIT=4;
            // customAspect is equivalent to DRAW_MODE_FIT
            //  except if not unit that changes.
        public float customAspect=1;

        /**
         * boundRect is in bitmap pixels and is used only in FILL mode, to keep that region fully
         * on screen.
         */
        int drawMode;
        Rect boundRect;
        public void setBitmap(Bitmap p_bitmap)
        {
            bitmap=p_bitmap;
        }

        public void setDrawMode(int p_drawMode, Rect p_boundRect)
        {
            drawMode=p_drawMode;
            boundRect=p_boundRect;
        }

        /**
         * Reused by every layout; u2x and the other converters read them.
         */
        Rect bitmapRect=new Rect();
        RectF canvasRectF=new RectF();
        Paint bgPaint;
        public void setBgColor(int p_color)
        {
            bgPaint.setColor(p_color);
        }

        /**
         * Grid breakpoints as fractions of the view used to warp the drawn bitmap; the grid rects
         * are created on first grid draw.
         */
        float[] gridRows=null,gridCols=null;
        Rect gridBitmapRect=null;
        RectF gridCanvasRectF=null;

        public Picture(MView p_view, DDMesh p_parent, String p_name)
        {
            super(p_view, p_parent, p_name);

            bgPaint=new Paint();
            bgPaint.setColor(Color.DKGRAY);
            setDrawMode(DRAW_MODE_FIT,null);
        }

        /**
         * Linear mapping from bitmap to canvas through the two rects, e.g. bitmapRect 0..100 shown
         * on canvas 0..200 maps u 30 to x 60; x2u and y2v run it backwards and truncate to int.
         */
        public float u2x(int p_u)
        {
            return ((p_u-bitmapRect.left) *
                (canvasRectF.right-canvasRectF.left)/(bitmapRect.right-bitmapRect.left)+canvasRectF.left);
        }

        public float v2y(int p_v)
        {
            return ((p_v-bitmapRect.top) *
                (canvasRectF.bottom-canvasRectF.top)/(bitmapRect.bottom-bitmapRect.top)+canvasRectF.top);
        }

        public int x2u(float p_u)
        {
            return (int)((p_u-canvasRectF.left) *
                (bitmapRect.right-bitmapRect.left)/(canvasRectF.right-canvasRectF.left)+bitmapRect.left);
        }

        public int y2v(float p_v)
        {
            return (int)((p_v-canvasRectF.top) *
                (bitmapRect.bottom-bitmapRect.top)/(canvasRectF.bottom-canvasRectF.top)+bitmapRect.top);
        }

        /**
         * Deltas scale only, without the offsets, e.g. a 10 px drag over a 2x zoom is 5 bitmap
         * pixels.
         */
        public float dx2du(float p_dx)
        {
            return p_dx * (bitmapRect.right-bitmapRect.left) / (canvasRectF.right-canvasRectF.left);
        }

        public float dy2dv(float p_dx)
        {
            return p_dx * (bitmapRect.bottom-bitmapRect.top) / (canvasRectF.bottom-canvasRectF.top);
        }

        /** P(u,v)=P0+P~(u-u0,v-v0) x,y = canvas-coords; u,v=bitmap-coords */
        private float layout_u0,layout_v0;
        /** P(u,v)=P0+P~(u-u0,v-v0) x,y = canvas-coords; u,v=bitmap-coords */
        private float layout_uscale, layout_vscale;
        /**
         * Without a bitmap a 30x20 placeholder size is used, so the scales stay finite.
         */
        private int layout_bmW;
        private int layout_bmH;

        public void updateLayout()
        {
            if(bitmap==null) {
                layout_bmW=30;
                layout_bmH=20;
            } else {
                layout_bmW=bitmap.getWidth();
                layout_bmH=bitmap.getHeight();
            }

            // FIT takes the smaller scale so the whole bitmap shows, centred. E.g. a 100x50 bitmap
            // in 200x200 gives scale 2, u0=0 and v0=(50-100)/2=-25, so 25 bitmap rows of empty
            // space, 50 px, sit above and below it.
            switch(drawMode) {
            case DRAW_MODE_FIT:
                layout_uscale=layout_vscale=Math.min(xsize/layout_bmW,ysize/layout_bmH);
                layout_u0=(layout_bmW-xsize/layout_uscale)/2f;
                layout_v0=(layout_bmH-ysize/layout_vscale)/2f;
                break;
            case DRAW_MODE_FILL:
                {
                    // FILL takes the larger scale and crops around the centre; a boundRect lowers
                    // the scale until that region fits, then u0/v0 are shifted so it stays on
                    // screen.
                    float scale=Math.max(xsize/layout_bmW,ysize/layout_bmH);
                    if(boundRect!=null) {
                        int boundW=boundRect.right-boundRect.left;
                        int boundH=boundRect.bottom-boundRect.top;
                        if(xsize<(boundW)*scale) scale=xsize/boundW;
                        if(ysize<(boundH)*scale) scale=ysize/boundH;
                    }
                    layout_uscale=layout_vscale=scale;
                    layout_u0=(layout_bmW-xsize/layout_uscale)/2f;
                    layout_v0=(layout_bmH-ysize/layout_vscale)/2f;
                    if(boundRect!=null) {
                        if(layout_u0>boundRect.left) {
                            layout_u0=boundRect.left;
                        } else if(layout_u0+xsize/layout_uscale<(boundRect.right)) {
                            layout_u0=boundRect.right-xsize/layout_uscale;
                        }
                        if(layout_v0>boundRect.top) {
                            layout_v0=boundRect.top;
                        } else if(layout_v0+ysize/layout_vscale<(boundRect.bottom)) {
                            layout_v0=boundRect.bottom-ysize/layout_vscale;
                        }
                    }
                }
                break;
            // STRETCH scales each axis separately, with no crop and no centring.
            case DRAW_MODE_STRETCH:
                layout_uscale=xsize/layout_bmW;
                layout_vscale=ysize/layout_bmH;
                layout_u0=0;
                layout_v0=0;
                break;
            case DRAW_MODE_CUSTOMFIT:
                {
                    // CUSTOMFIT widens the bitmap when customAspect is above 1, or heightens it
                    // otherwise (0.5 doubles the height), fits the result, then reapplies the
                    // aspect to one scale; the image is anchored top-left rather than centred.
                    float cw=layout_bmW, ch=layout_bmH;
                    if(customAspect>1) cw*=customAspect;
                    else ch/=customAspect;
                    layout_uscale=layout_vscale=Math.min(xsize/cw,ysize/ch);
                    if(customAspect>1) layout_uscale*=customAspect;
                    else layout_vscale/=customAspect;
                    layout_u0=0;
                    layout_v0=0;
                }
                break;
            default:
                throw new RuntimeException("MControl.Picture.updateLayout("+drawMode+") invalid drawMode.");
            }

            updateRects(bitmapRect, canvasRectF, 0,0, xsize,ysize);
        }

        /**
         * Turns a canvas span into a bitmap source rect and canvas destination rect, clipped to
         * the bitmap. With the FIT example, y 0..200 gives v1=-25, so source top 0 and canvas top
         * 50; v2=75 exceeds 50, so source bottom 50 and canvas bottom 2*(50+25)=150.
         */
        private void updateRects(Rect p_bitmapRect, RectF p_canvasRectF,
            float p_x1, float p_y1, float p_x2, float p_y2)
        {
            float u1=layout_u0+p_x1/layout_uscale;
            if(u1>0) {
                p_bitmapRect.left=(int)u1;
                p_canvasRectF.left=p_x1;
            } else {
                p_bitmapRect.left=0;
                p_canvasRectF.left=-u1*layout_uscale;
            }
                
            float v1=layout_v0+p_y1/layout_vscale;
            if(v1>0) {
                p_bitmapRect.top=(int)v1;
                p_canvasRectF.top=p_y1;
            } else {
                p_bitmapRect.top=0;
                p_canvasRectF.top=-v1*layout_vscale;
            }

            float u2=layout_u0+p_x2/layout_uscale;
            if(u2<=layout_bmW) {
                p_bitmapRect.right=(int)u2;
                p_canvasRectF.right=p_x2;
            } else {
                p_bitmapRect.right=layout_bmW;
                p_canvasRectF.right=layout_uscale*(layout_bmW-layout_u0);
            }

            float v2=layout_v0+p_y2/layout_vscale;
            if(v2<=layout_bmH) {
                p_bitmapRect.bottom=(int)v2;
                p_canvasRectF.bottom=p_y2;
            } else {
                p_bitmapRect.bottom=layout_bmH;
                p_canvasRectF.bottom=layout_vscale*(layout_bmH-layout_v0);
            }
        }

        /**
         * Both arrays are needed to grid; each needs at least two entries to form a cell.
         */
        public void setGrid(float[] p_rows, float[] p_cols)
        {
            gridRows=p_rows;
            gridCols=p_cols;
        }

        /**
         * Without a grid, the visible rect is drawn once. With a grid, the view is split into
         * equal cells and each interior cell edge is scaled from its even fraction to its grid
         * value; e.g. cols {0,0.3,1} at xsize 200 move cell 0's right edge from 100 to
         * 100*0.3/0.5=60, which holds while that edge isn't clipped.
         */
        public void draw(Canvas p_canvas, float p_zpos) {
            // offscreen-bitmap
            if(bitmap!=null) {
                if(gridRows==null || gridCols==null) {
                    p_canvas.drawBitmap(bitmap, bitmapRect, canvasRectF, bitmapPaint);
                } else {
                    if(gridBitmapRect==null) {
                        gridBitmapRect=new Rect();
                    }
                    if(gridCanvasRectF==null) {
                        gridCanvasRectF=new RectF();
                    }
                    int rN=gridRows.length-1;
                    int cN=gridCols.length-1;
                    for(int r=0;r<rN;++r) {
                        float r0=(float)(r)/rN;
                        float r1=(float)(r+1)/rN;
                        float rG0=gridRows[r];
                        float rG1=gridRows[r+1];
                        for(int c=0;c<cN;++c) {
                            float c0=(float)(c)/cN;
                            float c1=(float)(c+1)/cN;
                            float cG0=gridCols[c];
                            float cG1=gridCols[c+1];

                            updateRects(gridBitmapRect, gridCanvasRectF,
                                xsize*c0, ysize*r0, xsize*c1, ysize*r1);
                            // Adjust
                            if(c0>0) gridCanvasRectF.left *= cG0/c0;
                            if(c1<1) gridCanvasRectF.right *= cG1/c1;
                            if(r0>0) gridCanvasRectF.top *= rG0/r0;
                            if(r1<1) gridCanvasRectF.bottom *= rG1/r1;

                            p_canvas.drawBitmap(bitmap, gridBitmapRect, gridCanvasRectF, bitmapPaint);
                        }
                    }
                }
            }

            // fill background
            {
                // The margins around canvasRectF left uncovered by the bitmap are painted after
                // it, unless the background colour is fully transparent.
                if(bgPaint.getColor()!=Color.TRANSPARENT) {
                    if(canvasRectF.left>0) {
                        p_canvas.drawRect(xpos, canvasRectF.top, canvasRectF.left, canvasRectF.bottom, bgPaint);
                    }
                    if(canvasRectF.right<xsize) {
                        p_canvas.drawRect(canvasRectF.right, canvasRectF.top, xsize+xpos, canvasRectF.bottom, bgPaint);
                    }
                    if(canvasRectF.top>0) {
                        p_canvas.drawRect(xpos, ypos, xsize+xpos, canvasRectF.top, bgPaint);
                    }
                    if(canvasRectF.bottom<ysize) {
                        p_canvas.drawRect(xpos, canvasRectF.bottom, xsize+xpos, ysize+ypos, bgPaint);
                    }
                }
            }
        }

        public float getAlpha()
        {
            // A null paint means fully opaque.
            return bitmapPaint==null ? 1 : bitmapPaint.getAlpha()/255f;
        }

        /**
         * Exactly 1 drops the paint so drawing uses default settings; other values are truncated,
         * e.g. 0.5 gives alpha 127.
         */
        public void setAlpha(float value)
        {
            if(value==1) {
                bitmapPaint=null;
            } else {
                if(bitmapPaint==null) {
                    bitmapPaint=new Paint();
                }
                bitmapPaint.setAlpha((int)(value*255));
            }
        }
    }


}
