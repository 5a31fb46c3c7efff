/*
 * Shows a row of tappable buttons under a RecyclerView item when the item is swiped left, and can
 * fake such a swipe with synthetic touch events. ItemTouchHelper calls onChildDraw while the swipe
 * runs. showButtons asks the subclass once per position for that row's buttons, caches them in
 * buttonsBuffer, draws them, and shrinks the item's offset so it stops at the buttons' total
 * width. onSwiped makes that position the open row and queues the row that was open before for
 * rebinding. The touch listener sends taps on the open row to its buttons and closes the row when
 * a touch lands elsewhere. attachToRecyclerView must be called first, since the listener and
 * recoverSwipedItem both use the stored RecyclerView.
 */
package com.welreria.library.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Adapter position of the row whose buttons are open. It is -1, or another negative value
     * stored by onChildDraw, when no row is open.
     */
    private int swipedPos = -1;
    private float swipeThreshold = 0.5f;
    /**
     * Buttons of the open row, searched by the tap handler. onSwiped replaces this list with the
     * cached list for the swiped position.
     */
    private List<UnderlayButton> buttons;
    /**
     * Width of each button in canvas pixels. It is public and static, so changing it affects every
     * helper and the offset scaling in showButtons.
     */
    public static int BUTTON_WIDTH = 120;
    /**
     * Top and bottom insets that shrink each button rectangle inside the row's bounds.
     */
    public static int BUTTON_MARGIN_TOP = 12;
    public static int BUTTON_MARGIN_BOTTOM = 17;
    private static int BUTTON_EDGE_ROUND_RADIUS = 15;

    private GestureDetector gestureDetector;
    /**
     * True while performSwipe is replaying synthetic events. During that time the touch listener
     * treats position 0 as open and sends every event to the gesture detector.
     */
    private boolean autoSwipe = false;
    /**
     * Last synthetic pointer position and event times, shared by the animator callbacks so that
     * each MOVE and the final UP continue the same gesture.
     */
    private float swipeAnimationCurrentPointX;
    private float swipeAnimationCurrentPointY;
    private long swipeAnimationDownTime;
    private long swipeAnimationEventTime;
    private RecyclerView recyclerView;
    /**
     * Positions whose rows must be rebound; recoverSwipedItem empties it.
     */
    private Queue<Integer> recoverQueue;
    /**
     * Buttons built by instantiateUnderlayButton, keyed by adapter position, so each row's list is
     * created once per swipe cycle.
     */
    private Map<Integer, List<UnderlayButton>> buttonsBuffer;
    private static int AUTO_SWIPE_ANIMATION_DURATION = 500;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Walks from the last button to the first and stops at the first whose last drawn
            // region contains the tap, so at most one button fires.
            for (int i = buttons.size() - 1; i >= 0; i--) {
                if (buttons.get(i).onClick(e.getX(), e.getY()))
                    break;
            }
            // Consumes every confirmed tap, whether or not a button was hit.
            return true;
        }

    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent e) {

            if (autoSwipe) {
                swipedPos = 0;
            }

            // With no open row the event is passed on untouched.
            if (swipedPos < 0) return false;

            Point point = new Point((int) e.getRawX(), (int) e.getRawY());

            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
            // The open row may have scrolled off screen and lost its holder.
            if (swipedViewHolder == null) return false;

            View swipedItem = swipedViewHolder.itemView;
            Rect rect = new Rect();
            // Screen-space bounds of the row, compared below with the raw event coordinates.
            swipedItem.getGlobalVisibleRect(rect);

            if (e.getAction() == MotionEvent.ACTION_DOWN
                    || e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_MOVE) {

                // Only the vertical extent is checked, so any touch between the row's top and
                // bottom counts as a touch on the row.
                if (autoSwipe
                        || (rect.top < point.y && rect.bottom > point.y)) {

                    gestureDetector.onTouchEvent(e);

                } else {

                    // Touch outside the swiped item closes it
                    recoverQueue.add(swipedPos);
                    swipedPos = -1;
                    recoverSwipedItem();

                }
            }

            // Returns false on every path, so RecyclerView and ItemTouchHelper still receive the
            // event.
            return false;

        }

    };

    public SwipeHelper(Context context) {

        // No drag directions are allowed; swiping is allowed only to the left.
        super(0, ItemTouchHelper.LEFT);
        gestureDetector = new GestureDetector(context, gestureListener);
        buttons = new ArrayList<>();
        buttonsBuffer = new HashMap<>();

        // Queue that ignores positions already waiting to be recovered
        recoverQueue = new LinkedList<Integer>() {

            @Override
            public boolean add(Integer integer) {

                if (contains(integer))
                    return false;

                return super.add(integer);

            }

        };

    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // The fling speed cap is five times the default, and a fling at a tenth of the default
        // escape speed already completes a swipe.
        return defaultValue * 5.0f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return defaultValue * 0.1f;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Dragging is disabled, so every move is refused.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        int pos = viewHolder.getAdapterPosition();

        // When the swipe moves to another row, the old position is queued so that row is rebound.
        // A -1 entry is skipped when the queue is emptied.
        if (swipedPos != pos)
            recoverQueue.add(swipedPos);

        swipedPos = pos;

        // Reuses the cached list drawn for this row so taps match what is on screen. With no
        // cached list, the current list is emptied and no tap can hit a button.
        if (buttonsBuffer.containsKey(swipedPos))
            buttons = buttonsBuffer.get(swipedPos);
        else
            buttons.clear();

        // Emptying the cache makes the next swipe on any row rebuild its buttons.
        buttonsBuffer.clear();
        // Half the row width, which showButtons maps to half the total button width.
        swipeThreshold = 0.5f;
        // Notifies the adapter for each queued row so those rows are rebound.
        recoverSwipedItem();

    }

    public void performSwipeToLeft(final View dragView, final View targetView) {

        // The drag distance is 40% of dragView's width; a 400 px wide view gives a 160 px move to
        // the left.
        performSwipe(dragView, targetView, -(dragView.getWidth() * 0.4f), 0.0f);

    }

    public void performSwipeToRight(final View dragView, final View targetView) {

        performSwipe(dragView, targetView, (dragView.getWidth() * 0.4f), 0.0f);

    }

    public void performSwipeToTop(final View dragView, final View targetView) {

        // The vertical drag is 20% of dragView's height.
        performSwipe(dragView, targetView, 0.0f, -(dragView.getHeight() * 0.2f));

    }

    public void performSwipeToBottom(final View dragView, final View targetView) {

        performSwipe(dragView, targetView, 0.0f, (dragView.getWidth() * 0.2f));

    }

    // Simulates a horizontal drag on targetView by dispatching synthetic touch events to dragView
    private void performSwipe(final View dragView, final View targetView, float endPX, final float endPY) {

        if (dragView == null || targetView == null)
            return;

        int[] oldTopLoc = new int[2];
        dragView.getLocationInWindow(oldTopLoc);
        int[] newTopLoc = new int[2];
        targetView.getLocationInWindow(newTopLoc);

        // Starts at the horizontal centre of targetView in window coordinates. Y is taken relative
        // to dragView's top, so a dragView at y 100 and an 80 px tall target at y 300 give startY
        // = 200 + 40 = 240.
        float startX = (newTopLoc[0] + (targetView.getWidth() / 2));
        final float startY = (newTopLoc[1] - oldTopLoc[1]) + (targetView.getHeight() / 2);

        swipeAnimationCurrentPointX = startX;
        swipeAnimationCurrentPointY = startY;
        autoSwipe = true;
        swipeAnimationDownTime = SystemClock.uptimeMillis();
        swipeAnimationEventTime = SystemClock.uptimeMillis();

        // Every later event reuses swipeAnimationDownTime, so the view sees one continuous touch
        // that starts with this DOWN.
        MotionEvent event = MotionEvent.obtain(swipeAnimationDownTime, swipeAnimationEventTime, MotionEvent.ACTION_DOWN, startX, startY, 0);
        event.setLocation(startX, startY);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        dragView.dispatchTouchEvent(event);

        // X is animated in whole pixels and Y follows the same interpolated fraction. The move
        // runs for 500 ms with deceleration.
        ValueAnimator valueAnimator = ValueAnimator.ofInt((int) swipeAnimationCurrentPointX, (int) (swipeAnimationCurrentPointX + endPX));
        valueAnimator.setDuration(AUTO_SWIPE_ANIMATION_DURATION);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Keeps position 0 marked open for the whole animation.
                swipedPos = 0;
                swipeAnimationCurrentPointX = (int) animation.getAnimatedValue();
                swipeAnimationCurrentPointY = startY + endPY * animation.getAnimatedFraction();
                // The event time advances by one millisecond per frame instead of being read from
                // the clock.
                MotionEvent event = MotionEvent.obtain(swipeAnimationDownTime, ++swipeAnimationEventTime, MotionEvent.ACTION_MOVE, swipeAnimationCurrentPointX, swipeAnimationCurrentPointY, 0);
                event.setLocation(swipeAnimationCurrentPointX, swipeAnimationCurrentPointY);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                dragView.dispatchTouchEvent(event);

            }

        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                MotionEvent event = MotionEvent.obtain(swipeAnimationDownTime, ++swipeAnimationEventTime, MotionEvent.ACTION_UP, swipeAnimationCurrentPointX, swipeAnimationCurrentPointY, 0);
                event.setLocation(swipeAnimationCurrentPointX, swipeAnimationCurrentPointY);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                dragView.dispatchTouchEvent(event);
                // Clearing the flag returns the touch listener to normal handling.
                autoSwipe = false;

            }

        });

        valueAnimator.start();

    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        int pos = viewHolder.getAdapterPosition();

        // A holder with no adapter position stores that negative value, which also tells the touch
        // listener that no row is open.
        if (pos < 0) {

            swipedPos = pos;
            return;

        }

        float swipedPosX = dX;

        // Only leftward swipes are scaled and get buttons. Other states and directions pass the
        // raw dX through.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
            if (dX < 0f)
                swipedPosX = showButtons(c, dX, pos, viewHolder);

        super.onChildDraw(c, recyclerView, viewHolder, swipedPosX, dY, actionState, isCurrentlyActive);

    }

    private float showButtons(Canvas c, float dX, int pos, RecyclerView.ViewHolder viewHolder) {

        List<UnderlayButton> actualButtons = new ArrayList<>();

        final View itemView = viewHolder.itemView;
        // The subclass fills the list once per position, and later frames reuse it.
        if (!buttonsBuffer.containsKey(pos)) {

            instantiateUnderlayButton(viewHolder, actualButtons);
            buttonsBuffer.put(pos, actualButtons);

        } else
            actualButtons = buttonsBuffer.get(pos);

        // Scales the finger offset so that a full-width swipe reveals exactly all the buttons.
        // With 2 buttons of 120, a 600 px row and dX = -300, newDX = -300 * 2 * 120 / 600 = -120.
        // With no buttons the item does not move.
        float newDX = dX * actualButtons.size() * BUTTON_WIDTH / itemView.getWidth();

        drawButtons(c, itemView, actualButtons, pos, newDX);

        return newDX;

    }

    private synchronized void recoverSwipedItem() {

        while (!recoverQueue.isEmpty()) {

            int pos = recoverQueue.poll();
            // Skips the -1 that onSwiped queues when no row was open before.
            if (pos > -1)
                recyclerView.getAdapter().notifyItemChanged(pos);

        }

    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buttons, int pos, float newDX) {

        int i = 0;
        float right = itemView.getRight();
        float dX1 = Math.abs(newDX);
        float buttonWidthWithoutPadding = BUTTON_WIDTH * buttons.size();

        for (UnderlayButton button : buttons) {

            float width = BUTTON_WIDTH * (buttons.size() - i);
            // Button i spans from right - (size - i) * dX1 / size to the row's right edge. With 2
            // buttons and dX1 = 120, button 0 starts at right - 120 and button 1 at right - 60, so
            // later buttons are drawn over the right part of earlier ones.
            float x1 = right - (width - (width - (width / buttonWidthWithoutPadding) * dX1));
            RectF buttonRect = new RectF(
                    x1,
                    itemView.getTop() + BUTTON_MARGIN_TOP,
                    right,
                    itemView.getBottom() - BUTTON_MARGIN_BOTTOM);

            // Passes the index so onDraw can choose its corner rounding, and the adapter position
            // so a later tap reports it.
            button.onDraw(
                    c,
                    buttonRect,
                    i,
                    buttons.size(),
                    pos);

            i++;

        }

    }

    public void attachToRecyclerView(RecyclerView recyclerView) {

        // Stores the view used by the touch listener and recoverSwipedItem, then lets
        // ItemTouchHelper drive swipes through this callback.
        this.recyclerView = recyclerView;
        this.recyclerView.setOnTouchListener(onTouchListener);

        new ItemTouchHelper(this).attachToRecyclerView(this.recyclerView);

    }

    /**
     * Called with an empty list that the subclass fills in order. The first entry gets the widest
     * rectangle, and each later one sits closer to the right edge.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    /**
     * One underlay action. It draws itself into the rectangle it is given and keeps that rectangle
     * as its click area.
     */
    public static class UnderlayButton {

        private String text;
        private int imageResId;
        private int color;
        private Context context;
        private Bitmap bitmap;
        private RectF clickRegion;
        private UnderlayButtonClickListener clickListener;
        /**
         * Position reported to the listener; it is set on each draw.
         */
        private int adapterPosition = 0;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener, Context context) {

            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
            this.context = context;

            // The icon is decoded once at construction; with id 0 no bitmap is loaded.
            if (this.imageResId != 0)
                this.bitmap = BitmapFactory.decodeResource(this.context.getResources(), this.imageResId);

        }

        public boolean onClick(float x, float y) {

            // clickRegion is null before the first draw, so no tap can hit.
            if (clickRegion != null && clickRegion.contains(x, y)) {

                clickListener.onClick(adapterPosition);
                return true;

            }

            return false;

        }

        public void onDraw(Canvas c, RectF rect, int pos, int totalButtonsCount, int adapterPosition) {

            Paint p = new Paint();
            p.setColor(color);

            float[] outerRadii = null;
            // Index 0, the widest rectangle behind all the others, is rounded on all four corners.
            // Every other button is rounded only on its top-right and bottom-right corners; the
            // radii pairs run top-left, top-right, bottom-right, bottom-left.
            if (pos == 0)
                outerRadii = new float[]{
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS};
            else if (pos == totalButtonsCount - 1)
                outerRadii = new float[]{
                        0, 0,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        0, 0};
            else
                outerRadii = new float[]{
                        0, 0,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        BUTTON_EDGE_ROUND_RADIUS, BUTTON_EDGE_ROUND_RADIUS,
                        0, 0};

            Path pathRoundRect = new Path();
            pathRoundRect.addRoundRect(rect, outerRadii, Path.Direction.CW);
            c.drawPath(pathRoundRect, p);

            float textHeight = rect.height();
            float currentWith = rect.width();
            float cx = 0;
            float cy = 0;

            // Text takes priority over the icon when both are set.
            if (!TextUtils.isEmpty(text)) {

                p.setColor(Color.WHITE);
                // The size is 12 scaled by display density, so 36 px at density 3.
                p.setTextSize(12 * Resources.getSystem().getDisplayMetrics().density);
                Rect r = new Rect();
                p.setTextAlign(Paint.Align.LEFT);
                p.getTextBounds(text, 0, text.length(), r);
                // Centres the text; r.left and r.bottom correct for the glyph bounds' offset from
                // the drawing origin and from the baseline.
                cx = (currentWith / 2f) - (r.width() / 2f) - r.left;
                cy = (textHeight / 2f) + (r.height() / 2f) - r.bottom;
                c.drawText(text, rect.left + cx, rect.top + cy, p);

            } else if (bitmap != null) {

                // The icon is centred in a BUTTON_WIDTH-wide box starting at rect.left, not in the
                // rectangle's current width.
                cx = rect.left + (BUTTON_WIDTH / 2f) - (bitmap.getWidth() / 2f);
                cy = (textHeight / 2f) - (bitmap.getHeight() / 2f);
                float iconWidth = cx + bitmap.getWidth();
                float iconHeight = bitmap.getHeight() + cy;

                // Crops the icon at the rectangle's right edge while the button is only partly
                // revealed, and never goes below 0. A 48 px icon with 20 px left to the edge draws
                // only its left 20 px.
                final int srcWidth = (int) Math.max(0f, Math.min(bitmap.getWidth(), rect.right - cx));

                Rect src = new Rect(0, 0, srcWidth, bitmap.getHeight());
                RectF dst = new RectF(
                        cx,
                        rect.top + cy,
                        cx + srcWidth,
                        rect.top + iconHeight);

                c.drawBitmap(bitmap, src, dst, p);

            }

            // Stores the last drawn area and position for onClick.
            clickRegion = rect;
            this.adapterPosition = adapterPosition;

        }

    }

    public interface UnderlayButtonClickListener {

        void onClick(int pos);

    }

}
