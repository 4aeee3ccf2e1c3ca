/*
 * Keeps a stored list of applications in step with package installs and removals, and reads that
 * list back for display. The singleton, built by getInstance or initialize, puts the application
 * context and an ApplicationProvider in static fields and registers ApplicationReceiver. The
 * receiver calls the static storeApplication, deleteApplication and deleteLogApplication, which
 * write through the content resolver to ApplicationContentProvider URIs. Reads query the favourite
 * or recent URI with the limit appended, build an ApplicationEntry per cursor row, and drop
 * unlaunchable and duplicate packages. Until an instance exists, storeApplication stores nothing
 * and the blacklist checks in deleteApplication and storeLogApplication throw into their catch
 * blocks.
 */
package com.telmera.smartleftpage.library.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.smartleftpage.library.utils.ApplicationUtils;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.MyHandler;
import com.telmera.utils.ThreadBlock;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplicationManager {

	/**
	 * Label passed to ThreadBlock.addSingleTask each time the asynchronous getApplications queues
	 * its query.
	 */
	private static final String GET_APPLICATION = "Thread-getApplication-LibSlp";
	private static final String TAG = "ApplicationManager";

	/**
	 * Null means no registration is held: unregisterReceiver clears it, which lets the next
	 * getInstance call register a fresh receiver.
	 */
	private static ApplicationReceiver mApplicationReceiver;

	private static ApplicationManager instance = null;
	private static ApplicationProvider mApplicationProvider;
	/**
	 * Always an application context, because unregisterReceiver compares it by identity with the
	 * caller's getApplicationContext().
	 */
	private static Context mContext;

	/**
	 * The type values pick the URI in getApplications; any other value falls back to the favourite
	 * URI, the same as APPS_TYPE_DEFAULT.
	 */
	public static final String APPS_TYPE_KEY = "apps_type";
	public static final int APPS_TYPE_FAVORITE = 0;
	public static final int APPS_TYPE_RECENT = 1;
	public static final int APPS_TYPE_DEFAULT = APPS_TYPE_FAVORITE;

	/**
	 * Handler returned by ThreadBlock.addSingleTask and handed back to it on the next call, so
	 * repeated requests go through the same ThreadBlock handler.
	 */
	private MyHandler getApplicationThreadHandler;

	/**
	 * Sets the static context, receiver and provider that every later call reads, whichever
	 * instance or static method makes it.
	 */
	private ApplicationManager(Context context) {
		mContext = context.getApplicationContext();
		initReceiver(mContext);
		mApplicationProvider = new ApplicationProvider(context.getApplicationContext());
	}

	/**
	 * The receiver is registered once on the application context, and again after
	 * unregisterReceiver. Only the application context is kept in the static field.
	 */
	public static ApplicationManager getInstance(Context context) {
		if (instance == null) {
			instance = new ApplicationManager(context);
		}

		// On the first call the constructor has already stored the application context and
		// registered the receiver, so this branch is skipped and nothing is registered twice.
		if (mContext == null || mApplicationReceiver == null) {
			mContext = context.getApplicationContext();
			initReceiver(mContext);
		}
		return instance;
	}

	/**
	 * Creates the singleton but skips getInstance's check for a missing receiver, so after
	 * unregisterReceiver only getInstance registers again.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			instance = new ApplicationManager(context);
		}
	}

	/**
	 * Runs the same query as the synchronous overload on a ThreadBlock task and hands the
	 * resulting list to callback.onResult in onTerminate; the exception argument of onTerminate is
	 * not inspected.
	 */
	public void getApplications(final Context context, final int type, final int limit,
			final IGetApplications callback) {
		LogUtil.d("SLPCardviewApplication-ApplicationManager", "2bis3");
		getApplicationThreadHandler = ThreadBlock.addSingleTask(getApplicationThreadHandler, GET_APPLICATION, mContext,
				false, new ThreadBlock.OnThread() {

			@Override
			public Object run() {
				// The starting value is always replaced by the switch; for example type
				// APPS_TYPE_RECENT with limit 5 queries CONTENT_RECENT_URI with "5" appended.
				Uri uri = ApplicationContentProvider.CONTENT_FAVOURITE_URI;
				switch (type) {
					case APPS_TYPE_FAVORITE:
						uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_FAVOURITE_URI,
								String.valueOf(limit));
						break;
					case APPS_TYPE_RECENT:
						uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_RECENT_URI,
								String.valueOf(limit));
						break;
					default:
						uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_FAVOURITE_URI,
								String.valueOf(limit));
						break;
				}

				ArrayList<ApplicationEntry> applications = new ArrayList<>();

				// A null cursor leaves the list empty; on an empty cursor moveToFirst leaves
				// isAfterLast true, so the loop adds nothing.
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						applications.add(new ApplicationEntry(cursor));
						cursor.moveToNext();
					}
					cursor.close();
				}

				// Unlaunchable packages are removed first and duplicates second, so the result can
				// hold fewer entries than the limit asked for.
				ApplicationUtils.removeUnlaunchableApplicationByPackageName(context, applications);
				ApplicationUtils.removeDuplicatedApplicationByPackageName(applications);

				return applications;
			}

			@Override
			public void onTerminate(Object object, Exception exception) {
				// Unchecked cast of the list returned by run().
				ArrayList<ApplicationEntry> applications = (ArrayList<ApplicationEntry>) object;
				if (callback != null) {
					callback.onResult(applications);
				}
			}
		});
	}

	/**
	 * Same URI choice, cursor walk and filtering as the callback version, but the provider query
	 * runs on the calling thread.
	 */
	public ArrayList<ApplicationEntry> getApplications(final Context context, final int type, final int limit) {
		LogUtil.d("SLPCardviewApplication", "2bis2");
		Uri uri = ApplicationContentProvider.CONTENT_FAVOURITE_URI;
		switch (type) {
			case APPS_TYPE_FAVORITE:
				uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_FAVOURITE_URI,
						String.valueOf(limit));
				break;
			case APPS_TYPE_RECENT:
				uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_RECENT_URI,
						String.valueOf(limit));
				break;
			default:
				uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_FAVOURITE_URI,
						String.valueOf(limit));
				break;
		}

		ArrayList<ApplicationEntry> applications = new ArrayList<>();

		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				applications.add(new ApplicationEntry(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		ApplicationUtils.removeUnlaunchableApplicationByPackageName(context, applications);
		ApplicationUtils.removeDuplicatedApplicationByPackageName(applications);

		LogUtil.d("SLPCardviewApplication", "2bis4");
		return applications;
	}

	public interface IGetApplications {
		void onResult(List<ApplicationEntry> applications);
	}

	/**
	 * Counts rows for the package under CONTENT_BY_NAME_URI; a null package name or an
	 * IllegalArgumentException from the query leaves the count at 0, giving false.
	 */
	private boolean isApplicationExist(Context context, String packageName) {
		int count = 0;
		if (packageName != null) {
			Uri uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_BY_NAME_URI, packageName);
			try {
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}
			} catch (IllegalArgumentException illegalArg) {
				illegalArg.printStackTrace();
			}
		}
		LogUtil.d(TAG, "isApplicationExist: count = " + count);
		return (count > 0);
	}

	/**
	 * @param packageName package name of the application to store
	 * @return the inserted uri, or null if nothing was stored.
	 */
	public static Uri storeApplication(Context context, String packageName) {
		// The guard stops at a null context, a null package name, a provider not yet created by
		// the constructor, or a blacklisted package, and then returns null.
		final ApplicationProvider applicationProvider = mApplicationProvider;
		Uri uri = null;
		if (context != null && packageName != null && mApplicationProvider != null
				&& applicationProvider.isBlacklistApp(packageName) != true) {

			ApplicationInfo info = ApplicationUtils.getApplicationInfo(context, packageName);

			// When ApplicationUtils gives back no ApplicationInfo, nothing is inserted and null is
			// returned.
			if (info != null) {
				ApplicationEntry application = new ApplicationEntry(info);
				ContentValues values = application.getContentValues();

				// The row's values come from ApplicationEntry.getContentValues, and the URI
				// returned by the provider's insert is passed back to the caller.
				uri = context.getContentResolver().insert(ApplicationContentProvider.CONTENT_APPLICATION_URI, values);
			}
		}
		LogUtil.d(TAG, "storeApplication: uri; = " + uri);

		return uri;
	}

	/**
	 * @param packageName package name of the application to delete
	 * @return -1: package name is null, blacklisted or deletion failed. Otherwise nb rows affected.
	 */
	public static int deleteApplication(Context context, String packageName) {
		int nbr = -1;
		if (packageName != null) {
			try {
				// Blacklisted packages are never deleted; if no instance has set
				// mApplicationProvider, the exception lands in the catch, is logged through
				// TrackingUtils, and -1 is returned.
				if (!mApplicationProvider.isBlacklistApp(packageName)) {
					Uri uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_BY_NAME_URI, packageName);
					nbr = context.getContentResolver().delete(uri, null, null);
				}
			} catch (Exception e) {
				TrackingUtils.getInstance().logException(e);
			}
		}
		return nbr;
	}

	/**
	 * Deletes the package's launch-log rows under CONTENT_LOG_NAME_URI. Unlike deleteApplication
	 * it neither checks the blacklist nor catches exceptions, and it returns -1 only for a null
	 * package name.
	 */
	public static int deleteLogApplication(Context context, String packageName) {
		int nbr = -1;
		if (packageName != null) {
			Uri uri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_LOG_NAME_URI, packageName);
			nbr = context.getContentResolver().delete(uri, null, null);
		}
		return nbr;
	}

	/**
	 * Each call replaces the static receiver with a new object before registering it, so the field
	 * always refers to the most recently created receiver.
	 */
	private static void initReceiver(Context context) {
		try {
			mApplicationReceiver = new ApplicationReceiver();
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			receiverFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			// Package broadcasts carry a package: data URI, and an IntentFilter that names no data
			// scheme would not match them.
			receiverFilter.addDataScheme("package");

			context.registerReceiver(mApplicationReceiver, receiverFilter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void unregisterReceiver(Activity context) {
		// Only unregisters when the context belongs to the application context holding the receiver.
		if (context == null || mContext != context.getApplicationContext() || mApplicationReceiver == null) {
			return;
		}
		// Clearing the field after unregistering is what lets getInstance register again later.
		mContext.unregisterReceiver(mApplicationReceiver);
		mApplicationReceiver = null;
	}


	/**
	 * Reads every stored row through CONTENT_ALL_URI, keeps those whose package has no launch
	 * intent, and deletes each one through deleteApplication, so blacklisted entries remain. An
	 * exception at any step ends the remaining work and is only printed.
	 */
	public void reInitializeAppsSync(Context context) {

		try {
			Uri uri = ApplicationContentProvider.CONTENT_ALL_URI;
			uri = Uri.withAppendedPath(uri, String.valueOf(0));
			List<ApplicationEntry> applications = new ArrayList<ApplicationEntry>();

			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					applications.add(new ApplicationEntry(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}

			// Keep only the stored applications that can no longer be launched.
			int size = applications.size();
			for (int i = 0; i < size; i++) {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(applications.get(i).packageName);
				if (intent != null) {
					// Removing at i shifts the next entry into i, so size and i are decremented to
					// check that slot next; for [A, B, C] with A launchable, A is removed and B is
					// checked at index 0.
					applications.remove(i);
					size--;
					i--;
				}
			}
			for (ApplicationEntry application : applications) {

				// Entries with a null or empty package name are skipped rather than passed to
				// deleteApplication.
				if (application != null && !TextUtils.isEmpty(application.packageName)) {
					LogUtil.d(TAG, "[ " + application.title + " ] : packageName = " + application.packageName);
					ApplicationManager.deleteApplication(context, application.packageName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registered by initReceiver for package added and removed broadcasts. A removal deletes both
	 * the stored row and its launch log. An addition stores the application unless SLPUtils
	 * reports it as the SLP or launcher package. Exceptions are logged and not rethrown.
	 */
	public static class ApplicationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}

			try {

				String action = intent.getAction();
				// An update sends REMOVED then ADDED, both replacing: the row and its launch log stay.
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					return;
				}
				if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					// ApplicationUtils extracts the package name from the intent's data string; a
					// null or empty result is ignored.
					String packageName = ApplicationUtils.getPackageNameFromDataString(intent.getDataString());
					if (packageName != null && !packageName.isEmpty()) {

						ApplicationManager.deleteApplication(context, packageName);
						ApplicationManager.deleteLogApplication(context, packageName);
						LogUtil.d(TAG, "ACTION_PACKAGE_REMOVED: packageName = " + packageName);
					}

				} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					String packageName = ApplicationUtils.getPackageNameFromDataString(intent.getDataString());

					if (packageName != null && !packageName.isEmpty()) {

						if (SLPUtils.isSLPorLauncherPackage(context, packageName) != true) {
							ApplicationManager.storeApplication(context, packageName);

							LogUtil.d(TAG, "ACTION_PACKAGE_ADDED: packageName = " + packageName);

						}
					}
				}
			} catch (Exception e) {
				LogUtil.d(TAG, "Exception: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the list from the package manager, not from the content provider: every activity
	 * matching MAIN with CATEGORY_LAUNCHER becomes an entry, except those of the launcher package
	 * and those without a label. Duplicates are then removed by package name, because an app with
	 * several launcher activities resolves more than once.
	 */
	public final ArrayList<ApplicationEntry> getListLaunchableApps(Context context) {

		ArrayList<ApplicationEntry> applications = new ArrayList<>();
		ResolveInfo ri;

		final String launcherPackageName = Utils.getLauncherPackage(context);

		PackageManager pm = context.getPackageManager();
		Intent startupIntent = new Intent(Intent.ACTION_MAIN, null);
		startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launchables = pm.queryIntentActivities(startupIntent, 0);

		for (int i = 0; i < launchables.size(); i++) {
			ri = launchables.get(i);
			if (ri.activityInfo != null
					&& !launcherPackageName.equals(ri.activityInfo.applicationInfo.packageName)
					&& ri.activityInfo.loadLabel(pm) != null) {
				applications.add(new ApplicationEntry(context, ri));
			}
		}

		ApplicationUtils.removeDuplicatedApplicationByPackageName(applications);

		return applications;
	}

	/**
	 * Inserts a launch-log row stamped with Utils.getTimestampNow under CONTENT_LOG_NAME_URI plus
	 * the package name, using the stored application context rather than the context argument. A
	 * null entry, a blacklisted package or any exception gives null.
	 */
	public Uri storeLogApplication(Context context, ApplicationEntry application) {

		Uri uri = null;

		if (application != null) {
			try {
				if (mApplicationProvider.isBlacklistApp(application.packageName) != true) {
					ContentValues values = new ContentValues();
					values.put("log_date_time", Utils.getTimestampNow());
					// Latitude and longitude are always written as 0.0.
					values.put("latitude", 0.0);
					values.put("longitude", 0.0);
					Uri logUri = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_LOG_NAME_URI,
							application.packageName);

					uri = mContext.getContentResolver().insert(logUri, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uri;
	}

	public void setLocation(Location location) {

	}
}
