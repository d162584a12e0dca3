/*
 * A transparent, focusable layout that passes its drawing and every touch to the attached
 * VolumeAceFree activity. attach must run before the first draw or touch, because both use the
 * activity field.
 */
package it.brivivik.volumeacefree;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class VAView extends RelativeLayout {   


   private VolumeAceFree activity;
   
   public VAView(Context context, AttributeSet attrs) {
      super(context,attrs);
      init();
   }
   
   public void init() {
     setFocusable(true);
     setBackgroundColor(0x00000000);
   }
   
   public void attach(VolumeAceFree act, int minHeight) {
	   activity = act;
       setMinimumHeight(minHeight);
   }
      
   @Override
   public void onDraw(Canvas canvas) {
      activity.drawBars(canvas);
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent me) { 
    // intercept touch event and forward to its parent activity
	   activity.handleTouch((int)me.getX(), (int)me.getY(), me.getAction());
      	// Returning true keeps the rest of each gesture coming to this view.
      	return true;
   }
   
}
