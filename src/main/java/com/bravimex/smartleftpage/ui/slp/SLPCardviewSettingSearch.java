/*
 * Search card that lists the settings entries matching the query. search filters the settings
 * index through ThreadBlock, whose worker thread and handler sit in static fields shared by every
 * instance. The result reaches onTerminate, which stores the full list in mSettingsModel and
 * updates the title, visibility and footer. Only the first mSizeModel entries reach the adapter:
 * SetModelSizeAsyncTask copies them on the thread pool and also switches the footer label between
 * expand and collapse. showExpand changes that row count.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.adapter.SLPSettingsAdapter;
import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.comparator.ComparatorSettings;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.telmera.utils.MyHandler;
import com.telmera.utils.ThreadBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SLPCardviewSettingSearch extends SLPCardview {

    private static final String TAG = SLPCardviewSettingSearch.class.getSimpleName();
    private static final String SEARCH_SETTINGS = "search-settings-slp-thread";

    private RecyclerView mRecyclerView;


    /**
     * Number of rows handed to the adapter; initView starts it at 3 and setModelSize overwrites
     * it.
     */
    private int mSizeModel;
    /**
     * Full sorted match list for the current key; the adapter only receives a prefix of it.
     */
    private ArrayList<SearchSettings> mSettingsModel;
    private SLPSettingsAdapter mAdapter;
    private Handler mHandlerDelayActionExpand;
    private Runnable mRunnableDelayActionExpand;

    /**
     * These are static, so the worker and handler returned by ThreadBlock outlive each call and
     * are shared by all instances of this card.
     */
    private static MyHandler mThreadSearchHandler;
    private static HandlerThread mThreadSearchHandlerThread;
    private Thread mThreadSearch;
    public SLPCardviewSettingSearch(Context context) {
        super(context, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void initView() {
        super.initView();

        mSizeModel = 3;
        mSettingsModel = new ArrayList<SearchSettings>();

        View recyclerViewLayout = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout_without_margin, null);

        mRecyclerView = (RecyclerView) recyclerViewLayout.findViewById(R.id.recyclerView);

        // Predictive item animations are turned off for this list; expand and collapse use
        // SLPUtils' own animation instead.
        LinearLayoutManager llm = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

        mRecyclerView.setLayoutManager(llm);
        mAdapter = new SLPSettingsAdapter(mContext);
        mRecyclerView.setAdapter(mAdapter);

        mContainerView.addView(recyclerViewLayout);

        setToolbarIcon(R.drawable.ic_settings);

    }

    @Override
    public void search(final String key) {
        super.search(key);
        // Keys shorter than two characters hide the card and report zero results to the manager,
        // so a one-letter query never starts the settings scan.
        if (null == key || key.length() < 2){
            setVisibility(View.GONE);
            SLPSearchManager.getInstance().updateCardSearchHasResult(key, 0);
            return;
        }
        // run performs the lookup and onTerminate consumes its result; a null result leaves the
        // card unchanged.
        Pair<HandlerThread, MyHandler> result = ThreadBlock.addSingleTask(mThreadSearchHandler, mThreadSearchHandlerThread, SEARCH_SETTINGS, mContext, false, new ThreadBlock.OnThread() {
            @Override
            public ArrayList<SearchSettings> run() {
                String lowerKey = key.toLowerCase();
                ArrayList<SearchSettings> settings = SearchUtils.searchSettingsByKey(SLPSearchManager.getInstance().getSettingsSearchManager(), lowerKey, new ComparatorSettings(mContext,lowerKey), -1);

                // Keep the result only if the search key did not change meanwhile
                if (null != settings) {
                    if (key.equals(mSearch))
                        return settings;
                    else
                        return null;
                }

                return null;
            }

            @Override
            public void onTerminate(Object result, Exception e) {
                ArrayList<SearchSettings> settings = (ArrayList<SearchSettings>) result;
                if (null != settings) {
                    // mSearch is checked again because the key may have changed while the result
                    // was in transit; for example, a scan for "wi" that finishes after the key
                    // became "wif" is discarded.
                    if (key.equals(mSearch)) {
                        mSettingsModel = settings;
                        SLPSearchManager.getInstance().updateCardSearchHasResult(key, mSettingsModel.size());
                        // The title shows the total count while only mSizeModel rows are listed;
                        // for example, 5 matches while collapsed show 3 rows, the count 5, and the
                        // footer, because 5 > 3.
                        if (mSettingsModel.size() > 0) {
                            setToolbarTitle(mContext.getString(R.string.slp_settings_search_title, mSettingsModel.size()));
                            setModelSize(mSizeModel,key);
                            setVisibility(View.VISIBLE);
                            setLayoutEnable(true);
                            showFooterAction((mSettingsModel.size() > 3));
                        } else {
                            setVisibility(View.GONE);
                        }
                    }

                }
            }
        });
        // A non-null pair replaces the stored worker and handler so that later searches reuse
        // them.
        if (null != result){
            mThreadSearchHandler = result.second;
            mThreadSearchHandlerThread = result.first;
        }
    }


    /**
     * Stores the new row count and starts a thread-pool task that copies that many entries;
     * mIsExpand is captured now, so the footer label reflects the state at call time.
     */
    private final void setModelSize(int size, String key){
        mSizeModel = size;
        SetModelSizeAsyncTask setModelSizeAsyncTask = new SetModelSizeAsyncTask(new WeakReference<>(this), mIsExpand ,key, size);
        setModelSizeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public boolean shouldWaitForSearchResult() {
        return mIsSearch;
    }

    @Override
    public void showExpand(boolean expand) {
        super.showExpand(expand);

        // Expand transition
        if (expand) {
            delayActionExpand();
        } else {
            SLPUtils.setExpandCollapseAnimation(mRecyclerView);
            setModelSize(expand ? 10 : 3, mSearch);
        }
    }
    /**
     * The Handler and Runnable are created once and reused; the runnable reads mIsExpand when it
     * runs, not when it is posted.
     */
    private final void delayActionExpand() {
        if (mHandlerDelayActionExpand == null) {
            mHandlerDelayActionExpand = new Handler();
        }
        if (mRunnableDelayActionExpand == null) {
            mRunnableDelayActionExpand = new Runnable() {
                @Override
                public void run() {
                    SLPUtils.setExpandCollapseAnimation(mRecyclerView);
                    setModelSize(mIsExpand ? 10 : 3, mSearch);
                }
            };
        }
        mHandlerDelayActionExpand.postDelayed(mRunnableDelayActionExpand, 0);
    }

    @Override
    public void displaySearchResult() {
    }
    /**
     * Holds the card through a WeakReference so that a pending task does not keep the card alive;
     * if the card is gone, doInBackground returns an empty list and onPostExecute does nothing.
     */
    private static final class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<SearchSettings>> {

        private final WeakReference<SLPCardviewSettingSearch> mWeakCardView;
        public int sizeModel;
        public String search;
        private final boolean expand;

        public SetModelSizeAsyncTask(WeakReference<SLPCardviewSettingSearch> cardview, boolean isExpand, String key, int size) {
            search = key;
            sizeModel = size;
            mWeakCardView = cardview;
            expand = isExpand;
        }

        @Override
        protected ArrayList<SearchSettings> doInBackground(Void... params) {
            ArrayList<SearchSettings> modelSearch = new ArrayList<SearchSettings>(sizeModel);

            SLPCardviewSettingSearch cardView = mWeakCardView.get();
            if (null != cardView && null != cardView.mAdapter && null != cardView.mSettingsModel) {
                int modelListsize = cardView.mSettingsModel.size();

                // Copies at most sizeModel entries, and fewer if the match list is shorter; for
                // example, 2 matches with sizeModel 10 yield 2 rows.
                for (int i = 0; i < modelListsize && i < sizeModel; i++) {
                    modelSearch.add(cardView.mSettingsModel.get(i));
                }
            }
            return modelSearch;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchSettings> modelSearch) {
            SLPCardviewSettingSearch cardView = mWeakCardView.get();
            if (null == cardView || null == cardView.mAdapter) {
                return;
            }
            // Set model size & update view
            cardView.mAdapter.setModelSearch(modelSearch, search);

            // Update footer title
            cardView.setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
        }
    }

}
