/*
 * Drives MmfaActivity's services the way native code calls them, under Robolectric, and checks
 * both the Android side (wake lock, window flags, started intents, brightness, storage paths) and
 * the calls NativeSide records. Each test starts from launch, which clears the recorded calls and
 * option fields, empties FileProvider's root cache and brings a fresh activity up to resumed.
 * Battery broadcasts are fed straight to activity.power_management.onReceive, and intents the
 * activity starts are taken back from its shadow, so no other app takes part. The storage test
 * swaps in ShadowStorageVolumes through @Config to control the list of volumes.
 */
package com.elvevo.mmfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The calls the native side makes on MmfaActivity and PowerManagement. */
@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest
{
	/**
	 * Kept so a test can drive the lifecycle further, as the pause in the battery test does.
	 */
	ActivityController<MmfaActivity> controller;
	MmfaActivity activity;

	@Before
	public void launch()
	{
		NativeSide.reset();
		// Each test has a data dir of its own; FileProvider keeps the roots it first found.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// setup() runs create, start and resume, so every test begins with a resumed activity.
		controller = Robolectric.buildActivity(MmfaActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Builds a battery-changed intent with a fixed scale of 100, so level reads as a percentage:
	 * level 50 gives the charge 0.5 that the first test expects.
	 */
	static Intent battery(int status, int level)
	{
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
			.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	/**
	 * Tested as a single bit, because other window flags share the same field.
	 */
	boolean keepsScreenOn()
	{
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void batteryBroadcastsDecideWakeLockAndKeepScreenOn()
	{
		// Charging at 50%: the expected report is SetBatteryInfo(2, 0.5), and both the wake lock
		// and keep-screen-on follow the charging state.
		activity.power_management.onReceive(activity, battery(BatteryManager.BATTERY_STATUS_CHARGING, 50));
		assertTrue(NativeSide.calls.contains("SetBatteryInfo(2, 0.5)"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(keepsScreenOn());

		// Discharging at 10% with keep-alive off releases both again; 10/100 is the 0.1 in the
		// expected call.
		activity.power_management.onReceive(activity, battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10));
		assertTrue(NativeSide.calls.contains("SetBatteryInfo(1, 0.1)"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(keepsScreenOn());

		// Power connected carries no battery extras: the state comes from the sticky battery broadcast.
		// Delivered by hand, as Robolectric would hand the receiver its ContextImpl and not the activity.
		activity.unregisterReceiver(activity.power_management);
		activity.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 60));
		activity.power_management.onReceive(activity, new Intent(Intent.ACTION_POWER_CONNECTED));
		// The wake lock follows the sticky charging state at 60, and the test rules out a
		// SetBatteryInfo(0, 1.0) report for the intent without extras.
		assertFalse(NativeSide.calls.contains("SetBatteryInfo(0, 1.0)"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Pause releases the wake lock; the keep-screen-on flag is checked only after
		// UpdateScreenState is called again.
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		activity.UpdateScreenState();
		assertFalse(keepsScreenOn());
	}

	@Test
	public void keepAliveOptionHoldsWakeLockUntilBatteryBelowOneSixth()
	{
		// With keep-alive on, discharging at 17/100 = 0.17, just above one sixth (about 0.1667),
		// still holds the wake lock, yet the screen-on flag stays off.
		NativeSide.screenKeepAlive = true;
		activity.power_management.onReceive(activity, battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 17));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(keepsScreenOn());

		// 16/100 = 0.16 is below one sixth, so the same kind of broadcast now releases the lock.
		activity.power_management.onReceive(activity, battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 16));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void shareFileStartsChooserWithFileProviderStream()
	{
		// The file need not exist: only the chooser and the content URI built for the path are
		// checked.
		activity.shareFile("application/gpx+xml", new File(activity.getFilesDir(), "tracks/walk.gpx").getPath());

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/gpx+xml", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		// The expected URI is the app's fileprovider authority, the files root, then the path
		// relative to getFilesDir.
		assertEquals("content://com.elvevo.mmfa.fileprovider/files/tracks/walk.gpx", stream.toString());
	}

	@Test
	public void permissionsAreCheckedAskedAndAnswered()
	{
		// Robolectric grants no permissions at first, so each check is false until
		// grantPermissions.
		assertFalse(activity.checkNotificationPermission());
		assertFalse(activity.checkLocationPermission());
		assertFalse(activity.checkBluetoothPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
		assertTrue(activity.checkNotificationPermission());
		assertTrue(activity.checkLocationPermission());
		assertTrue(activity.checkBluetoothPermission());

		// Each ask is answered before the next one, since answerLastRequest takes the next started
		// request.
		activity.askForNotificationPermission();
		answerLastRequest(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
		activity.askForLocationPermission();
		answerLastRequest(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
		activity.askForBluetoothPermission();
		answerLastRequest(Manifest.permission.BLUETOOTH_CONNECT, PackageManager.PERMISSION_DENIED);

		// Only the last three recorded calls are compared, in the order the answers were given.
		assertEquals(List.of("gotNotificationPermissionResult(true)", "gotLocationPermissionResult(true)", "gotLocationPermissionResult(false)"),
			NativeSide.calls.subList(NativeSide.calls.size() - 3, NativeSide.calls.size()));
	}

	/** Android's answer comes back as the result of the permission request it was started with. */
	void answerLastRequest(String permission, int result)
	{
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The request must name the asked permission and no other.
		assertEquals(List.of(permission), List.of(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
		// The answer goes back against the same request intent, carrying the names and results as
		// the permission request reads them.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	@Test
	public void installApkViewsArchiveThroughFileProvider() throws Exception
	{
		// A path with no file behind it starts no activity.
		activity.installAPK(new File(activity.getCacheDir(), "missing.apk").getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());

		File apk = new File(activity.getCacheDir(), "update.apk");
		assertTrue(apk.createNewFile());
		activity.installAPK(apk.getPath());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The cache root appears as cache in the URI, followed by the file name.
		assertEquals("content://com.elvevo.mmfa.fileprovider/cache/update.apk", view.getData().toString());
	}

	@Test
	public void backlightSetsWindowAndReadsSystemBrightness()
	{
		// The value is set on the window's screenBrightness as given.
		activity.setDeviceBacklight(0.25f);
		assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0f);

		Settings.System.putString(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, null);
		// With the system brightness setting null, the expected answer is -1.
		assertEquals(-1f, activity.getDeviceBacklight(), 0f);
		// 51 on the 0 to 255 system scale gives 51/255 = 0.2.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		assertEquals(0.2f, activity.getDeviceBacklight(), 1e-6f);
	}

	@Test
	public void keyEventsAreConsumedOnlyWhenNativeSideAnswersTrue()
	{
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		// keyEventConsumed starts false, so dispatch reports the key as not handled; the recorded
		// call carries action 0 (ACTION_DOWN), the key code and flags 0.
		assertFalse(activity.dispatchKeyEvent(key));
		assertTrue(NativeSide.calls.contains("onActivityKeyEvent(0, " + KeyEvent.KEYCODE_A + ", 0)"));

		NativeSide.keyEventConsumed = true;
		assertTrue(activity.dispatchKeyEvent(key));
	}

	/** The device's storage volumes: Robolectric's own context names one external files dir. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowStorageVolumes extends ShadowContextImpl
	{
		/**
		 * Static because Robolectric builds the shadow instances itself; the test sets the list
		 * before each call.
		 */
		static File[] dirs;

		@Implementation
		protected File[] getExternalFilesDirs(String type)
		{
			return dirs;
		}
	}

	@Test
	@Config(shadows = ShadowStorageVolumes.class)
	public void externalStoragePathIsLargestNonEmulatedDir()
	{
		// Blocks as registered below: emulated 9000, sdcard 1000, usb 2000. The emulated dir is
		// passed over although it is the largest, so usb wins over sdcard.
		File emulated = ShadowEnvironment.addExternalDir("emulated");
		File small = ShadowEnvironment.addExternalDir("sdcard");
		File large = ShadowEnvironment.addExternalDir("usb");
		ShadowEnvironment.setExternalStorageEmulated(emulated, true);
		ShadowStatFs.registerStats(emulated, 9000, 0, 0);
		ShadowStatFs.registerStats(small, 1000, 0, 0);
		ShadowStatFs.registerStats(large, 2000, 0, 0);
		ShadowStorageVolumes.dirs = new File[] {emulated, small, large};
		assertEquals(large.getAbsolutePath(), activity.getExternalStoragePath());

		// With only the emulated volume, no candidate remains and the path is empty.
		ShadowStorageVolumes.dirs = new File[] {emulated};
		assertEquals("", activity.getExternalStoragePath());
	}

	@Test
	public void quitAppFinishesActivity()
	{
		// The shadow reports the finish through isFinishing.
		activity.quitApp();
		assertTrue(activity.isFinishing());
	}
}
