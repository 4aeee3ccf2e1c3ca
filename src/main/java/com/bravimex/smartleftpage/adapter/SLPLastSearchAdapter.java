/*
 * Shows the recent-search history as rows with a label and an icon decoded from the item's stored
 * bitmap string. A plain click hands the item to the caller's callback. A long press swaps the
 * row's icon for a delete icon with a cross-fade, and clicking that delete icon removes the entry
 * through the search manager. mPositionLongClick holds the one row in delete mode, or
 * NO_LONG_CLICK, and each animation ends by rebinding every row, so onBindViewHolder shows the
 * delete icon only at that position. Both the row and its delete icon carry the row position as
 * their tag for the listeners to read.
 */
package com.bravimex.smartleftpage.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;

import java.util.ArrayList;

public class SLPLastSearchAdapter extends RecyclerView.Adapter<SLPLastSearchAdapter.SLPLastSearchViewHolder> {

    private final static String TAG = SLPLastSearchAdapter.class.getSimpleName();

    private ArrayList<SLPLastSearchItem> mModel;
    private Context mContext;
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    private View.OnClickListener mDeleteClickListener;
    private SLPLastSearchOnClickInterface mCallback;
    /**
     * Position of the row showing its delete icon, or NO_LONG_CLICK when no row is.
     */
    private int mPositionLongClick;
    /**
     * Icon edge in pixels, used for items not shown at full size.
     */
    private int mSizeIcon;
    private static final int NO_LONG_CLICK = -1;

    public int getmPositionLongClick() {
        return mPositionLongClick;
    }

