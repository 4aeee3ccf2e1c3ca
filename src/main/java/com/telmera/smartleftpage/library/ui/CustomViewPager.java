/*
 * ViewPager whose paging can be switched off entirely and which, at its last page, can call
 * onBackPressed on a supplied Activity. scrollTo records the offset and, while back-to-launcher is
 * on, blocks further dragging once that offset reaches the last page. Both touch entry points
 * first pass each event through goBackLauncher, which can unblock scrolling or trigger the back
 * press. They forward the event to ViewPager only while scrolling is allowed. setActivity must be
 * called for the back press to happen.
 */
package com.telmera.smartleftpage.library.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telmera.utils.LogUtil;

public class CustomViewPager extends ViewPager {
    public static final String TAG = CustomViewPager.class.getSimpleName();
    /**
     * When false, touch events are not handed to ViewPager, so dragging does nothing. It is set
     * from endOfPages after each scrollTo and changed again in goBackLauncher.
     */
    private boolean isCanScroll = true;
    private float mX;
    private float mTouchX;

    private boolean enableBackToLauncher = true;
    private Activity mActivity;
    private float downX;
    private boolean enabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setEnableBackToLauncher(boolean enableBackToLauncher){
        this.enableBackToLauncher = enableBackToLauncher;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void scrollTo(int x, int y) {
        LogUtil.i(TAG, "scrollTo(x:" + x + " , y:" + y + ")");
        super.scrollTo(x, y);
        // mX keeps the latest horizontal offset, which is the value endOfPages compares.
        mX = x;
        if (enableBackToLauncher){
            isCanScroll =!endOfPages();
        }
    }

    private boolean endOfPages(){
        int width = getWidth();
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        // The end is reached when the offset is at least width times (count - 1). Example: width
        // 1080 and 4 pages give 3240, so mX 3240 counts as the end. With no adapter, count 0 gives
        // -1080, so any offset of -1080 or more counts as the end.
        if (mX<width*(count-1)) return false;
        else return true;
    }
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        LogUtil.i(TAG, "setCurrentItem(item:" + item + ")");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled){
            return false;
        }
        LogUtil.i(TAG, "onTouchEvent(getX:" + ev.getX() + ", getY:" + ev.getY() + ")");
        if (enableBackToLauncher) {
            goBackLauncher(ev);
        }
        // Returning false without calling super means the pager neither consumes nor scrolls with
        // this event.
        if (isCanScroll) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled){
            return false;
        }
        LogUtil.i(TAG, "onInterceptTouchEvent(getX:" + ev.getX() + ", getY:" + ev.getY() + ")");
        if (enableBackToLauncher) {
            goBackLauncher(ev);
        }
        if (isCanScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    private void goBackLauncher(MotionEvent ev) {
        float touchX = ev.getX();
        // x smaller than on the previous event re-enables scrolling. Otherwise, only while
        // scrolling is blocked at the last page, the event is checked against the position
        // recorded at ACTION_DOWN.
        if (mTouchX > touchX) {
            isCanScroll = true;
        } else if(!isCanScroll){
            if (endOfPages()) {
                if (wasSwipeToRightEvent(ev)){
                    // With no Activity set, nothing is triggered, but scrolling still stays
                    // blocked.
                    if (mActivity != null) {
                        mActivity.onBackPressed();
                    }
                    isCanScroll =  false;
                }
            }
        }
        mTouchX = touchX;
    }

    private boolean wasSwipeToRightEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float upX= event.getX() ;
                // downX is only recorded when an ACTION_DOWN reaches this method. A MOVE or UP
                // counts when its x is left of that point. Example: down at 500, move to 400 gives
                // 100 > 0, so it returns true.
                float deltaX = downX - upX;
                return deltaX > 0;
        }
        return false;
    }
}
