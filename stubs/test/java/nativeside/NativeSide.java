// Stand-in for the native C++ half of the app (the Qt side behind every `native` method of
// MmfaActivity, PowerManagement, MMBluetoothGPS and MapPackClient), as Robolectric shadows.
// It records each call with its arguments, in order, and prints it. The option getters and
// onActivityKeyEvent answer from fields that start false; onActivityResultProgress answers true
// (go on) unless cancelProgress is set. Nothing else.
package nativeside;

import com.elvevo.mmfa.MMBluetoothGPS;
import com.elvevo.mmfa.MapPackClient;
import com.elvevo.mmfa.MmfaActivity;
import com.elvevo.mmfa.PowerManagement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class NativeSide
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public static volatile boolean fullScreen, showWhenLocked, screenKeepAlive, keyEventConsumed, cancelProgress;

	public static void reset()
	{
		calls.clear();
		fullScreen = showWhenLocked = screenKeepAlive = keyEventConsumed = cancelProgress = false;
	}

	static void record(String name, Object... args)
	{
		String call = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", name + "(", ")"));
		System.out.println("native " + call);
		calls.add(call);
	}

	@Implements(MmfaActivity.class)
	public static class Activity extends ShadowActivity
	{
		@Implementation protected static void onActivityCommand(String command, String parameter) { record("onActivityCommand", command, parameter); }
		@Implementation protected static void onActivityPaused() { record("onActivityPaused"); }
		@Implementation protected static void onActivityResumed() { record("onActivityResumed"); }
		@Implementation protected static void onActivityDestroyed() { record("onActivityDestroyed"); }
		@Implementation protected static void onActivityResultProcessed(boolean ok, int request_id, String error_context) { record("onActivityResultProcessed", ok, request_id, error_context); }

		@Implementation protected static boolean onActivityResultProgress(int request_id, long done, long total)
		{
			record("onActivityResultProgress", request_id, done, total);
			return !cancelProgress;
		}

		@Implementation protected static boolean getFullScreenSetting() { record("getFullScreenSetting"); return fullScreen; }
		@Implementation protected static boolean optionShowWhenLocked() { record("optionShowWhenLocked"); return showWhenLocked; }

		@Implementation protected static boolean onActivityKeyEvent(int action, int keycode, int flags)
		{
			record("onActivityKeyEvent", action, keycode, flags);
			return keyEventConsumed;
		}

		@Implementation protected static void gotNotificationPermissionResult(boolean granted) { record("gotNotificationPermissionResult", granted); }
		@Implementation protected static void gotLocationPermissionResult(boolean granted) { record("gotLocationPermissionResult", granted); }
	}

	@Implements(PowerManagement.class)
	public static class Power extends ShadowBroadcastReceiver
	{
		@Implementation protected static boolean optionScreenKeepAlive() { record("optionScreenKeepAlive"); return screenKeepAlive; }
		@Implementation protected static void SetBatteryInfo(int level, float charge) { record("SetBatteryInfo", level, charge); }
	}

	@Implements(MMBluetoothGPS.class)
	public static class BluetoothGPS
	{
		@Implementation protected static void gotBytes(byte[] data, int nbytes) { record("gotBytes", new String(data, 0, nbytes, StandardCharsets.ISO_8859_1), nbytes); }
		@Implementation protected static void stoppedDueToReadError(String errmsg) { record("stoppedDueToReadError", errmsg); }
	}

	@Implements(MapPackClient.class)
	public static class MapPack
	{
		@Implementation protected static void gotValidationResult(String data, String signature) { record("gotValidationResult", data, signature); }
	}
}
