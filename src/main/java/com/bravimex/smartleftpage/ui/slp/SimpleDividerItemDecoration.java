/*
 * RecyclerView decoration that reserves the same spacing around every item. When it is given a
 * drawable, it also draws that drawable as a horizontal line just below each visible child. The
 * constructors set either one spacing for all sides, a drawable with no spacing, or a separate
 * spacing per side.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int mLeftSpace;
    private int mRightSpace;
    private int mTopSpace;
    private int mBottomSpace;
    private Drawable mDivider;


    public SimpleDividerItemDecoration(int dividerSpace) {
        this.mBottomSpace = dividerSpace;
        this.mTopSpace = dividerSpace;
        this.mLeftSpace = dividerSpace;
        this.mRightSpace = dividerSpace;
    }

    /**
     * Calling this(0) reserves no space, so the divider is painted on top of whatever lies just
     * below each child.
     */
    public SimpleDividerItemDecoration(Drawable divider) {
        this(0);
        this.mDivider = divider;
    }

    public SimpleDividerItemDecoration(int leftSpace, int topSpace, int rightSpace, int bottomSpace) {
        this.mBottomSpace = bottomSpace;
        this.mTopSpace = topSpace;
        this.mLeftSpace = leftSpace;
        this.mRightSpace = rightSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offsets do not depend on position, so the first and last items get the same space as
        // the others.
        outRect.bottom = mBottomSpace;
        outRect.top = mTopSpace;
        outRect.left = mLeftSpace;
        outRect.right = mRightSpace;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the parent's width inside its padding. It starts at the child's bottom
        // plus its bottom margin and is as tall as the drawable's intrinsic height. Example: child
        // bottom 200, margin 0 and intrinsic height 2 give bounds from 200 to 202.
        if (this.mDivider != null) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Only children currently laid out are visited, and the last one also gets a line
            // under it.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
