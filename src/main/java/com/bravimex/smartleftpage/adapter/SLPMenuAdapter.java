/*
 * Shows a flat list of menu items as text rows in a RecyclerView and reports taps to one optional
 * callback. setModel swaps the backing list and refreshes every row. Each bound row carries its
 * adapter position as a view tag, and the shared click listener reads that tag back to look up the
 * tapped item.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.ui.slp.SLPMenuItem;
import com.bravimex.smartleftpage.ui.slp.SLPMenuItemCallback;

import java.util.ArrayList;

public class SLPMenuAdapter extends RecyclerView.Adapter<SLPMenuAdapter.SLPMenuViewHolder> {

    private static final String TAG = "SLPMenuAdapter";

    private Context mContext;

    private ArrayList<SLPMenuItem> mModel;
    private SLPMenuItemCallback mSLPMenuItemCallback;
    private View.OnClickListener mOnClickListener;

    public SLPMenuAdapter(Context context) {
        mContext = context;
        mModel = new ArrayList<SLPMenuItem>();
        // One listener serves every row. The tag set in onBindViewHolder is an Integer position,
        // so the cast unboxes it. When no callback is set, taps are ignored.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSLPMenuItemCallback != null)
                    mSLPMenuItemCallback.menuItemClicked(getItem((int)view.getTag()));
            }
        };
    }

    public final void setModel(ArrayList<SLPMenuItem> model) {
        // Keeps the caller's list object itself rather than a copy, so later edits to that list
        // show only after another notify call.
        mModel = model;
        notifyDataSetChanged();
    }

    public final void setSLPMenuItemCallback(SLPMenuItemCallback callback) {
        mSLPMenuItemCallback = callback;
    }

    @Override
    public SLPMenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SLPMenuViewHolder(LayoutInflater.from(mContext).inflate(R.layout.slp_menu_item, null), mOnClickListener);
    }

    @Override
    public void onBindViewHolder(SLPMenuViewHolder holder, int position) {
        SLPMenuItem menuItem = getItem(position);

        holder.mLabel.setText(menuItem.getLabel());

        // The click listener reads this position back. When a holder is reused, rebinding
        // overwrites the tag with the new position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    private final SLPMenuItem getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class SLPMenuViewHolder extends RecyclerView.ViewHolder {

        public TextView mLabel;

        public SLPMenuViewHolder(View v, View.OnClickListener onClickListener) {
            super(v);
            v.setOnClickListener(onClickListener);
            mLabel = (TextView)v.findViewById(R.id.slp_menu_item_textview);
        }

    }
}
