package com.bravimex.smartleftpage.ui;

/**
 * Implemented by the list adapter. Positions come from getAdapterPosition() and may be
 * RecyclerView.NO_POSITION.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dismissed by a swipe.
     * @param position The position of the item dismissed.
     */
    void onItemDismiss(int position);
    /**
     * Called when an item has been moved by a long click drag.
     * @param fromPosition when drop position
     * @param toPosition when need move position
     */
    void onItemMove(int fromPosition, int toPosition);
}
