/*
 * Holds the labels currently shown and drives them through each frame. transferFromArray replaces
 * the set. updateLocations projects each world position and angle through a 4×4 view matrix into
 * pixels. updateInScreen then places and rotates every view. empty() detaches each view before
 * clearing, so labels leaving the list also leave the frame.
 */
package net.evledex.ultinavi.datamodels;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;

public class DrawLabelsCollection extends ArrayList<DrawLabel> {
	private static final long serialVersionUID = 8635038136404430226L;
	
	public void empty() {
		for (DrawLabel dl : this) {
			dl.removeFromFrame();
		}
		
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * Returns null, rather than throwing, for any index outside 0..count()-1.
	 */
	public DrawLabel itemAt(int index) {
		if ((index<0)||(index>=this.count())) {
			return null;
		}
		
		return this.get(index);
	}
	
	/**
	 * Replaces the contents with the first qty entries of the array, after detaching the old
	 * views. qty must not exceed the array length, and those entries must be non-null. Each new
	 * view gets an 800 ms opaque-to-transparent alpha animation.
	 */
	public void transferFromArray(DrawLabel array[], int qty) {
		this.empty();
		
		for (int i=0; i<qty; i++) {
			DrawLabel newLabel = array[i];
			
			this.add(newLabel);
			
			Animation animFadeOut = new AlphaAnimation(1, 0);
			animFadeOut.setStartOffset(0);
			animFadeOut.setDuration(800);
			
			AnimationSet animSet = new AnimationSet(true);
			animSet.addAnimation(animFadeOut);
			
			animSet.setAnimationListener(new FadeOutAnimationListener(newLabel));
			
			newLabel.mTextView.setAnimation(animFadeOut);
		}


		recalculateWorldPosition();
	}
	
	public void recalculateWorldPosition() {
		Object[] items = this.toArray();
		
		for (int i=0; i<items.length; i++) {
			DrawLabel dl = (DrawLabel)items[i];
			
			dl.recalculateWorldPosition();
		}
	}

	/**
	 * viewMatrix is column-major (element col*4+row) and maps world coordinates to clip space. A
	 * second point, one unit along the world angle, is projected too. The difference between the
	 * two screen points gives screenAngleVector.
	 */
	public void updateLocations(float [] viewMatrix,  float viewportSizeX, float viewportSizeY) {
		float [] matrixResult4 = new float [4];
		float [] matrixIn4 = new float [4];

		Object[] items = this.toArray();

		for (Object i : items) {
			final DrawLabel dl = (DrawLabel) i;

			matrixIn4[0] = dl.worldPos.X;
			matrixIn4[1] = dl.worldPos.Y;
			matrixIn4[2] = 0;
			matrixIn4[3] = 1;

			// Second point along the label angle, used for the screen angle.
			final float matrixIn2[] = {
					dl.worldPos.X + dl.worldAngleVector.X,
					dl.worldPos.Y + dl.worldAngleVector.Y,
					0,
					1 };

			final float matrixResult2[] = new float[4];

			// Init result
			matrixResult4[0] = 0;
			matrixResult4[1] = 0;
			matrixResult4[2] = 0;
			matrixResult4[3] = 0;
			
			matrixResult2[0] = 0;
			matrixResult2[1] = 0;
			matrixResult2[2] = 0;
			matrixResult2[3] = 0;

			// Calc
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 4; col++) {
					matrixResult4[row] += (viewMatrix[col * 4 + row] * matrixIn4[col]);
					matrixResult2[row] += (viewMatrix[col * 4 + row] * matrixIn2[col]);
				}
			}

			float px = matrixResult4[0];
			float py = matrixResult4[1];
			float pw = matrixResult4[3];
			// The perspective divide turns clip coordinates into normalised coordinates.
			px = (px / pw);
			py = (py / pw);

			float px2 = matrixResult2[0];
			float py2 = matrixResult2[1];
			float pw2 = matrixResult2[3];
			px2 = (px2 / pw2);
			py2 = (py2 / pw2);
			
			
			// Converts normalised coordinates to pixels with Y flipped. On a 1000×500 viewport,
			// (0, 0) lands at (500, 250) and (1, 1) lands at (1000, 0).
			dl.screenPos.X = (viewportSizeX * (px + 1)) / 2;
			dl.screenPos.Y = (viewportSizeY * (1 - py)) / 2;

			dl.screenAngleVector.X = ((viewportSizeX * (px2 + 1)) / 2) - dl.screenPos.X;
			// Negated so that the vector's Y points up, which the atan2 call in DrawLabel.update()
			// relies on.
			dl.screenAngleVector.Y = -(((viewportSizeY * (1 - py2)) / 2) - dl.screenPos.Y);
		}
	}
	
	/**
	 * Call this after updateLocations. Null entries are skipped.
	 */
	public void updateInScreen (
			int mRotationStyleReq, // 0 or 1 follow the label angle, any other value keeps it fixed
			float east_west_turn_factor // 1.0 normal, -1.0 mirror
			) {
		
		Object[] items = this.toArray();
		
		for (Object i : items) {
			DrawLabel dl = (DrawLabel)i;
			
			if (dl != null) {
				dl.update(mRotationStyleReq, east_west_turn_factor);
			}
		}
	}
	
	/**
	 * Calls removeFromFrame on its label when the animation it listens to ends.
	 */
	public class FadeOutAnimationListener implements Animation.AnimationListener {

		DrawLabel label;
        
        public FadeOutAnimationListener(DrawLabel aDrawLabel){
                label = aDrawLabel;
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
        	label.removeFromFrame();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
	}
	
}
