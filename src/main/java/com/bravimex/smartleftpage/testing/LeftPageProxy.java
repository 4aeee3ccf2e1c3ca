/*
 * Wraps an object of a class loaded at runtime and forwards a fixed set of page calls to it by
 * reflection. The constructor builds the object through its (Context, Activity) constructor and
 * looks up each supported method once, storing the ones it finds in a map keyed by name. Methods
 * it cannot find are only logged. Each public method goes through invoke, which returns null when
 * the method is absent, the object is null or the call throws. Callers turn that null into a
 * default: a null view, false for onBackPress and true for isScrollingAllowed.
 */
package com.bravimex.smartleftpage.testing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.telmera.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LeftPageProxy {

    private static final String TAG = "LeftPageProxy";

    /**
     * Keys are the strings each public method passes to invoke. A name is present only if
     * getDeclaredMethod found it with the exact parameter types given in the constructor, so a
     * method that is inherited or has another signature stays absent.
     */
    private Map<String, Method> mMethodMap = new HashMap<>();

    /**
     * Stays null when the class has no (Context, Activity) constructor or when constructing it
     * throws.
     */
    private Object mPageProxyImpl;

    /**
     * Kept so that onDestroy can pass the host activity to the target's onDestroy(Activity).
     */
    private Activity mActivity;

    /**
     * LeftPageProxyFactory calls this with a class loaded through another package's class loader.
     */
    protected LeftPageProxy(Class<?> pageProxyCls, Context context, Activity activity) {

        mActivity = activity;
        Constructor<?> constructor = null;
        try {
            // getDeclaredConstructor also finds non-public constructors, and setAccessible lets
            // newInstance call a private one.
            constructor = pageProxyCls.getDeclaredConstructor(new Class[] { Context.class, Activity.class });
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // With no matching constructor the map stays empty, so every later call returns its
        // default.
        if (constructor == null) {
            return;
        }

        try {
            // If this throws, the method lookups still run. Later calls then invoke on a null
            // target, where Method.invoke throws NullPointerException; invoke catches it and
            // returns null.
            mPageProxyImpl = constructor.newInstance(new Object[] { context, activity });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Each lookup has its own try, so one missing method does not stop the others from
            // being registered.
            mMethodMap.put("getMainView", pageProxyCls.getDeclaredMethod("getMainView"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method getMainView not exist!");
        }
        try {
            mMethodMap.put("getSearchView",
                    pageProxyCls.getDeclaredMethod("getSearchView", boolean.class));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method getSearchView not exist!");
        }
        try {
            mMethodMap.put("onStart", pageProxyCls.getDeclaredMethod("onStart"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onStart not exist!");
        }
        try {
            mMethodMap.put("onResume", pageProxyCls.getDeclaredMethod("onResume"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onResume not exist!");
        }
        try {
            mMethodMap.put("onPause", pageProxyCls.getDeclaredMethod("onPause"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onPause not exist!");
        }
        try {
            mMethodMap.put("onStop", pageProxyCls.getDeclaredMethod("onStop"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onStop not exist!");
        }
        try {
            // The only lookup that takes an Activity parameter; the public onDestroy supplies
            // mActivity for it.
            mMethodMap.put("onDestroy", pageProxyCls.getDeclaredMethod("onDestroy", Activity.class));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onDestroy not exist!");
        }
        try {
            mMethodMap.put("onBackPress", pageProxyCls.getDeclaredMethod("onBackPress"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onBackPress not exist!");
        }
        try {
            mMethodMap.put("onConfigurationChanged",
                    pageProxyCls.getDeclaredMethod("onConfigurationChanged"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onConfigurationChanged not exist!");
        }
        try {
            mMethodMap.put("onShow",
                    pageProxyCls.getDeclaredMethod("onShow", boolean.class));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onShow not exist!");
        }
        try {
            mMethodMap.put("onHide",
                    pageProxyCls.getDeclaredMethod("onHide"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onHide not exist!");
        }
        try {
            mMethodMap.put("onScrollProgressChanged",
                    pageProxyCls.getDeclaredMethod("onScrollProgressChanged", float.class));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method onScrollProgressChanged not exist!");
        }
        try {
            mMethodMap.put("isScrollingAllowed",
                    pageProxyCls.getDeclaredMethod("isScrollingAllowed"));
        } catch (NoSuchMethodException e) {
            LogUtil.d(TAG, "method isScrollingAllowed not exist!");
        }
    }

    /**
     * Primitive results arrive boxed. For example, a target isScrollingAllowed returning false
     * comes back as Boolean.FALSE, and an unregistered name comes back as null without a
     * reflective call.
     */
    private Object invoke(String methodName, Object... args) {
        try {
            if (!mMethodMap.containsKey(methodName)) {
                return null;
            }
            Method method = mMethodMap.get(methodName);
            // Callers' primitive arguments, such as isEditMode or progress, are autoboxed into the
            // varargs array, and Method.invoke unboxes them to match the boolean or float
            // parameter.
            return method.invoke(mPageProxyImpl, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public View getMainView() {
        return (View) invoke("getMainView");
    }

    public View getSearchView(boolean isEditMode) {
        return (View) invoke("getSearchView", isEditMode);
    }

    public void onStart() {
        invoke("onStart");
    }

    public void onResume() {
        invoke("onResume");
    }

    public void onPause() {
        invoke("onPause");
    }

    public void onStop() {
        invoke("onStop");
    }

    public void onDestroy() {
        invoke("onDestroy", mActivity);
    }

    public boolean onBackPress() {
        Object result = invoke("onBackPress");
        // A null result means the method is missing or failed, and it counts as not handled
        // (false).
        return (result != null) ? (boolean) result : false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        invoke("onConfigurationChanged");
    }

    public void onShow(boolean isOpen) {
        invoke("onShow", isOpen);
    }

    public void onHide() {
        invoke("onHide");
    }

    public void onScrollProgressChanged(float progress) {
        invoke("onScrollProgressChanged", progress);
    }

    public boolean isScrollingAllowed() {
        Object result = invoke("isScrollingAllowed");
        // A null result defaults to true, so scrolling is refused only when the target explicitly
        // returns false.
        return (result != null) ? (boolean) result : true;
    }

}
