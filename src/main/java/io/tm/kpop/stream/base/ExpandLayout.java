/*
 * Shows and hides a panel by animating its layout height from 0 to the content height, or from the
 * current height to 0, and then sets VISIBLE or GONE. Both expand and collapse first stop any
 * running move, then either finish at once through end or start a ValueAnimator through move,
 * whose end also lands in end. The layout height from XML is read once and cached; the animation
 * overwrites the live height on every frame, and end puts the cached value back so normal sizing
 * resumes.
 */
package io.tm.kpop.stream.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that opens by growing to its content height and closes by shrinking to nothing, then
 * GONE. The listener hears the end of each move.
 */
public class ExpandLayout extends FrameLayout {
    /**
     * Length of each move in milliseconds.
     */
    private static final long DURATION = 300;

    private ExpandLayoutListener listener;
    private ValueAnimator animator;
    /**
     * The layout height given in XML, restored once a move ends.
     */
    private Integer layoutHeight;

    public interface ExpandLayoutListener {
        void onExpanded();

        void onCollapsed();
    }

    public ExpandLayout(Context context) {
        super(context);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpandLayoutListener(ExpandLayoutListener listener) {
        this.listener = listener;
    }

    public void expand(boolean animate) {
        stop();
        setVisibility(View.VISIBLE);
        if (!animate) {
            end(true);
            return;
        }
        // Measures the content at the parent's width to know the height to grow to.
        int w = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
        // Height is unconstrained, so the measured height is the full content height, not a
        // clipped one.
        measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A fixed XML height is the target, e.g. 200px grows 0→200; WRAP_CONTENT (-2) or
        // MATCH_PARENT (-1) fails the > 0 test, so the measured content height is used.
        move(0, layoutHeight() > 0 ? layoutHeight() : getMeasuredHeight(), true);
    }

    public void collapse(boolean animate) {
        stop();
        // An already hidden panel has no height to shrink from, so it goes straight to GONE and
        // still notifies the listener.
        if (!animate || getVisibility() != View.VISIBLE) {
            end(false);
            return;
        }
        move(getHeight(), 0, false);
    }

    private void move(int from, int to, boolean expanding) {
        // Caches the XML height before the update listener starts writing animated values into the
        // same params field.
        layoutHeight();
        animator = ValueAnimator.ofInt(from, to).setDuration(DURATION);
        animator.addUpdateListener(a -> {
            getLayoutParams().height = (int) a.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                end(expanding);
            }
        });
        // Sets the start height before the first frame, so an expanding panel doesn't show at full
        // height for one layout pass.
        getLayoutParams().height = from;
        animator.start();
    }

    /**
     * A move cut short by a new one ends silently.
     */
    private void stop() {
        if (animator != null) {
            // ValueAnimator.cancel calls onAnimationEnd, so the listeners come off first;
            // otherwise the cancelled move would run end and report a finish.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private int layoutHeight() {
        // Cached on the first call only; without layout params the cache holds WRAP_CONTENT.
        if (layoutHeight == null) {
            layoutHeight = getLayoutParams() != null ? getLayoutParams().height : LayoutParams.WRAP_CONTENT;
        }
        return layoutHeight;
    }

    private void end(boolean expanded) {
        animator = null;
        if (getLayoutParams() != null) {
            // Puts the XML height back, so an expanded panel sizes to its content or fixed height
            // rather than the last animated value.
            getLayoutParams().height = layoutHeight();
        }
        setVisibility(expanded ? View.VISIBLE : View.GONE);
        requestLayout();
        if (listener != null) {
            if (expanded) {
                listener.onExpanded();
            } else {
                listener.onCollapsed();
            }
        }
    }
}
