/*
 * Touch listener that calls onDrawableTouch only for an ACTION_DOWN landing on a TextView's right
 * compound drawable, with a 10-pixel margin around it. Every other touch returns false so the view
 * keeps handling it, and subclasses supply the reaction.
 */
package net.evledex.ultinavi.classes;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
	Drawable drawable;
	private int fuzz = 10;

	/**
	 * Index 2 of getCompoundDrawables is the right drawable; it is read once here, so if it is
	 * absent, onTouch always returns false.
	 */
	public RightDrawableOnTouchListener(TextView keyword) {
		Drawable[] drawables = keyword.getCompoundDrawables();
		if (drawables != null && drawables.length == 4)
			this.drawable = drawables[2];
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
			// touch coordinates are relative to the view
			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect bounds = drawable.getBounds();
			// Hit box spans the drawable's width left of the right padding edge and the padded
			// height, widened by fuzz; e.g. view width 300, paddingRight 20, drawable 40 wide
			// accepts x from 230 to 290.
			if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - fuzz)
					&& x <= (v.getWidth() - v.getPaddingRight() + fuzz)
					&& y >= (v.getPaddingTop() - fuzz)
					&& y <= (v.getHeight()
							- v.getPaddingBottom() + fuzz)) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}

	public abstract boolean onDrawableTouch(final MotionEvent event);

}
