/*
 * Places an ImageView inside a RelativeLayout so that a chosen anchor point of the view sits at
 * screenPos, and turns the view with a rotate animation from the last shown angle to screenAngle.
 * Callers set screenPos, screenAngle and the two alignments, then call update(), which moves the
 * view through its layout margins and starts the animation. Separately, each layout pass posts a
 * runnable that reports the new bounds to delegate about 10 ms later, on the handler's thread.
 */
package net.evledex.ultinavi.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Date;

import net.evledex.ultinavi.datamodels.Point2D;

public class sbImageView extends ImageView {

	/**
	 * Chooses which edge or centre of the view lines up with screenPos; every constructor starts
	 * at Center and Middle.
	 */
	public enum HorizontalAlignment 	{Left, Center, Right};
	public enum VerticalAlignment		{Top,  Middle, Bottom}
	
	public HorizontalAlignment alignHorizontally;
	public VerticalAlignment alignVertically;
	
	public sbImageViewListener delegate;
	
	/**
	 * Angle in degrees that the last animation ended at, used as the start of the next one.
	 */
	public double prevScreenAngle;
	/**
	 * In degrees; update() rewrites it into the range -180 to 180.
	 */
	public double screenAngle;
	public double screenAngleRad;
	/**
	 * Anchor point in parent pixels; the reference is final, so callers change its X and Y rather
	 * than replace it.
	 */
	public final Point2D screenPos;

	private RotateAnimation animation;
	
	
	/**
	 * Bound to the looper of the thread that builds the view, so posted runnables run on that
	 * thread.
	 */
	private final Handler tickHandler = new Handler();
	
	/**
	 * Used only by update() to measure the time between two calls.
	 */
	private Date curTime = null;
	private Date prevTime = null;


