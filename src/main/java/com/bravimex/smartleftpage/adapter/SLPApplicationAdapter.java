/*
 * Shows application entries in a RecyclerView as icons, with labels that can be hidden or
 * highlighted by a search string. The three-argument setModel trims the given list in place to the
 * packages available for a set of contacts. It keeps that package list in a field, so later calls
 * without a contact map filter against the same list. Each bound cell gets a gesture detector.
 * Single tap and long press go to the click interface, while double tap opens the app's detail
 * screen and sends a tracking bundle; demo mode blocks all three gestures. ApplicationEntries
 * wraps a list for package lookups and read-only iteration.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.bravimex.smartleftpage.manager.SLPCacheContact;
import com.bravimex.smartleftpage.slputils.ApplicationUtils;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewApplication;
import com.telmera.slp.app.ApplicationLauncher;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SLPApplicationAdapter extends RecyclerView.Adapter<SLPApplicationAdapter.SLPApplicationViewHolder> {

    private static final String TAG = SLPApplicationAdapter.class.getSimpleName();

    /**
     * Holds the caller's list by reference, not a copy, so remove, addItem and the in-place
     * trimming in setModel change the caller's list too, and getModel hands back that same list.
     */
    private ArrayList<ApplicationEntry> mModel;
    private Context mContext;
    private SLPApplicationOnClickInterface mApplicationClickListener;
    private ApplicationProvider mApplicationProvider;
    /**
     * When non-null, labels are bound with the search text highlighted and double taps are tagged
     * with the search source value; when null, plain titles and the main source are used.
     */
    private String mSearch;
    private boolean mHideLabel;
    /**
     * Set only when labels are hidden and stays 0 otherwise; the view holder reads it only in the
     * hidden-label case, where it becomes both icon width and height.
     */
    private int mSizeIconWhenHideLabel;
    /**
     * Starts empty, so until a contact map has been given, the filtering loop removes every entry
     * from the model.
     */
    private ArrayList<String> mAvailablePackage = new ArrayList<>();

    public SLPApplicationAdapter(Context context, ArrayList<ApplicationEntry> entries, SLPApplicationOnClickInterface applicationClickListener) {
        mContext = context;
        mModel = entries;
        mApplicationProvider = SLPUIManager.getInstance().getApplicationProvider();
        mApplicationClickListener = applicationClickListener;
    }

    public SLPApplicationAdapter(Context context, ArrayList<ApplicationEntry> entries, SLPApplicationOnClickInterface applicationClickListener, boolean hideLabel) {
        this(context, entries, applicationClickListener);
        mHideLabel = hideLabel;
        if (mHideLabel) {
            // The dimension is read once here, before any view holder exists, because each holder
            // created later copies it into its icon's layout params.
            mSizeIconWhenHideLabel = (int) mContext.getResources().getDimension(R.dimen.slp_app_icon_in_contact_card);
        }
    }

    public final void setModel(ArrayList<ApplicationEntry> model, SLPCardviewApplication.CallBackUpdate callback) {
        // Only swaps the list reference that getItemCount and onBindViewHolder read from.
        mModel = model;
    }

    public final void setModelSearch(ArrayList<ApplicationEntry> model, String search, SLPCardviewApplication.CallBackUpdate callback) {
        // The search string is stored before the model is swapped, so the next bind already
        // highlights with it; passing null turns highlighting off.
        mSearch = search;
        setModel(model, callback);
    }

    /**
     * Returns null when no contact map is given, otherwise the contacts converted from the map; in
     * both cases the passed model is trimmed in place and then installed.
     */
    public final ArrayList<Contact> setModel(ArrayList<ApplicationEntry> model, HashMap<Integer, LogContactEntity> contactHashMap, SLPCardviewApplication.CallBackUpdate callback) {
        ArrayList<Contact> contacts = null;
        if (contactHashMap != null) {
            // Reduce LogContact to Contact
            HashMap<Integer, Contact> hashContact = new HashMap<>();
            for (Integer i : contactHashMap.keySet()) {
                LogContactEntity logcontact = contactHashMap.get(i);
                SLPCacheContact cache = SLPCacheContact.getInstance(SLPUIManager.getInstance().getLauncherActivity());
                Contact contact = cache.getContactFromLogContactEntity(logcontact);
                // Log entries that the cache cannot turn into a contact are dropped, so the
                // returned list can be shorter than the map.
                if (contact != null) {
                    hashContact.put(i, contact);
                }
            }

            // Get list of contact
            contacts = new ArrayList<>(hashContact.values());
            ApplicationLauncher launcher = ApplicationLauncher.getInstance(SLPUIManager.getInstance().getLauncherActivity());
            // The package list is kept in the field, so later calls without a map filter against
            // this same list. Before the first map it is empty, as for no contacts.
            mAvailablePackage = launcher.getAvailablePackageForContacts(contacts);
        }

        // The flag is true whenever the default SMS app differs from the messaging package
        // literal, including when it is null, because equalsIgnoreCase(null) returns false and is
        // then negated.
        boolean isMessageAppGoogleMessages = false;
        String defaultAppSMS = SLPUIManager.getInstance().getDefaultAppSMS();
        if (!"com.google.android.apps.messaging".equalsIgnoreCase(defaultAppSMS) ) {
            isMessageAppGoogleMessages = true;
        }
        // Walks backwards so each removal shifts only entries already visited; for example,
        // removing index 3 of five leaves indices 0 to 2 unchanged for the rest of the loop.
        for (int index = model.size()-1; index >= 0; --index) {
            ApplicationEntry applicationEntry = model.get(index);
            String applictionPackage = applicationEntry.packageName;
            boolean applicationFound = false;
            for (String packageEntry : mAvailablePackage)
            {
                if (applictionPackage.equals(packageEntry)) {
                    applicationFound = true;
                    break;
                }
            }

            // An entry is dropped if its package is not in mAvailablePackage, or if the flag is
            // set and it is the messaging package. For example, available [a, b] and model [a, c]
            // leave [a].
            if ( !applicationFound || (isMessageAppGoogleMessages && applictionPackage.equals("com.google.android.apps.messaging")) ) {
                model.remove(index);
            }
        }

        setModel(model, callback);
        return contacts;
    }

    @Override
    public SLPApplicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the item root's layout attributes have no parent to
        // resolve against.
        SLPApplicationViewHolder view = new SLPApplicationViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.apps_item, null),
                mHideLabel);

        return view;
    }

    @Override
    public void onBindViewHolder(final SLPApplicationViewHolder holder, final int position) {
        final ApplicationEntry entry = getItem(position);
        String title = ApplicationUtils.getApplicationTitle(entry.packageName, mApplicationProvider, entry.title);

        if (mSearch != null) {
            holder.mLabel.setText(SLPUtils.getSpannableBoldWithoutAccent(mContext, title, mSearch));
        } else {
            holder.mLabel.setText(title);
        }

        Drawable icon = ApplicationUtils.getPackageIcon(mContext, entry.packageName, null);
        if (icon != null) {
            // On API 26 and up, an adaptive icon is drawn at full alpha into an ARGB bitmap of its
            // intrinsic size, and that bitmap is shown instead of the drawable itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof  AdaptiveIconDrawable) {
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.setAlpha(255);
                icon.draw(canvas);
                holder.mIcon.setImageBitmap(bitmap);
            }else {
                holder.mIcon.setImageDrawable(icon);
            }
        } else {
            // Clearing the image stops a reused holder from still showing the previous app's icon.
            holder.mIcon.setImageDrawable(null);
        }

        // The touch listener is set on every bind and cleared in onViewRecycled, so each cell
        // holds one detector that reads its position at gesture time.
        setGestureDetect(holder.mLayout, holder);
    }

    @Override
    public void onViewRecycled(SLPApplicationViewHolder holder) {
        // need to unSetOnTouchListener to avoid memory leak
        holder.mLayout.setOnTouchListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    @Override
    public long getItemId(int position) {
        ApplicationEntry item = getItem(position);
        // The ID is the package name's hash, so two entries with the same package get the same ID,
        // and different packages can collide.
        return item.packageName.hashCode();
    }

    private final ApplicationEntry getItem(int position) {
        return mModel.get(position);
    }

    public int remove(ApplicationEntry item){
        // The index is taken before removal; if the item is absent, indexOf gives -1 and the list
        // is left unchanged.
        int position = mModel.indexOf(item);
        mModel.remove(item);
        return position;
    }

    public int addItem(ApplicationEntry item) {
        mModel.add(item);
        // The new entry is appended, so its index is the last one.
        return mModel.size()-1;
    }

    public ArrayList<ApplicationEntry> getModel() {
        return mModel;
    }

    /**
     * An inner class rather than a static one, because it reads the adapter's
     * mSizeIconWhenHideLabel.
     */
    class SLPApplicationViewHolder extends RecyclerView.ViewHolder {

        public View mLayout;
        public TextView mLabel;
        public ImageView mIcon;

        public SLPApplicationViewHolder(View itemView, boolean hideLabel) {
            super(itemView);

            mLayout = itemView.findViewById(R.id.app_container);
            mIcon = (ImageView)itemView.findViewById(R.id.app_icon);

            if (hideLabel) {
                // adjust icon's size
                ViewGroup.LayoutParams params = mIcon.getLayoutParams();
                params.height = mSizeIconWhenHideLabel;
                params.width = mSizeIconWhenHideLabel;
                mIcon.setLayoutParams(params);
            }

            mLabel = (TextView)itemView.findViewById(R.id.app_title);
            // GONE takes the label out of the layout entirely instead of just leaving blank space.
            mLabel.setVisibility(hideLabel? View.GONE : View.VISIBLE);
        }
    }

    public interface SLPApplicationOnClickInterface {
        public void onApplicationClick(ApplicationEntry applicationEntry, View view);
        /**
         * Long click passes only the entry; single click also passes the touched container view.
         */
        public void onApplicationLongClick(ApplicationEntry applicationEntry);
    }

    /**
     * Handles single tap, double tap and long press on an application item
     */
    private void setGestureDetect(final View v, final RecyclerView.ViewHolder holder) {
        // Every callback reads getAdapterPosition when the gesture fires and checks it against 0
        // and getItemCount. A detached holder reports -1, and the list may have shrunk since
        // binding.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LogUtil.d(TAG, "onSingleTapConfirmed");
                // In demo mode a single tap shows a toast, while double tap and long press return
                // without doing anything.
                if (DemoMode.getInstance().isEnabled()) {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                } else {
                    if (holder.getAdapterPosition() >= 0 && getItemCount() > holder.getAdapterPosition() && mApplicationClickListener != null) {
                        ApplicationEntry entry = getItem(holder.getAdapterPosition());
                        mApplicationClickListener.onApplicationClick(entry, v);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Returning true in demo mode consumes the double tap before anything is opened or
                // tracked.
                if (DemoMode.getInstance().isEnabled()) {
                    return true;
                }
                LogUtil.d(TAG, "onDoubleTap");
                if (holder.getAdapterPosition() >= 0 && getItemCount() > holder.getAdapterPosition()) {
                    ApplicationEntry entry = getItem(holder.getAdapterPosition());
                    // Entries with a null or empty package are skipped, so no detail screen or
                    // tracking event follows.
                    if (entry != null && !TextUtils.isEmpty(entry.packageName)) {
                        ApplicationUtils.openAppDetail(mContext, entry.packageName);
                        Bundle bundle = new Bundle();
                        // The tracking source depends only on whether a search string is currently
                        // set.
                        if (mSearch != null)
                            bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                        else
                            bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                        bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_double_tap));
                        bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_application));
                        SLPUIManager.getInstance().sendWikoTracking(bundle);
                        LogUtil.d(TAG, "double TAP");
                    }
                }
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (DemoMode.getInstance().isEnabled()) {
                    return;
                }
                LogUtil.d(TAG, "onLongPress");
                if (holder.getAdapterPosition() >= 0 && getItemCount() > holder.getAdapterPosition() && mApplicationClickListener != null) {
                    ApplicationEntry entry = getItem(holder.getAdapterPosition());
                    mApplicationClickListener.onApplicationLongClick(entry);
                }
                super.onLongPress(e);
            }
        };

        // A new detector is built on every bind and captures this holder and view, so the
        // callbacks always act on whatever the holder currently shows.
        final GestureDetector gestureDetector = new GestureDetector(mContext, simpleOnGestureListener);
        v.setFocusable(true);
        // Making the view clickable means its own touch handling accepts the down event, so the
        // rest of the gesture keeps arriving and the detector can recognise double taps and long
        // presses.
        v.setClickable(true);
        v.setLongClickable(true);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the view's normal touch handling run after the detector has
                // seen the event.
                return false;
            }
        });
    }

    /**
     * Static, so it can be used without an adapter instance.
     */
    public static class ApplicationEntries implements Iterable<ApplicationEntry> {
        ArrayList<ApplicationEntry> mModel;

        public ApplicationEntries(ArrayList<ApplicationEntry> applicationEntries) {
            mModel = applicationEntries;
        }

        /**
         * Entries count as duplicates by package name alone, whatever their titles.
         */
        public boolean hasAppWithSamePackage(ApplicationEntry applicationEntry) {
            for (ApplicationEntry entry : mModel) {
                if (entry.packageName.equals(applicationEntry.packageName)) {
                    return true;
                }
            }
            return false;
        }

        @NonNull
        @Override
        public Iterator<ApplicationEntry> iterator() {
            return new Iterator<ApplicationEntry>() {
                private int currentIndex = 0;

                @Override
                public boolean hasNext() {
                    // Iteration stops at the first null element as well as at the end; for
                    // example, [a, null, b] yields only a.
                    return currentIndex < mModel.size() && mModel.get(currentIndex) != null;
                }

                @Override
                public ApplicationEntry next() {
                    return mModel.get(currentIndex++);
                }

                @Override
                public void remove() {
                    // The iterator is read-only: removing through it always throws.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
