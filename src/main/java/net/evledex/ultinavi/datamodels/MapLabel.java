/*
 * Turns one text label into a pre-rendered bitmap and animates it on screen. The constructor runs
 * formatLabel, initPaint, measureText and initBitmap in that order, because each step reads what
 * the previous one set: size and colours, then the paint, then the measured bounds, then a bitmap
 * sized from them. Each frame the owner writes screenPos and screenAngleVector and calls update,
 * which moves alpha, derives an upright screen angle and rebuilds the draw matrix; draw then blits
 * the bitmap. initiateRemoval, hide and show only steer the fade, and readyToRemove reports a
 * finished removal fade.
 */
package net.evledex.ultinavi.datamodels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class MapLabel {
	
	// Constants
	public static final int MIN_LABEL_FONT_SIZE = 9;
	public static final int MAX_LABEL_FONT_SIZE = 16;
	
	public static final double LOG2 = Math.log(2);
	
	public static final float SHADOW_RADIUS = 1.5f;
	public static final float SHADOW_OFFSET = 1.0f;
	
	public static final int colorDay_ForeBasic = 0xFF000000;
	public static final int colorDay_Background = 0xFFFFFFFF;
	public static final int colorDay_ForeCity = 0xFF404040;
	public static final int colorDay_ForeCapital = 0xFF3366CC;
	public static final int colorDay_ForeCountry = 0xFF338033;

	public static final int colorNight_ForeBasic = 0xFFAAAAAA;
	public static final int colorNight_Background = 0xFF000000;
	public static final int colorNight_ForeCity = 0xFF404040;
	public static final int colorNight_ForeCapital = 0xFF3366CC;
	public static final int colorNight_ForeCountry = 0xFF338033;
	
	// Text
	public String mText;
	private int mRuleIdx = 0;
	private int mMinZoom = 0;
	private int mMaxZoom = 0;
	private int mType = DrawLabelInfo.DrawTemplateType.DrawTemplateTypeUnknown.ordinal();
	private float mFontSize = 12;
	private Boolean mDayMode = true;
	private int mForeColor = colorDay_ForeBasic;
	private int mBackColor = colorDay_Background;
	
	// Positioning
	public float worldAngle = 0.0f;
	public float worldAngleRad = 0.0f;
	public float screenAngle = 0.0f;
	public float screenAngleRad = 0.0f;
	public final Point2D mapPos = new Point2D();		// Map coordinates of label
	/**
	 * worldPos is the point the owning collection projects to the screen; mapPos is only stored
	 * here.
	 */
	public final Point2D worldPos = new Point2D();		// World coordinates of label
	public final Point2D screenPos = new Point2D();		// Screen position
	public final Point2D worldAngleVector = new Point2D();
	/**
	 * Written by the owner each frame: the on-screen direction of the world angle, with Y pointing
	 * up.
	 */
	public final Point2D screenAngleVector = new Point2D();
	public final Size2D textSize = new Size2D();
	public final Size2D textSizeHalf = new Size2D();

	
	public int radiusScale;								// Label's scale radius
	/**
	 * Read by the owning collection's visibility test, which multiplies its factor by 3 minus this
	 * value.
	 */
	public double radiusScaleLog2;						// label's scale radius log2
	
	/**
	 * Stays false until the first update has built the matrix, so draw skips labels that have no
	 * screen position yet.
	 */
	public boolean hasValidPosition = false;
	
	private boolean isRemoving = false;
	/**
	 * Set by update once a label in removal has faded to zero alpha; the owner then drops it from
	 * its list.
	 */
	public boolean readyToRemove = false;
	private boolean isHidden = false;
	
	/**
	 * Starts at 0, so a new label fades in over successive update calls.
	 */
	public float alpha = 0.0f;
	
	// Draw
	private Matrix matrix;
	private Paint bmpPaint;
	private Bitmap bmp;
	private Paint mTextPaint; 	// Text Paintbrush
	
	// Circumvent weak DPI scaling down on certain devices
	private float mCombinedFontMagnification;
	private float mDensity;
	/**
	 * Scaled by display density in initPaint; the bitmap is padded by radius plus offset so the
	 * shadow is not clipped.
	 */
	private float mShadowRadius = MapLabel.SHADOW_RADIUS;
	private float mShadowOffset = MapLabel.SHADOW_OFFSET;
	
	// -----------------------------------------------------------------------------------------------------------------------------------------
	// Init
	
	public MapLabel(String text, float aWorldX, float aWorldY, float aLocationX, float aLocationY, float angle, int ruleIdx, int minZoom, int maxZoom, int type, int radiusScale, int isDayMode)
	{
		matrix = new Matrix();
		mText = text;
		mRuleIdx = ruleIdx;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mType = type;
		this.radiusScale = radiusScale;
		// log2(radiusScale) plus one: radiusScale 4 gives 3.0, and radiusScale 0 gives negative
		// infinity.
		this.radiusScaleLog2 = Math.log(radiusScale) / LOG2 + 1.0;
		mDayMode = isDayMode != 0;
		
		this.mapPos.X = aLocationX;
		this.mapPos.Y = aLocationY;
		this.worldPos.X = aWorldX;
		this.worldPos.Y = aWorldY;

		this.worldAngle = angle;
		// Degrees to radians, then a unit direction vector: 90 degrees gives (0, 1).
		this.worldAngleRad = (float)(this.worldAngle * Math.PI / 180.0);
		this.worldAngleVector.X = (float)Math.cos(this.worldAngleRad);
		this.worldAngleVector.Y = (float)Math.sin(this.worldAngleRad);
	    
    	mCombinedFontMagnification = sbNaviApplication.getCombinedFontMagnification();
    	mDensity = sbNaviApplication.resourcesDisplayMetrics().density;
	    
    	formatLabel();
    	initPaint();
    	measureText();
    	initBitmap();
	}
	
	/**
	 * Type 3 gives 18 minus half of minZoom (minZoom 10 gives 13); type 5 gives 18 minus minZoom
	 * (minZoom 10 gives 8, clamped to 9). Foreground colour follows the rule index and day mode.
	 */
	private void formatLabel() {
		
		double fontSize = 1;
		
		// Setup font size
		
		if (mType == 3)
			fontSize = 18 - (mMinZoom / 2.0);
		else if (mType == 5)
			fontSize = 22 - (mMinZoom / 1.0) - 4;
		
		// Any other type keeps the starting value of 1 and so always ends at the minimum of 9.
		if (fontSize < MIN_LABEL_FONT_SIZE) fontSize = MIN_LABEL_FONT_SIZE;
		if (fontSize > MAX_LABEL_FONT_SIZE) fontSize = MAX_LABEL_FONT_SIZE;
		
		mFontSize = (float)fontSize;
	
		
		// Setup color
		
	    if (mRuleIdx == 105) {
	    	if (mDayMode)
	    		mForeColor = colorDay_ForeCountry;
	    	else
	    		mForeColor = colorNight_ForeCountry;
	    } else if (mRuleIdx == 106) {
	    	if (mDayMode)
	    		mForeColor = colorDay_ForeCapital;
	    	else
	    		mForeColor = colorNight_ForeCapital;
	    } else if (mRuleIdx == 107) {
	    	if (mDayMode)
	    		mForeColor = colorDay_ForeCity;
	    	else
	    		mForeColor = colorNight_ForeCity;
	    } else {
	    	if (mDayMode)
	    		mForeColor = colorDay_ForeBasic;
	    	else
	    		mForeColor = colorNight_ForeBasic;
	    }

	    // The background colour is used only as the text shadow colour in initPaint.
	    if (mDayMode)
	    	mBackColor = colorDay_Background;
	    else
	    	mBackColor = colorNight_Background;
	}

	private void initPaint() {

	    mTextPaint = new Paint();
	    mTextPaint.setColor(mForeColor);
	    
	    Typeface font = Typeface.create("sans serif", Typeface.NORMAL);    
	    mTextPaint.setTypeface(font);
		
		// Square root of the average screen dimension in inches over 3.25. Sides of 2.6 and 5.2
		// inches average 3.9, giving 3.9 / 3.25 = 1.2 and a scale of about 1.095.
		double dpiScale = Math.sqrt( (sbNaviApplication.resourcesDisplayMetrics().widthPixels / sbNaviApplication.resourcesDisplayMetrics().xdpi + sbNaviApplication.resourcesDisplayMetrics().heightPixels / sbNaviApplication.resourcesDisplayMetrics().ydpi) / 2.0 / 3.25 );
		// Final pixel size is density times font magnification times dpiScale times the point size
		// from formatLabel.
		mTextPaint.setTextSize(mDensity * mCombinedFontMagnification * ((float)dpiScale) * mFontSize);
	    mTextPaint.setAntiAlias(true);
	    
	    mShadowRadius = SHADOW_RADIUS * mDensity;
	    mShadowOffset = SHADOW_OFFSET * mDensity;
	    mTextPaint.setShadowLayer(mShadowRadius, mShadowOffset, mShadowOffset, mBackColor);
	}
	
	private void measureText() {
		Rect textBounds = new Rect();
	    // These are the bounds of the actual glyphs, so textSize and textSizeHalf depend on the
	    // letters and not only on the font.
	    mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);
	    textSize.Width = (float)textBounds.width();
	    textSize.Height = (float)textBounds.height();
	    textSizeHalf.Width = textSize.Width / 2.0f;
	    textSizeHalf.Height = textSize.Height / 2.0f;
	}
	
	private void initBitmap() {
	    // Each side gets shadow radius plus offset added, then is rounded up to whole pixels.
	    bmp = Bitmap.createBitmap((int)Math.ceil(textSize.Width+mShadowRadius+mShadowOffset), (int)Math.ceil(textSize.Height+mShadowRadius+mShadowOffset), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmp);
	    // The baseline sits at the measured text height, so the glyphs start near the top-left of
	    // the bitmap.
	    c.drawText(mText, 0, textSize.Height, mTextPaint);
	    bmpPaint = new Paint();
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------------
	// Update

	public void initiateRemoval() {
		isRemoving = true;
	}
	
	/**
	 * fadeStep is the fraction of a full fade to apply in this call; the owner derives it from
	 * elapsed time.
	 */
	public void update(int rotationMode, float rotationRad, float fadeStep) {
		
		// Update alpha
		
		if (isRemoving || isHidden) {
			// Alpha is kept within 0..1. A removing label is flagged ready once the fade
			// reaches zero.
			if (alpha > 0.0f) {
				alpha -= fadeStep;
			}
			if (alpha <= 0.0f) {
				alpha = 0.0f;
				if (isRemoving)
					readyToRemove = true;
			}
		} else {
			if (alpha < 1.0f) {
				alpha += fadeStep;
			}
			if (alpha > 1.0f) {
				alpha = 1.0f;
			}
		}
		
		// Update rotation
		

		switch (rotationMode) {
		case 0: // NO_ROTATION
			screenAngleRad = -(float)(Math.atan2(this.screenAngleVector.Y, this.screenAngleVector.X));
			break;
		case 1: // ROTATION_3D
			screenAngleRad = -(float)(Math.atan2(this.screenAngleVector.Y, this.screenAngleVector.X));
			break;
		case 2: // ROTATION_2D
		default:
			screenAngleRad = 0;
			break;
		}

		// Folds the angle into plus or minus 90 degrees so text is never drawn upside down: 2.0
		// rad becomes 2.0 - pi, about -1.14.
		while(screenAngleRad > (Math.PI/2))
			screenAngleRad -= Math.PI;
		while(screenAngleRad < (-Math.PI/2))
			screenAngleRad += Math.PI;

		// Adjust the magnitude of the world angle rotation for skewing in 3D mode
		// - this makes the rotation gears mesh together.
		if (rotationMode == 1) // rotationMode == 3D
		{
			// In 3D mode the upright angle is scaled by rotationRad before conversion to degrees.
			screenAngleRad *= rotationRad;
		}

		// Degree: Real ( -0.5PI .. 0.5PI ) -> ( -90 .. 90 )
		screenAngle = (float)(screenAngleRad * 180.0 / Math.PI);
		
		// Rounds to the nearest 0..255 step: alpha 0.5 gives 128.
		bmpPaint.setAlpha((int)((alpha * 255) + 0.5));
		
		matrix.reset();
		// Translating by minus half the size centres the bitmap on screenPos; the rotation then
		// pivots about that same centre.
		matrix.postTranslate(screenPos.X-textSizeHalf.Width, screenPos.Y-textSizeHalf.Height);
		matrix.postRotate(screenAngle, screenPos.X, screenPos.Y);
		
		hasValidPosition = true;

	}

	public void draw(Canvas aCanvas)
		{
		if(hasValidPosition && alpha > 0.0f)
			aCanvas.drawBitmap(bmp, matrix, bmpPaint);
		}

	/**
	 * Looks only at alpha, not hasValidPosition, so it can be true before draw would actually
	 * paint.
	 */
	public boolean shouldDraw() {
		if (alpha > 0.0f)
			return true;
		else
			return false;
	}
	
    public void hide() {
    	isHidden = true;
    }
   
    public void show() {
    	isHidden = false; 
    }
    
    /**
     * Sets worldPos to (0, 0) whatever its earlier value; nothing else is read or changed.
     */
    public void recalculateWorldPosition()
		{
		float[] coords = new float[2];
		coords[0] = 0.0f;
		coords[1] = 0.0f;
		Point2D p = new Point2D();
		p.X = coords[0];
		p.Y = coords[1];
		worldPos.X = p.X;
		worldPos.Y = p.Y;
		}
}
