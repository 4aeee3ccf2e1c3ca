package com.telmera.smartleftpage.library.provider.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;

import com.telmera.smartleftpage.library.R;
import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;
import com.telmera.utils.StringUtils;
import com.telmera.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads installed packages and the predefined communication apps. Titles, readable names, the
 * blacklist and the communication list are cached in memory for the life of this instance.
 */
public class ApplicationProvider {
	private static final String TAG = ApplicationProvider.class.getName();
	
	// Application context
	private Context mContext;
	
	// Package manager
	private PackageManager mPackageManager;
	private DbProvider mDbProvider;
	
	// Map package & associated readable name
	private HashMap<String, String> mMapPackageAppName;
	
	// Map app title
	private HashMap<String, String> mMapAppTitle;
	
	// Blacklist applications
	private ArrayList<String> mBlacklist;
	
	// Communication apps
	private ArrayList<ApplicationEntry> mAllCommunicationApps;
	
	public ApplicationProvider(Context context) {
		this.mContext = context;
		this.mPackageManager = mContext.getPackageManager();
		this.mDbProvider = new DbProvider(mContext);
	}
	
	/**
	 * Get installed applications.
	 * @return a list of entries for all installed packages, with their titles.
	 */
	public ArrayList<ApplicationEntry> getInstalledApplications() {
		// Failures are logged, and the entries built before the failure are returned. The result
		// is never null.
		ArrayList<ApplicationEntry> res = new ArrayList<ApplicationEntry>();
		try {
			List<PackageInfo> packs = mPackageManager.getInstalledPackages(0);
			for(PackageInfo pInfo : packs) {
				ApplicationEntry app = new ApplicationEntry(pInfo);
				app.title = getPackageTitle(pInfo.packageName);
				res.add(app);
			}
		} catch(Exception e) {
			LogUtil.e(TAG, e.getMessage());
		}
		return res;
	}
	
	/*
	 * Get package title
	 */
	public String getPackageTitle(String packageName) {
		String res = null;
		try {
			if(mMapAppTitle==null) {
				// Initialize map
				mMapAppTitle = new HashMap<String, String>();
			}
			// A null title is stored like a missing one, so packages without a label are looked up
			// again on each call.
			res = mMapAppTitle.get(packageName);
			if(res==null) {
				// Title not cached yet for this package
				PackageInfo pInfo = mPackageManager.getPackageInfo(packageName, 0);
				
				int intTitle = pInfo.applicationInfo.labelRes;
				Resources resources = mPackageManager.getResourcesForApplication(pInfo.packageName);
				// A labelRes of 0 means there is no string resource, so nonLocalizedLabel is tried
				// next. The title stays null when neither exists.
				if(intTitle > 0 && resources !=null) {
					res = resources.getString(intTitle);
				}
				if(res==null || res.length()==0) {
					if(pInfo.applicationInfo.nonLocalizedLabel!=null) {
						res = pInfo.applicationInfo.nonLocalizedLabel.toString();
					}
				}
				
				// Push into map
				mMapAppTitle.put(packageName, res);
			} 
		} catch(Exception e) {
			// An unknown package is logged, and whatever title was found so far is returned,
			// normally null.
			LogUtil.e(TAG, e.getMessage());
		}
		return res;
	}
	
	/**
	 * Returns null when the package is not installed or the lookup fails. A failure while reading
	 * the title still returns the entry.
	 */
	public ApplicationEntry getInstalledApplication(String packageName) {
		PackageInfo pInfo = null;
		ApplicationEntry app = null;
		try {
			pInfo = mPackageManager.getPackageInfo(packageName, 0);
			if(pInfo==null) return app;
			app = new ApplicationEntry(pInfo);
			try {
				app.title = getPackageTitle(packageName);
			} catch(Exception exc) {} 
		} catch(Exception e) {
			return app;
		}
		return app;
	}
	
