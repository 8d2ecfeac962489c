package com.elvevo.mmfa;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class JavaUtils
{
	/* **********************************************************************
	 * Full screen: lay the window into the display cutout (short edges) and hide the system bars.
	 * Off: the default cutout mode and the system bars shown again.
	 */
	public static void SetFullScreenWithCutout (Activity activity, boolean full_screen)
	{
		Window window = activity.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.layoutInDisplayCutoutMode = full_screen ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
															 : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
		window.setAttributes(layoutParams);

		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		if (full_screen)
		{
			controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			controller.hide(WindowInsetsCompat.Type.systemBars());
		}
		else
			controller.show(WindowInsetsCompat.Type.systemBars());
	}
}
