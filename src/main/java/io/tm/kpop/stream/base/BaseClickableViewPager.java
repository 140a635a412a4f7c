/*
 * Adds to ViewPager a way to report single taps as clicks on the current page. A touch listener
 * feeds events to a gesture detector only while the adapter has pages, and it always returns
 * false, so the pager still handles paging swipes.
 */
package io.tm.kpop.stream.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class BaseClickableViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    Context context;
    OnItemClickListener mOnItemClickListener;

    public BaseClickableViewPager(Context context) {
        super(context);
        init();
    }

    public BaseClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final GestureDetector tapGestureDetector = new GestureDetector(context, new TapGestureListener());
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(getAdapter() != null && getAdapter().getCount() != 0 ) {
                    tapGestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Fires only after a second tap has been ruled out, so a double tap is not reported; the
         * position is the page shown at that moment.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getCurrentItem());
            }
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no adapter or no pages the pager never intercepts, which leaves touches to its
        // children.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return super.getChildDrawingOrder(childCount, i);
    }

}
