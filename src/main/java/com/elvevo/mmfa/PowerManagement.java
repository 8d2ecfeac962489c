/*
 * Tracks battery and charger state from system broadcasts and decides whether the screen stays on
 * dimmed, stays on at full brightness or may sleep. The constructor registers this receiver for
 * battery and power events and builds a non-reference-counted dim wake lock. onReceive updates the
 * charger and low-battery flags, passes a status code and charge fraction to native code, then
 * calls UpdateScreenState. onAppPaused and onAppResumed set the pause flag, which both screen
 * decisions read.
 */
package com.elvevo.mmfa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Window;
import android.view.WindowManager;

public class PowerManagement extends BroadcastReceiver {

////////////////////////////////////////////////////////////////////////
//**  // members
////////////////////////////////////////////////////////////////////////
    boolean app_is_paused = false;
    /**
     * Both flags are written only by onReceive and stay false until the first broadcast arrives.
     */
    boolean charger_connected;
    boolean battery_is_low;
    /**
     * Last value applied to FLAG_KEEP_SCREEN_ON, so window flags are touched only when the wanted
     * state changes.
     */
    boolean screen_is_on_bright = false;
    WakeLock keep_alive_dimmed = null;

////////////////////////////////////////////////////////////////////////
//**  // ctor
////////////////////////////////////////////////////////////////////////
    PowerManagement (Context context)
    {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(this, ifilter);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm != null)
        {
            // A dim wake lock keeps the screen on but lets it dim, unlike FLAG_KEEP_SCREEN_ON,
            // which keeps it bright.
            keep_alive_dimmed = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MMfA:Screen-Dimmed");
            if(keep_alive_dimmed != null)
                keep_alive_dimmed.setReferenceCounted(false);              // a single release() frees any number of acquire() calls
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)  // Intent.ACTION_BATTERY_CHANGED
    {                                                      // Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED
        // Power connected/disconnected carry no battery extras; read them from the sticky battery broadcast.
        if(!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);              // charge level
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        charger_connected = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
        // Low means under one sixth of the scale: with scale 100, level 16 gives 96 < 100 (low),
        // level 17 gives 102 (not low).
        if(charger_connected) battery_is_low = false;
        else battery_is_low = (level * 6 < scale);  // 1/6 = 16.7%

        int level_int = 0;  // unknown
        if(status == BatteryManager.BATTERY_STATUS_DISCHARGING) level_int = 1;
        else if (status == BatteryManager.BATTERY_STATUS_CHARGING) level_int = 2;
        else if (status == BatteryManager.BATTERY_STATUS_FULL) level_int = 3;

        SetBatteryInfo(level_int, (level / (float) scale));  // pass the battery state to native code

        // The cast needs the receiver to have been registered with an Activity context.
        UpdateScreenState((Activity)context);
    }

    boolean screenKeepAlive()
    {
        // Keep-alive needs the app in the foreground and either a charger or the native option set
        // while the battery is not low.
        return !app_is_paused && (charger_connected || (optionScreenKeepAlive() && !battery_is_low));
    }

    public void UpdateScreenState(Activity activity)
    {
        boolean screen_keep_alive = screenKeepAlive();
        if(!screen_keep_alive)  // dim, !keep alive
        {
            // Checking isHeld first avoids releasing a lock that is not held.
            if(keep_alive_dimmed.isHeld()) keep_alive_dimmed.release();
        }
        else  // keep alive
        {
            // 36,000,000 ms; since it is re-acquired only when not held, the timeout runs from the
            // first acquire.
            if(!keep_alive_dimmed.isHeld()) keep_alive_dimmed.acquire(60 * 60 * 10 * 1000L /*10 hours*/);
        }

        // Full brightness is tied to charging alone, independent of the native option.
        boolean new_screen_on_bright = charger_connected && !app_is_paused;
        if(new_screen_on_bright != screen_is_on_bright) {
            screen_is_on_bright = new_screen_on_bright;

            Window window = activity.getWindow();
            if (window != null) {
                if (screen_is_on_bright) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public void onAppPaused() {
        app_is_paused = true;
        // Releasing on pause stops the dim lock from keeping the screen on while the app is in the
        // background.
        if(keep_alive_dimmed != null && keep_alive_dimmed.isHeld()) keep_alive_dimmed.release();
    }

    public void onAppResumed() {
        app_is_paused = false;
        // Window flags are left to the next UpdateScreenState call; only the wake lock is restored
        // here.
        if(keep_alive_dimmed != null && screenKeepAlive()) {
            if(!keep_alive_dimmed.isHeld()) keep_alive_dimmed.acquire(60 * 60 * 10 * 1000L /*10 hours*/);
        }
    }

////////////////////////////////////////////////////////////////////////
//**   // native - MMfA
////////////////////////////////////////////////////////////////////////
    static native boolean optionScreenKeepAlive();  // on/off from MMfA app settings
    static native void SetBatteryInfo(int level, float charge);  // level: 0=Unknown, 1=Discharging, 2=Charging, 3=Full, charge=level/scale
}
