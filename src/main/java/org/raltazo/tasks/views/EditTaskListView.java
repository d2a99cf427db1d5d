/*
 * Stacks a header view above a ListView and scrolls the two as one surface, so that a vertical
 * drag first collapses or expands the header and then scrolls the list. onMeasure finds the
 * children by id on its first pass and stores each child's unshifted rectangle in the custom
 * LayoutParams. It also infers a soft keyboard when the available height shrinks. onLayout places
 * every child shifted up by mScrollY. Drags, flings and focus changes all end in scroll(), which
 * splits each offset between header and list, moves the views directly and updates mScrollY.
 */
package org.raltazo.tasks.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;
import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.raltazo.tasks.R;

public class EditTaskListView extends ViewGroup implements View.OnFocusChangeListener {
    private float mLastY;
    private int mTouchSlop;
    private boolean mIsDragging;
    private VelocityTracker mVelocityTracker;
    private ScrollerCompat mScroller;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private View mHeader;
    /**
     * Height of the new-task view plus top padding; the header may scroll up only until its bottom
     * sits at this y.
     */
    private int mHeaderEdge;
    private View mName;
    private View mTask;
    private View mTaskEdit;
    private ListView mList;
    /**
     * Total distance scrolled, header plus list, never below 0; used as the layout shift, the
     * fling start position and the scrollbar offset.
     */
    private int mScrollY;
    /**
     * Set whenever the keyboard is hidden or the task edit lacks focus, so the next layout with
     * both true snaps the header collapsed exactly once.
     */
    private boolean mNeedLayout;
    /**
     * Last height taken from the measure spec; a change in it flips mKeyboard.
     */
    private int mHeight;

    private boolean mKeyboard;

    public EditTaskListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditTaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTaskListView(Context context) {
        super(context);
        init();
    }

    @SuppressLint("NewApi")
    protected void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mScroller = ScrollerCompat.create(getContext());
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        SysLog.e("EditTaskListView", String.format("fadingEdge: %d  edgeSlop  overFling: %d  overscroll: %d", configuration
                .getScaledFadingEdgeLength(), configuration.getScaledOverflingDistance(), configuration.getScaledOverscrollDistance()));

        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        // Scrollbars are set up from the styled attributes; any exception leaves the view working
        // without them, and the array is still recycled.
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(R.styleable.AdvancedListView);
            initializeScrollbars(a);
            setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Children are looked up only on the first measure, so the layout must contain these ids;
        // the focus listeners are attached at the same time.
        if (null == mHeader) {
            mHeader = findViewById(R.id.view_header);
            mName = mHeader.findViewById(R.id.edit_name);
            mTask = mHeader.findViewById(R.id.view_new_task);
            mTaskEdit = mTask.findViewById(R.id.edit_task);
            mList = (ListView) findViewById(R.id.list_addedit);
            mHeight = heightSize;
            mName.setOnFocusChangeListener(this);
            mTaskEdit.setOnFocusChangeListener(this);
        }
        // Example: height 1000 then 600 sets mKeyboard true, back to 1000 sets it false; an
        // unchanged height leaves the flag as it was.
        if (mHeight > heightSize) {
            mHeight = heightSize;
            mKeyboard = true;
        } else if (mHeight < heightSize) {
            mHeight = heightSize;
            mKeyboard = false;
        }

        int top = getPaddingTop();

        // AT_MOST with the largest encodable size lets the header take its natural height,
        // unbounded by this view.
        mHeader.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
        // mTask was measured as part of the header, so its height is already known here.
        mHeaderEdge = mTask.getMeasuredHeight() + top;
        LayoutParams hlp = (LayoutParams) mHeader.getLayoutParams();
        hlp.t = top;
        hlp.b = hlp.t + mHeader.getMeasuredHeight();
        hlp.l = getPaddingLeft();
        hlp.r = hlp.l + mHeader.getMeasuredWidth();
        top = hlp.b;

