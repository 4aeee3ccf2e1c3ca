/*
 * Shows a list of contact log entries as circular avatar icons with a status badge, a cover
 * overlay and an optional distance label. The caller hands over the list with setModel, and each
 * bound row shows getItem(position). Binding first picks the badge and cover from the entry's
 * freshness and ghost mode, then loads the avatar. The avatar comes from the URL through Glide,
 * from the device contact picture on a background thread, or from a fallback unknown icon. Each
 * holder remembers its bound entry, so an async result that arrives after the row is reused is
 * dropped. Clicks read the entry back from the row's tag.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.ui.IconView;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.telmera.smartleftpage.library.provider.AbstractEntity;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SLPLanradexContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SLPLanradexContactAdapter";
    private ArrayList<LogContactEntity> mModel;
    private Context mContext;
    private View.OnClickListener mOnClickListener;
    public SLPLanradexContactAdapter(Context context) {
        super();
        mContext = context;
        mModel = new ArrayList<LogContactEntity>();
        // One listener is shared by all rows. It reads the row's entry from the view tag set at the
        // end of binding.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                LogContactEntity entity = (LogContactEntity) v.getTag();
                // Passes the centre of the clicked row in screen coordinates; e.g. a row at (100,
                // 400) sized 80x120 gives (140, 460).
                SLPUIManager.getInstance().startAppWithAnimation(location[0] + v.getWidth() / 2,
                        location[1] + v.getHeight() / 2, entity, entity.packageName);
            }
        };
    }
    /**
     * Keeps the caller's list itself rather than a copy, and nothing here tells the RecyclerView
     * that the data changed.
     */
    public final void setModel(ArrayList<LogContactEntity> data) {
        mModel = data;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.contact_detail, null);
        SLPLanradexContactViewHolder viewHolder = new SLPLanradexContactViewHolder(view, mOnClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SLPLanradexContactViewHolder viewHolder = (SLPLanradexContactViewHolder) holder;
        bindViewLanradexContact(viewHolder, position);
    }

    /**
     * Every branch sets the badge, the cover and the distance, so a recycled holder never keeps
     * the previous entry's state.
     */
    private final void bindViewLanradexContact(final SLPLanradexContactViewHolder holder, int position) {
        final LogContactEntity logContactEntity = getItem(position);
        holder.mBoundEntity = logContactEntity;
        holder.mIconView.setLabel(logContactEntity.displayName());
        // Staleness wins over ghost mode: an OUTDATED or UNKNOWN entry shows as disconnected even
        // when its ghost mode is OFF with a distance.
        if (logContactEntity.freshness == AbstractEntity.Freshness.OUTDATED
                || logContactEntity.freshness == AbstractEntity.Freshness.UNKNOWN) {
            holder.mIconView.setSubIcon(R.drawable.ico_lanradex_disconnected);
            holder.mIconView.setCover(R.drawable.overay_avatar_disconnected);
            holder.mIconView.setDistance(null);
        } else if (logContactEntity.ghostMode == AbstractEntity.GhostMode.OFF
                && logContactEntity.distanceValue != null
                && !logContactEntity.distanceValue.isEmpty()) {
            // Reached only for a fresh entry with ghost mode OFF and a non-empty distance string,
            // which is the only case that shows a distance.
            holder.mIconView.setSubIcon(R.drawable.ico_lanradex);
            holder.mIconView.setCover(R.drawable.overay_avatar_unselected);
            holder.mIconView.setDistance(logContactEntity.distanceValue);
        } else {
            // Covers fresh entries that have ghost mode ON or CITY, or ghost mode OFF with a null
            // or empty distance.
            if (logContactEntity.ghostMode == AbstractEntity.GhostMode.ON) {
                holder.mIconView.setSubIcon(R.drawable.ico_lanradex_disconnected);
                holder.mIconView.setCover(R.drawable.overay_avatar_disconnected);
                holder.mIconView.setDistance(null);
            } else if (logContactEntity.ghostMode == AbstractEntity.GhostMode.CITY) {
                holder.mIconView.setSubIcon(R.drawable.ico_lanradex);
                holder.mIconView.setCover(R.drawable.overay_avatar_city);
                holder.mIconView.setDistance(null);
            } else {
                // Ghost mode OFF without a distance falls here, along with any other mode value.
                holder.mIconView.setSubIcon(R.drawable.ico_lanradex_disconnected);
                holder.mIconView.setCover(R.drawable.overay_avatar_disconnected);
                holder.mIconView.setDistance(null);
            }
        }
        // A non-null URL is enough to use Glide, even when it is empty; the image is
        // centre-cropped and then cut to a circle.
        if (logContactEntity.avatarURL != null) {
            Glide.with(mContext.getApplicationContext()).load(logContactEntity.avatarURL)
                    .bitmapTransform(new CenterCrop(mContext), new CropCircleTransformation(mContext))
                    .into(holder.mIconView.getIcon());
        } else {
            // Cancels any Glide request still aimed at this reused icon, so an earlier entry's
            // avatar cannot land over this one.
            Glide.clear(holder.mIconView.getIcon());
            if (!TextUtils.isEmpty(logContactEntity.contactId)) {
                // The contact picture lookup runs off the UI thread, and each result is posted
                // back through the launcher activity.
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Drawable d = PackageUtils.getPictureContact(mContext, logContactEntity.contactId);
                            if (d != null) {
                                final Drawable finalDrawable = PackageUtils.getDrawableRounded(d);
                                SLPUIManager.getInstance().getLauncherActivity().runOnUiThread
                                        (new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses reference comparison: if the holder has been
                                        // rebound to another entry since this thread started, the
                                        // result is discarded.
                                        if (holder.mBoundEntity != logContactEntity) return;
                                        if (finalDrawable != null) {
                                            holder.mIconView.setIcon(finalDrawable);
                                        } else {
                                            holder.mIconView.setIcon(R.drawable.ico_unknown_contact);
                                        }
                                    }
                                });
                            } else {
                                SLPUIManager.getInstance().getLauncherActivity().runOnUiThread
                                        (new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.mBoundEntity != logContactEntity) return;
                                        holder.mIconView.setIconUnknown(logContactEntity.isGroup);
                                    }
                                });
                            }
                        }
                }){
                    {
                        // Runs inside an instance initializer, so the priority is set before
                        // start() is called.
                        setPriority(Thread.MIN_PRIORITY);
                    }
                }.start();
            } else {
                // With neither a URL nor a contact id there is nothing to load, so the unknown
                // icon is set at once.
                holder.mIconView.setIconUnknown(logContactEntity.isGroup);
            }
        }
        // Set last, because the shared click listener casts this tag back to the entry.
        holder.itemView.setTag(logContactEntity);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the entry's own id rather than the position, so the id follows the entry when
        // the list is reordered.
        return getItem(position).id;
    }

    private final LogContactEntity getItem(int position) {
        return mModel.get(position);
    }
    class SLPLanradexContactViewHolder extends RecyclerView.ViewHolder {
        public IconView mIconView;
        /**
         * Holds the last entry bound to this holder and is compared by the async avatar callbacks
         * before they touch the view.
         */
        public LogContactEntity mBoundEntity;
        public SLPLanradexContactViewHolder(View v, View.OnClickListener onClickListener) {
            super(v);
            mIconView = (IconView) v.findViewById(R.id.contact_detail_view);
            v.setOnClickListener(onClickListener);
        }
    }
}
