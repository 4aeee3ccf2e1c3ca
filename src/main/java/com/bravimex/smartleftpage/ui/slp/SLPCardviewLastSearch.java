/*
 * Shows the user's recent searches as a card of chips and keeps that history as one JSON array
 * string in SharedPreferences. initView builds the list, the chip click handler and the footer
 * "clear" action, then starts the first load. Loads, adds and removes each run as an AsyncTask
 * that reads and rewrites the whole stored array in the background, then passes the resulting list
 * to the adapter on the UI thread. Adds and removes share the serial executor, while the first
 * load uses the thread pool. In demo mode the history comes from a demo file or raw resource, is
 * written into the same key, and cannot be added to or cleared.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPLastSearchAdapter;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.telmera.slp.Constants;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;
import com.telmera.wikotracking.TrackingUtils;
import com.xiaofeng.flowlayoutmanager.Alignment;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLPCardviewLastSearch extends SLPCardview {

    /**
     * Besides logging, TAG is the SharedPreferences file name for every read and write of the
     * history, so renaming the class changes where the history is stored.
     */
    private static final String TAG = SLPCardviewLastSearch.class.getSimpleName();
    /**
     * Created in initView, so clearModel, search and initSearchIcons must not run before initView.
     */
    private SLPLastSearchAdapter mAdapter;
    /**
     * Kept in a field so onAttachedToWindow can set it again after onDetachedFromWindow has
     * cleared it.
     */
    private View.OnClickListener onClickListener;

    public SLPCardviewLastSearch(Context context) {
        super(context, true);
    }

    @Override
    public void initView() {
        super.initView();
        View layout = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout, null);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        // Wraps the chips left to right into as many rows as they need.
        FlowLayoutManager flowLayoutManager = new FlowLayoutManager() {
            // disable reordering animation
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        flowLayoutManager.setAutoMeasureEnabled(true);
        flowLayoutManager.setAlignment(Alignment.LEFT);
        recyclerView.setLayoutManager(flowLayoutManager);
        // Starts empty; InitModelAsyncTask fills it when its result arrives.
        mAdapter = new SLPLastSearchAdapter(mContext, new ArrayList<SLPLastSearchItem>(), new SLPLastSearchAdapter.SLPLastSearchOnClickInterface() {
            @Override
            public void onLastSearchClick(SLPLastSearchItem slpLastSearchItem) {
                if (slpLastSearchItem == null) {
                    return;
                }

                // Stays false when there is no UI manager, so the history is then left unchanged.
                boolean result = false;
                if (SLPUIManager.getInstance() != null) {
                    result = SLPUIManager.getInstance().runHistoryAction(slpLastSearchItem);
                }
                if (result) { // return true if the item can be added in the model
                    // Adding an item already in the history moves it to the front instead of
                    // duplicating it.
                    SLPCardviewLastSearch.this.addKeywordIntoModel(slpLastSearchItem);
                }
            }
        });
        recyclerView.setAdapter(mAdapter);

        final int margin8 = (int) mContext.getResources().getDimension(R.dimen.margin_eight);
        final int margin4 = (int) mContext.getResources().getDimension(R.dimen.margin_four);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(margin4, 0, margin4, margin8));

        mContainerView.addView(layout);

        // Hide the icon when the user click on an empty zone in the recycler view
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSearchIcons();
            }
        };
        // A tap on the card outside any chip resets a chip that is showing its long-press icon.
        setOnClickListener(onClickListener);

        setToolbarIcon(R.drawable.ic_history);
        setToolbarTitle(R.string.slp_last_search_title);
        setFooterTVText(R.string.slp_footer_action_clear);
        setFooterActionListener(new SLPCardviewFooterActionInterface() {
            @Override
            public void onClickAction() {
                // only clear the last search if we are not in demo mode
                if (DemoMode.getInstance().isEnabled()) {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                } else {
                    // The card is hidden and the empty states are shown before the stored history
                    // is removed.
                    setVisibility(View.GONE);
                    if (SLPSearchManager.getInstance() != null) {
                        SLPSearchManager.getInstance().showEmptyStates(true);
                    }
                    clearModel();
                }
            }
        });

        // Runs last because the load's onPostExecute calls updateModel, which needs mAdapter.
        initModel();
    }

    public void initSearchIcons() {
        Log.d(TAG, "onClick SLP LastSearch");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // A long-press position of -1 means no chip is in its long-press state.
        if (mAdapter.getmPositionLongClick() > -1) {
            final RecyclerView.ViewHolder view = recyclerView.findViewHolderForAdapterPosition(mAdapter.getmPositionLongClick());
            // findViewHolderForAdapterPosition gives null when that item is not laid out, and then
            // no icon is reset.
            if (view != null) {
                mAdapter.setIconBackToNormal(view.itemView);
            }
        }
    }

    /**
     * Static so the static nested tasks can use it. It gives null when there is no UI manager, and
     * callers then skip storage.
     */
    private static Activity getLauncherActivity() {
        if (SLPUIManager.getInstance() != null) {
            return SLPUIManager.getInstance().getLauncherActivity();
        }
        return null;
    }

    /**
     * The adapter is always emptied, but without a launcher activity the stored key remains, and
     * the history comes back on the next load.
     */
    public final void clearModel() {
        mAdapter.clearModel();
        if (getLauncherActivity() != null) {
            SharedPreferences sharedPreferences = getLauncherActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("com.bravimex.smartleftpage.LAST_SEARCH").apply();
        }

        setVisibility(View.GONE);
    }

    private void initModel() {
        // Tasks on THREAD_POOL_EXECUTOR may run at the same time, so a load has no guaranteed
        // order against adds and removes.
        new InitModelAsyncTask(new WeakReference<>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateModel(ArrayList<SLPLastSearchItem> model) {
        // Replaces the whole list and redraws every row.
        mAdapter.setModel(model);
        mAdapter.notifyDataSetChanged();
    }

    public final void addKeywordIntoModel(SLPLastSearchItem slpLastSearchItem) {
        // the history is not modified in demo mode
        if (slpLastSearchItem != null && !DemoMode.getInstance().isEnabled()) {
            // The serial executor runs adds and removes one at a time, so each read-modify-write
            // of the JSON sees the previous one's result.
            new AddKeywordIntoModelAsyncTask(new WeakReference<>(this), slpLastSearchItem).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    public final void removeKeywordFromModel(SLPLastSearchItem slpLastSearchItem) {
        // Goes through the same serial queue as adds, so an add and a remove of the same item take
        // effect in call order.
        new RemoveKeywordFromModelAsyncTask(new WeakReference<>(this), slpLastSearchItem).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** The stored form of the history: each item's JSON object, in order. */
    private static JSONArray toJSONArray(ArrayList<SLPLastSearchItem> model) {
        JSONArray array = new JSONArray();
        for (SLPLastSearchItem item : model) {
            array.put(item.toJSONObject());
        }
        return array;
    }

    /**
     * Builds the list shown at startup. It returns an empty list, never null, when nothing can be
     * read.
     */
    private static class InitModelAsyncTask extends AsyncTask<Void, Void, ArrayList<SLPLastSearchItem>> {
        private WeakReference<SLPCardviewLastSearch> mWeakView;

        InitModelAsyncTask(WeakReference<SLPCardviewLastSearch> weakView) {
            mWeakView = weakView;
        }


        @Override
        protected ArrayList<SLPLastSearchItem> doInBackground(Void... voids) {
            ArrayList<SLPLastSearchItem> model = new ArrayList<>();
            JSONArray array = null;
            String sJSONLastSearch = null;
            //When in demo mode, show the demo last search
            if (DemoMode.getInstance().isEnabled()) {
                // The demo file is tried first. The raw resource is the fallback, and it is read
                // only if the view still exists.
                sJSONLastSearch = ResourceUtils.getJSONFromFile(Constants.getDemoFolder() + "/demo_last_search.json");
                try {
                    if (sJSONLastSearch == null && mWeakView.get() != null) {
                        sJSONLastSearch = ResourceUtils.getJSONFromRaw(R.raw.demo_last_search, mWeakView.get().mContext, "com.bravimex.smartleftpage");
                    }

                    JSONObject jsonObject = new JSONObject(sJSONLastSearch);
                    // Demo data is an object whose "last_search" key holds the array. Stored
                    // history is the bare array.
                    array = jsonObject.getJSONArray("last_search");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String sJson = null;
                // A missing key, or no launcher activity, leaves array null and gives an empty
                // model.
                if (getLauncherActivity() != null) {
                    SharedPreferences sharedPreferences = getLauncherActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    sJson = sharedPreferences.getString("com.bravimex.smartleftpage.LAST_SEARCH", null);
                }

                if (sJson != null) {
                    try {
                        array = new JSONArray(sJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (array != null) {
                final int size = array.length();
                for (int i = 0; i < size; i++) {
                    try {
                        final SLPLastSearchItem slpLastSearchItem = new SLPLastSearchItem(array.getJSONObject(i));
                        // Entries with a null keyword, or a keyword starting with the literal text
                        // {"kw", are left out of the model and also deleted from storage.
                        if (slpLastSearchItem.getKeyword() == null || slpLastSearchItem.getKeyword().startsWith("{\"kw\"")) {
                            // History with no valid keyword: clean data
                            if (mWeakView.get() != null) {
                                // The removal task is created from the UI thread through post,
                                // because an AsyncTask must be created and executed on the UI
                                // thread.
                                mWeakView.get().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // execute() uses the default serial executor, so this
                                        // removal queues behind any pending add or remove.
                                        new RemoveKeywordFromModelAsyncTask(new WeakReference<>(mWeakView.get()), slpLastSearchItem).execute();
                                    }
                                });
                            }
                        } else {
                            model.add(slpLastSearchItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // if demo mode, populate the last search fake data
            if (DemoMode.getInstance().isEnabled() && getLauncherActivity() != null) {
                SharedPreferences sharedPreferences = getLauncherActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
                // Writes the filtered demo list into the normal key, so the stored history matches
                // what the card shows.
                sharedPreferences.edit().putString("com.bravimex.smartleftpage.LAST_SEARCH", toJSONArray(model).toString()).apply();
            }
            return model;
        }

        @Override
        protected void onPostExecute(ArrayList<SLPLastSearchItem> slpLastSearchItems) {
            // The view was collected, so there is nothing to update.
            if (mWeakView.get() == null) {
                return;
            }
            mWeakView.get().updateModel(slpLastSearchItems);
            // An empty result updates the adapter but leaves the card's visibility as it was.
            if (slpLastSearchItems.size() > 0) {
                mWeakView.get().setVisibility(View.VISIBLE);
                try {
                    if (SLPSearchManager.getInstance() != null) {
                        SLPSearchManager.getInstance().showEmptyStates(false);
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException from the search manager is reported to tracking
                    // instead of ending the post-execute step.
                    TrackingUtils.getInstance().logException(e);
                }
            }
        }
    }

    private static class AddKeywordIntoModelAsyncTask extends AsyncTask<Void, Void, ArrayList<SLPLastSearchItem>> {

        private WeakReference<SLPCardviewLastSearch> mWeakView;
        private SLPLastSearchItem mSLPLastSearchItem;

        AddKeywordIntoModelAsyncTask(WeakReference<SLPCardviewLastSearch> weakView, SLPLastSearchItem slpLastSearch) {
            mSLPLastSearchItem = slpLastSearch;
            mWeakView = weakView;
        }


        @Override
        protected ArrayList<SLPLastSearchItem> doInBackground(Void... voids) {

            // Without a launcher activity there is nothing to store to.
            if (getLauncherActivity() == null) {
                return null;
            }

            ArrayList<SLPLastSearchItem> model = new ArrayList<>();

            // 1- get SP
            SharedPreferences sharedPreferences = getLauncherActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            //2 get string of key
            String sJson = sharedPreferences.getString("com.bravimex.smartleftpage.LAST_SEARCH", null);

            LogUtil.d(TAG, "JSON TO LOAD = " + sJson);

            if (sJson != null) {
                //3 convert in an array
                try {
                    //3-bis convert into model
                    JSONArray array = new JSONArray(sJson);
                    final int size = array.length();
                    for (int i = 0; i < size; i++) {
                        // If parsing fails partway, the items read before the failure are kept,
                        // and the rewrite drops the rest.
                        model.add(new SLPLastSearchItem(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 3-ter remove existing instance of this keyword
                model.remove(mSLPLastSearchItem);
            }


            // Example: stored [b, a, c] plus a gives [b, c] after the removal, then [a, b, c] once
            // a is inserted at the front.
            model.add(0, mSLPLastSearchItem);

            //4 verify size <= 10
            if (model.size() > 10) {
                //4-bis size > 10: remove the oldest
                model.remove(10);
            }
            //5 Get model as JSONArray
            JSONArray array = toJSONArray(model);

            LogUtil.d(TAG, "JSON TO SAVE = " + array.toString());
            //6 Save in SharedPreferences
            sharedPreferences.edit().putString("com.bravimex.smartleftpage.LAST_SEARCH", array.toString()).apply();

            return model;
        }

        @Override
        protected void onPostExecute(ArrayList<SLPLastSearchItem> slpLastSearchItems) {
            //8 update adapter
            if (mWeakView.get() != null) {
                mWeakView.get().updateModel(slpLastSearchItems);
            }

        }
    }


    /**
     * Removes one item from storage and returns what is left, for display.
     */
    private static class RemoveKeywordFromModelAsyncTask extends AsyncTask<Void, Void, ArrayList<SLPLastSearchItem>> {

        private final WeakReference<SLPCardviewLastSearch> mWeakView;
        private SLPLastSearchItem mSLPLastSearchItem;

        RemoveKeywordFromModelAsyncTask(final WeakReference<SLPCardviewLastSearch> weakView, final SLPLastSearchItem slpLastSearch) {
            mWeakView = weakView;
            mSLPLastSearchItem = slpLastSearch;
        }

        @Override
        protected void onPostExecute(final ArrayList<SLPLastSearchItem> slpLastSearchItems) {
            super.onPostExecute(slpLastSearchItems);
            // 5 Update the ArrayList of last SLPSearches displayed
            if (mWeakView.get() != null) {
                mWeakView.get().updateModel(slpLastSearchItems);
            }
        }

        @Override
        protected ArrayList<SLPLastSearchItem> doInBackground(Void... args) {
            ArrayList<SLPLastSearchItem> model = new ArrayList<>();
            // 1- get SP
            SharedPreferences sharedPreferences = null;
            // Without a launcher activity, nothing is read or saved, and an empty list is
            // returned.
            if (getLauncherActivity() != null) {
                sharedPreferences = getLauncherActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            }
            String sJson = null;
            if (sharedPreferences != null) {
                //2 get string of key
                sJson = sharedPreferences.getString("com.bravimex.smartleftpage.LAST_SEARCH", null);
            }
            if (sJson != null) {
                //3 convert in an array
                //3-bis convert into model
                try {
                    JSONArray array = new JSONArray(sJson);
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        model.add(new SLPLastSearchItem(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 3-ter remove existing instance
                model.remove(mSLPLastSearchItem);
            }

            //5 Get model as JSONArray
            JSONArray array = toJSONArray(model);

            //6 Save in SharedPreferences
            if (sharedPreferences != null) {
                // Rewrites the key even when it was absent, storing an empty array.
                sharedPreferences.edit().putString("com.bravimex.smartleftpage.LAST_SEARCH", array.toString()).apply();
            }
            return model;
        }
    }

    @Override
    public void search(String keyword) {
        // Shows the card only for an empty or null keyword and a non-empty history; any typed text
        // hides it.
        if ((keyword == null || keyword.length() == 0) && mAdapter.getModelSize() > 0) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the listener that onDetachedFromWindow cleared, so the view and listener are
        // not linked while the card is off screen.
        setOnClickListener(onClickListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setOnClickListener(null);
    }
}
