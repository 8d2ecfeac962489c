/*
 * Checks the activity's lifecycle and intent handling as the native side sees them: launch
 * registers the battery receiver and applies the full-screen option, VIEW intents turn into
 * onActivityCommand calls, and pause, resume and destroy reach native code. Options are set on
 * NativeSide before the activity is built, since the tests expect them to take effect during
 * launch.
 */
package com.elvevo.mmfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MmfaActivityTest
{
	@Before
	public void resetNativeSide()
	{
		NativeSide.reset();
	}

	@Test
	public void launchRegistersPowerManagementResumesAndAppliesFullScreen()
	{
		// With getFullScreenSetting true the window gets the short-edges cutout mode, as
		// SetFullScreenWithCutout sets for full screen.
		NativeSide.fullScreen = true;
		MmfaActivity activity = Robolectric.buildActivity(MmfaActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).contains(activity.power_management));
		assertTrue(NativeSide.calls.contains("onActivityResumed()"));
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
	}

	@Test
	public void viewIntentsOpenContentFilesAndLinks() throws Exception
	{
		Uri content = Uri.parse("content://com.example.mail/attachments/Summer walk along the coast (day 2).xml");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/gpx+xml");
		ActivityController<MmfaActivity> controller = Robolectric.buildActivity(MmfaActivity.class, view).create();
		// Registered after create, which gives the resolver, and before start and resume, where
		// the content is expected to be read.
		shadowOf(controller.get().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("<gpx/>".getBytes()));
		controller.start().resume();

		// The expected name keeps the letters and digits of the display name without its
		// extension, the last 15 of them, with .gpx for the gpx MIME type.
		File cached = new File(controller.get().getCacheDir(), "ongthecoastday2.gpx");
		assertEquals("<gpx/>", new String(Files.readAllBytes(cached.toPath())));
		assertTrue(NativeSide.calls.contains("onActivityCommand(open, " + cached.getAbsolutePath() + ")"));

		// A file URI opens its path, a plain link becomes its path and query, and an .mmpkg link
		// is fetched whole.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Maps/route.gpx")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example.com/route?id=42")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example.com/tiles/area.mmpkg")));
		assertEquals(List.of(
			"onActivityCommand(open, /sdcard/Maps/route.gpx)",
			"onActivityCommand(/route, id=42)",
			"onActivityCommand(fetch, https://maps.example.com/tiles/area.mmpkg)"), NativeSide.calls.subList(NativeSide.calls.size() - 3, NativeSide.calls.size()));
	}

	@Test
	public void lifecycleReachesNativeSideAndPauseReleasesWakeLock()
	{
		NativeSide.screenKeepAlive = true;
		NativeSide.showWhenLocked = true;
		ActivityController<MmfaActivity> controller = Robolectric.buildActivity(MmfaActivity.class).setup();
		// screenKeepAlive alone holds the wake lock right after launch, with no battery broadcast.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		controller.pause();
		assertTrue(NativeSide.calls.contains("onActivityPaused()"));
		assertTrue(shadowOf(controller.get()).getShowWhenLocked());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		NativeSide.calls.clear();
		controller.resume().pause().stop().destroy();
		// Of the resumed and destroyed calls, each appears once for this resume and destroy.
		assertEquals(List.of("onActivityResumed()", "onActivityDestroyed()"),
			NativeSide.calls.stream().filter(c -> c.startsWith("onActivityRes") || c.startsWith("onActivityDes")).collect(Collectors.toList()));
	}
}
