/*
 * Tracks up to two captured pointers across a stream of MTouchEvent objects, with one slot for a
 * lone touch and two slots for a two-finger gesture. Each event goes to the outer handleTouch,
 * which passes it to the slots' own handleTouch. A slot captures a down inside the caller's area
 * and follows that pointer until its up, its cancel or its disappearance. When a second finger
 * lands while the lone slot holds one, the lone slot's state moves into touchA and the lone slot
 * is cancelled. The getters read per-event flags and positions that hold only until the next event
 * is handled.
 */
package eu.cyvevan.matyibase;

public final class MSingleToucher {

    /**
     * Static, yet set by each constructor, so the last MSingleToucher built supplies the log tag
     * for every MSingleTouch.
     */
    static String TAG;


    /**
     * The three slots are created once and reused for every gesture; handleTouch only swaps touchA
     * and touchB, never replaces them.
     */
    public MSingleToucher(String p_TAG) {
        TAG = p_TAG;

        singleTouch = new MSingleTouch();
        touchA = new MSingleTouch();
        touchB = new MSingleTouch();
    }

    /**
     * Internal sampling routine
     * @param p_touch Touch event to be sampled
     */
    protected void sampleTouchEvent(MTouchEvent p_touch) {

        Boolean userReport;

        boolean insideAction = false;

        if (p_touch.hasAction()) {
            float x = p_touch.getActionX();
            float y = p_touch.getActionY();
            // An action counts as inside only when it lies strictly within radius 10 of the local
            // origin: an action at (6, 8) gives 36 + 64 = 100, which is outside.
            insideAction = x * x + y * y < 100;
        }

        // the boolean is autoboxed into handleTouch's Boolean parameter
        userReport = handleTouch(p_touch, insideAction);
        if (userReport) {
            getSingleTouch();
            isMT();
        }
    }

    //############################# multitouch support ############################

    public final static class MSingleTouch {

        /**
         * Only the per-event flags are set here; pointer_pid starts at -1, meaning nothing
         * captured, and positions and times start at -1 from their initializers.
         */
        public MSingleTouch() {
            resetTouch();
        }

