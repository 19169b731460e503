package com.rainy.fretsplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, in Robolectric, its host: the launcher activity goes through its lifecycle with the
 * search setting pointed at the stand-in's link (-Dsearchaddress=..., stubs/run-server.sh's broadcast by default).
 * It prints what the screen shows once the search ends and taps the first listed server. The README's start command
 * runs it; the tests don't.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("searchaddress", System.getProperty("searchaddress", "10.44.44.255")).commit();
		Robolectric.buildActivity(FretsOnFirePlayer.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
		System.out.println(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		AlertDialog dialog = SearchTest.searchEnds();
		System.out.println(shadowOf(dialog).getTitle());
		if (dialog.getListView() == null) {
			System.out.println(shadowOf(dialog).getMessage());
			return;
		}
		for (CharSequence row : shadowOf(dialog).getItems())
			System.out.println("  " + row);
		shadowOf(dialog).clickOnItem(0);
		Thread.sleep(1000);
	}
}
