/*
 * Turns the screen into a six-lane controller that sends press and release messages to a PC
 * server. The touch listener tests pointer positions against the static frets array and sends down
 * or up codes through the shared networker. Keys Q, W, E, I, O and back send the same codes, and
 * sudden accelerometer changes send a down for index 6. At start, when mServers is empty,
 * showServerList runs a search for two seconds and then lists what it found; picking an entry
 * calls connect, which builds the networker and registers the sensor listener. Edit mode swaps
 * play input for dragging and pinching the row of lanes, which SetupFrets rebuilds and GameView
 * draws.
 */
package com.rainy.fretsplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FretsOnFirePlayer extends Activity implements SensorEventListener {
	SensorManager sensorManager = null;
	
	
	/**
	 * Lane rectangles rebuilt by SetupFrets and read by the touch hit tests and by GameView;
	 * indexes 0 to 4 match keys Q, W, E, I, O and index 5 the back key.
	 */
	static Fret[] frets = new Fret[6];
	/**
	 * Refilled on every touch event with the current pointer positions, with zeros for pointers
	 * that are absent.
	 */
	static PointF[] points = new PointF[6];

	
	static Handler handler = new Handler();
	
	static Networker networker;
	
	/**
	 * A message is one of these codes followed by a lane index, for example "1" + "3" = "13" when
	 * lane 3 goes down; MESSAGE_CLOSING is sent on its own when quitting.
	 */
	static String MESSAGE_DOWN = "1";
	static String MESSAGE_UP = "2";
	static String MESSAGE_CLOSING = "3";
	static String MESSAGE_PICKING = "4";
	static String MESSAGE_SERVERRESPONSE = "5";
	static String MESSAGE_FIRSTPLAYER = "6";
	
	
	/**
	 * Read after the search ends; an empty list brings up the no-servers alert, and each entry's
	 * text before the first space is the address passed to connect.
	 */
	static ArrayList<String> mServers = new ArrayList<String>();
	static boolean bEditMode = false;
	/**
	 * Horizontal offset of the lane row, built up by edit-mode drags; SetupFrets falls back to it
	 * whenever it is given a start of 0.
	 */
	static float totalX = 0;

	static final int TOUCH_NORMAL = 0;
	static final int TOUCH_DRAG = 1;
	static final int TOUCH_PINCH = 2;
	/**
	 * Used only in edit mode: DRAG after the first finger goes down, PINCH once a second finger
	 * joins, DRAG again when one lifts, NORMAL after the last one lifts.
	 */
	static int mTouchMode = TOUCH_NORMAL;
	
	/**
	 * oldDist is the finger spacing at the last applied pinch step, and scale is the factor
	 * applied to the base lane width.
	 */
	static double oldDist = 0;
	static double scale = 1;
	
	Timer timer = new Timer();
	

	float mLastX, mLastY, mLastZ;
	/**
	 * Change on any one accelerometer axis between two events above which a shake message is sent.
	 */
	float mThreshold = 3.8f;

	AlertDialog noServersAlert;
	AlertDialog helpAlert;

	String mRemote = "192.168.1.103";
	 static SharedPreferences settings;
	 
	 static Vibrator vib;
	 
	 static GameView gv;
	 int width;
	 int height;
	
	/**
	 * settings must be loaded and gv created before SetupFrets runs, because it reads the
	 * difficulty preference and invalidates the view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		WifiManager wifi = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on before any server search begins.
        wifi.setWifiEnabled(true);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		width = display.getWidth();
		height = display.getHeight();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("No servers found");
	    builder.setMessage("1. Connect to your local WiFi network with your device and your PC.\n2. You have to download the server app for your Windows PC: " +
	    		"http://controller-server.example\n\nIf you're already running the server on your PC, maybe your firewall is blocking the app. Please check firewall settings.")
	    		   .setCancelable(false)
	    		   .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	    		        public void onClick(final DialogInterface dialog, final int id) {
	    		        	showServerList();
	    		        }
	    		   })
	    		   .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
	    		       public void onClick(final DialogInterface dialog, final int id) {
					    	   dialog.dismiss();
				    	   
				    	   // Kills the whole process instead of only finishing the activity.
				    	   int pid = android.os.Process.myPid();
			                android.os.Process.killProcess(pid);
	    		        }
	    		   });
	    noServersAlert = builder.create();
	    
	    // Help gets a builder of its own, so it keeps none of the first dialog's buttons.
	    builder = new AlertDialog.Builder(this);
	    builder.setTitle("Help");
	    builder.setMessage("Developer: Example Developer\n" +
	    		"E-mail: developer@mail.example\n\nIf you have troubles playing the game, maybe you want to create an Ad-Hoc local WiFi network between your phone and PC, because it is much faster than a normal WiFi router network.\n\n" +
	    		"In addition, you have to configure the Guitar Hero / FoF keyboard settings as shown in the server app.")
	    		   .setCancelable(false)
	    		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		        public void onClick(final DialogInterface dialog, final int id) {
					    	   dialog.dismiss();					    	   
	    		        }
	    		   });
	    helpAlert = builder.create();
	    
	    LinearLayout mv = new LinearLayout(this);
		mv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mv.setOrientation(LinearLayout.VERTICAL);

	    gv = new GameView(this, width, height);
	    mv.addView(gv);
	    setContentView(mv);
		// Passing 0 for both arguments makes SetupFrets derive the width from difficulty and scale
		// and start the row at totalX.
		SetupFrets(0,0);
		
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		gv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				for (int i=0;i<6;i++){
					if (i < event.getPointerCount())
						points[i] = new PointF (event.getX(i),event.getY(i));
					else
						points[i] = new PointF (0,0);
				}
						
				// Masking strips the pointer index bits from the action, so secondary finger down
				// and up events match their cases whichever finger caused them.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:			
					if(bEditMode){
							mTouchMode = TOUCH_DRAG;
							mDownX = event.getX();
					}else{
						// Only the first lane containing the point is pressed; the left edge is
						// exclusive, while the top and bottom are inclusive. The phone vibrates
						// for 30 ms unless the "vibration" preference is false, and it defaults to
						// true.
						for (int i=0;i<6;i++){	
							if(event.getX(0) > frets[i].mX && event.getX(0) < frets[i].mX + frets[i].mWidth && event.getY(0) >= frets[i].mY && event.getY(0) <= frets[i].mY + frets[i].mHeight){
								networker.SendMessage(MESSAGE_DOWN + Integer.toString(i));
								frets[i].isPressed = true;
								if(settings.getBoolean("vibration",true))
									vib.vibrate(30);
								break;
						}		
					}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:			
					if(bEditMode){
						mTouchMode = TOUCH_PINCH;

						// The pinch baseline is the distance between the first two pointers.
						oldDist = Math.sqrt((event.getX(1) - event.getX(0)) * (event.getX(1) - event.getX(0))+ (event.getY(1) - event.getY(0)) * (event.getY(1) - event.getY(0))); 
					}else{
					// Shifting the action gives the index of the pointer that changed, which is
					// then used for getX and getY.
					int pointerId = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					for (int i=0;i<6;i++){
						if(event.getX(pointerId) > frets[i].mX && event.getX(pointerId) < frets[i].mX + frets[i].mWidth && event.getY(pointerId) >= frets[i].mY && event.getY(pointerId) <= frets[i].mY + frets[i].mHeight){
							networker.SendMessage(MESSAGE_DOWN + Integer.toString(i));
							frets[i].isPressed = true;
							if(settings.getBoolean("vibration",true))
								vib.vibrate(30);
							break;
					}	
			}
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					if(bEditMode){
						mTouchMode = TOUCH_DRAG;
					}else{
					int pointerId = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					for (int i=0;i<6;i++){
						if(event.getX(pointerId) > frets[i].mX && event.getX(pointerId) < frets[i].mX + frets[i].mWidth && event.getY(pointerId) >= frets[i].mY && event.getY(pointerId) <= frets[i].mY + frets[i].mHeight){
							networker.SendMessage(MESSAGE_UP + Integer.toString(i));
							frets[i].isPressed = false;
							break;
					}}
					}			
					break;
				case MotionEvent.ACTION_UP:
					if(bEditMode){
						mTouchMode = TOUCH_NORMAL;
					}else{
						for (int i=0;i<6;i++){
					if(event.getX(0) > frets[i].mX && event.getX(0) < frets[i].mX + frets[i].mWidth && event.getY(0) >= frets[i].mY && event.getY(0) <= frets[i].mY + frets[i].mHeight){
						networker.SendMessage(MESSAGE_UP + Integer.toString(i));
						frets[i].isPressed = false;
						break;
					}}
					}	
					break;
				case MotionEvent.ACTION_MOVE:
					if(bEditMode){

						if(mTouchMode == TOUCH_PINCH){
							double distance = Math.sqrt((event.getX(1) - event.getX(0)) * (event.getX(1) - event.getX(0))
									 + (event.getY(1) - event.getY(0)) * (event.getY(1) - event.getY(0))); 
							// A step that would take scale below 0.4 or above 5.5 is ignored; for
							// example, with scale 5 and a distance ratio of 1.2 the result would
							// be 6, so nothing changes.
							if(scale * (distance/oldDist) < 0.4 || scale * (distance/oldDist) > 5.5)
								break;
							
							// Moves under 5 pixels are skipped without updating oldDist, so small
							// movements build up until the spacing has changed by 5 pixels.
							if(Math.abs(distance-oldDist) < 5)
								break;
							
							scale *= (distance/oldDist);
							
							int difficulty = Integer.valueOf(settings.getString("difficulty", "0"));
							// Difficulty 0 gives width/3, 1 gives width/4 and any other value
							// width/5; with width 480, difficulty 1 and scale 1.5 the lanes come
							// out 120 * 1.5 = 180 wide.
							int fretwidth = width / (difficulty == 0 ? 3 : (difficulty == 1 ? 4 : 5));
							SetupFrets(0,(int)(fretwidth*scale));
							oldDist = distance;
						}
				        if(mTouchMode == TOUCH_DRAG){
				        	float currentX = event.getX();
				                float dx = currentX - mDownX;
				                // keep the frets from being dragged off screen
				                if(!(frets[4].mX + dx < 0) && !(frets[0].mX + dx > width)){
				                	totalX += dx;
				                	mDownX = currentX;
				                	
				                	SetupFrets(totalX,0);
				                }
				        }
					}else{
				    	
					// In play mode every lane's pressed state is recomputed from all current
					// pointers, and a message goes out only where it changed. A finger sliding
					// from one lane to the next therefore yields an up for the lane it left and a
					// down for the lane it entered.
					for (int i=0;i<6;i++){
						boolean found = false;
						for(int j = 0; j < event.getPointerCount(); j++) {
							if(event.getX(j) > frets[i].mX && event.getX(j) < frets[i].mX + frets[i].mWidth && event.getY(j) >= frets[i].mY && event.getY(j) <= frets[i].mY + frets[i].mHeight){
								found = true;
								break;
							}
						}
						if(frets[i].isPressed != found){
							networker.SendMessage((found ? MESSAGE_DOWN : MESSAGE_UP) + Integer.toString(i));
							frets[i].isPressed = found;
						}
					}
					}
					break;
				}
				// Every touch event triggers a redraw, so the pressed highlights follow the
				// fingers.
				gv.invalidate();

				// Returning true consumes the event, so the rest of the gesture keeps coming to
				// this listener.
				return true;
			}
		});

		// mServers is static and can already hold entries when the activity is created again in
		// the same process; in that case no search runs, and only the accelerometer is registered.
		if (mServers.size() == 0){
			showServerList();
		}else
		{
			sensorManager.registerListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}		
	}
	
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Of these keys, only back and DPAD center return true; the lane keys send their
	        // message and still return false. Back sends its down only while lane 5 is not already
	        // pressed, so key repeat does not send it again, and DPAD center sends index 7, which
	        // has no lane.
	        boolean handled = true;
			if (keyCode == KeyEvent.KEYCODE_Q){ // Green
				networker.SendMessage(MESSAGE_DOWN + "0");
				frets[0].isPressed = true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_W){ // Red
				networker.SendMessage(MESSAGE_DOWN + "1");
				frets[1].isPressed = true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_E){ // Yellow
				networker.SendMessage(MESSAGE_DOWN + "2");
				frets[2].isPressed = true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_I){ // Blue
				networker.SendMessage(MESSAGE_DOWN + "3");
				frets[3].isPressed = true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_O){ // Orange
				networker.SendMessage(MESSAGE_DOWN + "4");
				frets[4].isPressed = true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_BACK){
				if(!frets[5].isPressed){
					networker.SendMessage(MESSAGE_DOWN + "5");
					frets[5].isPressed = true;
				}
			}else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
				networker.SendMessage(MESSAGE_DOWN + "7");
				}else
	            	handled = false;
	        return handled;    
	    }
	   
	   @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
	        // Mirrors onKeyDown; back sends its up only if its down was sent.
	        boolean handled = true;
			if (keyCode == KeyEvent.KEYCODE_Q){ // Green
				networker.SendMessage(MESSAGE_UP + "0");
				frets[0].isPressed = false;
			}
			
			if (keyCode == KeyEvent.KEYCODE_W){ // Red
				networker.SendMessage(MESSAGE_UP + "1");
				frets[1].isPressed = false;
			}
			
			if (keyCode == KeyEvent.KEYCODE_E){ // Yellow
				networker.SendMessage(MESSAGE_UP + "2");
				frets[2].isPressed = false;
			}
			
			if (keyCode == KeyEvent.KEYCODE_I){ // Blue
				networker.SendMessage(MESSAGE_UP + "3");
				frets[3].isPressed = false;
			}
			
			if (keyCode == KeyEvent.KEYCODE_O){ // Orange
				networker.SendMessage(MESSAGE_UP + "4");
				frets[4].isPressed = false;
			}
			
			if (keyCode == KeyEvent.KEYCODE_BACK){
				if(frets[5].isPressed){
					networker.SendMessage(MESSAGE_UP + "5");
					frets[5].isPressed = false;
				}
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
				networker.SendMessage(MESSAGE_UP + "7");
			}else
	            	handled = false;
	        return handled;    
	    }
	

	public static void ReceiveMessage(String message) {
	}
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	getMenuInflater().inflate(R.menu.menu, menu);
	    	return true;
	    } 
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            case  R.id.options:
	            	Intent i = new Intent(this, OptionsMenu.class);
	            	startActivity(i);
	                return true;
	            case R.id.quit:
	            	// The closing message goes out before the activity finishes and the process is
	            	// killed.
	            	networker.SendMessage(MESSAGE_CLOSING);
	            	finish();
	            	int pid = android.os.Process.myPid();
	                android.os.Process.killProcess(pid);
	                return true;
	            case R.id.edit:
	            	// Toggling changes only the flag and the menu title; the lanes keep their
	            	// current position and size.
	            	bEditMode = !bEditMode;
	            	if(bEditMode)
	            		item.setTitle("Quit from Edit Mode");
	            	else
	            		item.setTitle("Edit Mode");
	            	
	            	gv.invalidate();
	            	return true;
	            case R.id.help:
	            	helpAlert.show();
	            	return true;
	            default:
	                return false;
	        }
	    }
	
	
	/**
	 * Runs on a new thread: if building the Networker throws, the no-servers alert is posted to
	 * the UI thread through handler. The accelerometer is registered only after construction
	 * succeeds, and the networker then runs on a thread of its own.
	 */
	public void connect(final String IP){
		
		Thread thread1 = new Thread(new Runnable() {
			public void run() {
				try{
					networker = new Networker(false,IP,FretsOnFirePlayer.this);
					sensorManager.registerListener(FretsOnFirePlayer.this, sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_GAME);
					Thread thread = new Thread(networker);
					thread.start();
				}catch(Exception ex){
					handler.post(new Runnable() {
						public void run() {
							noServersAlert.show();
						}
					});
				}
			}
		});
		thread1.start();
	}
	
	/**
	 * A fretwidth of 0 means the width is derived from difficulty and scale, and a startx of 0
	 * means totalX is used. Lanes sit side by side from startx at full height; with width 480,
	 * difficulty "0", scale 1 and totalX 0 each lane is 160 wide, at x 0, 160, up to 800, so lanes
	 * 3 to 5 lie past the screen edge.
	 */
	public void SetupFrets(float startx, int fretwidth){
		
		if(fretwidth == 0)
			fretwidth = (int)((width / (settings.getString("difficulty", "0").equals("0") ? 3 : (settings.getString("difficulty", "0").equals("1") ? 4 : 5)))*scale);
		if(startx == 0)
			startx = totalX;
		for (int i=0;i<=5;i++){
			frets[i] = new Fret((int)(fretwidth * i + startx) ,0, fretwidth, height);
			points[i] = new PointF (0,0);
		}
		// postInvalidate is used because this method can be reached from paths other than the UI
		// thread's drawing cycle.
		gv.postInvalidate();
	}
	
	/**
	 * The progress dialog cannot be cancelled; the searcher runs on its own thread and is closed
	 * 2000 ms later on the UI thread, and mServers is only read after that.
	 */
	public void showServerList(){ // searches for servers and shows them
		
		final ProgressDialog progdialog = ProgressDialog.show(this, "", 
                "Searching for servers...", true);
		progdialog.setCancelable(false);
		
		try {
			final ServerSearcher searcher = new ServerSearcher(this);
			Thread thread = new Thread(searcher);
			thread.start();
			
			timer.schedule(new TimerTask() {
				  public void run() {
					  runOnUiThread(new Runnable() {
						  public void run() {
						  // Any exception while closing the searcher or showing the results is
						  // caught and dropped, and the progress dialog may then stay up.
						  try{
							  searcher.close();
							  progdialog.dismiss();
							  
							  if(mServers.size() == 0){
								
								  noServersAlert.show();
							  }else{
								  AlertDialog.Builder builder = new AlertDialog.Builder(FretsOnFirePlayer.this);
								  builder.setCancelable(false);
								  builder.setTitle("Servers found");
								  // Row indexes match mServers, because the rows are built from it
								  // in order.
								  builder.setItems(mServers.toArray(new CharSequence[mServers.size()]), new DialogInterface.OnClickListener() {
								      public void onClick(DialogInterface dialog, int item) {
								    	  // The tapped row index maps straight into mServers,
								    	  // because the list items were built from it in the same
								    	  // order. The row is "<address> (<name>)": connect to the address.
								    	  connect(mServers.get(item).split(" ")[0]);
								      }
								  });
								  builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					    		       public void onClick(final DialogInterface dialog, final int id) {
													    	   dialog.dismiss();
													    	   FretsOnFirePlayer.this.finish();
												    	   int pid = android.os.Process.myPid();
											                android.os.Process.killProcess(pid);
					    		        }
					    		   });
								  AlertDialog alert = builder.create();
								  alert.show();
						  }
					      } catch (Exception e)
					      {
					      
					      }
				      }}); 
				  }
				}, 2000);
	
		} catch (Exception e) {
			// Reached when creating or starting the searcher throws, so the user gets the same
			// alert as an empty search.
			progdialog.dismiss();
			noServersAlert.show();
		}
    }
	
	@Override public void onStop()
	
	{

	super.onStop();

	// Accelerometer events stop while the activity is not visible.
	sensorManager.unregisterListener(this);

	}
	
	@Override public void onRestart()
	{
	super.onRestart();
	// On return, for example from the options screen, the listener is registered again and the
	// lanes are rebuilt so they pick up the current difficulty setting.
	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	
	SetupFrets(0,0);
	gv.invalidate();
	}

	/**
	 * Each axis is compared with the previous reading; for example, x going from 0.5 to 5.0 is a
	 * change of 4.5, which is above 3.8, so "16" is sent. No matching up message is sent for index
	 * 6, and exceptions, including calls made before networker is assigned, are dropped.
	 */
	public void onSensorChanged(SensorEvent event) {
		try{
			
		if (event == null || bEditMode){
			
		}
		else{
			double deltaX = Math.abs(mLastX - event.values[0]);
			double deltaY = Math.abs(mLastY - event.values[1]);
			double deltaZ = Math.abs(mLastZ - event.values[2]);

			mLastX = event.values[0];
			mLastY = event.values[1];
			mLastZ = event.values[2];

			if (deltaX > mThreshold || deltaY > mThreshold || deltaZ > mThreshold) {
				networker.SendMessage(MESSAGE_DOWN + "6");
			}
		}
		}catch(Exception e){
		}
	}

	/**
	 * x position of the last applied drag step in edit mode.
	 */
	float mDownX = 0;
	
	boolean ready = false;
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	}