        /**
         * True while a pointer is captured, and also during the one event that released or
         * cancelled it, so callers still get the slot and can read newRelease or newCancel.
         */
        public Boolean isActive() {
            if ((pointer_pid == -1) && (!newRelease) && (!newCancel)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Copies every field, user data included; pointer is copied as a reference, so both slots
         * then read the same MatyiPointer.
         */
        public void copyFrom(MSingleTouch p_src) {

            this.pointer = p_src.pointer;

            this.pointer_pid = p_src.pointer_pid;
            this.touchX      = p_src.touchX;
            this.touchY      = p_src.touchY;
            this.lastX       = p_src.lastX;
            this.lastY       = p_src.lastY;
            this.x           = p_src.x;
            this.y           = p_src.y;

            this.touchEventTime = p_src.touchEventTime;
            this.lastEventTime  = p_src.lastEventTime;
            this.eventTime      = p_src.eventTime;

            this.newTouch   = p_src.newTouch;
            this.newRelease = p_src.newRelease;
            this.newCancel  = p_src.newCancel;
            this.newDrag    = p_src.newDrag;
            this.isDrag     = p_src.isDrag;


            this.userX = p_src.userX;
            this.userY = p_src.userY;
            this.userR = p_src.userR;
            this.userA = p_src.userA;
            this.userB = p_src.userB;
            this.userV = p_src.userV;
            this.userI = p_src.userI;
            this.userJ = p_src.userJ;
            this.userN = p_src.userN;

        }

        public void cancel() {
            pointer     = null;
            pointer_pid = -1;
            resetTouch();
            // Set after resetTouch, which would clear it; the flag keeps isActive true for the
            // current event.
            newCancel = true;
        }

        /**
         * Clears only the one-event flags; isDrag, positions and times are left for the next
         * handleTouch to update.
         */
        public void resetTouch() {
            newTouch = false;
            newRelease = false;
            newCancel = false;
            newDrag = false;

        }

        /**
         * Returns false only when no pointer is captured and this event does not start a capture;
         * a captured slot reports true on every event, moves included.
         */
        public boolean handleTouch(MTouchEvent p_touch, boolean p_isInside) {

            float dx, dy;
            double dd;

            boolean userEvent = true;

            // Clearing first makes each new* flag last for exactly one event.
            resetTouch();


            if (pointer_pid != -1) {  // we have a captured pointer

                // track last activity for this pointer
                pointer = p_touch.pointers[pointer_pid];
                // parseEvent marks every pointer id missing from the event as invalid, so a
                // pointer that vanished without an up ends the capture as a cancel.
                if (!pointer.valid) {
                    MT.e(TAG, "handleTouch() pointer_pid:" + pointer_pid + " is no longer valid.");
                    pointer_pid = -1;
                    newCancel   = true;

                } else {
                    // locational
                    lastX = x;
                    lastY = y;
                    lastEventTime = eventTime;
                    // lastX, lastY and lastEventTime took the previous values just above, before x
                    // and y are overwritten here.
                    x = pointer.getX();
                    y = pointer.getY();

                    // Once isDrag turns true it stays true for the rest of the capture, so newDrag
                    // is raised only on the event that crossed the threshold.
                    if (!isDrag)  {  // locational drag detection
                        dx = x - touchX;
                        dy = y - touchY;
                        dd = Math.sqrt((dx * dx) + (dy * dy));
                        // Measured from the touch-down point, not the previous event: down at (10,
                        // 10) and now at (12, 13) gives sqrt(4 + 9), about 3.61, which is over 3
                        // and so a drag.
                        isDrag = (dd > DRAG_THRESHOLD);
                        newDrag = isDrag;
                    }


                    eventTime = p_touch.eventTime;

                    // Only the action of this slot's own pointer can end the capture; actions of
                    // other pointers leave it running.
                    if ((pointer_pid == p_touch.actionPid)) { //...and any action

                        if (p_touch.isUp) {
                            pointer_pid = -1;
                            newRelease = true;
                            // The up is consumed on the shared event object, so code reading
                            // p_touch after this slot sees isUp false.
                            p_touch.isUp = false;
                        }
                        else if (p_touch.isCancel) {
                            pointer_pid = -1;
                            newCancel = true;
                            p_touch.isUp = false;
                        }

                        else if (p_touch.isDown) {  // my pointer action..
                            // A down for the pointer id this slot already holds is only logged;
                            // the capture and the event's down flag stay as they are.
                            MT.e(TAG, "handleTouch() pointer already captured, pointer_pid:" + pointer_pid + " actionPid:" + p_touch.actionPid + (p_touch.isUp ? " UP" : "") + (p_touch.isDown ? " DOWN" : "") + (p_touch.isCancel ? " CANC" : "") + " valid:" + pointer.valid);
                        }
                    }
                }
            }

            else { // no captured pointer, maybe new one

                // A down outside the area is ignored, and an up or move with nothing captured
                // reports false.
                if ((p_touch.isDown) && (p_isInside)) {

                    pointer_pid = p_touch.actionPid;
                    // Consuming the down matters to the outer handleTouch, which passes the same
                    // event to singleTouch and then touchB; clearing isDown keeps the second slot
                    // from capturing the same pointer.
                    p_touch.isDown = false;
                    pointer = p_touch.pointers[p_touch.actionPid];    // we had a new-capture pointer
                    // All three position pairs start at the down point, so the first tracked event
                    // steps from here and the drag test measures from here.
                    lastX = x = touchX = pointer.getX();
                    lastY = y = touchY = pointer.getY();
                    lastEventTime = eventTime = touchEventTime = p_touch.eventTime;
                    newTouch = true;
                    isDrag = false;

                } else {
                    userEvent = false;
                }
            }

            return userEvent;
        }



        public String dump() {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("Pointer:" + (pointer == null ? "null" : pointer.dump()));
            sb.append(" PID:" + pointer_pid);
            sb.append(" touch:" + touchX);
            sb.append("/" + touchY);
            sb.append(" last:" + lastX);
            sb.append("/" + lastY);
            sb.append(" X:" + x);
            sb.append(" Y:" + y);
            sb.append(" touchET:" + touchEventTime);
            sb.append(" lastET:" + lastEventTime);
            sb.append(" eventTime:" + eventTime);
            sb.append(newTouch ? " newTouch" : "");
            sb.append(newRelease ? " newRelease" : "");
            sb.append(newCancel ? " newCancel" : "");
            sb.append(newDrag ? " newDrag" : "");
            sb.append(isDrag ? " isDrag" : "");
            sb.append(" USER-X:" + userX);
            sb.append(" Y:" + userY);
            sb.append(" R:" + userR);
            sb.append(" A:" + userA);
            sb.append(" B:" + userB);
            sb.append(" V:" + userV);
            sb.append(" I:" + userI);
            sb.append(" J:" + userJ);
            sb.append(" N:" + userN);
            return sb.toString();
        }



        private MTouchEvent.MatyiPointer pointer         = null;

        // captured pointer data
        public int pointer_pid                           = -1;  // pointer id index into MTouchEvent.pointers[]

        /**
         * Position of the down that started the capture; -1 before any capture.
         */
        public float touchX                              = -1;  // on newTouch()
        public float touchY                              = -1;

        public float lastX                               = -1;  // on newTouch() = X, then on valid events
        public float lastY                               = -1;

        public float x                                   = -1;  // last event
        public float y                                   = -1;

        public long touchEventTime                       = -1;
        public long lastEventTime                        = -1;
        public long eventTime                            = -1;

        // events and states
        public boolean newTouch;
        public boolean newRelease;
        public boolean newCancel;
        public boolean newDrag;
        public boolean isDrag;

        /**
         * Compared against positions from MatyiPointer, which are in the localized coordinate
         * space.
         */
        static final float DRAG_THRESHOLD = 3;

        // free user data
        public float userX, userY, userR, userA, userB, userV;

        /**
         * Only copied by copyFrom and printed by dump here; callers may store anything in them.
         */
        public int userI, userJ, userN;

    }

    // touch slots

    MSingleTouch singleTouch;

    MSingleTouch touchA;
    MSingleTouch touchB;

    /**
     * p_isInside is unboxed when passed on to the slots, so null throws a NullPointerException.
     * The non-short-circuit |= makes every listed slot see the event even after one returned true.
     */
    public boolean handleTouch(MTouchEvent p_touch, Boolean p_isInside) {
        boolean res = false;

        // While neither multitouch slot holds a pointer, events go to singleTouch, with touchB
        // taking any down that singleTouch left unconsumed.
        if ((touchA.pointer_pid == -1) && (touchB.pointer_pid == -1)) {
            //  first touch or no touched pointers anymore
            res |= singleTouch.handleTouch(p_touch, p_isInside);
            res |= touchB.handleTouch(p_touch, p_isInside);

            // When singleTouch already holds a pointer, a down it does not consume is a second
            // finger, which touchB has just captured.
            if (touchB.newTouch) {

                // The first finger's history moves to touchA, so touchA and touchB now hold the
                // two pointers, and singleTouch reports newCancel for this event.
                touchA.copyFrom(singleTouch);
                singleTouch.cancel();

            } else {
                // Clears flags touchA may still carry from the event in which the last multitouch
                // pointer was released.
                touchA.resetTouch();
            }

        } else {

            // Keeps touchA as the slot with a pointer: when only touchB's pointer remains, the two
            // slots trade places.
            if (touchA.pointer_pid == -1) {  // simulate stack swapping
                MSingleTouch tmp = touchA;
                touchA = touchB;
                touchB = tmp;
            }

            // Clears the newCancel that cancel() left on the hand-over event, so singleTouch goes
            // inactive until both multitouch slots are free.
            singleTouch.resetTouch();
            res |= touchA.handleTouch(p_touch, p_isInside);
            res |= touchB.handleTouch(p_touch, p_isInside);
        }

        return res;
    }



    public MSingleTouch getSingleTouch() {
        return singleTouch.isActive() ? singleTouch : null;
    }

    public MSingleTouch getMTFirstTouch() {
        return touchA.isActive() ? touchA : null;
    }

    public MSingleTouch getMTLastTouch() {

        // Prefers touchB and falls back to touchA.
        return touchB.isActive() ? touchB : touchA.isActive() ? touchA : null;
    }

    public MSingleTouch getNewTouch() {
        // Checked in the order singleTouch, touchA, touchB; returns the first slot whose capture
        // began on this event.
        return singleTouch.newTouch ? singleTouch : touchA.newTouch ? touchA : touchB.newTouch ? touchB : null;

    }

    public Boolean isMT() {
        // True while both slots have a pointer or one has just been released, so the event that
        // ends the gesture still counts as two-finger.
        return (((touchA.pointer_pid != -1) || (touchA.newRelease)) && ((touchB.pointer_pid != -1) || (touchB.newRelease)));
    }

    public Boolean isCaptured() {
        Boolean res =
                (singleTouch.pointer_pid != -1) ||
                        (touchA.pointer_pid != -1) ||
                        (touchB.pointer_pid != -1);
        return res;
    }


    public Boolean isST() {
        // Same rule for the lone slot: captured, or released on this event.
        return ((singleTouch.pointer_pid != -1) || (singleTouch.newRelease));
    }



    public Boolean isMTNewTouch() {
        return (touchA.newTouch || touchB.newTouch);
    }



    public float getMTMedianX() {
        // Midpoint of the current positions: A at (0, 0) and B at (4, 2) gives (2, 1).
        return (touchA.x + touchB.x) / 2;
    }

    public float getMTMedianY() {
        return (touchA.y + touchB.y) / 2;
    }

    public float getMTMinX() { return Math.min(touchA.x, touchB.x); }

    public float getMTMinY() { return Math.min(touchA.y, touchB.y); }

    public float getMTMaxX() { return Math.max(touchA.x, touchB.x); }

    public float getMTMaxY() { return Math.max(touchA.y, touchB.y); }

    /**
     * Distance between the two down points; downs at (0, 0) and (3, 4) give 5. After the
     * hand-over, touchA's down point is the first finger's down, copied from singleTouch.
     */
    public float getMTTouchDistance() {
        float touchDX = touchB.touchX - touchA.touchX;
        float touchDY = touchB.touchY - touchA.touchY;
        return (float) Math.sqrt((touchDX * touchDX) + (touchDY * touchDY));
    }

    /**
     * Distance of the current positions; getMTLastDistance gives the same for the previous event,
     * so the pair shows how the spread changed in one event.
     */
    public float getMTDistance() {
        float nowDX = touchB.x - touchA.x;
        float nowDY = touchB.y - touchA.y;
        return (float) Math.sqrt((nowDX * nowDX) + (nowDY * nowDY));
    }

    public float getMTLastDistance() {
        float lastDX = touchB.lastX - touchA.lastX;
        float lastDY = touchB.lastY - touchA.lastY;
        return (float) Math.sqrt((lastDX * lastDX) + (lastDY * lastDY));
    }


    public String dump() {
        return "singleTouch:" + singleTouch.dump() +
               "\nA:" + touchA.dump() +
               "\nB:" + touchB.dump();

    }
}
