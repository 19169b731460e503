/*
 * A pad's on-screen rectangle in pixels, plus its pressed flag.
 */
package com.rainy.fretsplayer;

public class Fret {
	int mX, mY, mWidth, mHeight;
	boolean isPressed = false;
	
	public Fret(int x, int y, int width, int height){
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}
}