	// Initialize all applications from thread
	public void initializeApps()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				initializeAppsSync();
			}
		}).start();
	}
	
	/**
	 * Runs on the caller's thread. An empty application table is filled from the installed
	 * packages. Otherwise, rows whose package is no longer installed are deleted. New packages are
	 * added only later, by registerApplicationLaunching.
	 */
	public void initializeAppsSync()
	{		
		try {
			// Initialize the table application with all the app installed
			ArrayList<ApplicationEntry> apps = null;
			
			// Checking first whether the application was already initialized
			long nbApps = mDbProvider.numberEntries("application");
			if(nbApps <= 0) {
				// List of all applications
				ArrayList<ApplicationEntry> installedApps = getInstalledApplications();
				
				mDbProvider.registerApplications(installedApps);
			} else {
				// Load all the apps from the database
				apps = mDbProvider.getAllApplication();
				
				// Get the installed apps
				ArrayList<String> installed = getInstalledPackages(mContext);
				
				// Check if app in table are still installed, otherwise remove it
				for(ApplicationEntry app : apps) {
					// Rows with a null package name are kept, and the match ignores case.
					if(app.packageName!=null && !packageExistsInList(app.packageName, installed)) {
						// Not more installed
						mDbProvider.deleteApplication(app);
					}
				}
			}
			
			// Seed the launch log with every known application
			long nbLogApp = mDbProvider.numberEntries(LogApplicationEntity.TABLE_NAME);
			// The log is seeded only when it is empty, so each known application gets one entry.
			// If the table was just filled, apps is still null and is read back from the database.
			if(nbLogApp <= 0) {
				if(apps==null) {
					// Load all the apps from the database
					apps = mDbProvider.getAllApplication();
				}
				for(ApplicationEntry app : apps) {
					registerApplicationLaunching(app.packageName);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * A null list means the package is not found.
	 */
	private boolean packageExistsInList(String pName, ArrayList<String> list) {
		boolean res = false;
		if(list!=null) {
			for(String e : list) {
				if(e.equalsIgnoreCase(pName)) {
					return true;
				}
			}
		}
		return res;
	}
	
	/**
	 * Blacklisted packages are skipped entirely. An unknown package is registered first, and a log
	 * row is written only when the entry has a positive id.
	 */
	public void registerApplicationLaunching(String packageName) {
		// Not register black listed applications
		if(isBlacklistApp(packageName)) return;
		
		// Check if application doesn't exist yet
		ApplicationEntry app = mDbProvider.getApplication(packageName);
		if(app==null) {
			// Application was not registered yet
			app = getInstalledApplication(packageName);
			if(app!=null) {
				mDbProvider.registerApplication(app);
			}
		}
		if(app!=null && app.id > 0) {
			// Register application to database
			LogApplicationEntity logApp = new LogApplicationEntity();
			logApp.appId = app.id;
			logApp.datetime = Utils.getTimestampNow();
			
			// Write to database
			mDbProvider.registerLogApplication(logApp);
		}	
	}
	
	/**
	 * Only names that were found are cached, and null is returned on failure.
	 */
	private String getApplicationName(String packageName) {
		String res = null;
		try {
			if(mMapPackageAppName==null) {
				// Initialize
				mMapPackageAppName = new HashMap<String, String>();
			}
			// Check existence
			res = mMapPackageAppName.get(packageName);
			if(res==null) {
				// Get application name from package name
				ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				res = mPackageManager.getApplicationLabel(appInfo).toString();
				if(res!=null) {
					// Cache the info
					mMapPackageAppName.put(packageName, res);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * A null packageName never matches.
	 */
	public boolean isBlacklistApp(String packageName) {
		for(String p : getBlacklistApps()) {
			if(p.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Blacklisted applications
	 * @return blacklist applications
	 */
	private ArrayList<String> getBlacklistApps() {
		// Read once from the blacklist_apps array resource.
		if(mBlacklist==null) {
			mBlacklist = new ArrayList<>();
			TypedArray array = mContext.getResources().obtainTypedArray(R.array.blacklist_apps);
			for(int i=0; i< array.length(); i++) {
				String appname = array.getString(i);
				mBlacklist.add(appname);
			}
		}
		return mBlacklist;
	}
	
	/**
	 * Check if a package is currently installed.
	 */
	public static boolean isAppInstalled(String packageName, Context context) {
	    // Only NameNotFoundException is caught; other failures propagate.
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packageName, 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Get the list of installed packages.
	 */
	public static ArrayList<String> getInstalledPackages(Context c) {
		ArrayList<String> res = new ArrayList<>();
		try {
			PackageManager pm = c.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for(PackageInfo pInfo : packages) {
				if(pInfo.packageName != null) {
					res.add(pInfo.packageName);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static void goToMarket(String packageName, Context c) {
		try {
			String stringUri = "market://details?id="+packageName;
			Uri uri = Uri.parse(stringUri);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ApplicationEntry> getCommunicationApps() {
		return getCommunicationApps(false);
	}
	
	/**
	 * The app's own label replaces the JSON title on the cached entry itself, so the change
	 * persists across calls.
	 */
	public ArrayList<ApplicationEntry> getCommunicationApps(boolean multiContact) {
		ArrayList<ApplicationEntry> res = new ArrayList<>();
		ArrayList<ApplicationEntry> apps = getAllCommunicationApps();
		for(ApplicationEntry aInfo : apps) {
			// Only prepare for installed apps
			if(getInstalledApplication(aInfo.packageName)!=null){
				// && binds tighter than ||, so this reads (multiContact && isMultiContact) ||
				// !multiContact.
				if(multiContact && aInfo.isMultiContact || !multiContact) {
					aInfo.title = getApplicationName(aInfo.packageName);
					res.add(aInfo);
				}
			}
		}
		return res;
	}
	
	/*
	 * Get all predefined communication apps, loaded once from the raw
	 * "communication_apps" JSON resource. Only enabled entries are kept.
	 * Returns a non-null list.
	 */
	private ArrayList<ApplicationEntry> getAllCommunicationApps() {
		LogUtil.d(TAG, "getAllCommunicationApps : mAllCommunicationApps = "+ mAllCommunicationApps);
		// A list left empty or partial by a failed load is also returned here. It is not reloaded
		// for this instance.
		if(mAllCommunicationApps!=null) {
			// Already initialized
			return mAllCommunicationApps;
		}
		// Load from raw file
		mAllCommunicationApps = new ArrayList<>();
		try {
			int raw = R.raw.communication_apps;
			LogUtil.d(TAG, "int raw = "+raw);
			// The resource is read by name from another application's package.
			try (InputStream stream = ResourceUtils.getRawFromApplication(mContext, "com.bravimex.smartleftpage", "communication_apps")) {
				LogUtil.d(TAG, "stream loaded = "+stream);
				String jsonApp = StringUtils.stringWithInputStream(stream);
				LogUtil.d(TAG, "json app string = "+jsonApp);
				JSONObject object = new JSONObject(jsonApp);
				JSONArray apps = object.getJSONArray("apps");
				LogUtil.d(TAG, "Apps size = "+apps.length());
				for(int i=0; i< apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);
					// Enabled entries need title, packageName, isMultiContact and color. A missing
					// key throws and ends the loop, keeping the entries already added.
					boolean enabled = app.getBoolean("enabled");
					if(enabled) {
						// Will be added
						ApplicationEntry aInfo = new ApplicationEntry();
						aInfo.title = app.getString("title");
						aInfo.packageName = app.getString("packageName");
						aInfo.isMultiContact = app.getBoolean("isMultiContact");
						aInfo.color = app.getString("color");
						
						mAllCommunicationApps.add(aInfo);
						LogUtil.d(TAG, "apps added");
					}
				}
				
			}
		} catch(Exception e) {
			android.util.Log.e(TAG, String.valueOf(e.getMessage()));
		}
		LogUtil.d(TAG, "getAllCommunicationApps : return = "+mAllCommunicationApps);
		return mAllCommunicationApps;
	}
}
