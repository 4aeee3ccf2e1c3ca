/*
 * A RelativeLayout that shows an app's icon, name and a coloured background layer, all filled in
 * from one package name. Every constructor calls initialize, which inflates the layout and looks
 * up the child views. setPackgeName then gets the icon, colour and label through PackageUtils and
 * the ApplicationProvider, and passes them to the three setters. An exception during inflation or
 * lookup is only printed, so the view can be left partly filled.
 */
package com.bravimex.smartleftpage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.utils.LogUtil;

public class AppLaunchingView extends RelativeLayout {

	private static final String TAG = AppLaunchingView.class.getName();
	private Context mContext;
	private ImageView mAppIcon;
	private View mAnimationLayer;
	private TextView mAppName;
	private ApplicationProvider mAppProvider;

	public AppLaunchingView(Context context) {
		this(context, null);
	}

	public AppLaunchingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public AppLaunchingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	public AppLaunchingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		mContext = context;
		try {
			LayoutInflater.from(context).inflate(R.layout.app_launching_layout, this, true);
			mAnimationLayer = findViewById(R.id.animation_layer);
			mAppIcon = (ImageView) findViewById(R.id.appIcon);
			mAppName = (TextView) findViewById(R.id.appName);
			mAppProvider = new ApplicationProvider(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAppColor(int color) {
		mAnimationLayer.setBackgroundColor(color);
	}

	public void setAppIcon(Bitmap appIcon) {
		mAppIcon.setImageBitmap(appIcon);
	}

	public void setAppName(String appName) {
		mAppName.setText(appName);
	}

	public void setPackgeName(String packgeName) {
		try {
			LogUtil.d(TAG, "packageName=" + packgeName);
			// first of all , check the overload icon, if not then take the original icon
			Drawable mOverloadIcon = PackageUtils.getOverloadIcon(mContext, packgeName);
			if (mOverloadIcon != null) {
				mAppIcon.setImageDrawable(mOverloadIcon);
			} else {
				Bitmap mIcon = PackageUtils.getPackageIcon(getContext(), packgeName);
				if (mIcon != null) {
					setAppIcon(mIcon);
				}
			}
			// The package named here takes its colour from app resources. Every other package is
			// matched exactly against the communication-app list, and the first match's colour
			// string is parsed. A package found in neither place keeps the current background.
			if(!packgeName.equalsIgnoreCase("app.lanradex.locator")){
				for(ApplicationEntry app:mAppProvider.getCommunicationApps()){
					if(packgeName.equals(app.packageName)){
						LogUtil.d(TAG, "app.color=" + app.color);
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// parse. The outer catch swallows that exception, so the app name below is
						// then never set.
						setAppColor(Color.parseColor(app.color));
						break;
					}
				}
			}else {
				setAppColor(getResources().getColor(R.color.color_lanradex));
			}	
			String appName = PackageUtils.getAppName(getContext(), packgeName);
			setAppName(appName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
