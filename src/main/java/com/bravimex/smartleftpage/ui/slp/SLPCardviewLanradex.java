/*
 * Decides on each show whether the card displays a contact grid or an empty-state message, by
 * checking in turn that the app is installed, that the news-readiness and location permissions are
 * in place, that there is a connection, and what the Lanradex status and contact list say.
 * LanradexService reports back through the LanradexInterface callbacks: onContactsChanged swaps
 * the container content, and onStatusChanged re-runs onShow. Expanding or collapsing trims the
 * shared mContactModel to 12 or 4 entries on a serial background task, and the adapter receives
 * the result on the main thread. getEmptyStates stops the service when the app is missing and
 * starts it when every check passes; leaveSLP also stops it.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPLanradexContactAdapter;
import com.bravimex.smartleftpage.manager.PermissionManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.slp.Constants;
import com.telmera.slp.nearby.LanradexInterface;
import com.telmera.slp.nearby.LanradexService;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.LogUtil;
import com.telmera.utils.PermissionUtils;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;

/**
 * Card listing nearby contacts from LanradexService. It shows either a contact grid or one
 * empty-state message, and mEmptyStates picks which, along with the footer action.
 */
public class SLPCardviewLanradex extends SLPCardview implements LanradexInterface {
	private static final String TAG = "SLPCardviewLanradex";

	/**
	 * getEmptyStates returns these codes and onContactsChanged sets them. Each code picks a
	 * message and footer label in updateViewEmptyStates and a click action in initViewEmptyStates.
	 * EMPTY_STATES_NONE means the contact grid is shown.
	 */
	private static final int EMPTY_STATES_NONE = 0;
	private static final int EMPTY_STATES_LOCATION_DISABLED = 1;
	private static final int EMPTY_STATES_INSTALL_APP = 2;
	private static final int EMPTY_STATES_NOT_ON_LANRADEX = 3;
	private static final int EMPTY_STATES_NO_NETWORK = 4;
	private static final int EMPTY_STATES_NO_DATA = 5;
	private static final int EMPTY_STATES_NEED_PERMISSION = 6;

	private RecyclerView mRecyclerView;
	private TextView mTextViewEmptyStates;
	private SLPLanradexContactAdapter mLanradexContactAdapter;

	private ArrayList<LogContactEntity> mContactModel;
	/**
	 * Number of contacts the grid shows: 4 when collapsed and 12 when expanded. The trimming task
	 * keeps its own copy of the size instead of reading this field.
	 */
	private int mSizeModel;

	/**
	 * Besides choosing the message, showExpand reads this to skip resizing while no grid is shown.
	 */
	private int mEmptyStates;

	private Handler mHandlerDelayActionExpand;
	private Runnable mRunnableDelayActionExpand;

	private LanradexService mLanradexService;
	/**
	 * Last value passed to onStatusChanged, read by getEmptyStates.
	 */
	private int mLanradexStatus;

	public SLPCardviewLanradex(Context context) {
		super(context, false);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal in onDetachedFromWindow, so the listener is registered only
		// while the card is attached.
		SLPUIManager.getInstance().addSLPUIManagerListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SLPUIManager.getInstance().removeSLPUIManagerListener(this);
	}

	@Override
	public void onShow(boolean isEnter, boolean isLefting) {
		super.onShow(isEnter, isLefting);
		// A non-NONE state always refreshes the message; updateViewEmptyStates builds the view
		// first if the grid is showing. The grid is rebuilt only on a change into NONE. For
		// example, 6 then 0 calls initViewContact, but 0 then 0 does nothing, so repeated shows
		// keep the current grid and its trimmed list.
		final int oldState = mEmptyStates;
		mEmptyStates = getEmptyStates();
		if (mEmptyStates != EMPTY_STATES_NONE) {
			updateViewEmptyStates();
		} else if (oldState != mEmptyStates) {
			initViewContact();
		}
	}

	@Override
	public void leaveSLP() {
		stopLanradex();
		showExpand(false);
	}

