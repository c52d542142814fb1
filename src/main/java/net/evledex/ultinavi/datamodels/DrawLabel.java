/*
 * Builds one map label as an AngledTextView inside a frame layout and positions it on screen each
 * frame. The constructor sets the size and colour, measures the view while it is invisible and
 * adds it to the frame. DrawLabelsCollection.updateLocations then fills screenPos and
 * screenAngleVector from the view matrix, and update() places and rotates the view from them.
 * removeFromFrame detaches the view again.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


public class DrawLabel {
	
	/**
	 * These bounds clamp the raw font size in formatLabel, before magnification and density
	 * correction are applied.
	 */
	public static final int MIN_LABEL_FONT_SIZE = 9;
	public static final int MAX_LABEL_FONT_SIZE = 16;
	
	/**
	 * formatLabel picks the day or night colour by rule index. Only the basic colour differs
	 * between the two modes.
	 */
	public static final int colorDay_ForeCountry = 0xFF338033;
	public static final int colorDay_ForeCapital = 0xFF3366CC;
	public static final int colorDay_ForeCity     = 0xFF404040;
	public static final int colorDay_ForeBasic   = 0xFF000000;
	
	public static final int colorNight_ForeCountry = 0xFF338033;
	public static final int colorNight_ForeCapital = 0xFF3366CC;
	public static final int colorNight_ForeCity     = 0xFF404040;
	public static final int colorNight_ForeBasic   = 0xFFAAAAAA;

	
	private Context mContext = null;
	private FrameLayout mFrameLabels = null;
	public AngledTextView mTextView = null;
	
	private String mText;
	private int mRuleIdx = 0;
	private int mMinZoom = 0;
	private int mMaxZoom = 0;
	private int mType = DrawLabelInfo.DrawTemplateType.DrawTemplateTypeUnknown.ordinal(); //DRAW_TEMPLATE_TYPE
	private double mFontSize = 12;
	private Boolean mDayMode = true;
	private int mForeColor = Color.BLACK; //Forecolor
	
	public float worldAngle = 0.0f;
	public float worldAngleRad = 0.0f;
	
	public float screenAngle = 0.0f;
	public float screenAngleRad = 0.0f;
	
	final public Point2D mapPos = new Point2D();
	final public Point2D worldPos = new Point2D();
	final public Point2D screenPos = new Point2D();
	/**
	 * worldAngleVector is the unit vector of the world angle. screenAngleVector is that same
	 * direction after projection, in pixels, with Y pointing up.
	 */
	final public Point2D worldAngleVector = new Point2D();
	final public Point2D screenAngleVector = new Point2D();
	/**
	 * The view's measured size in pixels. It is set once in the constructor and used to centre the
	 * label on screenPos.
	 */
	final public Size2D textSize = new Size2D();

	
	/**
	 * Derives mFontSize and mForeColor from the type, minimum zoom, rule index and day mode. Type
	 * 3 at min zoom 10 gives 18-5=13. Type 5 at min zoom 10 gives 22-10-4=8, which is clamped up
	 * to 9. Any other type keeps 1, which is also clamped to 9.
	 */
	private void formatLabel() {
		  // Comprobamos tipo recibido
		  //      Codificación del type (3 ó 5) y aplicación de tamaño y color
		  double fontSize = 1;
		  switch (mType)
		  {
			  case 3:
			  // Capitales
				  fontSize = 18 - (double)mMinZoom / 2;
				  break;
			  case 5:
			  // Municipios, barrios, etc.
				  fontSize = 22 - (double)mMinZoom / 1;
				  fontSize -= 4;
			  default:
			  // No hacer nada.
				  break;
		  }

		  // At density 3.0 the correction is 1+(3-1)/2=2, which halves the size. This partly
		  // offsets the density scaling that sp units apply.
		  float correction = (sbNaviApplication.resources().getDisplayMetrics().density-1.0f)/2; // dampen function
		  correction += 1.0f;
		  
		  double correctedFontSize = fontSize;
		  // Example: a size of 13, factor 1.0 and density 2.0 give 1.0*1.25*13/1.5, about 10.8.
		  mFontSize = UserSettings.getLabelsMagnificationFactor().toFactor() * 1.25 * Math.min(Math.max(correctedFontSize, MIN_LABEL_FONT_SIZE), MAX_LABEL_FONT_SIZE) / correction;
		  
		  // Controlamos significado de ruleStruct
		  if (mRuleIdx == 105)
		  {
		    // Foreground color Country (green)
			  if (mDayMode)
			    mForeColor = colorDay_ForeCountry;
			  else
			    mForeColor = colorNight_ForeCountry;
		  }
		  else if (mRuleIdx == 106)
		  {
		    // Foreground color Capital (blue)
		    if (mDayMode)
		    	mForeColor = colorDay_ForeCapital;
		    else
		    	mForeColor = colorNight_ForeCapital;
		  }
		  else if (mRuleIdx == 107)
		  {
		    // Foreground color City (grey)
			  if (mDayMode)
				mForeColor = colorDay_ForeCity;
			  else
				mForeColor = colorNight_ForeCity;
		  }
		  else
		  {
		    // Foreground color Basic (black)
			  if (mDayMode)
				  mForeColor = colorDay_ForeBasic;
			  else
				  mForeColor = colorNight_ForeBasic;
		  }
	}
	
	/**
	 * Nothing happens unless both the frame and the view are non-null.
	 */
	public void removeFromFrame() {
		if ((mFrameLabels!=null)&&(mTextView!=null)) {
			mFrameLabels.removeView(mTextView); // FrameLayout::removeView : Removes a child view
		}
	}
	
	/**
	 * Expects screenPos, screenAngleVector and textSize to be filled already, which
	 * DrawLabelsCollection.updateLocations does for the first two.
	 */
	public void update (
		int mRotationStyleReq, // 0 or 1 follow the label angle, any other value keeps it fixed
		float east_west_turn_factor // 1.0 normal, -1.0 mirror
		) {
		
		float old_screen_angle = screenAngle;

		// Calc screen angle	
		switch (mRotationStyleReq) {
			case 0:
			case 1:
				// follow the label angle
				screenAngleRad = (float)-(Math.atan2(screenAngleVector.Y, screenAngleVector.X));
				break;
			default:
				// full fixed: 0
				screenAngleRad = 0;
				break;
		}
		// Folding the angle into [-π/2, π/2] keeps text from being drawn upside down. For example,
		// 120° becomes -60°.
		while (screenAngleRad>+Math.PI/2) { screenAngleRad -= Math.PI; }
		while (screenAngleRad<-Math.PI/2) { screenAngleRad += Math.PI; }
		
		// Apply mirror factor
		if (mRotationStyleReq == 1) {
			// Only style 1 applies the mirror factor. With -1.0, an angle of 30° becomes -30°.
			screenAngleRad *= east_west_turn_factor;
		}
		
		// Degrees from Radians
		screenAngle = (float)(screenAngleRad * 180.0 / Math.PI);

		// Top Left text location
		int x = (int)(screenPos.X - (textSize.Width/2.0));
		int y = (int)(screenPos.Y - (textSize.Height/2.0));
		
		mTextView.useCustomRotation = false;
		
		mTextView.setTranslationX(x);
		mTextView.setTranslationY(y);
		
		mTextView.setVisibility(View.VISIBLE);
		
		// Rotation is reapplied only when the angle changed. The view starts at 0, which matches
		// the initial screenAngle.
		if (old_screen_angle != screenAngle) {
			mTextView.setRotation(screenAngle);
		}
	}

	public void recalculateWorldPosition() {
		// Pos 
		final float[] pos = { 0f, 0f };
		
		Point2D newWorldPos = new Point2D();
		newWorldPos.X = pos[0];
		newWorldPos.Y = pos[1];

		worldPos.X = newWorldPos.X;
		worldPos.Y = newWorldPos.Y;
		
	}
	
	/**
	 * The angle is in degrees. Any non-zero aDayMode means day. fLon and fLat become worldPos, and
	 * mapFromX and mapFromY become mapPos.
	 */
	public DrawLabel (Context context, FrameLayout frameLabels,
			String aText, float fLon, float fLat, float mapFromX, float mapFromY, float aAngle,
			int aRuleIdx, int aMinZoom, int aMaxZoom, int aType, int aDayMode
			) {
		
		this.mContext = context;
		this.mFrameLabels = frameLabels;
		this.mText = aText;
		this.mRuleIdx = aRuleIdx;
		this.mMinZoom = aMinZoom;
		this.mMaxZoom = aMaxZoom;
		this.mType = aType;
		this.mDayMode = (aDayMode != 0);
		
		this.mapPos.X = mapFromX;
		this.mapPos.Y = mapFromY;

		this.worldPos.X = fLon;
		this.worldPos.Y = fLat;
		
		this.worldAngle = aAngle;
		// Example: 90° gives π/2 rad and a world vector of about (0, 1).
		this.worldAngleRad = (float)((aAngle*Math.PI)/180.0);

		this.worldAngleVector.X = (float)Math.cos(this.worldAngleRad); // -1.0..+1.0
		this.worldAngleVector.Y = (float)Math.sin(this.worldAngleRad); // -1.0..+1.0		
		
		// This must run before the view setup below, which reads mFontSize and mForeColor.
		this.formatLabel();
		
		mTextView = new AngledTextView(this.mContext);
		
		mTextView.setText(this.mText);
		mTextView.setTextColor(this.mForeColor);
		mTextView.setSingleLine(true);
		
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)mFontSize*11f/11.0f);

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				  						 ViewGroup.LayoutParams.WRAP_CONTENT,
				  						 ViewGroup.LayoutParams.WRAP_CONTENT);
		
		flp.leftMargin = 0;
		flp.topMargin = 0;
		mTextView.setLayoutParams(flp);
		// The view stays invisible until update() has moved it, so it never shows at the frame's
		// top-left.
		mTextView.setVisibility(View.INVISIBLE);
		
		// Unspecified measure specs give the unconstrained single-line size, so textSize is known
		// before the first update().
		mTextView.measure(View.MeasureSpec.UNSPECIFIED,
				 View.MeasureSpec.UNSPECIFIED);
		
		textSize.Width = mTextView.getMeasuredWidth();
		textSize.Height = mTextView.getMeasuredHeight();
		
		// The view joins the frame here, so constructing a label changes the UI and must happen on
		// the thread that owns the frame.
		mFrameLabels.addView(mTextView);
	}//constructor
	
}
