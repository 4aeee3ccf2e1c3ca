/*
 * Asks the user for runtime permissions requested by other code. The static requestPermissions
 * methods join the permission names into one semicolon-separated extra and launch this activity by
 * explicit component. onCreate splits the extra back into a list and onResume starts the request.
 * The activity finishes after the result or as soon as it stops. requestPermissionsWithCallback
 * also stores a static callback that runs when the result arrives.
 */
package com.bravimex.smartleftpage.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.manager.PermissionManager;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.utils.PermissionUtils;

import java.util.ArrayList;

public class PermissionActivity extends BaseAppCompatActivity {
	public static String TAG = PermissionActivity.class.getSimpleName();
	public static String PERMISSIONS_LIST="PERMISSIONS_LIST";
	private ArrayList<String> permissions;
	private static PermissionManager.PermissionCallback mPermissionCallback;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		AppLogger.i(TAG, "permissionActivity onCreate");
		Intent intent = getIntent();
		if(intent!=null){
			String permissionsExtra = intent.getStringExtra(PERMISSIONS_LIST);
			if(permissionsExtra!=null){
				// Splitting the extra a;b gives [a, b]. An empty extra gives one empty entry,
				// which still passes the size check in onResume.
				String[] permissionsArr = permissionsExtra.split(";");
				permissions = new ArrayList<String>();
				for(String permission:permissionsArr){
					permissions.add(permission);
				}
			}				
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.removeNavigationBar();
		if (permissions != null && permissions.size() > 0) {
			// Request code 0 is not checked in onRequestPermissionsResult, which reacts to any
			// result.
			PermissionUtils.checkPermissions(this, permissions.toArray(new String[0]), 0);
		} else {
			this.finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop removes the activity as soon as it is no longer visible.
		this.finish();
	}
	
	public static void requestPermissions(Activity activity, ArrayList<String> permissions) {
		requestPermissions(activity, permissions.toArray(new String[0]));
	}

	public static void requestPermissions(Activity activity, String[] permissions) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);  
			ComponentName cn = new ComponentName("com.bravimex.smartleftpage", "com.bravimex.smartleftpage.ui.PermissionActivity");  
			intent.setComponent(cn); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(permissions!=null){
				// permissions are passed as one ';'-separated string
				String permissionsExtra = "";
				for(String permission:permissions){
					// The separator is added only once the string is non-empty, so [a, b] becomes
					// a;b with no leading semicolon.
					if(permissionsExtra.length()>0){
						permissionsExtra = permissionsExtra+";" + permission;
					}else{
						permissionsExtra = permissionsExtra+permission;
					}
				}
				intent.putExtra(PERMISSIONS_LIST,permissionsExtra);
			}
			activity.startActivity(intent);  			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
				// The callback lives in a static field and is not cleared here, so it is shared
				// across requests until requestPermissionsWithCallback replaces it.
				if(mPermissionCallback!=null){
					mPermissionCallback.permissionRequestCompleted();
				}
				this.finish();
	}

	public static void requestPermissionsWithCallback(Activity activity, String[] permissions,PermissionManager.PermissionCallback callback) {
		mPermissionCallback = callback;
		requestPermissions(activity, permissions);
	}
}
