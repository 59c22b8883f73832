/*
 * Snaps a parent scroll view from one child to the next once a scroll comes near a child boundary.
 * The children do not take part in nested scrolling, so the parent's scroll listener sees the
 * movement; it reads the direction from scrollY against oldScrollY and, when the position passes a
 * threshold, starts an animated scroll to the neighbouring child. The scrolling flag blocks
 * further snaps until the animation ends, and only a finished animation updates visibleView.
 * Touches on child_1 are recorded on touch-down and consumed.
 */
package de.melbetia.app.misc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import de.melbetia.app.R;

/**
 * The parent scroll view snaps between three stacked child scroll views. visibleView holds the
 * one shown: 0, 1 or 2.
 */
public class DSPNestedScrollActivity extends AppCompatActivity {

    private boolean scrolling = false;
    private int visibleView = 0;
    /**
     * Snap threshold in pixels: with child_2's top at 1200, scrolling down past 900 while view 0
     * is shown snaps to 1200.
     */
    private int offset = 300;
    /**
     * Last scrollY reported by the listener; scroolTo reads it as the start position.
     */
    private int currentY = 0;
    /**
     * Touch-down point inside child_1, in that view's coordinates.
     */
    private float baseX, baseY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dsp_nestedscroll_activity);
        final NestedScrollView parent = findViewById(R.id.nestedScrollView_parent);
        final NestedScrollView child_1 = findViewById(R.id.nestedScrollView_child_1);
        final NestedScrollView child_2 = findViewById(R.id.nestedScrollView_child_2);
        final NestedScrollView child_3 = findViewById(R.id.nestedScrollView_child_3);

        // disableNestedScrolling
        child_1.setNestedScrollingEnabled(false);
        child_2.setNestedScrollingEnabled(false);
        child_3.setNestedScrollingEnabled(false);

        parent.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scroll events that arrive while the activity is finishing are ignored.
                if (isFinishing() || child_1 == null || child_2 == null || child_3 == null) { return; }

                currentY = scrollY;

                // scroll down
                if (scrollY > oldScrollY) {
                    switch (visibleView) {
                        case 0: // visible view is nestedScrollView_child_1
                            // Snaps only while no animation runs, since the animation itself fires
                            // further scroll events that would start new snaps.
                            if (scrollY > child_2.getTop() - offset && scrolling == false) {
                                // scroll to View nestedScrollView_child_2
                                scrolling = true;
                                scroolTo(parent, child_2.getTop(), 1, 100);
                            }
                            break;

                        case 1: // visible view is nestedScrollView_child_2
                            if (scrollY > child_3.getTop() - offset && scrolling == false) {
                                // scroll to View nestedScrollView_child_3
                                scrolling = true;
                                scroolTo(parent, child_3.getTop(), 2, 100);
                            }
                            break;
                    }
                }
                // scroll up
                if (scrollY < oldScrollY) {
                    switch (visibleView) {
                        case 1: // visible view is nestedScrollView_child_2
                            if (scrollY < child_1.getBottom() + offset && scrolling == false) {
                                // scroll to View nestedScrollView_child_1
                                scrolling = true;
                                // Target puts child_1's bottom at the parent's bottom edge: bottom
                                // 1200 and height 800 give 400, triggered once scrollY drops below
                                // 1500.
                                scroolTo(parent, child_1.getBottom() - parent.getHeight(), 0, 100);
                            }
                            break;

                        case 2: // visible view is nestedScrollView_child_3
                            if (scrollY < child_2.getBottom() + offset && scrolling == false) {
                                // scroll to View nestedScrollView_child_2
                                scrolling = true;
                                scroolTo(parent, child_2.getBottom() - parent.getHeight(), 1, 100);
                            }
                            break;
                    }
                }


                // reset
                if (scrollY == 0) {
                    // Reaching the very top marks view 0 directly, even when no snap animation
                    // ran.
                    visibleView = 0;
                }

                // Wenn child größer als Hauptscroll
                int diff = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();
            }
        });

        child_1.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                event.getAction();
                return false;
            }
        });

        child_1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        baseX = ev.getX();
                        baseY = ev.getY();
                        break;
                }
                // Returning true consumes every touch event, so child_1's own touch handling, its
                // scrolling included, does not run.
                return true;
            }
        });
    }

    /**
     * Animates scrollX to 0 and scrollY to toPos together over 200 ms. Callers set scrolling to
     * true first; the listener clears it on end or cancel, and only a completed animation records
     * viewId as the visible view.
     */
    public void scroolTo(final NestedScrollView view, final int toPos, final int viewId, int waitMillis) {
        int diffY = Math.abs(currentY - toPos);

        ObjectAnimator scrollX = ObjectAnimator.ofInt(view, "scrollX", 0);
        ObjectAnimator scrollY = ObjectAnimator.ofInt(view, "scrollY", toPos);
        AnimatorSet scrollAnim = new AnimatorSet();
        scrollAnim.setDuration(200);
        scrollAnim.playTogether (scrollX, scrollY);
        scrollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                visibleView = viewId;
                scrolling = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled snap leaves visibleView unchanged, so the next scroll is judged from
                // the previous view.
                scrolling = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scrollAnim.start();
    }


}
