// Stand-in for devsmart's HorizontalListView: lays its adapter's views in a scrollable row.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Every item view is made at once (the adapters here are short) and laid left to right at the
 * row's height. A drag scrolls the row; a tap on an item goes to performItemClick.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private int contentWidth;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any data change here sends the scroll back to the start; devsmart's row keeps its
			// position on onChanged and resets only on onInvalidated.
			fillFromAdapter();
		}

		@Override
		public void onInvalidated() {
			fillFromAdapter();
		}
	};

	private final GestureDetector gestures;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// There is no onFling here, so a fling stops when the finger lifts; devsmart's row keeps
		// scrolling through a Scroller.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollToX(getScrollX() + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillFromAdapter();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the item at the position to the left edge. */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			scrollToX(getChildAt(position).getLeft() - getPaddingLeft());
		}
	}

	private void fillFromAdapter() {
		removeAllViewsInLayout();
		scrollTo(0, 0);
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			int childWidthSpec = params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(tallest + verticalPadding, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x + getPaddingRight();
		scrollToX(getScrollX());
	}

	/** Scrolls within the row's content, never past either end. */
	private void scrollToX(int x) {
		int max = Math.max(0, contentWidth - getWidth());
		scrollTo(Math.max(0, Math.min(max, x)), 0);
	}

	/** Children get the touch first (their own clicks); the row watches every event for drags and taps. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		return gestures.onTouchEvent(event) || handled;
	}
}
