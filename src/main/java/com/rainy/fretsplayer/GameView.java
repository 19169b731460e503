/*
 * Draws the six lanes from FretsOnFirePlayer's static frets array, in solid color when a lane is
 * pressed and faint otherwise, and adds an "Edit Mode" label while edit mode is on. It keeps no
 * lane state of its own, so the array must be filled before the first draw.
 */
package com.rainy.fretsplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GameView extends View{
    private final Paint mPaint;
    public GameView(Context context, int width, int height) 
    {
        super(context);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.RED);
        mPaint.setTextSize(30);
        mPaint.setTextAlign(Paint.Align.CENTER);
        this.width = width;
        this.height = height;
    }
    
    int width;
	int height;
	
	/**
	 * Colors follow lane index, so index 4 gets the orange value and index 5 white.
	 */
	private final int[] colors = new int[] { Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE, 0xffff8040, Color.WHITE};
	
    @Override protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);

        mPaint.setStrokeWidth(2);
        // Key Paint
        for (int i=0;i<6;i++){
        	if(FretsOnFirePlayer.bEditMode){
        		mPaint.setColor(Color.GRAY);
        		canvas.drawText("Edit Mode", width / 2 - 10, 50, mPaint);
        	}
	    	mPaint.setStyle(Paint.Style.FILL);  
	    	mPaint.setColor(colors[i]);
	    	// Alpha is set after setColor, because setColor replaces the alpha with the color's
	    	// own value; 255 is opaque and 40 is faint.
	    	if(FretsOnFirePlayer.frets[i].isPressed){
	    		mPaint.setAlpha(255);
	    	}else{
	    		mPaint.setAlpha(40);
	    	}
	    	// Starting one pixel right of mX leaves a thin gap between neighbouring lanes.
	    	canvas.drawRect(FretsOnFirePlayer.frets[i].mX+1, FretsOnFirePlayer.frets[i].mY, FretsOnFirePlayer.frets[i].mX + FretsOnFirePlayer.frets[i].mWidth, FretsOnFirePlayer.frets[i].mY + FretsOnFirePlayer.frets[i].mHeight, mPaint);
        }
        
	}
    }
