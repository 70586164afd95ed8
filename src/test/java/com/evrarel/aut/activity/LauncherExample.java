/*
 * Starts LauncherActivity once under Robolectric with no locker installed. It prints, rather than
 * asserts, what a user would see: the popup's message and button text if a popup is showing, then
 * any activity that the launch started.
 */
package com.evrarel.aut.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as its launcher icon would, on a device without AppLock, and prints what it shows.
// Run: mvn -B -ntp test -Dtest=LauncherExample (README)
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

	@Test
	public void start() {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// Draining the main looper runs the dialog's posted show; without it no popup would be
		// showing yet.
		shadowOf(Looper.getMainLooper()).idle();
		
		PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if(dialog != null && dialog.isShowing()) {
			TextView message = dialog.getContentView().findViewById(R.id.custom_dialog_message);
			TextView button = dialog.getContentView().findViewById(R.id.custom_dialog_ok);
			System.out.println("Dialog: " + message.getText() + " [" + button.getText() + "]");
		}
		
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getNextStartedActivity returns null when nothing was started, so the line is skipped
		// then.
		if(started != null)
			System.out.println("Started: " + started);
	}
}
