/*
 * Checks MapPackClient's static calls against MapPackService installed as plug-ins: counting the
 * services that answer the MAPPACK action, naming them by index, and validating one over its
 * Messenger. The validation reply comes back through a Handler on the main looper, so the test
 * idles it before reading NativeSide's record.
 */
package com.elvevo.mmfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import mappack.MapPackService;
import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Map pack plug-ins, through MapPackClient's static calls as the native side makes them. */
@RunWith(RobolectricTestRunner.class)
public class MapPackClientTest
{
	Application app;

	@Before
	public void setUp()
	{
		NativeSide.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** The host's part: the plug-in's service entry with its filter, and its binder for bindService. */
	void install(String package_name)
	{
		// Registers the service with the com.elvevo.MAPPACK filter and hands bindService the
		// service's own binder for that intent.
		ComponentName component = new ComponentName(package_name, MapPackService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter("com.elvevo.MAPPACK"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.elvevo.MAPPACK").setComponent(component),
			component, Robolectric.setupService(MapPackService.class).onBind(null));
	}

	@Test
	public void countsNamesAndValidatesInstalledMapPacks() throws Exception
	{
		install("com.example.mappack.alps");
		install("com.example.mappack.fjords");
		assertEquals(2, MapPackClient.getNumberOfMapPacks(app));
		assertEquals("com.example.mappack.alps", MapPackClient.getMapPackPackageName(0));
		assertEquals("com.example.mappack.fjords", MapPackClient.getMapPackPackageName(1));

		// Index 1 with nonce 4711: the reply data is this app's package name and the nonce, and
		// the empty signature leaves nothing after the comma.
		MapPackClient.validateMapPack(app, 1, 4711);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NativeSide.calls.contains("gotValidationResult(" + app.getPackageName() + ":4711, )"));
	}

	@Test
	public void noMapPackAndIndexOutOfRange()
	{
		assertEquals(0, MapPackClient.getNumberOfMapPacks(app));
		// Out of range, as with no plug-ins or index -1, the name is empty.
		assertEquals("", MapPackClient.getMapPackPackageName(0));
		assertEquals("", MapPackClient.getMapPackPackageName(-1));
	}
}