	@Override
	public void initView() {
		super.initView();
		setToolbarIcon(R.drawable.ic_lanradex);
		setToolbarTitle(R.string.conatcts_nearby_title);
		// This starts non-zero, so getEmptyStates() reports EMPTY_STATES_NONE until
		// onStatusChanged() delivers a status. Only status 0 with no contacts gives
		// EMPTY_STATES_NOT_ON_LANRADEX.
		mLanradexStatus = 15;

		mContactModel = new ArrayList<LogContactEntity>();

		// Unlike onShow, this always builds one of the two layouts, because the container starts
		// empty.
		mEmptyStates = getEmptyStates();
		if (mEmptyStates == EMPTY_STATES_NONE) {
			initViewContact();
		} else {
			initViewEmptyStates();
		}
	}

	/**
	 * Replaces the container content with the message layout. The footer listener reads
	 * mEmptyStates when clicked, so a single listener serves whichever state becomes current
	 * later.
	 */
	private final void initViewEmptyStates() {
		final View view = LayoutInflater.from(mContext).inflate(R.layout.slp_text_info, null);
		mContainerView.removeAllViews();

		mTextViewEmptyStates = (TextView) view.findViewById(R.id.slp_text_info);
		TextView title = (TextView) view.findViewById(R.id.slp_text_title);
		title.setText(R.string.oops);

		setFooterActionListener(new SLPCardviewFooterActionInterface() {
			@Override
			public void onClickAction() {
				switch (mEmptyStates) {
					case EMPTY_STATES_LOCATION_DISABLED: {
						PermissionManager.openGpsSettings(SLPUIManager.getInstance().getLauncherActivity());
						break;
					}
					case EMPTY_STATES_NEED_PERMISSION: {
						PermissionManager.requestForNews(SLPUIManager.getInstance().getLauncherActivity());
						// Both requests are made because getEmptyStates yields this state for two
						// separate checks: news readiness and location permissions.
						PermissionUtils.checkPermissions(SLPUIManager.getInstance().getLauncherActivity(),
								new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION }, 0);
						break;
					}
					case EMPTY_STATES_INSTALL_APP: {
						PackageUtils.getAppFromMarket(SLPUIManager.getInstance().getLauncherActivity(), "app.lanradex.locator");
						break;
					}
					case EMPTY_STATES_NO_NETWORK: {
						PermissionManager.openNetworkSettings(SLPUIManager.getInstance().getLauncherActivity());
						break;
					}
					case EMPTY_STATES_NO_DATA: {
						PackageUtils.startLanradexApp(mContext);
						break;
					}
					case EMPTY_STATES_NOT_ON_LANRADEX: {
						PackageUtils.startLanradexApp(mContext);
						break;
					}
				}
			}
		});

