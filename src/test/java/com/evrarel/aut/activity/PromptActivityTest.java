/*
 * Launches PromptActivity under Robolectric and checks that its layout shows the app icon. It also
 * checks that the install button is labelled from resources and that clicking it starts the
 * locker's market page.
 */
package com.evrarel.aut.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;

import com.evrarel.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromptActivityTest {

	@Test
	public void showsTheIconAndInstallOpensTheLockersStorePage() {
		PromptActivity activity = Robolectric.buildActivity(PromptActivity.class).setup().get();

		ImageView icon = activity.findViewById(R.id.imvIcon);
		// The drawable is matched through the resource id it was created from, which ties it to
		// the icon set in the layout.
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Button install = activity.findViewById(R.id.btnInstall);
		assertEquals(activity.getString(R.string.install), install.getText().toString());

		install.performClick();
		// The activity's own shadow records the start because the click passes the activity as the
		// context.
		assertEquals(Uri.parse("market://details?id=com.evrarel.applock"), shadowOf(activity).getNextStartedActivity().getData());
	}
}
