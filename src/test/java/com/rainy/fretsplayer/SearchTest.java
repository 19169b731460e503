/*
 * Starts the player with no server listed and the search aimed at 127.0.0.1. A throwaway socket
 * then answers or ignores the probe, and the tests check the dialog the search ends with and the
 * connection made by tapping a server. The static server list and networker are cleared first,
 * since they outlive each test.
 */
package com.rainy.fretsplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 1-3: start, server search and connect, on loopback: the search setting points at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	Context context = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	FretsOnFirePlayer app;

	@Before
	public void start() {
		FretsOnFirePlayer.mServers.clear();
		FretsOnFirePlayer.networker = null;
		// With no server listed, onCreate searches. Setting the address before setup makes that
		// search probe loopback.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("searchaddress", "127.0.0.1").commit();
		// Added before setup; the connect test checks that the activity listens to this sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		app = Robolectric.buildActivity(FretsOnFirePlayer.class).setup().get();
	}

	@After
	public void release() {
		// The networker stays null in tests that never connect.
		if (FretsOnFirePlayer.networker != null)
			FretsOnFirePlayer.networker.sock.close();
	}

	/** Waits out the search's 2 s and returns the dialog that it ends with. */
	static AlertDialog searchEnds() throws InterruptedException {
		// 2300 ms gives the 2 s search some slack. Idling the main looper then runs what is queued
		// there, so the result dialog is shown.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A server on another port answers the probe as a PC's would. */
	static void answer(String name) throws Exception {
		// Port 0 takes any free port, so this socket never clashes with the app's own on 44444.
		try (DatagramSocket server = new DatagramSocket(0)) {
			byte[] message = ("51" + name).getBytes();
			server.send(new DatagramPacket(message, message.length, InetAddress.getByName("127.0.0.1"), 44444));
		}
	}

	@Test
	public void startSwitchesWifiOnShowsPadsAndSearches() throws Exception {
		assertTrue(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// The default layout has six pads, and pad 5 is a third of the screen wide.
		assertEquals(6, FretsOnFirePlayer.frets.length);
		assertEquals(app.width / 3, FretsOnFirePlayer.frets[5].mWidth);
		assertEquals("Searching for servers...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		searchEnds();
	}

	@Test
	public void noAnswerShowsHelpAndRetryListsTheAnswer() throws Exception {
		AlertDialog help = searchEnds();
		assertEquals("No servers found", shadowOf(help).getTitle().toString());
		// Retry starts a second search. The answer is sent only after idling, so it reaches that
		// new search rather than the finished one.
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answer("PC");
		AlertDialog found = searchEnds();
		assertEquals("Servers found", shadowOf(found).getTitle().toString());
		assertArrayEquals(new CharSequence[] {"127.0.0.1 (PC)"}, shadowOf(found).getItems());
	}

	@Test
	public void tappingAServerConnectsAndSendsTheSettings() throws Throwable {
		// With firstplayer off, the second message is "62" instead of the "61" that PlayTest sees.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstplayer", false).commit();
		answer("PC");
		shadowOf(searchEnds()).clickOnItem(0);
		assertEquals("41", PlayTest.received());
		assertEquals("62", PlayTest.received());
		// Connecting also registers the activity for accelerometer readings.
		assertTrue(shadowOf(sensors).hasListener(app, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		// close() shuts the networker's socket.
		FretsOnFirePlayer.networker.close();
		assertTrue(FretsOnFirePlayer.networker.sock.isClosed());
	}
}
