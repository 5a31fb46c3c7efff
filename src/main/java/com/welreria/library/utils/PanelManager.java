/*
 * Lets a panel view be dragged downward by touch, hidden by a fast release or a long enough drag,
 * and hidden or shown again by tapping separate activator views. Every registered view routes its
 * touches to onTouch, which dispatches down, move and up events on the panel to handlers that
 * animate its Y and, on release, either slide it away or snap it back. The first global layout
 * records the panel's resting position and height, then hides it; showPanel does nothing until
 * that has happened, and the hide and restore targets are computed from those recorded values. The
 * hide listener is called after the hide animation's duration, the show listener before the show
 * animation starts.
 */
package com.welreria.library.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class PanelManager implements View.OnTouchListener {

    public interface PanelManagerShowListener {
        void onShow();
    }

    public interface PanelManagerHideListener {
        void onHide();
    }

    public enum eScrollDetection {
        VERTICAL,
        HORIZONTAL
    }

    private static String TAG = "SwipeGestureDetector";

    //region Class variables

    /* Vertical speed to detect hide by finger moving */
    private float VERTICAL_SPEED_TO_HIDE = 5.0f;

    /**
     * Divisor for the panel height: with a 600 px panel, mVerticalMovementToHide becomes 200, so a
     * drag must pass 400 px below the resting Y to hide.
     */
    private int VERTICAL_MOVEMENT_TO_HIDE = 3;

    /**
     * Duration in milliseconds of the snap back to the resting position after a release that does
     * not hide.
     */
    private int RESTORE_PANEL_POSITION_DELAY = 500;

    /**
     * Duration in milliseconds of the hide slide; hidePanel returns it so the hide listener can be
     * delayed by the same amount.
     */
    private int HIDE_PANEL_DELAY = 300;

    /**
     * Duration in milliseconds of the show slide started by a show activator.
     */
    private int SHOW_PANEL_DELAY = 400;

    /**
     * When false, onPanelTouchUp skips the speed test, so only the drag distance can hide the
     * panel.
     */
    private boolean ENABLE_HIDE_BY_SPEED = true;

    /**
     * When false, move events never set mMotionHideByFingerPositionFired, so only a fast release
     * can hide the panel.
     */
    private boolean ENABLE_HIDE_BY_FINGER_POSITION = true;

    /* View informed by user */
    private View mView;

    /**
     * Resting position captured at the first layout; drag offsets, restores and the hide target
     * are all measured from it, and it stays 0 until then.
     */
    private float mInitialPositionX;

    private float mInitialPositionY;

    /* Pixels to detect hide by finger moving */
    private int mVerticalMovementToHide = 50;

    /* Touch distance from view X origin */
    private float mDX;

    /* Touch distance from view Y origin */
    private float mDY;

    /**
     * Set to VERTICAL by the constructor and not changed here; a move event only moves the panel
     * in the VERTICAL case.
     */
    private eScrollDetection mScrollDetection;

    /**
     * Copy of the last down event, kept because the framework reuses the original; its raw
     * coordinates are the start point for the release speed.
     */
    private MotionEvent mTouchDownMotionEvent;

    private DateTime mTouchDownTimer;

    private DateTime mTouchUpTimer;

    /**
     * Panel height from the first layout; it is both the hide distance and the base of the drag
     * threshold.
     */
    private int mViewHeight;

    /* Listener to notify show according to user configuration */
    private PanelManagerShowListener mShowListener;

    private PanelManagerHideListener mHideListener;

    /* Views that show the panel when touched. */
    private ArrayList<View> mPanelShowViews;

    /* Views that hide the panel when touched. */
    private ArrayList<View> mPanelHideViews;

    /**
     * Set on each move from how far the panel is dragged and cleared on each down; the release
     * hides the panel when it is true.
     */
    private boolean mMotionHideByFingerPositionFired;

    //endregion

    //region Constructor
    /**
     * Custom gesture detector constructor
     *
     * @param viewToDetectGestures panel view
     */
    public PanelManager(View viewToDetectGestures, List<View> viewsToClickToShow, List<View> viewsToClickToHide, PanelManagerShowListener showListener, PanelManagerHideListener hideListener) {
        mScrollDetection = eScrollDetection.VERTICAL;

        mShowListener = showListener;
        mHideListener = hideListener;

        // The activator lists are copies, so later changes to the caller's lists have no effect;
        // addShowActivator and addHideActivator add views afterwards.
        mPanelShowViews = new ArrayList<>();
        if (viewsToClickToShow != null)
            mPanelShowViews.addAll(viewsToClickToShow);

        mPanelHideViews = new ArrayList<>();
        if (viewsToClickToHide != null)
            mPanelHideViews.addAll(viewsToClickToHide);

        mView = viewToDetectGestures;
        // Replaces any touch listener already set on the panel view.
        mView.setOnTouchListener(this);

        refreshActivators();
        // Runs once: the listener removes itself after recording the panel geometry.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }
    //endregion

    //region Public methods

    /**
     * Add a new view as activator to show the panel
     *
     * @param newViewToClickToShow
     */
    public void addShowActivator(View newViewToClickToShow) {
        mPanelShowViews.add(newViewToClickToShow);
        refreshActivators();
    }

    /**
     * Add a new view as activator to hide the panel
     *
     * @param newViewToClickToHide
     */
    public void addHideActivator(View newViewToClickToHide) {
        mPanelHideViews.add(newViewToClickToHide);
        refreshActivators();
    }

    /**
     * Show panel without animation
     */
    public void destroy() {
        // With a zero duration the panel jumps straight to its resting Y; before the first layout
        // nothing moves.
        showPanel(0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // The panel's own down, move and up events return true so the gesture stream keeps
        // arriving. Other actions, such as cancel, return false; a cancel also restores the panel.
        if (view == mView) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    onPanelTouchDown(motionEvent);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    onPanelTouchMove(motionEvent);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    onPanelTouchUp(motionEvent);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    movePanelToInitialY(motionEvent);
                    return false;
                }
                default: {
                    return false;
                }
            }
        } else if (viewIsPanelShowActivator(view)) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                onShowActivatorTouchUp(motionEvent);
            }

            // This return permit to process click action
            return false;
        } else if (viewIsPanelHideActivator(view)) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                onHideActivatorTouchUp(motionEvent);
            }

            // This return permit to process click action
            return false;
        }

        // Events from any other view routed here are consumed.
        return true;
    }

    private void refreshActivators() {
        for (View showActivator : mPanelShowViews) {
            // A no-op click listener makes the view clickable, so it consumes ACTION_DOWN in its
            // own touch handling and the matching ACTION_UP still reaches onTouch even though
            // onTouch returns false; an existing click listener is left in place.
            if (!showActivator.hasOnClickListeners()) {
                showActivator.setOnClickListener((x) -> {});
            }
            showActivator.setOnTouchListener(this);
        }

        for (View hideActivator : mPanelHideViews) {
            if (!hideActivator.hasOnClickListeners()) {
                hideActivator.setOnClickListener((x) -> {});
            }
            hideActivator.setOnTouchListener(this);
        }
    }


    //endregion

    //region Listener helpers

    private void notifyListenerShow() {
        if (mShowListener != null)
            mShowListener.onShow();
    }

    private void notifyListenerHide() {
        if (mHideListener != null)
            mHideListener.onHide();
    }

    private boolean viewIsPanelShowActivator(View view) {
        for (View showView : mPanelShowViews) {
            if (showView == view)
                return true;
        }
        return false;
    }

    private boolean viewIsPanelHideActivator(View view) {
        for (View hideView : mPanelHideViews) {
            if (hideView == view)
                return true;
        }
        return false;
    }
    //endregion

    //region Gesture detector internal behavior
    private void onShowActivatorTouchUp(MotionEvent motionEvent) {
        // The show listener runs before the slide starts, unlike the hide listener, which waits
        // for the slide to end.
        notifyListenerShow();
        showPanel();
    }

    private void onHideActivatorTouchUp(MotionEvent motionEvent) {
        long delay = hidePanel();
        // Posted on the calling thread's looper after the hide duration, so the listener runs once
        // the panel is out of view.
        new Handler().postDelayed(this::notifyListenerHide, delay);
    }

    private void onPanelTouchDown(MotionEvent motionEvent) {
        // Offset from the finger to the resting position, not to the panel's current position:
        // with a resting Y of 1000 and a down at raw Y 1100, mDY is -100, so a finger at 1250
        // places the panel at 1150, 150 px below rest.
        mDX = mInitialPositionX - motionEvent.getRawX();
        mDY = mInitialPositionY - motionEvent.getRawY();

        mMotionHideByFingerPositionFired = false;
        // The previous copy is recycled before a new one is obtained, so only one pooled event is
        // held.
        if (mTouchDownMotionEvent != null)
            mTouchDownMotionEvent.recycle();
        mTouchDownMotionEvent = MotionEvent.obtain(motionEvent);

        mTouchDownTimer = DateTime.now();
    }

    private void onPanelTouchMove(MotionEvent motionEvent) {
        switch (mScrollDetection) {
            case VERTICAL: {
                onTouchMoveVertical(motionEvent);
                break;
            }

            // Horizontal drags fall through and move nothing.
            case HORIZONTAL:

            default: {
                break;
            }
        }
    }

    private void onPanelTouchUp(MotionEvent motionEvent) {
        mTouchUpTimer = DateTime.now();

        boolean HideAndClose = false;

        if (ENABLE_HIDE_BY_SPEED)
            HideAndClose = movementIsFastToHide(motionEvent);

        // Either a drag past the threshold or a fast release hides the panel, with the same
        // delayed hide notification as a hide activator; otherwise it animates back to its resting
        // position.
        if (mMotionHideByFingerPositionFired || HideAndClose) {
            onHideActivatorTouchUp(motionEvent);
        } else {
            switch (mScrollDetection) {
                case HORIZONTAL: {
                    movePanelToInitialX(motionEvent);
                    break;
                }
                case VERTICAL: {
                    movePanelToInitialY(motionEvent);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void onTouchMoveVertical(MotionEvent motionEvent) {
        float movedDistance = movementDifferenceY(motionEvent);

        // Only positions below the resting Y move the panel, so dragging upward never lifts it
        // above rest.
        if (movedDistance > 0) {
            moveViewToY(motionEvent);

            // Recomputed on every move, so dragging back above the threshold before releasing
            // cancels the hide.
            if (ENABLE_HIDE_BY_FINGER_POSITION)
                mMotionHideByFingerPositionFired = isEnoughMovementYToHide(movedDistance);
        }
    }

    //endregion

    //region Utility methods
    private boolean movementIsFastToHide(MotionEvent motionEvent) {
        // The difference is in milliseconds, so the speed is pixels per millisecond: 600 px in 100
        // ms gives 6, above 5.0, and hides. A zero interval divides as double, giving infinity for
        // any movement, and NaN, which fails the test, for none.
        long seconds = mTouchUpTimer.getMillis() - mTouchDownTimer.getMillis();

        float startX = mTouchDownMotionEvent.getRawX();
        float startY = mTouchDownMotionEvent.getRawY();

        float endX = motionEvent.getRawX();
        float endY = motionEvent.getRawY();

        // Straight-line distance, so horizontal finger travel counts toward the speed too.
        double distance = Math.sqrt(((endX - startX) * (endX - startX)) + ((endY - startY) * (endY - startY)));

        double speed = distance / seconds;

        return speed > VERTICAL_SPEED_TO_HIDE;
    }


    private void showPanel() {
        showPanel(SHOW_PANEL_DELAY);
    }

    private void showPanel(int delay) {
        // Moves the panel back to its resting Y, wherever it currently sits. That Y is known only
        // once the first layout has measured it.
        if (!mLayoutHasBeenCalculated)
            return;
        moveViewToY(mInitialPositionY, delay);
    }

    private long hidePanel() {
        // The target works out to initialY + height whatever the current position: resting Y 1000,
        // height 600 and current Y 1200 give 1200 + 600 - 200 = 1600.
        float differenceToMove = mViewHeight;

        float currentY = mView.getY();
        float initialY = mInitialPositionY;

        float toMove = currentY - initialY;

        moveViewToY(currentY + differenceToMove - toMove, HIDE_PANEL_DELAY);

        return HIDE_PANEL_DELAY;
    }

    private void movePanelToInitialX(MotionEvent motionEvent) {
        moveViewToX(mInitialPositionX, RESTORE_PANEL_POSITION_DELAY);
    }

    private void movePanelToInitialY(MotionEvent motionEvent) {
        moveViewToY(mInitialPositionY, RESTORE_PANEL_POSITION_DELAY);
    }

    private float movementDifferenceY(MotionEvent motionEvent) {
        // Positive when the finger's target position lies below the resting Y, negative above it.
        float toMove = motionEvent.getRawY() + mDY;
        float initialY = mInitialPositionY;
        float differenceToMove = toMove - initialY;
        return differenceToMove;
    }

    private boolean isEnoughMovementYToHide(float movedDistance) {
        // True once the drag exceeds the height minus a third of it, for example more than 400 px
        // for a 600 px panel.
        return movedDistance > mViewHeight - mVerticalMovementToHide;
    }

    private void moveViewToX(MotionEvent motionEvent) {
        moveViewToX(motionEvent.getRawX() + mDX, 0);
    }

    private void moveViewToY(MotionEvent motionEvent) {
        moveViewToY(motionEvent.getRawY() + mDY, 0);
    }

    /**
     * A duration of 0, used while dragging, places the view at once; starting a new animation on
     * the same property cancels one still running.
     */
    private void moveViewToY(float newYPosition, long duration) {
        mView.animate()
                .y(newYPosition)
                .setDuration(duration)
                .start();
    }

    private void moveViewToX(float newXPosition, long duration) {
        mView.animate()
                .x(newXPosition)
                .setDuration(duration)
                .start();
    }
    //endregion

    private boolean mLayoutHasBeenCalculated = false;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Guards against a second run; after the first pass the listener is also removed.
            if (mLayoutHasBeenCalculated) {
                return;
            }

            mView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);

            mViewHeight = mView.getHeight();

            // Integer division: a 601 px panel gives 200.
            mVerticalMovementToHide = (int) mViewHeight / VERTICAL_MOVEMENT_TO_HIDE;

            mInitialPositionX = mView.getX();

            mInitialPositionY = mView.getY();

            // The panel starts hidden: it slides one height below rest, and the hide listener is
            // told at once rather than after the slide.
            hidePanel();
            notifyListenerHide();


            // From here on showPanel can move the panel.
            mLayoutHasBeenCalculated = true;
        }
    };
}
