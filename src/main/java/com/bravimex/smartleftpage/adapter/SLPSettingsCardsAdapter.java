/*
 * Lists the configurable cards, each with a title, an on/off switch and a drag handle, and lets
 * rows be reordered and removed in place through the ItemTouchHelperAdapter callbacks. The three
 * listeners are built once in the constructor and find their row's data through tags set at bind
 * time: the switch carries its card item, the handle carries its holder, and the row carries its
 * switch. A switch tap writes the new state into the card item and runs side effects specific to
 * the card type. When at most one card was enabled before the tap, it also tells the
 * SwitchListener whether none or one is now on.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bravimex.smartleftpage.PushInitService;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.ItemTouchHelperAdapter;
import com.bravimex.smartleftpage.ui.ItemTouchHelperViewHolder;
import com.bravimex.smartleftpage.ui.slp.SLPConfigurationCardItem;

import java.util.ArrayList;
import java.util.Collections;

public class SLPSettingsCardsAdapter extends RecyclerView.Adapter<SLPSettingsCardsAdapter.SLPSettingsCardsViewHolder> implements ItemTouchHelperAdapter {

    private static final String TAG = "SLPSettingsCardsAdapter";

    private Context mContext;

    /**
     * This list is null until updateModel supplies one. The switch listener iterates it, and
     * onItemMove and onItemDismiss change it in place, so getModel returns the reordered and
     * trimmed list.
     */
    private ArrayList<SLPConfigurationCardItem> mModel;
    private View.OnTouchListener mOnTouchListener;
    private View.OnClickListener mSwitchClickListener;
    private View.OnClickListener mLayoutClickListener;

    private OnDragListenerInterface mOnDragListener;

    public interface OnDragListenerInterface {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public interface SwitchListener {
        void onAllSwitchOff(boolean allOff);
    }

    public SLPSettingsCardsAdapter(Context context, final SwitchListener switchListener) {
        mContext = context;

        // Pressing down on a drag handle starts a drag for that row's holder, which is taken from
        // the handle's tag. Returning false leaves the rest of the touch unconsumed.
        mOnTouchListener =  new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN && mOnDragListener != null) {
                    mOnDragListener.onStartDrag((SLPSettingsCardsViewHolder)view.getTag());
                }
                return false;
            }
        };

        mSwitchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switchListener != null) {
                    // The count is taken before the tapped card's new state is stored below, so it
                    // is the number that was enabled before the tap.
                    int enabledCount = 0;
                    for(SLPConfigurationCardItem item : mModel) {
                        if(item.isEnable()) {
                            enabledCount++;
                        }
                    }
                    final boolean isChecked = ((Switch)v).isChecked();
                    final SLPConfigurationCardItem slpConfigurationCardItem = (SLPConfigurationCardItem)v.getTag();
                    slpConfigurationCardItem.setEnable(isChecked);
                    // 8: ads card
                    if(8 == slpConfigurationCardItem.getType() && isChecked && !SLPUIManager.getInstance().hasAcceptedWikoServices()) {
                        SLPUIManager.getInstance().patchDisplayCardAds(new SLPUIManager.CallbackPatchDisplayCardAds() {
                            @Override
                            public void cardAdsShouldNotBeenDisplayedBecauseOfWikoServices() {
                                ((Switch) v).setChecked(!isChecked);
                                slpConfigurationCardItem.setEnable(!isChecked);
                            }
                        });
                    }
                    // 10: push card
                    if(10 == slpConfigurationCardItem.getType()) {
                        // Saves every card's settings and the push flag before starting
                        // PushInitService.
                        SLPUIManager.getInstance().saveConfigCardItems(mModel);
                        SLPUtils.savePushStatus(mContext, slpConfigurationCardItem.isEnable());
                        PushInitService.start(mContext);
                    }

                    // Only when at most one card was on before the tap is the count rechecked. For
                    // example, if one card was on and it is switched off, the count is 0 and the
                    // listener gets true; if none was on and one is switched on, the count is 1
                    // and it gets false.
                    if(enabledCount <= 1) {
                        int count = 0;
                        for(SLPConfigurationCardItem item : mModel) {
                            if(item.isEnable()) {
                                count++;
                            }
                        }
                        if(count == 0) {
                            switchListener.onAllSwitchOff(true);
                        } else if(count == 1) {
                            switchListener.onAllSwitchOff(false);
                        }
                    }
                }
            }
        };

        // The row's tag is its switch, and performClick on a Switch toggles it and then runs
        // mSwitchClickListener, so tapping anywhere on the row acts like tapping the switch.
        mLayoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((View)v.getTag()).performClick();
            }
        };
    }

    public final void updateModel(ArrayList<SLPConfigurationCardItem> model) {
        // Replaces the list without calling any notify method.
        mModel = model;
    }

    public final void setOnDragListener(OnDragListenerInterface listener) {
        mOnDragListener = listener;
    }

    public final ArrayList<SLPConfigurationCardItem> getModel() { return mModel; }

    @Override
    public SLPSettingsCardsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SLPSettingsCardsViewHolder(LayoutInflater.from(mContext).inflate(R.layout.slp_settings_cards_row, null), mOnTouchListener, mSwitchClickListener, mLayoutClickListener);
    }

    @Override
    public void onBindViewHolder(SLPSettingsCardsViewHolder holder, int position) {
        SLPConfigurationCardItem item = getItem(position);
        holder.mTitle.setText(item.getTitle());
        holder.mSwitch.setChecked(item.isEnable());
        holder.mSwitch.setTag(item);
        holder.mImgDragDrop.setTag(holder);
        holder.mLayout.setTag(holder.mSwitch);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    private final SLPConfigurationCardItem getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves one element by adjacent swaps so the others shift by one place. For example,
        // moving 1 to 3 in A B C D gives A C B D and then A C D B.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mModel, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mModel, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the card from the same list that getModel returns, then animates the row away.
        mModel.remove(position);
        notifyItemRemoved(position);
    }


    public class SLPSettingsCardsViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public View mLayout;
        public TextView mTitle;
        public Switch mSwitch;
        public View mSeparator;

        public ImageView mImgDragDrop;

        public SLPSettingsCardsViewHolder(View v, View.OnTouchListener onTouchListener, View.OnClickListener onSwitchClickListener, View.OnClickListener onLayoutClickListener) {
            super(v);

            mLayout = v;
            // Reads the adapter's own mLayoutClickListener, which the constructor sets before any
            // holder can be created.
            mLayout.setOnClickListener(mLayoutClickListener);

            mTitle = (TextView)v.findViewById(R.id.slp_settings_cards_row_title);
            mSwitch = (Switch)v.findViewById(R.id.slp_settings_card_row_switch);
            mSwitch.setOnClickListener(onSwitchClickListener);
            mImgDragDrop = (ImageView)v.findViewById(R.id.slp_settings_cards_row_img_drag_drop);
            mImgDragDrop.setOnTouchListener(onTouchListener);
            mSeparator = v.findViewById(R.id.sep);
        }

        @Override
        public void onItemSelected() {
            // Greys the row and hides its separator while it is being dragged. onItemClear
            // restores the ripple background and the separator.
            itemView.setBackgroundColor(Color.LTGRAY);
            mSeparator.setVisibility(View.GONE);
        }

        @Override
        public void onItemClear() {
            itemView.setBackground(mContext.getResources().getDrawable(R.drawable.last_search_ripple));
            mSeparator.setVisibility(View.VISIBLE);
        }
    }
}
