/*
 * A TextView that, when useCustomRotation is true, draws its text itself, centred and rotated by
 * the angle from setAngle around the view's centre; otherwise it draws as a plain TextView.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AngledTextView extends TextView {
   private float mAngle = 0;
   public Boolean useCustomRotation = false;
   /**
    * Reused on every draw to hold the measured text bounds.
    */
   Rect lblBounds = new Rect();

   public AngledTextView(Context context)
   	{
   	   super(context);
   	}

	public AngledTextView(Context context, AttributeSet attrs) {
	   super(context, attrs);
	}

	public AngledTextView(Context context, AttributeSet attrs, int defStyle) {
	   super(context, attrs, defStyle);
	}

   @Override
   protected void onDraw(Canvas canvas)
   {
   	if (useCustomRotation) {
			canvas.save();
			
			Paint paint = getPaint();
			
			// The text must be a String; another CharSequence type, such as a Spanned, throws
			// ClassCastException here.
			String strText = (String)this.getText();
			paint.getTextBounds(strText, 0, strText.length(), lblBounds);
			
			int w = this.getWidth();
			int h = this.getHeight();
			
			int textWidth = lblBounds.right - lblBounds.left;
			int textHeight = lblBounds.bottom - lblBounds.top;
		
			canvas.rotate(mAngle, w / 2, h / 2);
			// Centres the text box: with w 200, text width 80, h 100 and text height 20, x is 60
			// and the baseline is 60.
			canvas.drawText((String) super.getText(), (w - textWidth) / 2.0f, (h + textHeight) / 2.0f, super.getPaint());
			
			// Undoes the rotation so that later drawing on the canvas is unaffected.
			canvas.restore();
			
   	} else {
   		super.onDraw(canvas);
   	}
   }

   public void setAngle(float angle) {      
      // Redraws only when the angle actually changes.
      if (angle != mAngle)
      {
         mAngle = angle;
         invalidate();
      }
   }

}
