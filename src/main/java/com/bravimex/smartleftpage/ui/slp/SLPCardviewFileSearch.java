/*
 * Shows a search card listing device files whose names contain the query. initView builds a
 * RecyclerView and, once storage permissions are granted, loads all files on a single-task
 * background thread into mFilesModel, minus system files; onShow reloads that list. search filters
 * the cached list on a second worker, reports the match count to SLPSearchManager, and shows the
 * card with a counted title only when something matches. An AsyncTask then copies the first 3 or
 * 10 matches into the adapter, depending on expand state, and stale worker results are dropped by
 * timestamp or query checks.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.Manifest;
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
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPFilesAdapter;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.FileIconsUtils;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.telmera.utils.MyHandler;
import com.telmera.utils.PermissionUtils;
import com.telmera.utils.ThreadBlock;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SLPCardviewFileSearch extends SLPCardview {
	private static final String TAG = "SLPCardviewFileSearch";
	private static final String SEARCH_FILE = "search-file-slp-thread";
	private static final String UPDATE_FILE = "update-file-slp-thread";
	private int mSizeModel;
	private RecyclerView mRecyclerView;
	private SLPFilesAdapter mAdapter;
	private ArrayList<File> mFilesModel, mSearchFilesModel;
	private boolean mPermissionAccepted;
	private long mTimestampUpdateModel;
	private Handler mHandlerDelayActionExpand;
	private Runnable mRunnableDelayActionExpand;
	private Thread mThreadSearch, mThreadUpdateModel;

	/**
	 * These static handler threads are shared by every instance; each addSingleTask call may hand
	 * back a replacement pair, which is stored for the next call.
	 */
	private static HandlerThread mThreadSearchHandlerThread;
	private static MyHandler mThreadSearchHandler;
	private static HandlerThread mThreadUpdateModelHandlerThread;
	private static MyHandler mThreadUpdateModelHandler;
	
	public SLPCardviewFileSearch(Context context) {
		super(context, true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SLPUIManager.getInstance().addSLPUIManagerListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SLPUIManager.getInstance().removeSLPUIManagerListener(this);
	}
	
	@Override
	public void initView() {
		super.initView();
		// The card starts collapsed at three rows; showExpand later switches between 3 and 10.
		mSizeModel = 3;
		mSearchFilesModel = new ArrayList<File>();
		mFilesModel = new ArrayList<File>();
		// This must run before updateModel, which returns immediately while mPermissionAccepted is
		// false.
		isPermissionAccepted();
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout_without_margin, null);
		mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return false;
			}
		};
		mRecyclerView.setLayoutManager(layoutManager);
		mAdapter = new SLPFilesAdapter(mContext);
		// RecyclerView only allows stable ids to be set before an observer is registered, so this
		// has to come before setAdapter.
		mAdapter.setHasStableIds(true);
		mRecyclerView.setAdapter(mAdapter);
		mContainerView.addView(contentView);
		setToolbarIcon(R.drawable.ic_files);
		setToolbarTitle(R.string.search_file_title);
		updateModel();
	}

	/**
	 * mPermissionAccepted becomes true only when needPermissions reports nothing missing for both
	 * read and write storage; the cached flag lets updateModel and search skip the check.
	 */
	private final boolean isPermissionAccepted() {
		String[] permissions = new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (PermissionUtils.needPermissions(SLPUIManager.getInstance().getLauncherActivity(), permissions) == false) {
			mPermissionAccepted = true;
		} else {
			mPermissionAccepted = false;
		}
		return mPermissionAccepted;
	}

	private final void updateModel() {
		if (mPermissionAccepted == false) {
			return;
		}
		// Each call stamps the field and captures a copy, and both run and onTerminate compare the
		// two. For example, calls at 100 and 250 ms leave the first task seeing 250 against 100,
		// so its list is dropped.
		mTimestampUpdateModel = System.currentTimeMillis();
		final long timestampUpdateModel = mTimestampUpdateModel;
		Pair p = ThreadBlock.addSingleTask(
				mThreadUpdateModelHandler, mThreadUpdateModelHandlerThread,
				UPDATE_FILE, mContext, false, new ThreadBlock.OnThread() {
					public Object run() {
						ArrayList<File> models = SLPSearchManager.getInstance().getAllFiles();
						if (models != null) {
							// Walking backwards means remove(i) only shifts entries already
							// visited.
							for (int i = models.size() - 1; i >= 0; i--) {
								File f = models.get(i);
								if (FileIconsUtils.instance.isSystemFile(mContext, f.getName())) {
									models.remove(i);
								}
							}
							if (mTimestampUpdateModel == timestampUpdateModel) {
								return models;
							}
						}
						return null;
					}
					public void onTerminate(Object object, Exception e) {
						if (object != null && mTimestampUpdateModel == timestampUpdateModel) {
							mFilesModel = (ArrayList<File>) object;
						}
					}
				});
		// A null pair leaves the previously stored thread and handler in place.
		if (p != null) {
			mThreadUpdateModelHandler = (MyHandler) p.second;
			mThreadUpdateModelHandlerThread = (HandlerThread) p.first;
		}
	}

	@Override
	public void search(final String search) {
		super.search(search);
		// Queries under two characters, such as "a", hide the card and report zero results.
		if (search == null || search.length() < 2 || mPermissionAccepted == false) {
			setVisibility(GONE);
			SLPSearchManager.getInstance().updateCardSearchHasResult(search, 0);
			return;
		}
		Pair p = ThreadBlock.addSingleTask(
				mThreadSearchHandler, mThreadSearchHandlerThread, SEARCH_FILE,
				mContext, false, new ThreadBlock.OnThread() {
					public Object run() {
						// Matching is a case-insensitive substring test, so "Rep" matches
						// "report.pdf".
						String searchLC = search.toLowerCase();
						ArrayList<File> result = new ArrayList<File>();
						// This reads whatever list updateModel last assigned; before the first
						// load finishes, that is the empty list from initView.
						for (File f : mFilesModel) {
							String name = f.getName().toLowerCase();
							if (name.contains(searchLC)) {
								result.add(f);
							}
						}
						// If a newer query has replaced mSearch while filtering ran, the result is
						// discarded.
						if (search.equals(mSearch)) {
							return result;
						}
						return null;
					}

					public void onTerminate(Object object, Exception e) {
						if (object == null || search.equals(mSearch) == false) {
							return;
						}
						mSearchFilesModel = (ArrayList<File>) object;
						SLPSearchManager.getInstance().updateCardSearchHasResult(search, mSearchFilesModel.size());
						if (mSearchFilesModel.size() > 0) {
							setToolbarTitle(mContext.getString(R.string.slp_files_search_title, mSearchFilesModel.size()));
							// Passing the current mSizeModel keeps the present row count while the
							// matches are refreshed.
							setModelSize(mSizeModel, search);
							setVisibility(VISIBLE);
							setEnabled(true);
							// The footer appears only when there are more matches than the three
							// collapsed rows.
							showFooterAction((mSearchFilesModel.size() > 3));
						} else {
							setVisibility(GONE);
						}
					}
				});
		if (p != null) {
			mThreadSearchHandlerThread = (HandlerThread) p.first;
			mThreadSearchHandler = (MyHandler) p.second;
		}
	}

	@Override
	public boolean shouldWaitForSearchResult() {
		return mIsSearch;
	}
	
	private void setModelSize(int sizeModel, String search) {
		mSizeModel = sizeModel;
		new SetModelSizeAsyncTask(new WeakReference<SLPCardviewFileSearch>(this),
				mIsExpand, search, sizeModel)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The weak reference lets a discarded card be collected while the task is pending.
	 * doInBackground copies at most sizeModel matches, so 7 matches with sizeModel 3 yield 3
	 * files.
	 */
	private static final class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<File>> {
		private String search;
		private final boolean expand;
		private int sizeModel;
		private final WeakReference<SLPCardviewFileSearch> mWeakView;

		public SetModelSizeAsyncTask(WeakReference<SLPCardviewFileSearch> w, boolean expand, String search, int sizeModel) {
			this.search = search;
			this.sizeModel = sizeModel;
			mWeakView = w;
			this.expand = expand;
		}

		@Override
		protected ArrayList<File> doInBackground(Void... arg0) {
			ArrayList<File> models = new ArrayList<File>(sizeModel);
			SLPCardviewFileSearch view = mWeakView.get();
			if (view != null && view.mAdapter != null && view.mSearchFilesModel != null) {
				int size = view.mSearchFilesModel.size();
				for (int i = 0; i < size && i < sizeModel; i++) {
					models.add(view.mSearchFilesModel.get(i));
				}
			}
			return models;
		}

		@Override
		protected void onPostExecute(ArrayList<File> models) {
			SLPCardviewFileSearch view = mWeakView.get();
			if (view == null) {
				return;
			}
			view.mAdapter.setModelSearch(models, search);
			// The label follows the expand state captured when the task was created: collapse text
			// when expanded, expand text otherwise.
			view.setFooterTVText(expand ? R.string.slp_footer_action_collapse: R.string.slp_footer_action_expand);
		}
	}

	@Override
	public void onShow(boolean show, boolean animate) {
		super.onShow(show, animate);
		// Checking permissions again on every show means a grant made after initView still
		// triggers loading.
		if (show && isPermissionAccepted()) {
			updateModel();
		}
	}

	@Override
	public void showExpand(boolean expand) {
		super.showExpand(expand);
		if (expand) {
			delayActionExpand();
		} else {
			// In this branch expand is false, so the ternary always yields 3.
			SLPUtils.setExpandCollapseAnimation(mRecyclerView);
			setModelSize(expand ? 10 : 3, mSearch);
		}
	}

	private final void delayActionExpand() {
		if (mHandlerDelayActionExpand == null) {
			mHandlerDelayActionExpand = new Handler();
		}
		if (mRunnableDelayActionExpand == null) {
			mRunnableDelayActionExpand = new Runnable() {
				public void run() {
					SLPUtils.setExpandCollapseAnimation(mRecyclerView);
					// mIsExpand is read when the runnable runs, not when it was posted, giving 10
					// rows if the card is still expanded.
					setModelSize(mIsExpand ? 10 : 3, mSearch);
				}
			};
		}
		// A zero delay still queues the runnable behind the current message on the looper of the
		// thread that created the handler. The same runnable is reused, so repeated expands queue
		// it again.
		mHandlerDelayActionExpand.postDelayed(mRunnableDelayActionExpand, 0L);
	}

	@Override
	public boolean onBackPressed() {
		// Back presses are never consumed by this card.
		return false;
	}

	@Override
	public void displaySearchResult() {
	}

	@Override
	public void leaveSLP() {
	}
}