		mContainerView.addView(view);
		// mTextViewEmptyStates was set above, so updateViewEmptyStates fills the text instead of
		// calling back into this method.
		updateViewEmptyStates();
	}

	private final void updateViewEmptyStates() {
		// A null view means the grid is showing, because initViewContact clears this field, or
		// that no message view was ever built. Building it here ends in a call back to this method
		// with the field set.
		if (mTextViewEmptyStates == null) {
			initViewEmptyStates();
			return;
		}

		// The location-disabled and need-permission states share the same text and button label.
		switch (mEmptyStates) {
			case EMPTY_STATES_LOCATION_DISABLED: {
				mTextViewEmptyStates.setText(R.string.permission_location);
				setFooterTVText(R.string.button_enable_gps);
				break;
			}
			case EMPTY_STATES_INSTALL_APP: {
				mTextViewEmptyStates.setText(R.string.lanradex_not_installed);
				setFooterTVText(R.string.button_intall);
				break;
			}
			case EMPTY_STATES_NO_DATA: {
				mTextViewEmptyStates.setText(R.string.lanradex_not_friend);
				setFooterTVText(R.string.button_invite_friends);
				break;
			}
			case EMPTY_STATES_NO_NETWORK: {
				mTextViewEmptyStates.setText(R.string.no_data_connection);
				setFooterTVText(R.string.button_enable_network);
				break;
			}
			case EMPTY_STATES_NOT_ON_LANRADEX: {
				mTextViewEmptyStates.setText(R.string.lanradex_not_set);
				setFooterTVText(R.string.login_in);
				break;
			}
			case EMPTY_STATES_NEED_PERMISSION: {
				mTextViewEmptyStates.setText(R.string.permission_location);
				setFooterTVText(R.string.button_enable_gps);
				break;
			}
		}

		showFooterAction(true);
	}

	private final void initViewContact() {
		// Each call builds a new RecyclerView collapsed to 4 but reuses the adapter, so the
		// adapter keeps its model across rebuilds.
		mSizeModel = 4;
		final View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout, null);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		// Zero add and remove durations, together with predictive animations turned off below,
		// make size changes apply without item animations.
		mRecyclerView.getItemAnimator().setAddDuration(0);
		mRecyclerView.getItemAnimator().setRemoveDuration(0);

		// With 4 columns the collapsed size of 4 fills one row and the expanded 12 fills three.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return false;
			}
		};
		mRecyclerView.setLayoutManager(gridLayoutManager);
		final int mBottom = (int) mContext.getResources().getDimension(R.dimen.margin_ten);
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(0, 0, 0, mBottom));
		int marginPadding = (int) getResources().getDimension(R.dimen.default_margin);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
		lp.leftMargin = marginPadding;
		lp.rightMargin = marginPadding;
		mRecyclerView.setLayoutParams(lp);

		if (mLanradexContactAdapter == null) {
			mLanradexContactAdapter = new SLPLanradexContactAdapter(mContext);
		}
		mRecyclerView.setAdapter(mLanradexContactAdapter);

		mContainerView.removeAllViews();
		// Clearing this lets updateViewEmptyStates see that the grid is showing and rebuild the
		// message view.
		mTextViewEmptyStates = null;
		mContainerView.addView(view);
		setFooterTVText(R.string.slp_footer_action_expand);
		setDefaultFooterAction();
	}

	/**
	 * The first failing check decides the state. The service starts only after every check passes,
	 * and because startLanradex does nothing while a service is held, calling this on every show
	 * does not restart it. Example: status 0 with 3 contacts gives NONE, and status 0 with an
	 * empty list gives NOT_ON_LANRADEX.
	 */
	private final int getEmptyStates() {
		if (!SLPUIManager.getInstance().isLanradexInstalled()) {
			stopLanradex();
			return EMPTY_STATES_INSTALL_APP;
		} else if (!PermissionManager.readyForNews(
				SLPUIManager.getInstance().getLauncherActivity(),
				"com.bravimex.smartleftpage")) {
			return EMPTY_STATES_NEED_PERMISSION;
		} else if (PermissionUtils.needPermissions(SLPUIManager.getInstance().getLauncherActivity(),
				new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })) {
			return EMPTY_STATES_NEED_PERMISSION;
		} else if (!PermissionManager.isConnected(mContext)) {
			return EMPTY_STATES_NO_NETWORK;
		} else {
			startLanradex();
			if ((mContactModel != null && mContactModel.size() != 0) || mLanradexStatus != 0) {
				return EMPTY_STATES_NONE;
			}
			return EMPTY_STATES_NOT_ON_LANRADEX;
		}
	}

	/**
	 * Stores the size at once and trims the list on a background thread, one task at a time. The adapter is updated in
	 * onPostExecute on the main thread.
	 */
	private final void setModelSize(final int size) {
		mSizeModel = size;
		SetModelSizeAsyncTask task = new SetModelSizeAsyncTask(size);
		// The serial executor completes tasks in the order they were submitted, so the adapter
		// ends up with the size requested last.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void showExpand(boolean isExpand) {
		super.showExpand(isExpand);
		// The grid is resized only while it is shown. Expanding posts the resize through
		// delayActionExpand, while collapsing applies it at once; in that branch isExpand is
		// false, so the size is 4.
		if (mEmptyStates == EMPTY_STATES_NONE) {
			if (isExpand) {
				delayActionExpand();
			} else {
				SLPUtils.setExpandCollapseAnimation(mRecyclerView);
				setModelSize(isExpand ? 12 : 4);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void seeMoreAction() {
		// In demo mode a toast replaces the app launch.
		if (Constants.demoMode.isEnabled()) {
			Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
			return;
		}
		PackageUtils.startLanradexApp(SLPUIManager.getInstance().getLauncherActivity(), false);
	}

	public void startLanradex() {
		try {
			// If with() or start() throws, mLanradexService stays set, so later calls skip
			// starting until stopLanradex clears it. Exceptions are logged rather than thrown.
			if (mLanradexService == null) {
				mLanradexService = LanradexService.getInstance(mContext);
				LogUtil.d("Lanradex", "-----------------------");
				mLanradexService.with(this);
				mLanradexService.start();
				LogUtil.d("Lanradex", "start()");
				LogUtil.d("Lanradex", "-----------------------");
			}
		} catch (Exception e) {
			TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
		}
	}

	/**
	 * Clearing the reference lets a later startLanradex() fetch and start the service again.
	 */
	public void stopLanradex() {
		try {
			// If stop() throws, the reference is not cleared, and startLanradex will not fetch a
			// new instance.
			if (mLanradexService != null) {
				LogUtil.d("Lanradex", "-----------------------");
				mLanradexService.stop();
				mLanradexService = null;
				LogUtil.d("Lanradex", "stop()");
				LogUtil.d("Lanradex", "-----------------------");
			}
		} catch (Exception e) {
			TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
		}
	}

	@Override
	public void onContactsChanged(ArrayList<LogContactEntity> contacts) {
		try {
			// A null or empty list shows the no-data message and then hides the footer that
			// updateViewEmptyStates had just shown. Otherwise the grid is rebuilt, resetting the
			// size to 4. The new list is stored before setModelSize so the task reads it. Example:
			// 7 contacts collapsed shows 4 with the footer toggle.
			if (contacts == null || contacts.size() == 0) {
				mEmptyStates = EMPTY_STATES_NO_DATA;
				initViewEmptyStates();
				showFooterAction(false);
			} else {
				mEmptyStates = EMPTY_STATES_NONE;
				initViewContact();
				mContactModel = contacts;
				setModelSize(mIsExpand ? 12 : 4);
			}
		} catch (Exception e) {
			TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
		}
	}

	@Override
	public void onStatusChanged(int status) {
		// Storing the status first lets getEmptyStates use it when onShow recomputes the state.
		mLanradexStatus = status;
		this.onShow(false, false);
	}

	/**
	 * Lazily creates a Handler on the calling thread's looper and a single Runnable that is
	 * reused. A zero delay still defers the resize to a later pass of the message loop. The
	 * runnable reads mIsExpand when it runs, not the value passed to showExpand.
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
					setModelSize(mIsExpand ? 12 : 4);
				}
			};
		}
		mHandlerDelayActionExpand.postDelayed(mRunnableDelayActionExpand, 0);
	}

	private class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<LogContactEntity>> {
		private int sizeModel;

		public SetModelSizeAsyncTask(int size) {
			this.sizeModel = size;
		}

		@Override
		protected ArrayList<LogContactEntity> doInBackground(Void... voids) {
			// Copies the first min(sizeModel, list size) contacts. Example: with 7 contacts, size
			// 4 copies entries 0–3 and size 12 copies all 7. If the adapter or model is null, the
			// result is an empty list.
			ArrayList<LogContactEntity> temp = new ArrayList<LogContactEntity>(
					sizeModel);
			if (mLanradexContactAdapter != null && mContactModel != null) {
				int max = mContactModel.size();
				for (int i = 0; i < max; i++) {
					if (i < sizeModel) {
						temp.add(mContactModel.get(i));
					} else {
						break;
					}
				}
			}
			return temp;
		}

		@Override
		protected void onPostExecute(final ArrayList<LogContactEntity> logContactEntities) {
			// Runs on the main thread, so the adapter is only touched there.
			mLanradexContactAdapter.setModel(logContactEntities);
			mLanradexContactAdapter.notifyDataSetChanged();
			// When expanded, the footer and see-more updates wait 123 ms and read mIsExpand at
			// that time. See-more shows when expanded or when every contact fits, and the toggle
			// shows only with more than 4 contacts. Example: 20 contacts expanded shows 12,
			// see-more, and "collapse".
			if (mIsExpand) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showSeeMoreVisible(mIsExpand || logContactEntities.size() == mContactModel.size());
						setFooterTVText(mIsExpand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
						showFooterAction(mContactModel.size() > 4);
					}
				}, 123);
			} else {
				setFooterTVText(mIsExpand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
				showSeeMoreVisible(mIsExpand || logContactEntities.size() == mContactModel.size());
				showFooterAction(mContactModel.size() > 4);
			}
		}
	}
}
