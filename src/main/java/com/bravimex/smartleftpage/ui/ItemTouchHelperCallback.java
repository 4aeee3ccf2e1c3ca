/*
 * An ItemTouchHelper.Callback that forwards drags and swipes to an ItemTouchHelperAdapter. It also
 * notifies SLPSettingsCardsViewHolder items when they are picked up and released. The helper asks
 * getMovementFlags about each item, then calls onMove during a drag with both adapter positions
 * and onSwiped after a swipe. The adapter then reorders or removes its data.
 */
package com.bravimex.smartleftpage.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.bravimex.smartleftpage.adapter.SLPSettingsCardsAdapter;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private ItemTouchHelperAdapter mAdapter;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter){
        mAdapter = adapter;
    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder) {
        // Drag and swipe are both vertical only, so an item swiped up or down is dismissed and
        // horizontal gestures do nothing.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
            RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move took effect, so the drag continues from the
        // target position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe reaches onItemSelected; the end of the gesture is
        // signalled through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SLPSettingsCardsAdapter.SLPSettingsCardsViewHolder) {
                ((SLPSettingsCardsAdapter.SLPSettingsCardsViewHolder) viewHolder).onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SLPSettingsCardsAdapter.SLPSettingsCardsViewHolder) {
            ((SLPSettingsCardsAdapter.SLPSettingsCardsViewHolder) viewHolder).onItemClear();
        }
    }
}