    public SLPLastSearchAdapter(Context context, ArrayList<SLPLastSearchItem> model, SLPLastSearchOnClickInterface onClickInterface) {
        mContext = context;
        // Held by reference, so clearModel and addItemToModel change the caller's list.
        mModel = model;
        mCallback = onClickInterface;
        mPositionLongClick = NO_LONG_CLICK;

        mSizeIcon = (int) mContext.getResources().getDimension(R.dimen.slp_last_search_icon_size);

        mClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View item) {
                Integer position = (Integer) item.getTag();
                // Guards against a position tag left on a view after the list shrank.
                if (position >= mModel.size()){
                    return;
                }
                mCallback.onLastSearchClick(SLPLastSearchAdapter.this.getItem(position));
            }
        };
        mDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "onCLICK DELETE");
                int pos = (int)v.getTag();
                if (mModel == null || pos >= mModel.size()) return;
                // The entry is removed through the search manager, not from mModel here; delete
                // mode is then cleared.
                SLPSearchManager.getInstance().removeLastSearchKeyword(getItem(pos));
                mPositionLongClick = NO_LONG_CLICK;
            }
        };

        mOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View item) {

                View iconView = item.findViewById(R.id.last_search_item_icon);
                View iconDeleteView = item.findViewById(R.id.last_search_item_icon_delete);

                // If the normal icon is showing, this row enters delete mode and the two views are
                // swapped so the delete icon fades in; otherwise delete mode ends and the normal
                // icon fades back in.
                if (iconView.getVisibility() == View.VISIBLE){
                    mPositionLongClick  = (int)item.getTag();
                    // Show the delete icon in place of the regular icon
                    View iconTmp = null;
                    iconTmp = iconView;
                    iconView = iconDeleteView;
                    iconDeleteView = iconTmp;
                }else{
                    mPositionLongClick = NO_LONG_CLICK;
                }
                launchSearchIconAnimation(250, iconView, iconDeleteView);
                return true;
            }
        };
    }

    /**
     * Takes a row's root view and, only when some row is in delete mode, leaves delete mode and
     * fades that row's normal icon back in.
     */
    public void setIconBackToNormal(View rootView){
        if (mPositionLongClick > NO_LONG_CLICK){
            View iconView = rootView.findViewById(R.id.last_search_item_icon);
            View iconDeleteView = rootView.findViewById(R.id.last_search_item_icon_delete);
            mPositionLongClick = NO_LONG_CLICK;
            launchSearchIconAnimation(250, iconView, iconDeleteView);
        }
    }

    /**
     * Cross-fades the two views over the given number of milliseconds, one going from alpha 0 to 1
     * and the other from 1 to 0.
     */
    public void launchSearchIconAnimation(long time, final View imageAppear, final View imageDisappear) {
        ObjectAnimator iconAppear = ObjectAnimator.ofFloat(imageAppear, "alpha", 0f, 1f);
        iconAppear.setDuration(time);
        ObjectAnimator iconDisappear = ObjectAnimator.ofFloat(imageDisappear, "alpha", 1f, 0f);
        iconDisappear.setDuration(time);
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The appearing view must be visible before its fade-in starts, or the fade would
                // not show.
                imageAppear.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Alpha is restored to 1 after hiding so the view is fully opaque the next time it
                // is shown; the rebind then makes every row match mPositionLongClick.
                imageDisappear.setVisibility(View.GONE);
                imageDisappear.setAlpha(1f);
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.playTogether(iconAppear, iconDisappear);
        set.start();
    }


    /**
     * Empties the list in place, so the caller's list is emptied too.
     */
    public final void clearModel() {
        mModel.clear();
        notifyDataSetChanged();
    }

    public final void setModel(ArrayList<SLPLastSearchItem> newModel) {
        this.mModel = newModel;
        notifyDataSetChanged();
    }

    public final int getModelSize() {
        return mModel.size();
    }

    public final void addItemToModel(SLPLastSearchItem item) {
        // The new item's index is the old size; for example, a list of 4 inserts at index 4.
        int position = mModel.size();
        mModel.add(item);
        notifyItemInserted(position);
    }


    @Override
    public SLPLastSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.last_search_item, null);
        return new SLPLastSearchViewHolder(layoutView, mClickListener, mOnLongClickListener, mDeleteClickListener);
    }

    @Override
    public void onBindViewHolder(SLPLastSearchViewHolder holder, int position) {
        SLPLastSearchItem item = getItem(position);

        holder.mLabel.setText(item.getKeyword());
        // For example, after a long press on row 2, mPositionLongClick is 2, so only row 2 binds
        // with the delete icon and every other row binds with its normal icon.
        if (position != mPositionLongClick) {
            // Falls back to the generic history icon when there is no stored bitmap string or the
            // string fails to decode.
            if (item.getBitmapEncoded() != null) {
                Bitmap b = ResourceUtils.stringToBitmap(item.getBitmapEncoded());
                if (b != null) {
                    holder.mIcon.setImageBitmap(b);
                } else {
                    holder.mIcon.setImageResource(R.drawable.ic_history_search);
                }
            } else {
                holder.mIcon.setImageResource(R.drawable.ic_history_search);
            }
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mIconDelete.setVisibility(View.GONE);
        } else {
            holder.mIconDelete.setVisibility(View.VISIBLE);
            holder.mIcon.setVisibility(View.GONE);
        }

        ViewGroup.LayoutParams layoutParams =  holder.mIcon.getLayoutParams();
        // Full-size items fill the icon's parent in both directions; the others use the fixed
        // dimension.
        layoutParams.width = item.isDisplayFullSize() ? ViewGroup.LayoutParams.MATCH_PARENT :mSizeIcon;
        layoutParams.height = item.isDisplayFullSize() ? ViewGroup.LayoutParams.MATCH_PARENT : mSizeIcon;
        holder.mIcon.setLayoutParams(layoutParams);

        // Tags are refreshed on every bind so the listeners read the current position.
        holder.itemView.setTag(position);
        holder.mIconDelete.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    private final SLPLastSearchItem getItem(int pos) {
        return mModel.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The item's hashCode serves as its row id.
        return getItem(position).hashCode();
    }

    class SLPLastSearchViewHolder extends RecyclerView.ViewHolder {
        public TextView mLabel;
        public ImageView mIcon;
        public View mIconDelete;

        public SLPLastSearchViewHolder(View layout, View.OnClickListener onClickListener,
                                       View.OnLongClickListener onLongClickListener, View.OnClickListener deleteClickListener) {
            super(layout);
            mLabel = (TextView) layout.findViewById(R.id.last_search_text);
            mIcon = (ImageView) layout.findViewById(R.id.last_search_item_icon);
            itemView.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);

            mIconDelete = layout.findViewById(R.id.last_search_item_icon_delete);
            mIconDelete.setOnClickListener(deleteClickListener);
        }
    }

    /**
     * Implemented by the caller to handle a tap on a history entry.
     */
    public interface SLPLastSearchOnClickInterface {

        void onLastSearchClick(SLPLastSearchItem item);
    }
}
