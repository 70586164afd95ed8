/*
 * Shows a screen whose install button sends the user to the locker's store page through
 * LauncherActivity.openAppInPlayStore, with no dialog involved.
 */
package com.evrarel.aut.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evrarel.framework.R;

// China flavor: where there is no Play Store dialog, the theme asks the user to install AppLock
public class PromptActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//imvIcon shows the theme's icon, set in the layout
		setContentView(R.layout.activity_prompt);
		
		findViewById(R.id.btnInstall).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity is the context here, so the store page is started from this screen;
				// the screen stays open afterwards.
				LauncherActivity.openAppInPlayStore(PromptActivity.this, LauncherActivity.PKG_APPLOCK);
			}
		});
	}
}
