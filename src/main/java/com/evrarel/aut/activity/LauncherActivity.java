/*
 * Decides at launch how to hand this theme package to the locker app named by PKG_APPLOCK. If the
 * locker is installed, it asks the locker to hide the theme icon, opens the locker and closes. If
 * not, it either forwards to PromptActivity or shows a download dialog and listens for the
 * locker's install. Once installed, it broadcasts a startup request for this theme and closes.
 */
package com.evrarel.aut.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evrarel.frame.ui.CustomDialog;
import com.evrarel.framework.R;

public class LauncherActivity extends Activity {
	public static final String ACTION_FINISH_LAUNCHER = "com.evrarel.aut.ACTION_FINISH_LAUNCHER";
	public static final String ACTION_DISABLE_THEME_LAUNCHER = "com.evrarel.applock.ACTION_DISABLE_THEME_LAUNCHER";
	
	public static final String ACTION_STARTUP_THEME = "com.evrarel.applock.ACTION_STARTUP_THEME";
	public static final String EXTRA_THEME_PKGNAME 	= "com.evrarel.applock.EXTRA_THEME_PKGNAME";
	public static final String EXTRA_THEME_APPNAME 	= "com.evrarel.applock.EXTRA_THEME_APPNAME";
	public static final String EXTRA_APPLOCK_VERSION = "com.evrarel.applock.EXTRA_APPLOCK_VERSION";
	
	public static final String PKG_APPLOCK 	= "com.evrarel.applock";
	public static final String PKG_THEME_PREFIX = "com.evrarel.aut.";
	
	public static final String PLAY_STORE = "https://play.google.com/store/apps/details?id=";

	public static final String FLAVOR_CHINA = "china";
	public static final String FLAVOR_INTERNATIONAL = "international";

	

	/**
	 * Two filters feed this one receiver: package installs and the finish request sent by other
	 * instances of this activity.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				try {
					// The data looks like "package:com.evrarel.applock"; stripping the prefix
					// leaves the bare package name.
					String pkg = intent.getData().toString();
					pkg = pkg.replace("package:", "");
					
					String myPkg = context.getPackageName();
					
					// Lowercasing first means a differently cased package name still matches
					// PKG_APPLOCK.
					if(PKG_APPLOCK.equals(pkg.toLowerCase())) {
						// Only a package whose name starts with PKG_THEME_PREFIX sends the startup
						// broadcast; any other package just closes.
						if(myPkg.startsWith(PKG_THEME_PREFIX))
							startupThisTheme(context);
						
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(ACTION_FINISH_LAUNCHER.equals(action)) {
				finish();
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This is sent before this instance registers its own receiver, so it closes any earlier
		// copy of this activity but never this one.
		sendBroadcast(new Intent(ACTION_FINISH_LAUNCHER));
		
		//EvrarelLocker is installed
		if(isAppInstalled(this, PKG_APPLOCK)) {

			//ask to disable theme icon in EvrarelLocker
			sendBroadcast(new Intent(ACTION_DISABLE_THEME_LAUNCHER));
			
			//start EvrarelLocker to activate this theme
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setClassName(PKG_APPLOCK, "com.evrarel.applock.MainActivity");
			it.putExtra("com.evrarel.applock.EXTRA_OPEN_ACTIVITY", getString(R.string.open_applock_fragment));
			
			startActivity(it);
			finish();
		}
		else {
			// If the metadata key is absent or unreadable, the value falls back to
			// FLAVOR_INTERNATIONAL and the dialog path runs.
			String flavor = getMetadata(this, "APPLOCK_FLAVOR_NAME", FLAVOR_INTERNATIONAL);
			if (FLAVOR_CHINA.equals(flavor)) {
				startActivity(new Intent(this, PromptActivity.class));
				finish();
			} else {
			
				LinearLayout ll = new LinearLayout(this);
				ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ll.setGravity(Gravity.CENTER);
				setContentView(ll);
				
				//ask to download EvrarelLocker
				CustomDialog dialog = new CustomDialog(this);
				dialog.setMessage(R.string.themes_need_update_applock_message);
				dialog.setPositiveButton(R.string.download_theme, null);
				dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						finish();
					}
				});
				
				dialog.setPositiveButtonListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openAppInPlayStore(getBaseContext(), PKG_APPLOCK);
					}
				}, false).setCancelable(true).show();
				
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				// Package broadcasts carry a "package:" URI, so without this scheme the filter
				// would not match them.
				filter.addDataScheme("package");
				registerReceiver(mReceiver, filter);
				
				IntentFilter finishfilter = new IntentFilter();
				finishfilter.addAction(ACTION_FINISH_LAUNCHER);
				registerReceiver(mReceiver, finishfilter);
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only the dialog branch registers mReceiver, so the other branches make
		// unregisterReceiver throw; that exception is swallowed.
		super.onDestroy();
		
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}
	
	private void startupThisTheme(Context context) {
		Intent intent = new Intent(ACTION_STARTUP_THEME);
		// Sends the version from resources so the locker can compare it with its own.
		intent.putExtra(EXTRA_APPLOCK_VERSION, getResources().getInteger(R.integer.minimum_applock_version));
		intent.putExtra(EXTRA_THEME_PKGNAME, getPackageName());
		intent.putExtra(EXTRA_THEME_APPNAME, getApplicationInfo().loadLabel(getPackageManager()));
		
		// A freshly installed locker is still in the stopped state, and without this flag it would
		// not receive the broadcast.
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * getPackageInfo throws for an unknown package, so reaching the next line means it is
	 * installed.
	 */
	public static boolean isAppInstalled(Context ctx, String pkgname) {
		
		boolean resultBool = false;
		try {
			ctx.getPackageManager().getPackageInfo(pkgname, 0);
			resultBool = true;
		} catch (Exception e) {
		}
		
		return resultBool;
	}
	
	public static void openAppInPlayStore(Context context, String pkgname) {
		// An empty or null name falls back to the calling app's own package.
		if(TextUtils.isEmpty(pkgname))
			pkgname = context.getPackageName();
		
		try {
			Uri uri = Uri.parse("market://details?id=" + pkgname);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK is needed because callers may pass a non-activity context, such as the base
			// context used by the dialog button.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			try {
				Uri uri = Uri.parse(PLAY_STORE + pkgname);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e2) {
			}
		}
	}
	
	
	public static String getMetadata(Context ctx, String metadata, String defaultString) {
		String resultString = defaultString;
		try {
			// A missing metaData bundle causes a NullPointerException, which is caught, so the
			// default is returned.
			PackageItemInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Object obj = info.metaData.get(metadata);
			if(obj != null)
				resultString = obj.toString();
			
		} catch (Exception e) {
		}
		
		return resultString;
	}
	
}
