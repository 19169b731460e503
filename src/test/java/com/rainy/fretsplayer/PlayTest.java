/*
 * Runs the player activity under Robolectric, already connected to itself over loopback, and
 * checks the datagrams it sends as short codes. A press sends "1" and a release "2", each followed
 * by a pad or key number, so pad 0 gives "10" and "20"; quit sends "3". The static fields of
 * FretsOnFirePlayer outlive each test, so setup resets them before the activity is built. Setup
 * also drains the connection's opening messages. received() reads from the Networker's own socket,
 * so messages come back in the order the app sent them.
 */
package com.rainy.fretsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Jobs 4-9 on the pads, connected on loopback: what the app sends to 127.0.0.1 lands on the Networker's own socket.
 * A server is already listed, so onCreate skips the search as it does when the activity is made again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	Context context = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Kept as a field so motion() sends readings from the same sensor the activity found at start.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Kept so a test can stop the activity and later restart it.
	 */
	ActivityController<FretsOnFirePlayer> controller;
	FretsOnFirePlayer app;

	@Before
	public void startConnected() throws Exception {
		// These fields are static and survive from one test to the next, so each is reset before
		// the activity is built.
		FretsOnFirePlayer.mServers.clear();
		FretsOnFirePlayer.mServers.add("127.0.0.1 (PC)");
		FretsOnFirePlayer.bEditMode = false;
		// totalX 0 and scale 1 start the pads from the default layout that pad() and the edit-mode
		// drag rely on.
		FretsOnFirePlayer.totalX = 0;
		FretsOnFirePlayer.scale = 1;
		FretsOnFirePlayer.networker = null;
		// Added before the activity is built, so it has an accelerometer to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		controller = Robolectric.buildActivity(FretsOnFirePlayer.class).setup();
		app = controller.get();
		// Connecting sends "41" then "61". Reading both here leaves each test's first received()
		// with its own message.
		app.connect("127.0.0.1");
		assertEquals("41", received());
		assertEquals("61", received());
	}

	@After
	public void release() {
		// Closes the socket each test's connection opened, so it is no longer bound when the next
		// test connects.
		FretsOnFirePlayer.networker.sock.close();
	}

	/** The next message that the app sent to 127.0.0.1. */
	static String received() throws IOException, InterruptedException {
		// Waits at most 100 × 20 ms = 2 s for the networker to be set.
		for (int i = 0; i < 100 && FretsOnFirePlayer.networker == null; i++)
			Thread.sleep(20);
		DatagramSocket sock = FretsOnFirePlayer.networker.sock;
		// With a 3000 ms timeout, receive throws SocketTimeoutException instead of hanging when
		// the app sends nothing.
		sock.setSoTimeout(3000);
		// A longer datagram is cut to 18 bytes. getLength then gives the bytes actually kept.
		byte[] message = new byte[18];
		DatagramPacket packet = new DatagramPacket(message, message.length);
		sock.receive(packet);
		return new String(message, 0, packet.getLength());
	}

	/** A touch event with a pointer at each x, all at y 10. */
	static void touch(int action, float... xs) {
		// Pointer ids run 0, 1, … in the order of xs, so each pointer's index and id match.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 10;
		}
		// The obtain call leaves meta state, buttons, device, edge flags, source and flags at 0,
		// and both precisions at 1. The event goes through the static view gv, as a real touch
		// would.
		FretsOnFirePlayer.gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static float pad(int i) {
		// Horizontal centre of pad i: a pad at mX 96 that is 96 wide gives 144.
		return FretsOnFirePlayer.frets[i].mX + FretsOnFirePlayer.frets[i].mWidth / 2f;
	}

	static int second(int action) {
		// Puts pointer index 1 into the action. ACTION_POINTER_INDEX_SHIFT is 8, so
		// ACTION_POINTER_DOWN (5) becomes 5 | 256 = 261, the second finger going down.
		return action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	void key(int action, int keyCode, int repeat) {
		// Down and event times are 0. repeat is the count a held key reports, 0 for its first
		// event.
		app.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
	}

	void motion(float... values) {
		// Delivers one reading to every listener registered on the accelerometer.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
	}

	@Test
	public void padsSendDownAndUpForEachFingerAndSlide() throws Exception {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The first finger on pad 0 sends "10" and runs the vibrator for 30 ms.
		touch(MotionEvent.ACTION_DOWN, pad(0));
		assertEquals("10", received());
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
		touch(second(MotionEvent.ACTION_POINTER_DOWN), pad(0), pad(1));
		assertEquals("11", received());
		// The second finger slides from pad 1 to pad 2, so pad 1 is released ("21") before pad 2
		// is pressed ("12"). The first finger stays on pad 0 and sends nothing.
		touch(MotionEvent.ACTION_MOVE, pad(0), pad(2));
		assertEquals("21", received());
		assertEquals("12", received());
		// Lifting pointer 1 releases the pad it ended on, 2, not the one it went down on.
		touch(second(MotionEvent.ACTION_POINTER_UP), pad(0), pad(2));
		assertEquals("22", received());
		touch(MotionEvent.ACTION_UP, pad(0));
		assertEquals("20", received());
		assertFalse(FretsOnFirePlayer.frets[0].isPressed);
	}

	@Test
	public void vibrationOffKeepsPadsStill() throws Exception {
		// This is set after the activity is built, yet the vibrator's recorded duration stays 0
		// when the pad is touched.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("vibration", false).commit();
		touch(MotionEvent.ACTION_DOWN, pad(1));
		assertEquals("11", received());
		assertEquals(0, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pressedPadsAreDrawnOpaque() throws Exception {
		touch(MotionEvent.ACTION_DOWN, pad(0));
		// NATIVE graphics makes the Canvas draw real pixels that getPixel can read. The pressed
		// pad is solid GREEN at y 100, while an idle pad has alpha 40.
		Bitmap screen = Bitmap.createBitmap(app.width, 200, Bitmap.Config.ARGB_8888);
		FretsOnFirePlayer.gv.draw(new Canvas(screen));
		assertEquals(Color.GREEN, screen.getPixel((int) pad(0), 100));
		assertEquals(40, Color.alpha(screen.getPixel((int) pad(1), 100)));
	}

	@Test
	public void keysSendFretsBackOnceAndTheCentreKey() throws Exception {
		// A tap on W acts as pad 1: "11" then "21".
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 0);
		assertEquals("11", received());
		assertEquals("21", received());
		// The down event with repeat count 1 sends nothing, so BACK held down gives one "15" and
		// its release one "25".
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("15", received());
		assertEquals("25", received());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals("17", received());
		assertEquals("27", received());
	}

	@Test
	public void aJumpOverTheThresholdPicksOutsideEditMode() throws Exception {
		// Gravity along z alone sends the pick "16".
		motion(0, 0, 9.8f);
		assertEquals("16", received());
		// Shifting x by 1 is too small to count as a jump, so nothing is sent.
		motion(1, 0, 9.8f);
		// In edit mode even a full swing of gravity from z to y sends nothing. The key's "17"
		// arriving next shows that neither of the last two readings sent a message.
		FretsOnFirePlayer.bEditMode = true;
		motion(0, 9.8f, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals("17", received());
	}

	@Test
	public void menuOpensOptionsTogglesEditModeHelpsAndQuits() throws Exception {
		// RoboMenu lets onCreateOptionsMenu inflate its four items without a real window.
		Menu menu = new RoboMenu(app);
		assertTrue(app.onCreateOptionsMenu(menu));
		assertEquals(4, menu.size());
		app.onOptionsItemSelected(menu.findItem(R.id.options));
		assertEquals(OptionsMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		MenuItem edit = menu.findItem(R.id.edit);
		// Each selection of the edit item toggles bEditMode and swaps the item's title.
		app.onOptionsItemSelected(edit);
		assertTrue(FretsOnFirePlayer.bEditMode);
		assertEquals("Quit from Edit Mode", edit.getTitle().toString());
		app.onOptionsItemSelected(edit);
		assertFalse(FretsOnFirePlayer.bEditMode);
		assertEquals("Edit Mode", edit.getTitle().toString());
		app.onOptionsItemSelected(menu.findItem(R.id.help));
		assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Quit sends "3", and the activity is finishing afterwards.
		app.onOptionsItemSelected(menu.findItem(R.id.quit));
		assertEquals("3", received());
		assertTrue(app.isFinishing());
	}

	@Test
	public void settingsResetThePadsAndSendAtOnce() throws Exception {
		FretsOnFirePlayer.totalX = 30;
		FretsOnFirePlayer.scale = 2;
		// Stopping the player puts the settings screen in front. totalX 30 and scale 2 make a
		// layout that was moved and zoomed.
		controller.pause().stop();
		OptionsMenu options = Robolectric.buildActivity(OptionsMenu.class).setup().get();
		assertEquals(4, options.getPreferenceScreen().getPreferenceCount());
		ListPreference difficulty = (ListPreference) options.findPreference("difficulty");
		difficulty.performClick(options.getPreferenceScreen());
		// A tap on "Hard"; the dialog's dismissal, which ListPreference posts to a window that Robolectric leaves unattached.
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Position and id 2 pick the third entry, whose value is "2".
		choices.getListView().performItemClick(null, 2, 2);
		choices.dismiss();
		// Runs what is queued for the main thread, so the choice is stored before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", difficulty.getValue());
		// Choosing a difficulty puts the layout back to no offset and scale 1.
		assertEquals(0, FretsOnFirePlayer.totalX, 0);
		assertEquals(1, FretsOnFirePlayer.scale, 0);
		((CheckBoxPreference) options.findPreference("picking")).performClick(options.getPreferenceScreen());
		// The picking checkbox sends "40" at once, while the player is still stopped.
		assertEquals("40", received());
		((CheckBoxPreference) options.findPreference("firstplayer")).performClick(options.getPreferenceScreen());
		// Toggling firstplayer sends "62".
		assertEquals("62", received());
		// After the restart, pad 1 starts at width/5 and is width/5 wide: on a 480 px screen both
		// are 96.
		controller.restart().resume();
		assertEquals(app.width / 5, FretsOnFirePlayer.frets[1].mX);
		assertEquals(app.width / 5, FretsOnFirePlayer.frets[1].mWidth);
	}

	@Test
	public void editModeDragsWithinTheScreenAndPinchesWithinBounds() throws Exception {
		FretsOnFirePlayer.bEditMode = true;
		// The width before the pinch, to compare the doubled width against.
		int width = FretsOnFirePlayer.frets[0].mWidth;
		// In edit mode, a one-finger drag from 100 to 130 moves pad 0 right by 30, to mX 30.
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 130);
		assertEquals(30, FretsOnFirePlayer.frets[0].mX);
		// A move that would carry the pad past the screen's right edge is ignored, so mX stays 30.
		touch(MotionEvent.ACTION_MOVE, 130 + app.width);
		assertEquals(30, FretsOnFirePlayer.frets[0].mX);
		// A second finger at 200 starts a pinch with the fingers 100 px apart. Spreading them to
		// 200 px doubles the pad's width.
		touch(second(MotionEvent.ACTION_POINTER_DOWN), 100, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		assertEquals(width * 2, FretsOnFirePlayer.frets[0].mWidth);
		// Stretching the gap to 1000 px and squeezing it to 10 px both go past the allowed size.
		// The width stays doubled, and mX stays unchanged.
		touch(MotionEvent.ACTION_MOVE, 100, 1100);
		touch(MotionEvent.ACTION_MOVE, 100, 110);
		assertEquals(width * 2, FretsOnFirePlayer.frets[0].mWidth);
		assertEquals(30, FretsOnFirePlayer.frets[0].mX);
	}
}
