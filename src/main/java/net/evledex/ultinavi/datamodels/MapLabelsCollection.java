/*
 * Keeps the live set of map labels and drives them each frame. Labels enter through add or
 * addFromLabelInfos. updateLocations projects each label through a 4x4 matrix to screen pixels,
 * sets its angle vector, advances its fade by elapsed time, decides hide or show, and removes
 * labels whose removal fade has ended; draw then blits them. The add, remove-start, recalculate,
 * update and draw methods share one lock object, so updating and drawing on different threads
 * don't interleave.
 */
package net.evledex.ultinavi.datamodels;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class MapLabelsCollection extends ArrayList<MapLabel> {
	
	/**
	 * Milliseconds for a full fade: a 16 ms frame moves alpha by 16 / 500 = 0.032.
	 */
	private final static float ALPHA_ANIMATION_DURATION = 500.0f;
	
	/**
	 * -1 means no frame yet, so the first updateLocations sees zero elapsed time and a fadeStep of
	 * 0.
	 */
	private long lastFrameTime = -1;
	private long currentFrameTime = 0;
	
	private Object mListSafeAccess = new Object(); 
	/**
	 * Removing inside the for-each would throw ConcurrentModificationException, so finished labels
	 * are gathered here and removed after the loop.
	 */
	private ArrayList<MapLabel> mDeleteList = new ArrayList<MapLabel>();
	
	public MapLabel add(String aText, float aWorldX, float aWorldY, float aLocationX, float aLocationY, float aAngle, int aRuleIdx, int aMinZoom, int aMaxZoom, int aType, int aRadiusScale, int aIsDayMode)
	{
		synchronized(mListSafeAccess) {
			MapLabel label = new MapLabel(aText, aWorldX, aWorldY, aLocationX, aLocationY, aAngle, aRuleIdx, aMinZoom, aMaxZoom, aType, aRadiusScale, aIsDayMode);
			add(label);
			return label;
		}
	}
	/**
	 * Reads the first aLabelInfosCount entries, so the count must not exceed the array length.
	 */
	public void addFromLabelInfos(DrawLabelInfo[] aLabelInfos, int aLabelInfosCount, int aIsDayMode)
		{
		synchronized(mListSafeAccess) {
			for(int labelIdx=0, n=aLabelInfosCount; labelIdx<n; ++labelIdx)
	    		{
				DrawLabelInfo labelInfo = aLabelInfos[labelIdx];
				MapLabel label = new MapLabel(labelInfo.text, (float)labelInfo.centerX, (float)labelInfo.centerY, (float)labelInfo.locationX, (float)labelInfo.locationY, (float)labelInfo.angle, labelInfo.ruleIdx, labelInfo.minZoom, labelInfo.maxZoom, labelInfo.type, labelInfo.scale, aIsDayMode);
	    		add(label);
	    		}
		}
		}
	
	/**
	 * Returns null instead of throwing for an index outside 0..size-1.
	 */
	public MapLabel itemAt(int index) {
		if (index < 0 || index >= size())
			return null;
		else
			return get(index);
	}
	
	public void initiateRemovalForAll() {
		synchronized(mListSafeAccess) {
			for (MapLabel label: this)
				label.initiateRemoval();
		}
	}
	
	public void recalculateWorldPosition() {
		synchronized(mListSafeAccess)
			{
			for (MapLabel label: this)
				label.recalculateWorldPosition();
			}
		}
	
	/**
	 * matrix holds 16 floats in column-major order, with element (row, column) at column*4+row;
	 * screen size is in pixels.
	 */
	public void updateLocations(float[] matrix, float screenWidth, float screenHeight, int rotationMode, float rotationRad, float screenRotationDeg, int screenZoomLevel)
		{
		// Combined Matrix x Position vector
		float[] vpos = new float[4];
		float[] vangle = new float[4];
		vpos[0] = 0;
		vpos[1] = 0;
		vpos[2] = 0;
		vpos[3] = 1;
		vangle[0] = 0;
		vangle[1] = 0;
		vangle[2] = 0;
		vangle[3] = 1;

		// Result vector
		float[] vclip = new float[4];
		vclip[0] = 0;
		vclip[1] = 0;
		vclip[2] = 0;
		vclip[3] = 0;
		float[] vclipAngle = new float[4];
		vclipAngle[0] = 0;
		vclipAngle[1] = 0;
		vclipAngle[2] = 0;
		vclipAngle[3] = 0;

		long now = SystemClock.elapsedRealtime();
		if(lastFrameTime < 0)
			lastFrameTime  = now;
		currentFrameTime = now - lastFrameTime;
		lastFrameTime = now;
		float fadeStep = ((float)(currentFrameTime))/ALPHA_ANIMATION_DURATION;

		// zoomScale grows by root two per level above 15: level 17 gives 2^1 = 2, and level 15 or
		// below is fixed at 0.707.
		double valpha = Math.sin(-screenRotationDeg * Math.PI / 180.0);
		double zoomScale;
		if (screenZoomLevel > 15)
			zoomScale = Math.pow(2.0, (screenZoomLevel - 15) / 2.0);
		else
			zoomScale = 0.707;
		
		synchronized(mListSafeAccess)
			{
			mDeleteList.clear();
			for (MapLabel label: this)
				{
				// Create position vector
				vpos[0] = label.worldPos.X;
				vpos[1] = label.worldPos.Y;
				vpos[2] = 0.0f;
				vpos[3] = 1.0f;
				
				// Create angle vector
				vangle[0] = label.worldPos.X + label.worldAngleVector.X;
				vangle[1] = label.worldPos.Y + label.worldAngleVector.Y;
				vangle[2] = 0.0f;
				vangle[3] = 1.0f;
				
				// Multiple position vector with display matrix
				vclip[0] = 0;
				vclip[1] = 0;
				vclip[2] = 0;
				vclip[3] = 0;
				vclipAngle[0] = 0;
				vclipAngle[1] = 0;
				vclipAngle[2] = 0;
				vclipAngle[3] = 0;
	
				for(int idx = 0; idx < 4; idx++)
					{
					for(int jdx = 0; jdx < 4; jdx++)
						{
						vclip[idx] += matrix[jdx*4+idx] * vpos[jdx];
						vclipAngle[idx] += matrix[jdx*4+idx] * vangle[jdx];
						}
					}
				
				// Calculate screen position
				float v0 = vclip[0] / vclip[3];
				float v1 = vclip[1] / vclip[3];
				float va0 = vclipAngle[0] / vclipAngle[3];
				float va1 = vclipAngle[1] / vclipAngle[3];
				
				// Maps NDC to pixels with Y flipped: v0 = 0 is the horizontal centre, and v1 = 1
				// is the top row.
				label.screenPos.X = (1.0f+v0) * screenWidth / 2.0f;
				label.screenPos.Y = (1.0f-v1) * screenHeight / 2.0f;
				// Projects a point one world unit along the label's angle, then takes its offset
				// from screenPos; Y is negated so atan2 in update works with Y up.
				label.screenAngleVector.X = ((1.0f+va0) * screenWidth / 2.0f) - label.screenPos.X;
				label.screenAngleVector.Y = -(((1.0f-va1) * screenHeight / 2.0f) - label.screenPos.Y);	// upside-down Y axis
				
				// Update updateNeedDisplay fade and rotation
				label.update(rotationMode, rotationRad, fadeStep);
				
				// Temporary
				if(label.mText.equals("\u0395\u03a0\u0391\u039d\u039f\u039c\u0397"))
					Log.i("TST", String.format("test: %d", 245+1));
				
				// Hide labels which are on polar opposite to zoom angle
				if (vclip[3] < 0)
				{
					// A negative w means the point lies behind the viewer. hide and show only take
					// effect on the fade at the next update call.
					label.hide();
				}
				else
					{
					if (v1 > 0)
						{
						// Only for labels in the upper half of the screen: the product grows with
						// tilt, zoom, depth and small radius scale, and the label hides above 2.
						double f = valpha * zoomScale * vclip[3] / matrix[15];
						f *= 3.0 - label.radiusScaleLog2;
						if (f > 2.0)
							{
							label.hide();
							}
						else
							{
							label.show();
							}
						}
					else
						{
						label.show();
						}
					}
				
	    		// Mark for removal
	    		if (label.readyToRemove)
    				mDeleteList.add(label);
				}
			
			// Remove marked labels
			for (MapLabel label : mDeleteList)
				remove(label);
			// Emptied again so the list holds no labels between frames.
			mDeleteList.clear();
		}
	}
	
	public void draw(Canvas aCanvas)
		{
		synchronized(mListSafeAccess) {
			for (MapLabel label: this)
				label.draw(aCanvas);
		}
	}
}
