/*
 * Turns an Android MotionEvent into a reusable record of its action (up, down or cancel, with the
 * pointer id) and the positions of pointer ids 0 to 3. It also holds a stack of transform matrices
 * that callers build with upsideDown, translate, rotate and scale, nesting with save and restore;
 * each call appends the inverse of the matching drawing transform, so screen points map into the
 * current local space. MatyiPointer keeps raw screen coordinates and remaps them lazily whenever
 * contextSeq changed since its last read. parseEvent needs the stack back at depth 0 and resets
 * the base matrix.
 */
package eu.cyvevan.matyibase;

import android.graphics.Matrix;
import android.view.MotionEvent;

public final class MTouchEvent {

    public boolean isUp;
    public boolean isDown;
    public boolean isCancel;
    public long eventTime;
    public int actionPid;  //  -1 if not isDown/isUp/isCancel
    private int actionCode;
    final static String TAG = "MatyiTouch";
    /**
     * Levels 0 to 15 are usable; a save at level 15 indexes past contextStack and throws
     * ArrayIndexOutOfBoundsException.
     */
    final static int MAX_CONTEXT_DEPTH = 16;

    public boolean hasDown() {
        return isDown;
    }

    //############################ implementation #############################
    final static int MAX_POINTERS = 4;

    public MTouchEvent() {
        // Pointer ids 0 to 3 get a slot each; parseEvent drops higher ids.
        pointers = new MatyiPointer[MAX_POINTERS];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MatyiPointer(this);
        }

