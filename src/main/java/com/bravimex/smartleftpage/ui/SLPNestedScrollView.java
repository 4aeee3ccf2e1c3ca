/*
 * Reports a downward drag that begins while the content sits at the very top to a registered
 * callback, instead of scrolling the content. onInterceptTouchEvent arms the gesture on
 * touch-down, onTouchEvent forwards positive drag offsets and the release, and stopNestedScroll
 * signals completion. All three share mStartScrollY and mCanScrollUp, so they rely on that down,
 * move, up order within one touch.
 */
package com.bravimex.smartleftpage.ui;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telmera.utils.LogUtil;

public class SLPNestedScrollView extends NestedScrollView {

    public interface SLPNestedScrollViewCallback {
        void onScrollUpStart();
        void onScrollUpMove(float moveY);
        void onScrollUpEnd();
        void onScrollUpFinish();
    }

    /**
     * Y of the arming touch-down in view coordinates; reset to 0 on release, which makes any later
     * move disarm until the next touch-down.
     */
    private float mStartScrollY;
    /**
     * True only while a touch that started at scroll position 0 is still eligible for callback
     * reporting.
     */
    private boolean mCanScrollUp;
    SLPNestedScrollViewCallback mCallback;
    private static final String TAG = SLPNestedScrollView.class.getSimpleName();

    public SLPNestedScrollView(Context context) {
        super(context);
    }

    public SLPNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLPNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setCallBack(SLPNestedScrollViewCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only touch-down arms a gesture, and arming depends on the scroll position at that
        // moment.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            LogUtil.d(TAG, "onInterceptTouchEvent getScrollY() = " + this.getScrollY());
            if (this.getScrollY() == 0) {
                mStartScrollY = ev.getY();
                mCanScrollUp = true;
                if (mCallback != null) {
                    mCallback.onScrollUpStart();
                }
            } else {
                mCanScrollUp = false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.getScrollY() == 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Any failed condition disarms the gesture for the rest of the touch; a start
                    // Y of 0 also counts as failed, so a touch at the top edge or a move after
                    // release never reports.
                    if (!mCanScrollUp || this.getScrollY() != 0 || mStartScrollY <= 0 || mCallback == null) {
                        mCanScrollUp = false;
                    } else {
                        // Example: down at y=200 and move to y=260 gives offsetY=60, which is
                        // reported; a move to y=150 gives -50 and falls through to normal
                        // scrolling.
                        float offsetY = ev.getY() - mStartScrollY;
                        if (offsetY > 0) {
                            mCallback.onScrollUpMove(offsetY);
                            // Consuming the move skips super, so the content does not scroll
                            // during a reported drag.
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mCanScrollUp || this.getScrollY() != 0) {
                        mCanScrollUp = false;
                    } else {
                        if (mCallback != null) {
                            mCallback.onScrollUpEnd();
                            // mCanScrollUp stays true here so stopNestedScroll can still deliver
                            // onScrollUpFinish.
                            mStartScrollY = 0;
                        } else {
                            mCanScrollUp = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }


        return super.onTouchEvent(ev);
    }

    @Override
    public void stopNestedScroll(int type) {
        super.stopNestedScroll(type);
        // Fires after a nested scroll stops while the gesture is armed, including after a release
        // handled above.
        if (mCanScrollUp) {
            if (mCallback != null) {
                mCallback.onScrollUpFinish();
            }
        }
    }
}