        // The list is exactly as tall as the space below a fully collapsed header: with height
        // 1000, no padding and a 120 px task view, it gets 880 px and starts at the header's
        // bottom.
        mList.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize
                - mHeaderEdge, MeasureSpec.EXACTLY));
        LayoutParams lp = (LayoutParams) mList.getLayoutParams();
        lp.t = top;
        lp.b = lp.t + mList.getMeasuredHeight();
        lp.l = getPaddingLeft();
        lp.r = lp.l + mList.getMeasuredWidth();

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The shift is capped at how far the header can collapse: header 400, edge 120, mScrollY
        // 500 gives 280; any further scroll lives inside the list.
        int offset = Math.min(mScrollY, mHeader.getMeasuredHeight()
                - mHeaderEdge);
        // With the keyboard up and the task edit focused, the first layout forces a full collapse
        // so the task field stays above the keyboard; later layouts keep the current scroll.
        if (!mKeyboard || !mTaskEdit.isFocused()) {
            mNeedLayout = true;
        } else {
            if (mNeedLayout) {
                mScrollY = mHeader.getMeasuredHeight() - mHeaderEdge;
                offset = mScrollY;
            }
            mNeedLayout = false;
        }
        // Every non-GONE child is placed at its stored rectangle moved up by the same offset.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                child.layout(lp.l, lp.t - offset, lp.r, lp.b - offset);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        // Once a drag has started, each later move is taken without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && mIsDragging) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                final float lastY = mLastY;
                final float y = MotionEventCompat.getY(ev, 0);
                final float diff = y - lastY;
                final int yDiff = (int) diff;
                // A drag starts only past the touch slop; the parent is then told not to intercept
                // for the rest of the gesture.
                if (Math.abs(yDiff) > mTouchSlop) {
                    mIsDragging = true;

                    initVelocityTrackerIfNotExists();
                    mVelocityTracker.addMovement(ev);
                    mLastY = y;

                    ViewParent vp = getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                initOrResetVelocityTracker();
                mVelocityTracker.addMovement(ev);
                // A DOWN during a running fling is intercepted at once, so the gesture comes here
                // and stops the fling.
                mIsDragging = !mScroller.isFinished();
                mLastY = MotionEventCompat.getY(ev, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsDragging = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return mIsDragging;
    }

    /**
     * Any nonzero offset captures, except a downward one while the list is past its first item;
     * then it captures only if the last touch was above the list, i.e. on the header.
     */
    public boolean needCaptureTouch(int offset) {
        boolean r = offset != 0;
        if (offset > 0 && mList.getFirstVisiblePosition() > 0) {
            r = mLastY < mList.getTop();
        }
        return r;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        awakenScrollBars();
        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(ev);

        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Any move stops a running fling so the finger takes over.
                mScroller.abortAnimation();

                final float lastY = mLastY;
                final float y = MotionEventCompat.getY(ev, 0);
                final float diff = y - lastY;
                int offset = (int) (diff);

                // The slop is taken off the first offset so motion starts from the slop boundary:
                // slop 16 and diff 20 give an offset of 4.
                if (!mIsDragging && Math.abs(diff) > mTouchSlop) {
                    ViewParent vp = getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                    mIsDragging = true;
                    if (offset > 0) {
                        offset -= mTouchSlop;
                    } else {
                        offset += mTouchSlop;
                    }
                }

                if (mIsDragging) {
                    mLastY = y;
                    scroll(offset);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The parent is blocked only when this DOWN interrupts a fling; the flag is then
                // cleared so the next move must pass the slop again.
                mIsDragging = !mScroller.isFinished();
                if (mIsDragging) {
                    ViewParent vp = getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mIsDragging = false;

                mLastY = MotionEventCompat.getY(ev, 0);
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second, capped at the system maximum.
                    velocityTracker
                            .computeCurrentVelocity(1000, mMaximumVelocity);
                    final float yVelocity = VelocityTrackerCompat
                            .getYVelocity(velocityTracker, 0);
                    if (Math.abs(yVelocity) > mMinimumVelocity) {
                        smoothScroll(yVelocity);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Every event is consumed so later moves of the gesture keep arriving here.
        return true;
    }

    private void endDrag() {
        recycleVelocityTracker();
        mIsDragging = false;
    }

    /**
     * A downward offset is capped at -top, so the header never moves below its start; an upward
     * one at bottom minus mHeaderEdge. Example: top -100 and offset 150 give 100; bottom 300, edge
     * 120 and offset -250 give -180.
     */
    public int correctOffset(int offset) {
        return offset > 0 ? Math.min(offset, -mHeader.getTop()) : -Math.min(
                -offset, mHeader.getBottom() - mHeaderEdge);
    }

    public boolean scroll(int offset) {
        boolean r = false;
        // Example, upward: the header can collapse 50 more and the offset is -80, so the header
        // takes -50, the list -30, and mScrollY grows by 80.
        if (offset != 0) {
            int headerOffset;
            int listOffset;

            if (offset < 0) {
                // Organize header offset by contract
                // 1) Either we have not reached zero & we are scrolling up
                // 2) Or we are hidden
                headerOffset = correctOffset(offset);

                // List should scroll anyway
                listOffset = correctListOffset(offset - headerOffset);
            } else {
                // List should be scrolled
                listOffset = correctListOffset(offset);

                // All remained list offset should be taken by me if can
                headerOffset = correctOffset(offset - listOffset);
            }

            // Perform all offset events
            boolean scrolledViews = scrollViews(headerOffset);
            // Each returns true whenever its offset is nonzero.
            boolean scrolledList = scrollList(listOffset);

            // Put changes in header top & full scroll
            mScrollY -= listOffset + headerOffset;

            // Clamps mScrollY at 0. While the header is not fully collapsed, mScrollY is reset to
            // the header's own shift (-top), so list scrolling only adds to it once the header is
            // collapsed.
            checkScroll();

            if (scrolledViews || scrolledList) {
                r = true;
            }
        }
        return r;
    }

    private void checkScroll() {
        if (mScrollY < 0) {
            mScrollY = 0;
        }
        int max = -mHeader.getTop();
        if (0 < mHeader.getBottom() - mHeaderEdge) {
            mScrollY = max;
        }
    }

    /**
     * Shifts header and list in place without a new layout; onLayout later reproduces the same
     * positions from mScrollY.
     */
    private boolean scrollViews(int offset) {
        boolean r = false;
        if (offset != 0) {
            mHeader.offsetTopAndBottom(offset);
            mList.offsetTopAndBottom(offset);
            r = true;
        }
        return r;
    }

    /**
     * The fling runs in scroll-position space, so the finger velocity is negated; it is bounded
     * between 0 and getScrollRange().
     */
    private void smoothScroll(float velocityY) {
        mScroller.fling(0, mScrollY, 0, (int) (-velocityY), 0, 0, 0,
                getScrollRange());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Each frame turns the fling position into a delta against mScrollY and feeds its negation
        // to scroll(), which updates mScrollY: mScrollY 200 and currY 230 give scroll(-30), moving
        // content up. Frames are reposted while the fling runs.
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            int offset = y - mScrollY;
            SysLog.e("EditTaskListView", "offset: " + offset + "Scroll: "
                    + mScrollY + " of " + getScrollRange());
            scroll(-offset);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Requests from children are ignored, so a child such as the list cannot stop this view
     * intercepting; only requestDisallowInterceptTouchEventForVIP passes them on.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public void requestDisallowInterceptTouchEventForVIP(boolean disallowIntercept) {
        if (disallowIntercept) {
            // Dropping the tracker when interception is handed off means a later drag starts with
            // fresh samples.
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * l, t, r, b hold the child's rectangle computed in onMeasure, before any scroll shift;
     * onLayout reads them.
     */
    public static class LayoutParams extends MarginLayoutParams {
        int l, t, r, b;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default width & heights are WRAP_CONTENT
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
            ViewGroup.LayoutParams lp) {
        // Copying through MarginLayoutParams keeps the source's margins.
        if (lp instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) lp);
        } else if (lp instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other class are rejected, so added children get converted through
        // generateLayoutParams.
        return (p instanceof LayoutParams) && super.checkLayoutParams(p);
    }

    /**
     * Only acts while the keyboard is shown: focusing the name expands the header fully, focusing
     * the task edit collapses it to its edge and relayouts the list.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (mKeyboard) {
            if (mName.isFocused()) {
                int offset = -mHeader.getTop();
                scroll(offset);
            } else if (mTaskEdit.isFocused()) {
                int offset = -(mHeader.getBottom() - mHeaderEdge);
                scroll(offset);
                mList.requestLayout();
            }
        }
    }

    /**
     * Returns the part of offsetY the list can absorb. Upward, the limit is the last child's
     * overflow below the list plus every unseen item at the last child's height: 20 items, last
     * visible 9, 100 px rows, last bottom 950, list 900 give -1050.
     */
    private int correctListOffset(int offsetY) {
        int r = 0;
        if (offsetY != 0 && mList != null) {
            final int count = mList.getCount();
            final int fPos = mList.getFirstVisiblePosition();
            final int lPos = mList.getLastVisiblePosition();

            if (offsetY < 0) {
                if (count == 0) {
                    r = Math.max(offsetY, getHeight() - mList.getBottom());
                } else {
                    final View lc = mList.getChildAt(mList.getChildCount() - 1);
                    int maxOffset = -Math.max(0, lc.getBottom() - mList.getHeight());
                    maxOffset -= (count - lPos - 1) * lc.getHeight();
                    r = Math.max(offsetY, maxOffset);
                }
            } else {
                // Downward, the limit is how far the first child sits above the top plus each
                // earlier item at its height: position 3 with top -40 and 100 px rows gives 340.
                if (count == 0) {
                    r = 0;
                } else {
                    final View fc = mList.getChildAt(0);
                    int maxOffset = -fc.getTop();
                    maxOffset += Math.max(0, fPos) * fc.getHeight();
                    r = Math.min(offsetY, maxOffset);
                }
            }

        }
        return r;
    }

    @SuppressLint("NewApi")
    protected boolean scrollList(int offset) {
        boolean r = false;
        if (offset != 0) {
            // scrollListBy takes the opposite sign to offset; before KitKat the list's own scroll
            // routine is invoked by reflection with the same delta as both arguments.
            if (SdkVersionUtils.GE_KITKAT) {
                mList.scrollListBy(-offset);
            } else {
                try {
                    Method method = AbsListView.class.getDeclaredMethod(
                            "trackMotionScroll", int.class, int.class);
                    method.setAccessible(true);
                    method.invoke(mList, offset, offset);

                } catch (NoSuchMethodException e) {
                    SysLog.e("EditTaskListView", e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    SysLog.e("EditTaskListView", e.getMessage(), e);
                } catch (IllegalArgumentException e) {
                    SysLog.e("EditTaskListView", e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    SysLog.e("EditTaskListView", e.getMessage(), e);
                }
            }
            // True is returned for any nonzero offset, even when the reflective call fails and is
            // only logged.
            r = true;
        }
        return r;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        int viewport = getHeight();
        int contentScrollRange = getScrollRange();
        // The thumb covers viewport/(range+viewport) of the track: height 1000 and range 3000 give
        // 250, making the total range 3250.
        return viewport * contentScrollRange / (contentScrollRange + viewport);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getScrollRange() + computeVerticalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mScrollY;
    }

    private int getScrollRange() {
        // Content height of the list minus the space left below the header.
        return getListHeight() - (getHeight() - mHeader.getHeight());
    }

    /**
     * Estimates content height from the first child's height for every item plus the dividers,
     * assuming equal rows: 20 rows of 100 px with 2 px dividers give 2038. It is never less than
     * the list's own height.
     */
    private int getListHeight() {
        int listHeight = 0;
        if (mList != null && mList.getChildCount() > 0) {
            listHeight = mList.getCount() * mList.getChildAt(0).getHeight();
            listHeight += mList.getDividerHeight() * (mList.getCount() - 1);
        }
        listHeight = Math.max(mList.getHeight(), listHeight);
        return listHeight;
    }

    @SuppressLint("NewApi")
    @Override
    public void postInvalidateOnAnimation() {
        // From Jelly Bean on the framework call is used; earlier versions go through ViewCompat.
        if (SdkVersionUtils.GE_JELLY_BEAN) {
            super.postInvalidateOnAnimation();
        } else {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
