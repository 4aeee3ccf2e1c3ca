/*
 * Builds a LeftPageProxy around a class that lives in another installed package. It creates a
 * context for that package with its code included, loads the named class through that context's
 * class loader, and gives the proxy a MyContext that wraps the package context but reports the
 * caller's application context. It returns null when the package or the class cannot be found.
 */
package com.bravimex.smartleftpage.testing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.telmera.utils.LogUtil;

public class LeftPageProxyFactory {

    private static final String TAG = "LeftPageProxyFactory";

    public static LeftPageProxy createPageProxy(Activity activity, String remotePkgName,
                    String pageProxyClassName) {

        try {
            // CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load the
            // package's classes; without it loadClass below would fail.
            Context context = activity.getApplicationContext().createPackageContext(
                    remotePkgName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);

            MyContext cot = new MyContext(context, activity.getApplicationContext());

            Class<?> clz = context.getClassLoader().loadClass(pageProxyClassName);
            LogUtil.i(TAG, "clz:" + clz);
            LogUtil.i(TAG, "cot:" + cot);

            // The LeftPageProxy constructor catches its own reflection failures, so a proxy is
            // returned here even when its target object could not be built.
            return new LeftPageProxy(context.getClassLoader()
                            .loadClass(pageProxyClassName),
                            new MyContext(context, activity.getApplicationContext()), activity);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates everything, including resources and the class loader, to the wrapped package
     * context, except getApplicationContext, which returns the separate context passed in.
     */
    public static class MyContext extends ContextWrapper {

        private Context mOtherContext;

        public MyContext(Context base, Context otherContext) {
            super(base);
            mOtherContext = otherContext;
        }

        @Override
        public Context getApplicationContext() {
            return mOtherContext;
        }
    }

}
