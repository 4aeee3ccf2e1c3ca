/*
 * Searches SMS messages for the typed keyword and shows the matches in a vertical list card,
 * collapsed to 3 rows or expanded to 10. search hands the query to ThreadBlock.addSingleTask
 * together with a static handler thread and handler, keeps the full result in mMessageModel, and
 * reports the count to SLPSearchManager. A result is dropped if the keyword no longer equals
 * mSearch. setModelSize copies the first N results in an AsyncTask and gives them to the adapter,
 * setting the footer label from the expand state. Expanding is posted to a main-thread handler,
 * while collapsing applies at once.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPMessageAdapter;
import com.bravimex.smartleftpage.bean.SearchMessages;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.telmera.utils.MyHandler;
import com.telmera.utils.PermissionUtils;
import com.telmera.utils.ThreadBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SLPCardviewMessageSearch extends SLPCardview {

    private static final String TAG = SLPCardviewMessageSearch.class.getSimpleName();
    private ArrayList<SearchMessages> mMessageModel;
    /**
     * Static, so every instance shares one search thread and handler. They are filled from the
     * pair that addSingleTask returns and passed back into it on the next search.
     */
    private static HandlerThread mThreadSearchHandlerThread;
    private static MyHandler mThreadSearchHandler;
    private RecyclerView mRecyclerView;
    private SLPMessageAdapter mAdapter;
    private Thread mThreadSearch;
    /**
     * Number of rows shown. It starts at 3, the collapsed size.
     */
    private int mSizeModel;

    /**
     * Task name given to addSingleTask for each message search.
     */
    private final String SEARCH_MESSAGE = "search-message-slp-thread";

    public SLPCardviewMessageSearch(Context context) {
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
        View layout = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout_without_margin, null);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new SLPMessageAdapter(mContext, new ArrayList<SearchMessages>());
        mRecyclerView.setAdapter(mAdapter);

        mContainerView.addView(layout);

        setToolbarIcon(R.drawable.ic_messages);

        mMessageModel = new ArrayList<>();
    }

    @Override
    public void search(final String keyword) {
        super.search(keyword);

        // Keywords shorter than 2 characters run no query. The card is hidden and zero results are
        // reported; for example, "a" hides it.
        if (keyword == null || keyword.length() < 2) {
            setVisibility(View.GONE);
            SLPSearchManager.getInstance().updateCardSearchHasResult(keyword, 0);
            return;
        }

        Pair pair = ThreadBlock.addSingleTask(mThreadSearchHandler, mThreadSearchHandlerThread, SEARCH_MESSAGE, mContext, false, new ThreadBlock.OnThread() {
            @Override
            public Object run() {
                //check permission: only for SDK23
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23, READ_SMS is a runtime permission. Without it, or without the UI
                    // manager, the search finds nothing, and onTerminate reports zero results.
                    if (SLPUIManager.getInstance() == null
                            || PermissionUtils.needPermissions(SLPUIManager.getInstance().getLauncherActivity(), new String[]{Manifest.permission.READ_SMS})) {
                        return new ArrayList<SearchMessages>();
                    }
                }

                // Only the query is lowercased. The stale-search check below still compares the
                // original keyword.
                final String keywordLC = keyword.toLowerCase();
                ArrayList<SearchMessages> newMessageModel = SearchUtils.searchSmsWithKey(mContext, keywordLC, 12);
                if ((newMessageModel == null || newMessageModel.size() == 0)) {
                    // The search without contacts is used only when the first search finds
                    // nothing.
                    newMessageModel = SearchUtils.getSmsByKeyWithoutContact(mContext, keywordLC, 12);
                }

                // null tells onTerminate to ignore this run, either because no list came back or
                // because the user has typed something else.
                if (newMessageModel == null || (!keyword.equals(mSearch))) {
                    return null;
                }

                return newMessageModel;
            }

            @Override
            public void onTerminate(Object result, Exception exeption) {
                // ignore results of an outdated search
                if (result == null || (!keyword.equals(mSearch))) {
                    return;
                }

                // The full result is kept, and setModelSize shows only its first mSizeModel
                // entries.
                mMessageModel = ((ArrayList<SearchMessages>) result);

                SLPSearchManager.getInstance().updateCardSearchHasResult(keyword, mMessageModel.size());

                if (mMessageModel.size() > 0) {
                    setToolbarTitle(mContext.getString(R.string.slp_messages_search_title, mMessageModel.size()));
                    // Passes the current mSizeModel, so a new search keeps the card's expanded or
                    // collapsed size.
                    setModelSize(mSizeModel, keyword);
                    setVisibility(View.VISIBLE);
                    setLayoutEnable(true);
                    // Show the footer only if there are more results than the collapsed size
                    showFooterAction(mMessageModel.size() > 3);
                } else {
                    setVisibility(View.GONE);
                }

            }
        });

        // keep the handler thread and handler for the next search
        if (pair != null) {
            mThreadSearchHandlerThread = (HandlerThread) pair.first;
            mThreadSearchHandler = (MyHandler) pair.second;
        }
    }

    @Override
    public boolean shouldWaitForSearchResult() {
        // Comes from the base class, which decides whether the search waits for this card.
        return mIsSearch;
    }

    /**
     * Example: with 12 results, size 3 gives the adapter the first 3, and size 10 gives the first
     * 10.
     */
    private final void setModelSize(int sizeModel, String keyword) {
        mSizeModel = sizeModel;
        new SetModelSizeAsyncTask(new WeakReference<>(this), mIsExpand, keyword, sizeModel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Handler mHandlerDelayActionExpand;
    private Runnable mRunnableDelayActionExpand;

    @Override
    public void showExpand(boolean isExpand) {
        super.showExpand(isExpand);
        if (isExpand) {
            delayActionExpand();
        } else {
            SLPUtils.setExpandCollapseAnimation(mRecyclerView);
            // isExpand is false in this branch, so this always collapses to 3.
            setModelSize(isExpand ? 10 : 3, mSearch);
        }
    }

    /**
     * The runnable is created once and reused. Posting it with no delay runs it after the current
     * main-thread message, so it reads mIsExpand at that point.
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

    //Async Model size
    private static final class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<SearchMessages>> {
        private String search;
        private int sizeModel;
        private final WeakReference<SLPCardviewMessageSearch> mWeakCardView;
        private final boolean expand;

        public SetModelSizeAsyncTask(WeakReference<SLPCardviewMessageSearch> weakCardView, boolean expand, String search, int sizeModel) {
            this.search = search;
            this.sizeModel = sizeModel;
            mWeakCardView = weakCardView;
            this.expand = expand;
        }

        @Override
        protected ArrayList<SearchMessages> doInBackground(Void... voids) {
            // Returns an empty list when the card has been collected or is not set up, and the
            // adapter is then not updated.
            final ArrayList<SearchMessages> model = new ArrayList<>(this.sizeModel);
            final SLPCardviewMessageSearch cardView = mWeakCardView.get();
            if (cardView == null || cardView.mAdapter == null || cardView.mMessageModel == null) {
                return model;
            }
            final int size = cardView.mMessageModel.size();
            // Copies min(results, sizeModel) items in order; 5 results with size 3 copy indices 0
            // to 2.
            for (int i = 0; i < size; i++) {
                if (i < this.sizeModel) {
                    model.add(cardView.mMessageModel.get(i));
                } else {
                    break;
                }
            }
            return model;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchMessages> model) {
            final SLPCardviewMessageSearch cardView = mWeakCardView.get();
            if (cardView == null || cardView.mAdapter == null) {
                return;
            }
            cardView.mAdapter.updateMessageModel(model, search);
            // When expanded, the footer offers to collapse, and otherwise it offers to expand.
            cardView.setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
        }
    }

}