        // static buffers for context stack
        contextPtr = 0;
        // All buffers are allocated up front and reused, so save copies into the next buffer
        // instead of allocating.
        contextStack = new ContextBuffer[MAX_CONTEXT_DEPTH];
        for (int i = 0; i < contextStack.length; i++) {
            contextStack[i] = new ContextBuffer();
        }
        contextStack[contextPtr].reset();
    }

    /**
     * Save current coordinate space
     */
    public void save(String p_name) {

        // The child level starts from the parent's matrix but unlocked, since copy clears lck.
        contextStack[contextPtr + 1].copy(contextStack[contextPtr]);
        contextPtr++;
        // Bumping contextSeq makes every pointer remap on its next read.
        contextSeq++;
    }

    public void restore(String p_name) {

        // The popped buffer is left as it is until the next save overwrites it; the parent's
        // matrix and lock apply again.
        contextPtr--;
        contextSeq++;
    }


    public String dump() {

        StringBuilder sb = new StringBuilder();
        sb.append("MTouchEvent[");

        sb.append("actionCode:" + actionCode +
                  " actionPid:" + actionPid +
                  " eventTime:" + eventTime +
                  " isUp:" + isUp +
                  " isDown:" + isDown +
                  " isCancel:" + isCancel);

        for (int i = 0; i < pointers.length; i++) { sb.append("\n  " + ((pointers[i] == null) ? "pointer:null" : pointers[i].dump())); }

        return sb.toString();
    }


    public static void dumpEvent(String p_TAG, MotionEvent p_event) {


        String[] names = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
        StringBuilder sb = new StringBuilder();
        int action = p_event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" + names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid " + (action >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < p_event.getPointerCount(); i++) {
            sb.append("#" + i);
            sb.append("(pid " + p_event.getPointerId(i));
            sb.append(")=" + (int)p_event.getX(i));
            sb.append("," + (int)p_event.getY(i));
            if (i + 1 < p_event.getPointerCount()) { sb.append(";"); }
        }
        sb.append("]");
        MT.d(p_TAG, sb.toString());
    }

    public boolean hasAction() {
        return actionPid != -1;
    }


    public float getActionX() {
        // Returns 0 when there is no action, so hasAction is what tells that apart from a real 0.
        return (actionPid == -1) ? 0 : pointers[actionPid].getX();
    }

    public float getActionY() {
        return (actionPid == -1) ? 0 : pointers[actionPid].getY();
    }

    public void parseEvent(MotionEvent p_event) {
        parseEvent(p_event, -1, -1);
    }

    private void parseEvent(MotionEvent p_event, int p_surfaceWidth, int p_surfaceHeight) {
        float x, y;
        int action = p_event.getAction();
        int pointerCount = p_event.getPointerCount();


        // The mask removes the pointer index bits that ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // carry.
        actionCode = action & MotionEvent.ACTION_MASK;
        eventTime = p_event.getEventTime();


        // POINTER_UP and POINTER_DOWN count as up and down, so later fingers are reported like the
        // first.
        isUp = (actionCode == MotionEvent.ACTION_UP) ||
                (actionCode == MotionEvent.ACTION_POINTER_UP);

        isDown = (actionCode == MotionEvent.ACTION_DOWN) ||
                (actionCode == MotionEvent.ACTION_POINTER_DOWN);

        isCancel = actionCode == MotionEvent.ACTION_CANCEL;

        if (!(isUp || isDown || isCancel)) {
            actionPid = -1;
        } else {
            if (pointerCount > 1) {
                // For a multi-pointer action, the index bits give the pointer whose id is taken.
                actionPid = p_event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            } else {
                // With a single pointer the action can only concern index 0.
                actionPid = p_event.getPointerId(0);
            }

            // An id beyond the pointers array drops the action, so no slot can capture that
            // finger.
            if (actionPid >= MAX_POINTERS) {
                MT.d(TAG, "parseEvent() actionPid:" + actionPid + " is over maximum:" + MAX_POINTERS);
                actionPid = -1;
            }
        }


        // Every pointer starts invalid, so an id missing from this event reads as gone.
        for (int i = 0; i < MAX_POINTERS; i++) { pointers[i].valid = false; }
        int pid;

        for (int i = 0; i < pointerCount; i++) {
            pid = p_event.getPointerId(i);
            if (pid < MAX_POINTERS) {
                x = p_event.getX(i);
                y = p_event.getY(i);
                // setXY also clears the pointer's cached local position, which is needed because
                // the reset below leaves contextSeq unchanged.
                pointers[pid].setXY(x, y);
                pointers[pid].valid = true;
            }
        }

        // context after event parsed must be zero
        if (contextPtr != 0) throw new RuntimeException("MTouchEvent.Parse() contextPtr:" + contextPtr + " <> 0 !");

        // The base matrix goes back to identity and unlocked, so transforms applied for the
        // previous event do not carry over.
        contextStack[contextPtr].reset();
    }

    public void upsideDown(int p_height) {
        /*
         * Make android touch event compatible to OpenGL rendering
         */
        if (contextStack[contextPtr].lck) {
            throw new RuntimeException("MTouchEvent transform on locked context. contextPtr:" + contextPtr);
        }
        // Together these map y to height minus y: with height 800, y = 100 becomes 700.
        contextStack[contextPtr].trafo.postScale(1, -1);
        contextStack[contextPtr].trafo.postTranslate(0, p_height);
        contextSeq++;
    }

    public void lockContext() {
        /*
         * Lock the current context against further transforms.
         */
        if (contextStack[contextPtr].lck) {
            throw new RuntimeException("MTouchEvent transform on locked context. contextPtr:" + contextPtr);
        }

        // Every transform call on this level now throws; a save still yields an unlocked child,
        // and parseEvent clears the base's lock.
        contextStack[contextPtr].lck = true;

    }

    /**
     * rotate global coordinate system around a pivot
     */
    public void rotate(float p_degrees, float p_pivotX, float p_pivotY) {

        if (contextStack[contextPtr].lck) {
            throw new RuntimeException("MTouchEvent transform on locked context. contextPtr:" + contextPtr);
        }

        // The angle is negated, giving the inverse of a drawing rotation about the same pivot.
        contextStack[contextPtr].trafo.postRotate(-p_degrees, p_pivotX, p_pivotY);
        contextSeq++;

    }



    public void translate(float p_x, float p_y) {

        if (contextStack[contextPtr].lck) {
            throw new RuntimeException("MTouchEvent transform on locked context. contextPtr:" + contextPtr);
        }

        // Negated offsets undo the drawing translation: after translate(100, 50) the screen point
        // (130, 70) maps to (30, 20). Post-concatenation applies each step after the earlier ones,
        // undoing the drawing calls in the order they were made.
        contextStack[contextPtr].trafo.postTranslate(-p_x, -p_y);
        contextSeq++;
    }

    public void scale(float p_xScale, float p_yScale) {

        if (contextStack[contextPtr].lck) {
            throw new RuntimeException("MTouchEvent transform on locked context. contextPtr:" + contextPtr);
        }

        // Divided by the scale factor, the inverse of the drawing call's scale.
        contextStack[contextPtr].trafo.postScale(1 / p_xScale, 1 / p_yScale);
        // With scale(2, 2) a screen x of 200 maps to 100.
        contextSeq++;

    }

    /**
     * Indexed by pointer id, not by the MotionEvent's pointer index.
     */
    public MatyiPointer[] pointers;

    ContextBuffer[] contextStack;
    /**
     * Current stack level; 0 is the base that parseEvent resets.
     */
    int contextPtr = 0;
    /**
     * Changed by every save, restore and transform; each pointer compares it with its own copy to
     * know when to remap.
     */
    int contextSeq = 0;

    public final static boolean logTouch = false;


    final class ContextBuffer {

        /**
         * When set, every transform call on this level throws.
         */
        public boolean lck;
        public Matrix trafo;

        ContextBuffer() {
            trafo = new Matrix();
        }

        public void reset() {
            trafo.reset();
            lck = false;
        }

        public void copy(ContextBuffer p_buff) {
            trafo.set(p_buff.trafo);
            // The copy is unlocked whatever the source's lock.
            lck = false;
        }

    }


    public final static class MatyiPointer {

        /**
         * Set by parseEvent for each id present in the latest event.
         */
        public boolean valid;

        public MatyiPointer(MTouchEvent p_touchEvent) {
            localXY = new float[2];
            // -1 marks the cache as stale, because contextSeq starts at 0 and is only ever
            // incremented.
            localContextSeq = -1;
            touchEvent = p_touchEvent;
        }

        public boolean setXY(float p_x, float p_y) {
            /*
             * Store raw screen coordinates and invalidate the localized cache.
             * Returns true if the coordinates changed.
             */

            localContextSeq = -1;
            boolean changed = false;
            if ((veryPrivateGlobalX != p_x) || (veryPrivateGlobalY != p_y)) {
                veryPrivateGlobalX = p_x;
                veryPrivateGlobalY = p_y;
                changed = true;
            }
            return changed;
        }


        private void localize() {
            localXY[0] = veryPrivateGlobalX;
            localXY[1] = veryPrivateGlobalY;
            // mapPoints works in place, turning localXY from screen into local coordinates.
            touchEvent.contextStack[touchEvent.contextPtr].trafo.mapPoints(localXY);
            localContextSeq = touchEvent.contextSeq;
        }

        public float getX() {
            // Remaps only after a transform, save or restore since the last read, or after setXY
            // cleared the cache.
            if (localContextSeq != touchEvent.contextSeq) { localize(); }
            return localXY[0];
        }

        public float getY() {
            if (localContextSeq != touchEvent.contextSeq) { localize(); }
            return localXY[1];
        }

        private float veryPrivateGlobalX;
        private float veryPrivateGlobalY;
        private float[] localXY;
        private int localContextSeq;
        private MTouchEvent touchEvent;

        public String dump() {
            // Reading X and Y here may remap and refresh the cache.
            return "MPtr(valid:" + valid + " GX:" + veryPrivateGlobalX + " GY:" + veryPrivateGlobalY + " X:" + getX() + " Y:" + getY() + ")";
        }
    }



}
