package com.elvevo.mmfa;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's part: creates, starts and resumes MmfaActivity under Robolectric. With
 * -Dmmfa.open=<file path or URL> it is started by a VIEW intent for it instead. The native-side
 * stand-in prints each call that reaches it. Left out of the plain test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMmfa
{
	@Test
	public void start()
	{
		String open = System.getProperty("mmfa.open", "");
		Intent intent = open.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			: new Intent(Intent.ACTION_VIEW, open.contains("://") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile()));
		Robolectric.buildActivity(MmfaActivity.class, intent).setup();
	}
}
