/*
 * Draws a copy of the current section's header row over the top of the list. The internal scroll
 * listener first forwards each event to the caller's listener, then calls updatePinned.
 * updatePinned finds the nearest header at or above the first visible row, rebinds the shadow view
 * through the adapter when that position changes, and works out how far the next visible header
 * pushes it up. dispatchDraw paints the shadow view after the children. Data changes, a new
 * adapter and size changes reset pinnedPosition, so the next onScroll rebinds.
 */
package com.evralix.videoshare;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the current section drawn at its top. The next header
 * pushes it up when it arrives.
 */
public class PinnedSectionListView extends ListView {

    /** Adapter telling which view types are section headers. */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Receives a type from getItemViewType; negative types are never pinned.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The caller's listener, since ListView's own listener slot holds scrollListener.
     */
    private OnScrollListener userScrollListener;
    private PinnedSectionListAdapter sectionAdapter;
    /**
     * The adapter that dataObserver is registered with, kept so the next setAdapter can unregister
     * it.
     */
    private ListAdapter observedAdapter;

    private View pinnedView;          // shadow view drawn over the list top
    /**
     * The type of pinnedView; the view is handed back to getView as convertView only when the
     * types match.
     */
    private int pinnedViewType = -1;
    private int pinnedPosition = -1;  // -1 means the shadow view must be rebound
    private int pinnedOffset;         // <= 0, set when the next header pushes it up

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Runs after the caller's listener, so the pinned state matches this scroll by the
            // next draw.
            updatePinned(firstVisibleItem, visibleItemCount);
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // rows may have changed; rebind on the next layout's onScroll
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            // Invalidated data is handled like a change: the next onScroll rebinds.
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called directly because this class's own setOnScrollListener only stores the
        // caller's listener.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // scrollListener stays installed; passing null just stops the forwarding.
        userScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            // Unregistering stops the old adapter from resetting this view.
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // A plain ListAdapter leaves sectionAdapter null, and updatePinned then pins nothing.
        sectionAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
        // The old shadow view came from the previous adapter, so it is dropped.
        clearPinned();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rebind happens on the next onScroll, not here.
        pinnedPosition = -1; // re-measure to the new width
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // Called only after updatePinned has checked that sectionAdapter is not null.
        return type >= 0 && sectionAdapter.isItemViewTypePinned(type);
    }

    private void clearPinned() {
        pinnedView = null;
        pinnedViewType = -1;
        pinnedPosition = -1;
        pinnedOffset = 0;
    }

    private void updatePinned(int first, int visible) {
        ListAdapter adapter = getAdapter();
        // nearest header at or above the first visible row, -1 when there is none
        int section = -1;
        // first < count guards against a first row past the end after the data shrank.
        if (adapter != null && sectionAdapter != null && visible > 0 && first < adapter.getCount()) {
            section = first;
            // Walks upward: with headers at 0 and 8 and first at 5, section becomes 0.
            while (section >= 0 && !isPinned(adapter, section)) {
                section--;
            }
        }
        if (section < 0) {
            if (pinnedView != null) {
                clearPinned();
                invalidate();
            }
            return;
        }
        // The -1 reset never equals a found section, so a reset always forces a rebind.
        if (section != pinnedPosition) {
            bindPinned(adapter, section);
        }
        // the next visible header pushes the pinned one up
        pinnedOffset = 0;
        // pinnedPosition is 0 or more only after bindPinned has set pinnedView, so pinnedView is
        // never null here.
        int pinnedBottom = getPaddingTop() + pinnedView.getHeight();
        // Exclusive end of the visible rows, capped at the adapter count.
        int last = Math.min(first + visible, adapter.getCount());
        for (int i = first + 1; i < last; i++) {
            if (isPinned(adapter, i)) {
                // Child indices count from the first visible row.
                View child = getChildAt(i - first);
                if (child != null && child.getTop() < pinnedBottom) {
                    // Example: no top padding, a pinned height of 40 and the next header's top at
                    // 25 give an offset of -15, so the shadow is drawn 15 px higher. Only the
                    // first header after first is examined.
                    pinnedOffset = child.getTop() - pinnedBottom;
                }
                break;
            }
        }
        invalidate();
    }

    private void bindPinned(ListAdapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // A mismatched type passes null, so the adapter builds a fresh view.
        View recycled = type == pinnedViewType ? pinnedView : null;
        pinnedView = adapter.getView(position, recycled, this);
        pinnedViewType = type;
        pinnedPosition = position;

        // The content width between paddings, 0 before layout.
        int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
        // A positive height from the layout params is used exactly. Otherwise the row picks its
        // own height, since wrap_content and match_parent are negative constants.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin; dispatchDraw translates it into place.
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView == null) {
            return;
        }
        canvas.save();
        // The clip keeps a pushed-up shadow out of the top padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // pinnedOffset is 0 or less, so the shadow only ever moves up.
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
