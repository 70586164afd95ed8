/*
 * Drives LauncherActivity under Robolectric to fix its launch behaviour. With the locker
 * installed, it broadcasts, opens the locker's theme screen and finishes. Without the locker, a
 * download dialog appears, its button opens the store, and cancelling it finishes the launcher. A
 * later package-added broadcast for the locker starts the theme. Each test builds a fresh activity
 * with launch(), then inspects the shadow application's recorded broadcasts, started activities,
 * popups and receivers.
 */
package com.evrarel.aut.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private ActivityController<LauncherActivity> launch() {
		// setup() moves the activity through create, start, resume and visible; the idle
		// afterwards runs posted work such as the dialog's deferred show.
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private void installLocker() {
		PackageInfo locker = new PackageInfo();
		locker.packageName = LauncherActivity.PKG_APPLOCK;
		// Registering a PackageInfo under the locker's name makes the package manager report it as
		// installed.
		shadowOf(mApp.getPackageManager()).installPackage(locker);
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		// Collects every broadcast sent through the application in this test, in send order, so
		// tests can check order and position.
		for (Intent intent : shadowOf(mApp).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	private void packageAdded(String pkg) {
		// The idle delivers the broadcast to receivers registered on the main looper before the
		// caller asserts.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lockerInstalledOpensItsThemeScreenAndFinishes() {
		installLocker();

		LauncherActivity activity = launch().get();

		// Exact list equality: finish must come before disable, and no other broadcast may be
		// sent.
		assertEquals(List.of(LauncherActivity.ACTION_FINISH_LAUNCHER, LauncherActivity.ACTION_DISABLE_THEME_LAUNCHER), broadcastActions());
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(new ComponentName(LauncherActivity.PKG_APPLOCK, "com.evrarel.applock.MainActivity"), started.getComponent());
		assertEquals(activity.getString(R.string.open_applock_fragment), started.getStringExtra("com.evrarel.applock.EXTRA_OPEN_ACTIVITY"));
		// No receiver may remain registered once this path has finished.
		assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockerMissingShowsTheDownloadDialog() {
		LauncherActivity activity = launch().get();

		PopupWindow dialog = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(dialog.isShowing());
		TextView message = dialog.getContentView().findViewById(R.id.custom_dialog_message);
		TextView button = dialog.getContentView().findViewById(R.id.custom_dialog_ok);
		assertEquals(activity.getString(R.string.themes_need_update_applock_message), message.getText().toString());
		assertEquals(activity.getString(R.string.download_theme), button.getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void downloadOpensTheStoreAndTheDialogStays() {
		LauncherActivity activity = launch().get();
		PopupWindow dialog = shadowOf(mApp).getLatestPopupWindow();

		// The button's click must not dismiss, so the dialog is still showing after the store
		// opens.
		dialog.getContentView().findViewById(R.id.custom_dialog_ok).performClick();

		Intent store = shadowOf(mApp).getNextStartedActivity();
		// checkActivities is not enabled here, so the market intent starts even without a
		// resolver.
		assertEquals(Uri.parse("market://details?id=com.evrarel.applock"), store.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void downloadFallsBackToTheWebStoreWhereNothingHandlesMarket() {
		launch();
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(LauncherActivity.PLAY_STORE + LauncherActivity.PKG_APPLOCK));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checking on, only the web URI resolves, so starting the market intent fails and the
		// code must fall back.
		shadowOf(mApp).checkActivities(true);

		shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.custom_dialog_ok).performClick();

		assertEquals(web.getData(), shadowOf(mApp).getNextStartedActivity().getData());
	}

	@Test
	public void cancellingTheDialogFinishesTheLauncher() {
		LauncherActivity activity = launch().get();
		PopupWindow dialog = shadowOf(mApp).getLatestPopupWindow();

		// the back key reaches only a focusable popup
		assertTrue(dialog.isFocusable());
		// A down and an up are both sent so the popup sees a complete back press before it
		// dismisses.
		dialog.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockerAddedStartsUpThisThemeAndFinishes() {
		LauncherActivity activity = launch().get();

		// An unrelated package must be ignored: no startup broadcast, and the launcher stays open.
		packageAdded("com.other.app");
		assertFalse(broadcastActions().contains(LauncherActivity.ACTION_STARTUP_THEME));
		assertFalse(activity.isFinishing());

		packageAdded(LauncherActivity.PKG_APPLOCK);
		// The startup intent is found by its position in the action list because other broadcasts
		// were sent earlier.
		Intent startup = shadowOf(mApp).getBroadcastIntents().get(broadcastActions().indexOf(LauncherActivity.ACTION_STARTUP_THEME));
		assertEquals(activity.getResources().getInteger(R.integer.minimum_applock_version), startup.getIntExtra(LauncherActivity.EXTRA_APPLOCK_VERSION, -1));
		assertEquals("com.evrarel.aut.liveocean", startup.getStringExtra(LauncherActivity.EXTRA_THEME_PKGNAME));
		assertEquals(activity.getString(R.string.app_name), startup.getCharSequenceExtra(LauncherActivity.EXTRA_THEME_APPNAME).toString());
		// The flags must equal exactly this one flag, which lets a stopped locker receive the
		// broadcast.
		assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, startup.getFlags());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondLaunchClosesTheWaitingLauncherOnly() {
		LauncherActivity first = launch().get();
		// Only the earlier, still-waiting instance finishes; the new launch must not close itself.
		LauncherActivity second = launch().get();

		assertTrue(first.isFinishing());
		assertFalse(second.isFinishing());
	}

	@Test
	public void destroyDropsBothRegistrationsAndSurvivesNone() {
		// Destroying while the dialog waits must leave no receiver registered.
		launch().destroy();
		assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());

		installLocker();
		// With the locker installed the activity finishes during setup, and destroying it
		// afterwards must not throw.
		launch().destroy();
	}

	@Test
	public void chinaFlavorStartsThePromptWithoutDialog() {
		// The flavor is written into the package's metadata before launch because the activity
		// reads it while starting.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
				.applicationInfo.metaData.putString("APPLOCK_FLAVOR_NAME", LauncherActivity.FLAVOR_CHINA);

		LauncherActivity activity = launch().get();

		assertEquals(new ComponentName(mApp, PromptActivity.class), shadowOf(mApp).getNextStartedActivity().getComponent());
		// Null rather than merely hidden: this flavor must never create a popup.
		assertNull(shadowOf(mApp).getLatestPopupWindow());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void publicCallsFallBackToDefaultsAndOwnPackage() {
		// A key absent from the metadata returns the supplied default.
		assertEquals("none", LauncherActivity.getMetadata(mApp, "NO_SUCH_ENTRY", "none"));
		// A null metadata bundle must also yield the default instead of throwing.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = null;
		assertEquals("none", LauncherActivity.getMetadata(mApp, "APPLOCK_FLAVOR_NAME", "none"));

		// An empty package name falls back to this app's own package, as the expected market URI
		// shows.
		LauncherActivity.openAppInPlayStore(mApp, "");
		assertEquals(Uri.parse("market://details?id=com.evrarel.aut.liveocean"), shadowOf(mApp).getNextStartedActivity().getData());
	}
}
