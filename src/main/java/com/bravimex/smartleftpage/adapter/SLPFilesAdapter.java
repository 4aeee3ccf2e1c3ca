/*
 * Lists files found by a search, each row showing a folder or type-based icon and the file name
 * with the search text bolded. One click listener, created in the constructor and given to every
 * view holder, reads the row's File from the root view's tag set at bind time. A click saves the
 * file to search history with a history-style icon, opens it through the launcher activity and
 * sends a tracking event marked as coming from search.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.FileIconsUtils;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

public class SLPFilesAdapter extends RecyclerView.Adapter<SLPFilesAdapter.SLPFilesViewHolder> {

    private final static String TAG = SLPFilesAdapter.class.getSimpleName();

    /**
     * Starts empty and is replaced as a whole by setModelSearch.
     */
    private ArrayList<File> mModel;
    private String mSearch;
    private Context mContext;
    private View.OnClickListener mOnClickListener;

    public SLPFilesAdapter(Context context) {
        this.mContext = context;
        mModel = new ArrayList<>();

        // Built once and shared by all rows, so binding creates no listeners.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's file comes from the tag set in onBindViewHolder.
                File file = (File) v.getTag();

                // History icons use their own drawables: a history folder icon for directories and
                // the history variant of the name-based icon for files.
                Drawable icon = null;
                if (file.isDirectory()) {
                    icon = mContext.getDrawable(R.drawable.ic_history_folder);
                } else {
                    icon = FileIconsUtils.instance.getIconForFileNameForHistory(mContext, file.getName());
                }
                ArrayList<String> prefixIntent = new ArrayList<>();
                prefixIntent.add(file.getPath());
                // Saved with type 3 and the file path as its only extra.
                SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(file.getName(), ResourceUtils.drawableToBitmap(icon), 3, prefixIntent, false));
                SLPUtils.openFile(mContext, SLPUIManager.getInstance().getLauncherActivity(), file);

                //Firebase Tracking
                Bundle trackingData = new Bundle();
                trackingData.putString(mContext.getResources().getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_tap));
                trackingData.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                trackingData.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_file));
                SLPUIManager.getInstance().sendWikoTracking(trackingData);
            }
        };
    }

    /**
     * Replaces the list and the search text, then refreshes all rows; the new list is held by
     * reference.
     */
    public final void setModelSearch(ArrayList<File> files, String search) {
        LogUtil.v(TAG, "set model search : " + search + " -> " + files);
        mSearch = search;
        mModel = files;
        notifyDataSetChanged();
    }

    @Override
    public SLPFilesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.search_settings_item, null);
        return new SLPFilesViewHolder(layoutView, mOnClickListener);
    }

    @Override
    public void onBindViewHolder(SLPFilesViewHolder holder, int position) {
        File item = getItem(position);
        if (item.isDirectory()){
            holder.mFileType.setImageResource(R.drawable.ic_folder);
        }else{
            // Files get an icon chosen from their name, while directories use the fixed folder
            // drawable.
            Drawable icon = FileIconsUtils.instance.getIconForFileName(mContext, item.getName());
            holder.mFileType.setImageDrawable(icon);
        }

        holder.mFileName.setText(SearchUtils.boldStringWithKey(mContext, item.getName(), mSearch));
        // The tag on the root view is what the shared click listener reads back to find the file.
        holder.mLayout.setTag(item);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the hash of the absolute path, so the same file maps to the same id
        // across model updates.
        return getItem(position).getAbsolutePath().hashCode();
    }

    private final File getItem(int pos) {
        return mModel.get(pos);
    }

    class SLPFilesViewHolder extends RecyclerView.ViewHolder {
        public View mLayout;
        public ImageView mFileType;
        public TextView mFileName;

        /**
         * Registers the shared click listener on the row's root view once, when the holder is
         * created.
         */
        public SLPFilesViewHolder(View layout, View.OnClickListener onClickListener) {
            super(layout);
            mLayout = layout;
            mLayout.setOnClickListener(onClickListener);
            mFileType = (ImageView)layout.findViewById(R.id.avatar);
            mFileName = (TextView) layout.findViewById(R.id.item_label);
        }
    }
}
