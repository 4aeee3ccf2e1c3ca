/*
 * Lists settings that match a search, each drawn as a SearchSettingsView with a tinted icon and
 * the title bolded around the term. setModelSearch installs the matches and the term together.
 * Binding picks a Context belonging to the package that owns the icon, so the item's resource id
 * is resolved against the right resources. Taps go to one shared listener that reads the setting
 * from the row's tag.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.bravimex.smartleftpage.ui.SearchSettingsView;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.telmera.slp.Constants;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;

public class SLPSettingsAdapter extends RecyclerView.Adapter<SLPSettingsAdapter.SLPSettingsViewHolder> {

    private static final String TAG = "SLPSettingsAdapter";

    private Context mContext;
    /**
     * The term last passed to setModelSearch. It is null before the first call.
     */
    private String mSearch;

    private ArrayList<SearchSettings> mModel;
    private View.OnClickListener mOnClickListener;

    public SLPSettingsAdapter(Context context) {
        mContext = context;
        mModel = new ArrayList<SearchSettings>();
        // The tag is the row's setting. In demo mode a toast replaces opening the setting, but the
        // title is saved as a recent search in both cases.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SearchSettings item = (SearchSettings) view.getTag();
                if(Constants.demoMode.isEnabled()) {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                } else {
                    SLPUIManager.getInstance().openSetting(item);
                }
                // 7: settings search type
                SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(item.title, null, 7, null, false));
            }
        };
    }

    public final void setModelSearch(ArrayList<SearchSettings> model, String search) {
        LogUtil.v(TAG, "set model search : " + search + " -> " + model);
        mSearch = search;
        mModel = model;
        notifyDataSetChanged();
    }

    @Override
    public SLPSettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SLPSettingsViewHolder(LayoutInflater.from(mContext).inflate(R.layout.slp_search_settings_row, null), mOnClickListener);
    }

    @Override
    public void onBindViewHolder(SLPSettingsViewHolder holder, int position) {
        SearchSettings item = getItem(position);

        // A setting with a package name but no class name takes its icon from that package's
        // context. Every other setting is resolved against the system settings app's context,
        // which is left null if that package cannot be found.
        Context packageContext;
        if(TextUtils.isEmpty(item.className) && !TextUtils.isEmpty(item.packageName)) {
            packageContext = SLPSearchManager.getInstance().getContextFromPackageName(item.packageName);
        } else {
            try {
                packageContext = SLPSearchManager.getInstance().createContextFromPackageName("com.android.settings");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                packageContext = null;
            }
        }

        if(Constants.demoMode.isEnabled()) {
            holder.mSearchSettingsView.setAvatarVisibility(View.GONE);
        } else {
            Drawable avatar = null;
            // The empty_icon placeholder marks a setting with no icon of its own, so nothing is
            // loaded for it. A missing resource only logs an error and leaves avatar null for the
            // fallbacks below.
            if(item.iconResId != R.drawable.empty_icon && packageContext != null) {
                try {
                    avatar = packageContext.getDrawable(item.iconResId);
                } catch (Resources.NotFoundException e) {
                    LogUtil.e(TAG, "Cannot load Drawable for " + item.title);
                }
            }
            if(avatar != null) {
                // Copies the drawable and mutates the copy, so the tint applies to this row only
                // and does not spread to other drawables sharing the same constant state.
                avatar = avatar.getConstantState().newDrawable().mutate();
                avatar.setTintMode(PorterDuff.Mode.SRC_IN);
                avatar.setTint(-16731479);
            }
            // The fallback order is the package icon, then the generic cog, then empty_icon if
            // even the cog cannot be loaded.
            if(avatar == null) {
                avatar = mContext.getDrawable(R.drawable.ico_generic_cog);
            }
            if(avatar != null)
                holder.mSearchSettingsView.setAvatar(avatar);
            else
                holder.mSearchSettingsView.setAvatar(R.drawable.empty_icon);
            holder.mSearchSettingsView.setVisibility(View.VISIBLE);
        }
        holder.mSearchSettingsView.setLabel(SearchUtils.boldStringWithKey(mContext, item.title, mSearch));
        // The click listener reads this tag.
        holder.mSearchSettingsView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    private final SearchSettings getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int i) {
        SearchSettings item = getItem(i);
        // The id hashes the concatenation of action, class name and key, and a null field
        // contributes the text null. For example, action A, no class and key k hash the string
        // Anullk.
        return String.valueOf(item.action + item.className + item.key).hashCode();
    }

    class SLPSettingsViewHolder extends RecyclerView.ViewHolder {

        public SearchSettingsView mSearchSettingsView;

        public SLPSettingsViewHolder(View v, View.OnClickListener onClickListener) {
            super(v);
            mSearchSettingsView = (SearchSettingsView)v;
            mSearchSettingsView.setOnClickListener(onClickListener);
        }

    }
}