	public sbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		alignHorizontally = HorizontalAlignment.Center;
		alignVertically   = VerticalAlignment.Middle;
		delegate = null;
		prevScreenAngle = 0.0;
		screenAngle = 0.0;
		screenAngleRad = 0.0;
		screenPos = new Point2D();
	}

	public sbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		alignHorizontally = HorizontalAlignment.Center;
		alignVertically   = VerticalAlignment.Middle;
		delegate = null;
		prevScreenAngle = 0.0;
		screenAngle = 0.0;
		screenAngleRad = 0.0;
		screenPos = new Point2D();
	}

	public sbImageView(Context context) {
		super(context);
		alignHorizontally = HorizontalAlignment.Center;
		alignVertically   = VerticalAlignment.Middle;
		delegate = null;
		prevScreenAngle = 0.0;
		screenAngle = 0.0;
		screenAngleRad = 0.0;
		screenPos = new Point2D();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}


	@Override
	protected void onDisplayHint(int hint) {
		super.onDisplayHint(hint);
	}

    /**
     * Captures one layout pass's arguments so that the deferred call sees the values of that pass.
     */
    public class MyRunnable implements Runnable {
    	boolean mChanged;
    	int mLeft, mTop, mRight, mBottom; 
        public MyRunnable(boolean fChanged, int nLeft, int nTop, int nRight, int nBottom) {
        	mChanged = fChanged;
        	mLeft = nLeft; 
        	mTop = nTop;
        	mRight = nRight;
        	mBottom = nBottom;
        }
        
        public void run() {
        	inThreadOnLayout(mChanged, mLeft, mTop, mRight, mBottom);
        }
    }

    /**
     * Does nothing while no delegate is set.
     */
    private void inThreadOnLayout(boolean fChanged, int nLeft, int nTop, int nRight, int nBottom) {
		if (delegate != null) delegate.onSbImageViewLayout(this, fChanged, nLeft, nTop, nRight, nBottom);	
	}

	private void performOnTickAfter(double seconds, boolean fChanged, int nLeft, int nTop, int nRight, int nBottom)
	{
		Handler handler = tickHandler;

        // Seconds become truncated milliseconds: 0.01 gives 10 ms.
        handler.postDelayed(new MyRunnable(fChanged, nLeft, nTop, nRight, nBottom), (long)(seconds * 1000));
	}

	@Override
	protected void onLayout(boolean fChanged, int nLeft, int nTop, int nRight, int nBottom) {
			super.onLayout(fChanged, nLeft, nTop, nRight, nBottom);

			// Every layout pass posts its own runnable and none is cancelled, so rapid layouts
			// produce one callback each.
			performOnTickAfter(0.01, fChanged, nLeft, nTop, nRight, nBottom);
	}

	public void update()
	{

    	 curTime = new Date();
    	 // With no earlier call, one second is assumed, so the first animation lasts 500 ms.
    	 double elapsedSeconds = 1;
    	 if (prevTime != null)
    	 {
    		 long diffMillis = curTime.getTime() - prevTime.getTime();
    		 elapsedSeconds = (double)diffMillis / 1000.0;
    	 }
    	 prevTime = curTime;

		 // Normalises through radians: 350° is about 6.109 rad, which is above π, so 2π is
		 // subtracted, giving about -0.175 rad, stored back as -10°.
		 screenAngleRad = screenAngle * Math.PI / 180.0;

		 while (screenAngleRad > Math.PI)     screenAngleRad -= 2 * Math.PI;
		 while (screenAngleRad < -Math.PI)    screenAngleRad += 2 * Math.PI;
		 screenAngle = screenAngleRad * 180 / Math.PI;
		 
		 double regY = 0;
		 // Offset from the view's left edge to its anchor: a width of 40 with Center gives 20.
		 switch (alignHorizontally)
		 {
		 case Left:
			 regY = 0;
			 break;
		 case Center:
			 regY = this.getWidth() / 2.0;
			 break;
		 case Right:
			 regY = this.getWidth();
			 break;
		 }
		 double regX = 0;
		 // Offset from the top edge: a height of 60 with Bottom gives 60.
		 switch (alignVertically)
		 {
		 case Top:
			 regX = 0;
			 break;
		 case Middle:
			 regX = this.getHeight() / 2.0;
			 break;
		 case Bottom:
			 regX = this.getHeight();
			 break;
		 }
		 
		 // With screenPos (100, 200) and the offsets 20 and 60 above, the margins become left 80
		 // and top 140; the casts truncate toward zero.
		 int l = (int)( screenPos.X - regY );
		 int x = (int)( screenPos.Y - regX );	
		 
		 // The parent must be a RelativeLayout; any other LayoutParams type throws
		 // ClassCastException here.
		 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.getLayoutParams();
		 lp.leftMargin = l;
		 lp.topMargin = x;
		 // this will request to draw the view in a new place
		 this.setLayoutParams(lp);

		 // Stops any running rotation so that the new one starts cleanly from prevScreenAngle.
		 this.clearAnimation();
		 
		 double startAngle = prevScreenAngle;
		 double endAngle   = screenAngle;
     	 // Half the width and the full height, relative to the view, put the pivot at the bottom
     	 // centre.
     	 float pivotX = (float)0.5;
    	 float pivotY = (float)1;
    	 
    	 int pivotXtype = RotateAnimation.RELATIVE_TO_SELF;
    	 int pivotYtype = RotateAnimation.RELATIVE_TO_SELF;
    	 
    	 animation = new RotateAnimation((float)startAngle, (float)endAngle, pivotXtype, pivotX, pivotYtype, pivotY);
    	 // Half the time since the previous call: calls 400 ms apart give 200 ms, so at a steady
    	 // pace the turn ends before the next update.
    	 animation.setDuration((long)(elapsedSeconds * 1000.0 / 2.0));
         animation.setFillBefore(true);
         // Keeps the view drawn at endAngle after the animation ends, since the view's own
         // rotation is never changed.
         animation.setFillAfter(true);       
    	 this.startAnimation(animation);
    	 // Stores the normalised angle, which becomes the next animation's start.
    	 prevScreenAngle = screenAngle;
    	 this.invalidate();

	}
	
}
