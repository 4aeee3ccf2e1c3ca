/*
 * Decides which package's authority the library's content providers use and which
 * notification-listener class name applies. The private constructor is reached only through
 * initConfigSLPLibrary, which first checks whether the SLP and launcher packages each declare a
 * provider with authority "<package>.provider.contact". It then fixes the authority and, after
 * that, the listener class, which reads the authority. Fixing the authority also pushes derived
 * authorities into the static state of LogContactContentProvider, ApplicationContentProvider and
 * SLPSettingsProvider.
 */
package com.telmera.smartleftpage.library.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.telmera.security.Security;
import com.telmera.smartleftpage.library.provider.SLPSettingsProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactContentProvider;
import com.telmera.utils.LogUtil;

public class ConfigSLPLibrary {
	private final static String TAG = ConfigSLPLibrary.class.getSimpleName();

	private Context mContext;
	private String mKeySha1Signature, mProviderPackageAuthority;
	private String mSLPPackageName, mLauncherPackageName;
	private boolean mSLPUseSLPLibrary, mLauncherUseSLPLibrary;
	private String mNotificationListenerClassName;
	private String mLauncherName;


	private ConfigSLPLibrary(Context context, String slpPackageName, String launcherPackageName,
			String launcherPackageActivity) {
		mContext = context;
		mSLPPackageName = slpPackageName;
		mLauncherPackageName = launcherPackageName;
		mLauncherName = launcherPackageActivity;
		// The signing certificate's SHA1 fingerprint is computed once, here, and only returned
		// afterwards.
		mKeySha1Signature = Security.getCertificateSHA1Fingerprint(context);
	}



	private final void setSLPUseSLPLibrary(boolean state) {
		mSLPUseSLPLibrary = state;
	}

	private final void setLauncherUseSLPLibrary(boolean state) {
		mLauncherUseSLPLibrary = state;
	}

	public final String getLauncherName() {
		return mLauncherName;
	}

	public final String getKeySha1Signature() {
		return mKeySha1Signature;
	}

	public final String getPackageProviderAuthority() {
		return mProviderPackageAuthority;
	}

	public final boolean isSLPUsingSLPLibrary() {
		return mSLPUseSLPLibrary;
	}

	public final boolean isLauncherUsingSLPLibrary() {
		return mLauncherUseSLPLibrary;
	}

	public final String getClassNameNotificationListener() {
		return mNotificationListenerClassName;
	}

	/**
	 * If SLP lacks the library, the default authority is used; otherwise the launcher package is
	 * used when it has the library, else the SLP package. For example, with SLP using it and the
	 * launcher not, the contact authority becomes the SLP package name plus ".provider.contact".
	 */
	private final void fixProviderPackageAuthorityToUse(String authority) {
		if (mSLPUseSLPLibrary == false) {
			mProviderPackageAuthority = authority;

		} else {

			if (mLauncherUseSLPLibrary) {
				mProviderPackageAuthority = mLauncherPackageName;
			} else {
				mProviderPackageAuthority = mSLPPackageName;
			}
		}
		LogUtil.d(TAG, "here after fix authority for LogContact : " + mProviderPackageAuthority);
		LogContactContentProvider.updateAuthority(mProviderPackageAuthority.concat(".provider.contact"));
		ApplicationContentProvider.updateAuthority(mProviderPackageAuthority.concat(".provider.application"));
		SLPSettingsProvider.updateAuthority(mProviderPackageAuthority);

		ContentResolver resolver = mContext.getContentResolver();
		// If the resolver returns no MIME type for the settings URI under the chosen authority,
		// the settings provider falls back to the SLP package name.
		if (resolver.getType(SLPSettingsProvider.CONTENT_URI) == null) {
			SLPSettingsProvider.updateAuthority(mSLPPackageName);
		}
	}

	/**
	 * Must run after fixProviderPackageAuthorityToUse, since it dereferences
	 * mProviderPackageAuthority. Only an authority equal to the launcher package selects the
	 * launcher class; the SLP package or a default authority selects the SLP class.
	 */
	private final void fixNotificationListenerClassName(String slpClassName, String launcherClassName) {

		if (mProviderPackageAuthority.equals(mSLPPackageName)) {
			mNotificationListenerClassName = slpClassName;
		} else if (mProviderPackageAuthority.equals(mLauncherPackageName)) {
			mNotificationListenerClassName = launcherClassName;
		} else {
			mNotificationListenerClassName = slpClassName;
		}
	}

	protected final static ConfigSLPLibrary initConfigSLPLibrary(final Context context, final String slpPackageName,
			final String launcherPackageName, final String defaultPackageAuthority,
			final String slpNotificationListenerClassName, final String launcherNotificationListenerClassName,
			final String launcherName) {

		ConfigSLPLibrary configSLPLibrary = new ConfigSLPLibrary(context, slpPackageName, launcherPackageName,
				launcherName);

		LogUtil.d(TAG, "is SLP UsingSLPLibrary: " + isUsingSLPLibrary(context, slpPackageName));
		configSLPLibrary.setSLPUseSLPLibrary(isUsingSLPLibrary(context, slpPackageName));
		// A launcher package name matching this pattern is marked as using the library without
		// querying the package manager.
		if (launcherPackageName.matches("com.telmera.lamalauncher")) {
			configSLPLibrary.setLauncherUseSLPLibrary(true);
		} else {
			// a launcher that is the SLP package itself embeds no second copy of the library
			configSLPLibrary.setLauncherUseSLPLibrary(!launcherPackageName.equals(slpPackageName)
					&& isUsingSLPLibrary(context, launcherPackageName));
		}

		// The flags set above must be in place before this call, since they decide the authority.
		configSLPLibrary.fixProviderPackageAuthorityToUse(defaultPackageAuthority);
		configSLPLibrary.fixNotificationListenerClassName(slpNotificationListenerClassName,
				launcherNotificationListenerClassName);
		return configSLPLibrary;
	}

	/**
	 * True only when the package declares a provider whose authority equals packageName +
	 * ".provider.contact"; an unknown package or any other exception gives false.
	 */
	private final static boolean isUsingSLPLibrary(final Context context, final String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_PROVIDERS);
			ProviderInfo providers[] = packageInfo.providers;
			if (providers != null) {
				String constContactAuthority = packageName.concat(".provider.contact");
				for (ProviderInfo provider : providers) {
					if (constContactAuthority.equals(provider.authority)) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			return false;
		}
		return false;
	}

}
