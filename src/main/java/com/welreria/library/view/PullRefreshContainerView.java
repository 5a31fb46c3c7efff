/*
 * Wraps a GridView under a header that collapses, so that dragging down while the grid is at its
 * start stretches the header, and letting go past a threshold enters a loading state. It also asks
 * for more data when the end of the loaded items scrolls into view. dispatchTouchEvent decides for
 * each move whether the grid or the header gets it. applyHeaderHeight and updateRefreshView turn
 * drag distance into header height and state, and changeState sets the header text and height and
 * reports to the OnPullRefreshListener. Loading lasts until completeRefresh is called, and no
 * more-data request fires until newDataRequestEnd has reported a total length.
 */
package com.welreria.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class PullRefreshContainerView extends LinearLayout {
	/**
	 * Full header height in pixels. It starts at 60 and init scales it by screen density with a
	 * truncating cast, so density 2.75 gives 165.
	 */
	private int REFRESH_VIEW_HEIGHT = 60;

	public static final int STATE_IDLE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_RELEASE = 2;
	public static final int STATE_LOADING = 3;

	/**
	 * True while the gesture belongs to the grid. A move that stretches the header sets it false,
	 * so the following UP or CANCEL is consumed.
	 */
	private boolean mScrollingList = true;
	private boolean endOfData = false;
	/**
	 * End position already requested, so scrolling in place at the same end does not send a second
	 * request.
	 */
	private int lastItemData = 0;
	/**
	 * Stays 0 until newDataRequestEnd is called. Until then no request can fire, because lastItem
	 * is always positive when checked.
	 */
	private int totalDataLen =0;
	/**
	 * Top of the first grid child while position 0 is visible, recorded once by the layout
	 * listener. The header can only be pulled when the first child is back at this offset.
	 */
	private int topPosition = 0;

	private LinearLayout mHeaderContainer;
	private GridView mGridView;
	private OnPullRefreshListener mOnPullRefreshListener;

	private View mHeaderView;
	private int mState;

	/**
	 * Starts at 60 rather than 1, so the setRefreshViewHeight(1) call in init passes the equality
	 * check and really collapses the header.
	 */
	private int mCurRefreshViewHeight = 60;
	private int mLastMotionY;
	/**
	 * Y of the previous event, used to detect a downward step between consecutive events.
	 */
	private float mInterceptY;

	public PullRefreshContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullRefreshContainerView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshContainerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context c) {
		mState = STATE_IDLE;

		float density = c.getResources().getDisplayMetrics().density;
		REFRESH_VIEW_HEIGHT *= density;

		this.setVerticalFadingEdgeEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setOrientation(LinearLayout.VERTICAL);

		mHeaderContainer = new LinearLayout(c);
		addView(mHeaderContainer);

		setRefreshViewHeight(1);

		TextView titleView = new TextView(c);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(getResources().getColor(R.color.text_black));
		titleView.setTypeface(FontManager.POPPINS_REGULAR);
		mHeaderView = titleView;

		setRefreshHeader(titleView);

		mGridView = new GridView(c);
		setList(mGridView);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
				// lastItem is one past the last visible position. Example: 20 items in total with
				// positions 14 to 19 visible gives 20, which equals totalDataLen and sends one
				// request.
				int lastItem = firstVisibleItem + visibleItemCount;

				if (lastItem > 0 && totalItemCount > 0){
					if(lastItem == totalDataLen &&!endOfData && lastItemData != lastItem){
						lastItemData = lastItem;
						notifyNewDataRequest();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		mGridView
			.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left,
											int top, int right, int bottom, int oldLeft,
											int oldTop, int oldRight, int oldBottom) {

					// Removing the listener after the first layout that shows position 0 keeps
					// later layouts, after scrolling, from overwriting topPosition.
					final GridView view = (GridView) v;
					if (view.getChildCount() > 0) {
						if (mGridView.getFirstVisiblePosition() == 0) {
							topPosition = mGridView.getChildAt(0).getTop();
							view.removeOnLayoutChangeListener(this);
						}
					}
				}
			});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					notifyItemClick(position);
				}
			});

		lastItemData = 0;
		endOfData = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The previous Y is swapped out before anything else, so every event updates the
		// reference, even events passed straight through.
		float tempY = mInterceptY;
		mInterceptY = event.getY();

		boolean isOnTop = false;
		// While loading, all touches go to the children and the header stays open until
		// completeRefresh.
		if (mState == STATE_LOADING) {
			return super.dispatchTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = (int) event.getY();
			mScrollingList = true;

			return super.dispatchTouchEvent(event);
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Letting go in STATE_RELEASE starts loading. Any other ending collapses the header to
			// idle.
			if (mState == STATE_RELEASE) {
				refresh();
			} else {
				changeState(STATE_IDLE);
			}
			
			if (mScrollingList) {
				return super.dispatchTouchEvent(event);
			}
			
			return true;
		case MotionEvent.ACTION_MOVE:
			int mFirstPosition = mGridView.getFirstVisiblePosition();
			if (mFirstPosition == 0) {
				// Pulling is only allowed at the very start of the grid: either no children, or
				// the first child at the recorded top.
				if(mGridView.getChildCount() == 0 || mGridView.getChildAt(0).getTop() == topPosition){
					// A step down of more than 5 pixels since the last event starts the pull. Once
					// in PULL or RELEASE, every further move drives the header, even upward ones.
					// Otherwise the move goes to the grid.
					if ((mInterceptY - tempY > 5.0F) || (mState == STATE_PULL || mState == STATE_RELEASE)) {
						isOnTop = false;
					}else{
						isOnTop = true;
					}
					if (isOnTop) {
						mScrollingList = true;

						return super.dispatchTouchEvent(event);
					}else{
						mScrollingList = false;
						applyHeaderHeight(event);
						
						return true;
					}
				}
			}
			
			if (mScrollingList) {
				return super.dispatchTouchEvent(event);
			}

			return super.dispatchTouchEvent(event);
		}

		return super.dispatchTouchEvent(event);
	}

	private void applyHeaderHeight(MotionEvent ev) {
		final int historySize = ev.getHistorySize();

		// A move event can batch several samples. Each historical Y is replayed in order before
		// the current Y, so the header and state step through every sample.
		if (historySize > 0) {
			for (int h = 0; h < historySize; h++) {
				int historicalY = (int) ev.getHistoricalY(h);
				updateRefreshView(historicalY - mLastMotionY);
			}

			updateRefreshView((int) ev.getY() - mLastMotionY);
			return;
		}

		updateRefreshView((int) ev.getY() - mLastMotionY);
	}

	/**
	 * The branch is chosen from the height before this update, so the state lags the drag by one
	 * sample. An offset of zero or less leaves everything unchanged.
	 */
	private void updateRefreshView(int moveOffset) {
		if (moveOffset <= 0) {
			return;
		}

		// Between a quarter of the full height and the full height, the header follows the drag
		// one to one and the state becomes PULL. Below a quarter, it follows without a state
		// change.
		if ((REFRESH_VIEW_HEIGHT / 4 <= mCurRefreshViewHeight)
				&& (mCurRefreshViewHeight < REFRESH_VIEW_HEIGHT)) {
			setRefreshViewHeight(moveOffset);
			changeState(STATE_PULL);
		} else if (mCurRefreshViewHeight >= REFRESH_VIEW_HEIGHT) {
			int newHeight = 0;
			
			// Drag past the full height is damped. With height 120 and offset 140, the result is
			// 120 + 20 * 120 / 140 = 137, and the height always stays under twice the full height.
			if (moveOffset > REFRESH_VIEW_HEIGHT) {
				newHeight = (int) (REFRESH_VIEW_HEIGHT + (moveOffset - REFRESH_VIEW_HEIGHT) * REFRESH_VIEW_HEIGHT * 1.0f / moveOffset);
			} else {
				newHeight = moveOffset;
			}
			
			setRefreshViewHeight(newHeight);
			changeState(STATE_RELEASE);
		}else{
			setRefreshViewHeight(moveOffset);
		}
	}

	private void setRefreshViewHeight(int height) {
		if (mCurRefreshViewHeight == height) {
			return;
		}

		// Height 1 also sets width 1. Any other height fills the width, since -1 is MATCH_PARENT.
		if (height == 1) {
			mHeaderContainer.setLayoutParams(new LayoutParams(1, 1));
		} else {
			mHeaderContainer.setLayoutParams(new LayoutParams(-1, height));
		}

		mCurRefreshViewHeight = height;
	}

	/**
	 * The header text changes only when the header is a TextView. The listener is notified on
	 * every call, including the repeated PULL or RELEASE calls made during a drag.
	 */
	private void changeState(int state) {
		switch (state) {
		case STATE_IDLE:
			setRefreshViewHeight(1);
			if(mHeaderView instanceof TextView){
				((TextView) mHeaderView).setText(getResources().getText(R.string.list_pull_to_refresh));
			}
			break;
		case STATE_PULL:
			if(mHeaderView instanceof TextView){
				((TextView) mHeaderView).setText(getResources().getText(R.string.list_pull_to_refresh));
			}
			break;
		case STATE_RELEASE:
			if(mHeaderView instanceof TextView){
				((TextView) mHeaderView).setText(getResources().getText(R.string.list_release_to_refresh));
			}
			break;
		case STATE_LOADING:
			setRefreshViewHeight(REFRESH_VIEW_HEIGHT);

			if(mHeaderView instanceof TextView){
				((TextView) mHeaderView).setText(getResources().getText(R.string.list_loading));
			}
			
			break;
		}
		
		mState = state;
		notifyStateChanged();
	}

	/**
	 * A grid passed in is first detached from any previous parent. The scroll, layout and click
	 * listeners from init stay on the grid created there.
	 */
	public void setList(GridView gridView) {
		if (mGridView != null) {
			removeView(mGridView);
		}
		
		mGridView = gridView;
		
		if(mGridView.getParent() !=null){
			((ViewGroup)mGridView.getParent()).removeView(mGridView);
		}

		mGridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		addView(mGridView);
	}

	public GridView getList() {
		return mGridView;
	}

	/**
	 * The old header is removed before the null check throws. The new header goes in at index 0 of
	 * the header container.
	 */
	public void setRefreshHeader(View view) {
		if (mHeaderView != null) 
			mHeaderContainer.removeView(mHeaderView);

		if (view == null)
			throw new RuntimeException("Please supply a non-null header container.");

		mHeaderContainer.addView(view, 0);
		mHeaderView = view;
	}
	
	public void refresh() {
		changeState(STATE_LOADING);
	}
	
	public void completeRefresh() {
		changeState(STATE_IDLE);
	}
	
	public void setOnPullRefreshListener(OnPullRefreshListener listener) {
		mOnPullRefreshListener = listener;
	}
	
	/**
	 * A count of 0 stops further requests. The total is the end position the grid must reach to
	 * ask again.
	 */
	public void newDataRequestEnd(int newDataCount,int totalDataLen){
		this.endOfData = newDataCount==0?true:false;
		this.totalDataLen=totalDataLen;
	}

	private void notifyStateChanged() {
		if (mOnPullRefreshListener != null) {
			mOnPullRefreshListener.onChangeState(this, mState);
		}
	}
	
	private void notifyNewDataRequest() {
		if (mOnPullRefreshListener != null) {
			mOnPullRefreshListener.onNewDataRequest(this);
		}
	}

	private void notifyItemClick(int position) {
		if (mOnPullRefreshListener != null) {
			mOnPullRefreshListener.onItemClick(this,position);
		}
	}
	
	public static interface OnPullRefreshListener {
		void onChangeState(PullRefreshContainerView container, int newState);
		void onNewDataRequest(PullRefreshContainerView container);
		void onItemClick(PullRefreshContainerView container, int position);
	}

	public void setVerticalSpacing(int vertical_spacing) {
		mGridView.setVerticalSpacing(vertical_spacing);		
	}
}
