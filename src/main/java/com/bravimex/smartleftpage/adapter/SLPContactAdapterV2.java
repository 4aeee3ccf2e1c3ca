/*
 * Shows a list of contacts in a RecyclerView, each row with the contact's name and a circular
 * avatar. The name is bolded against the current search text when one is set, and the avatar is
 * loaded through Glide from the contact's image bytes, or is a default icon. Binding attaches a
 * gesture detector to each row's icon view. A confirmed single tap opens the system contact screen
 * for that contact id, records it in search history when the adapter serves search results, and
 * sends a tracking event; in demo mode, taps and long presses only show a toast. The model list is
 * held by reference and edited in place by the add, insert and remove helpers, while
 * ContactEntries is a separate id-based wrapper over a contact list.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.AppLaunchingView;
import com.bravimex.smartleftpage.ui.IconView;
import com.bravimex.smartleftpage.ui.slp.SLPContactV2;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SLPContactAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = SLPContactAdapterV2.class.getSimpleName();

    /**
     * Held by reference, so the mutation helpers change the very list given to the constructor or
     * to setModel; the constructor substitutes an empty list for null.
     */
    private ArrayList<SLPContactV2> mModel;
    /**
     * Text to bold inside names; null means names are shown plain.
     */
    private String mSearch;
    private Context mContext;
    /**
     * True when rows are search results; it decides whether taps are saved to search history and
     * which source the tracking event reports.
     */
    private boolean mIsSearch;

    public SLPContactAdapterV2(Context context, ArrayList<SLPContactV2> listContact, AppLaunchingView lnchingView, boolean isSearchAdapter) {

        mContext = context;
        mModel = listContact != null ? listContact : new ArrayList<SLPContactV2>();
        mIsSearch = isSearchAdapter;
    }

    /**
     * Swaps the list and the search text without notifying observers, so the caller must trigger
     * the refresh itself.
     */
    public final void setModel(ArrayList<SLPContactV2> newModel, String search) {
        mSearch = search;
        this.mModel = newModel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.contact_detail, null);
        return new SLPContactViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderInput, int position) {
        SLPContactViewHolder holder = (SLPContactViewHolder) holderInput;
        bindViewContact(holder, position);
    }

    private void bindViewContact(final SLPContactViewHolder holder, int position) {
        SLPContactV2 contact = getItem(position);
        if (mSearch != null) {
            holder.mNameLabel.setText(SLPUtils.getSpannableBoldWithoutAccent(mContext, contact.getDisplayName(), mSearch));
        } else {
            holder.mNameLabel.setText(contact.getDisplayName());
        }
        // Cancels the Glide load started for this holder's previous contact, so a late result
        // cannot paint the old avatar on the rebound row.
        if (holder.mAvatarTarget != null) {
            Glide.clear(holder.mAvatarTarget);
            holder.mAvatarTarget = null;
        }
        // Contacts with no avatar bytes get the unknown-contact drawable; otherwise the bytes are
        // center-cropped and then clipped to a circle.
        if (contact.getAvatarByteArray(mContext) != null) {
            holder.mAvatarTarget = Glide.with(mContext.getApplicationContext()).load(contact.getAvatarByteArray(mContext))
                    .bitmapTransform(new CenterCrop(mContext), new CropCircleTransformation(mContext))
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            if (drawable != null) {
                                // Only the drawable's current frame is set on the icon, cast to a
                                // bitmap drawable.
                                GlideBitmapDrawable current = (GlideBitmapDrawable) drawable.getCurrent();
                                holder.mMainIcon.setImageDrawable(current);
                            }
                        }
                    });
        } else {
            holder.mMainIcon.setImageResource(R.drawable.ico_unknown_contact);
        }
        // The icon view carries the main ImageView as its tag, so the tap handler can copy the
        // shown avatar into the search-history entry.
        holder.mIconView.setTag(holder.mMainIcon);
        // A new detector is attached on every bind, replacing the touch listener left from the
        // view's previous binding.
        setGestureDetect(holder.mIconView, holder);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    @Override
    public long getItemId(int position) {
        // The contact id serves as the row id.
        return getItem(position).getId();
    }

    private SLPContactV2 getItem(int pos) {
        return mModel.get(pos);
    }

    public ArrayList<SLPContactV2> getContact() {
        return mModel;
    }

    /**
     * Returns the index the contact had before removal, or -1 if it was absent, so the caller can
     * notify that position; observers are not notified here.
     */
    public int remove(SLPContactV2 contact) {
        int pos = mModel.indexOf(contact);
        mModel.remove(contact);
        return pos;
    }

    /**
     * Appends the item and returns its index, which is the last one; for example, a list that held
     * 3 items returns 3.
     */
    public int addItem(SLPContactV2 item) {
        mModel.add(item);
        return mModel.size() - 1;
    }

    /**
     * Overload of the private getItem that returns the contact's index by equals, or -1 when it is
     * not found.
     */
    public int getItem(SLPContactV2 c) {
        return mModel.indexOf(c);
    }

    /**
     * Inserts at pos and shifts later entries right; pos must lie within 0 to size.
     */
    public void insertItem(SLPContactV2 c, int pos) {
        mModel.add(pos, c);
    }

    /**
     * Routes the icon view's touches through a GestureDetector, so single taps and long presses
     * are told apart.
     */
    private void setGestureDetect(final IconView layout, final SLPContactViewHolder viewHolder) {
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (DemoMode.getInstance().isEnabled()) {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                    return true;
                }
                // getAdapterPosition is negative while the row's position is pending or it is
                // detached, so the tap is ignored in that state.
                if (viewHolder.getAdapterPosition() >= 0) {
                    onContactSingleTap(layout, viewHolder.getAdapterPosition());
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (DemoMode.getInstance().isEnabled()) {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                    return;
                }
                onContactSelected(viewHolder, viewHolder.getAdapterPosition());
                super.onLongPress(e);
            }
        });
        layout.setFocusable(true);
        layout.setClickable(true);
        layout.setLongClickable(true);

        // Returning false leaves the event unconsumed, so the view still gets its own handling
        // after the detector has seen it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * v is the icon view whose tag holds the row's main ImageView, set at bind time.
     */
    private void onContactSingleTap(View v, int pos) {
        SLPContactV2 contact = getItem(pos);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Allows startActivity to launch from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Builds the contact's content URI by appending its id; for example, id 42 gives the
        // Contacts CONTENT_URI followed by /42.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getId()));
        intent.setData(uri);
        mContext.startActivity(intent);
        // Without a search manager, both the history entry and the tracking event are skipped, but
        // the contact screen has already been opened.
        if (SLPSearchManager.getInstance() == null) {
            return;
        }
        if (mIsSearch) {
            ArrayList<String> prefixIntent = new ArrayList<>();
            prefixIntent.add(Integer.toString(contact.getId()));
            prefixIntent.add(contact.getDisplayName());
            // Saves a history entry with type 2 and with extras holding the id and then the
            // display name, using the avatar currently shown in the row as its icon.
            SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(contact.getDisplayName(), ResourceUtils.drawableToBitmap(((ImageView) v.getTag()).getDrawable()), 2, prefixIntent, true));
        }

        //Firebase Tracking
        Bundle trackingData = new Bundle();
        // The source value tells the tracking event whether the tap came from the main list or
        // from search results.
        if (!mIsSearch) {
            trackingData.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
        } else {
            trackingData.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
        }
        trackingData.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_tap));
        trackingData.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_contact));
        // Without a UI manager, the built tracking bundle is dropped.
        if (SLPUIManager.getInstance() == null) {
            return;
        }
        SLPUIManager.getInstance().sendWikoTracking(trackingData);
    }

    private void onContactSelected(final SLPContactViewHolder holder, int pos) {
    }

    /**
     * Holds the row's views plus the Glide target of its current avatar load; both sub icons start
     * hidden.
     */
    class SLPContactViewHolder extends RecyclerView.ViewHolder {
        IconView mIconView;
        public View mLayout;

        ImageView mMainIcon;
        ImageView mCoverIcon;
        ImageView mSubIcon;
        ImageView mSubIconCheckbox;
        TextView mNameLabel;
        TextView mDistance;
        boolean mHasChecked;
        /**
         * Kept so that bindViewContact can cancel this holder's pending load on rebind.
         */
        SimpleTarget<GlideDrawable> mAvatarTarget;

        SLPContactViewHolder(View layout) {
            super(layout);

            mIconView = (IconView) layout.findViewById(R.id.contact_detail_view);

            mMainIcon = (ImageView) layout.findViewById(R.id.icon);
            mCoverIcon = (ImageView) layout.findViewById(R.id.cover);
            mSubIcon = (ImageView) layout.findViewById(R.id.subIcon);
            mSubIcon.setVisibility(View.GONE);

            mSubIconCheckbox = (ImageView) layout.findViewById(R.id.subIconCheckbox);
            mSubIconCheckbox.setVisibility(View.GONE);

            mNameLabel = (TextView) layout.findViewById(R.id.label);
            mDistance = (TextView) layout.findViewById(R.id.distance);
            mHasChecked = false;
        }
    }

    /**
     * Wraps a contact list for lookups by contact id rather than by equals.
     */
    public static class ContactEntries implements Iterable<SLPContactV2> {

        ArrayList<SLPContactV2> mModel;

        public ContactEntries(ArrayList<SLPContactV2> entries) {
            mModel = entries;
        }

        /**
         * Linear scan that returns true when any entry has the same id as the given contact.
         */
        public boolean hasContact(SLPContactV2 contact) {
            for (SLPContactV2 c : mModel) {
                if (c.getId() == contact.getId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public @NonNull
        Iterator<SLPContactV2> iterator() {
            return new Iterator<SLPContactV2>() {
                private int currentIndex = 0;

                @Override
                public boolean hasNext() {
                    // Iteration stops at the first null entry, even if later entries exist.
                    return currentIndex < mModel.size() && mModel.get(currentIndex) != null;
                }

                @Override
                public SLPContactV2 next() {
                    return mModel.get(currentIndex++);
                }

                @Override
                public void remove() {
                    // Removal through the iterator is not supported.
                    throw new UnsupportedOperationException();
                }
            };
        }

        public SLPContactV2 get(int pos) {
            return mModel.get(pos);
        }

        /**
         * Matches by id, then maps the matching entry back to its index through indexOf; returns
         * -1 when no entry shares the id.
         */
        public int getPos(SLPContactV2 item) {
            for (SLPContactV2 c : mModel) {
                if (c.getId() == item.getId()) {
                    return mModel.indexOf(c);
                }
            }
            return -1;
        }

        public int size() {
            return mModel.size();
        }
    }
}
