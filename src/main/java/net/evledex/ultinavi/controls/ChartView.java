/*
 * Plots the values held in a FIFO as a line chart with a labelled Y axis. redraw reads the values,
 * picks a Y range and tick step in recalculateFactors, lays out ticks in recalculateTicks, maps
 * each value to pixels and invalidates; onDraw then paints the cached ticks and points. Mapping
 * uses the sizes and padding cached by onLayout, so redraw must run after layout to place points
 * usefully. When a tick label would start left of x = 10 px, onDraw widens the left padding and
 * calls redraw again.
 */
package net.evledex.ultinavi.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.statistics.FIFO;

public class ChartView extends View {

    /**
     * While null, redraw clears the points but leaves the previous ticks in place.
     */
    public FIFO fifo = null;    //Link to statistics data

    private int mWidth = 0;
    private int mHeight = 0;
    private int mDrawWidth = 0;
    private int mDrawHeight = 0;

    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mPaddingTop = 0;
    private int mPaddingBottom = 0;

    private double mMinX = 0.0;
    private double mMaxX = 1.0;
    private double mMinY = 0.0;
    private double mMaxY = 1.0;

    private double mRangeX = 0.0;
    private double mRangeY = 0.0;

    private double mFactorX = 0.0;
    private double mFactorY = 0.0;

    private double mTickMajor = 0.0;
    private double mTickMinor = 0.0;

    /**
     * In the layout editor a fixed 11 is used instead of the dimension read through
     * sbNaviApplication.
     */
    private float fontSizeTick = isInEditMode() ? 11 : sbNaviApplication.resources().getDimension(R.dimen.dashboard_chart_axis_textsize);

    private ArrayList<ChartPoint> drawPoints = new ArrayList<ChartPoint>();
    private ArrayList<ChartTick> yTicks = new ArrayList<ChartTick>();

    public ChartView(Context context)
    {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Tracks the leftmost label x, starting at the 10 px margin the labels should keep.
        float fLeftPadOffset=10.0f;

        Paint mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(0xFF333333);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextSize(this.fontSizeTick);
        Rect bounds = new Rect();

        float fMaxPointY = 0.0f;
        for (ChartTick tick : yTicks)
        {
            // Only Major ticks are painted.
            switch (tick.kind)
            {
                case Major:
                float y0 = (float) tick.point.y;
                float x0 = (float) tick.point.x;
                mTextPaint.setStrokeWidth(3);
                // A 10 px mark centred on the axis.
                canvas.drawLine(x0 - 5, y0, x0 + 5, y0, mTextPaint);
                if (y0 > fMaxPointY)
                    fMaxPointY = y0;

                //Draw tick value left to axis
                String valueStr = String.format("%.0f", tick.value);
                int spaceToAxis = 10;
                mTextPaint.getTextBounds(valueStr, 0, valueStr.length(), bounds);
                // Adding half the text height lowers the baseline so the label is centred on the
                // tick.
                float ty = (float) tick.point.y + bounds.height() / 2;
                // The label's right edge ends 10 px left of the axis.
                float tx = (float) tick.point.x - spaceToAxis - (float) bounds.width();
                if (tx < fLeftPadOffset)
                    fLeftPadOffset = tx;

                canvas.drawText(valueStr, tx, ty, mTextPaint);
                break;
            }
        }

        //Adjust padding left if needed
        if ((fLeftPadOffset < 10.0f) && (fMaxPointY > 0.0f)) {
            // Example: a label at tx = -3.2 gives ceil(13.2) = 14 px more left padding, moving its
            // left edge to about 10.8 px; fMaxPointY > 0 needs at least one Major tick below the
            // top edge.
            int iLeftPadding = (int) Math.ceil(10.0f - fLeftPadOffset);
            setPadding(getPaddingLeft() + iLeftPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
            mPaddingLeft = getPaddingLeft();
            mDrawWidth = mWidth - mPaddingLeft - mPaddingRight;
            // Remaps ticks and points for the narrower width and invalidates, so the corrected
            // layout appears on the next draw; this frame keeps the old positions.
            redraw();
        }

        mTextPaint.setColor(0xFFCC3377);
        mTextPaint.setStrokeWidth(4);

        int numOfPoints = drawPoints.size();
        // One point is a filled dot of radius 4; two or more become segments joining neighbours;
        // none draws nothing.
        if (numOfPoints == 1) {
            mTextPaint.setStyle(Paint.Style.FILL);
            ChartPoint point0 = drawPoints.get(0);
            canvas.drawCircle((float) point0.x, (float) point0.y, 4, mTextPaint);
        }
        else if (numOfPoints > 1) {
            mTextPaint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < numOfPoints - 1; i++) {
                ChartPoint point0 = drawPoints.get(i);
                ChartPoint point1 = drawPoints.get(i + 1);
                canvas.drawLine((float) point0.x, (float) point0.y,
                        (float) point1.x, (float) point1.y, mTextPaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Caches padding and size for the mapping functions; values are 0 until the first layout.
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();

        mWidth = getWidth();
        mHeight = getHeight();

        mDrawWidth = mWidth - mPaddingLeft - mPaddingRight;
        mDrawHeight = mHeight - mPaddingTop - mPaddingBottom;
    }

    private double mapValueToPixelX(double value)
    {
        // Example: with left padding 20, mMinX 0 and factor 15, index 4 maps to 20 + 60 = 80 px.
        return mPaddingLeft + ((value - mMinX) * mFactorX);
    }

    /**
     * Subtracts from the bottom edge because canvas y grows downward: with height 200, bottom
     * padding 10 and factor 2, the value mMinY + 30 lands at 200 - 10 - 60 = 130.
     */
    private double mapValueToPixelY(double value)
    {
        //Transpose Y (android draws 0,0 = top left)
        return mHeight - mPaddingBottom - ((value - mMinY) * mFactorY);
    }

    /**
     * Sets the X scale, then pads and snaps the Y range to a tick step. Example: min 0, max 37
     * becomes 44.4 after the 20% pad; log10 is 1.647, so powerTen is 4.44 and the major step 0.5 ×
     * 10 = 5; min stays 0 and max becomes (8 + 1) × 5 = 45.
     */
    private void recalculateFactors()
    {
        mRangeX = mMaxX - mMinX;
        // With a single X index the range is 0 and every x lands on the left padding.
        if (mRangeX != 0.0)
            mFactorX = (double) mDrawWidth / mRangeX;
        else
            mFactorX = 0.0;

        mRangeY = mMaxY - mMinY;
        double yDataSpacingFactor = 0.2;
        if (mRangeY != 0.0) {
            //Adjust maxY to add nice empty space over chart
            mMaxY += mRangeY * yDataSpacingFactor;
            mFactorY = (double) mDrawHeight / mRangeY;
        }
        else {
            mFactorY = 0.0;
            // Example: all values 0 gives max 10, range 10, powerTen 1, step 2 and a final max of
            // 12.
            mMaxY += 10.0;  //add extra 10
        }

        //Add 20% to rangeY property
        mRangeY = mMaxY - mMinY;
        //Calculate Y Ticks
        double logY = Math.log10(mRangeY);
        double factorMajor=0.0;
        double factorMinor=0.0;

        // powerTen is the range's leading digits in [1, 10), which choose a step of 0.2, 0.5, 1 or
        // 2 times the power of ten.
        double log10Y = logY - Math.floor(logY);
        double powerTen = Math.pow(10.0, log10Y);
        if (powerTen < 2.5) {
            factorMajor = 0.2;
            factorMinor = 0.05;
        }
        else if (powerTen < 5) {
            factorMajor = 0.5;
            factorMinor = 0.1;
        }
        else if (powerTen < 7.5) {
            factorMajor = 1.0;
            factorMinor = 0.2;
        }
        else {
            factorMajor = 2.0;
            factorMinor = 0.5;
        }

        mTickMajor = factorMajor * Math.pow(10.0, Math.floor(logY));
        mTickMinor = factorMinor * Math.pow(10.0, Math.floor(logY));
        mMinY = Math.floor(mMinY / mTickMajor) * mTickMajor;    //round down minY
        // Max always ends strictly above the padded max, by up to one step.
        mMaxY = (Math.floor(mMaxY / mTickMajor) + 1) * mTickMajor;    //round UP maxY

        mRangeY = mMaxY - mMinY;
        mFactorY = (double) mDrawHeight / mRangeY;
    }

    private void recalculateTicks()
    {
        // The first tick sits at mMinY, then one per major step up to mMaxY inclusive, all on the
        // left edge of the drawing area.
        double tickValue = mMinY + mTickMajor;
        double tickX = mapValueToPixelX(mMinX);
        double tickY0 = mapValueToPixelY(mMinY);
        yTicks.clear();
        yTicks.add(new ChartTick(mMinY, tickX, tickY0, ChartTick.Kind.Major));
        while (tickValue <= mMaxY)
        {
            double tickY = mapValueToPixelY(tickValue);
            yTicks.add(new ChartTick(tickValue, tickX, tickY, ChartTick.Kind.Major));
            tickValue += mTickMajor;
        }
    }

    public void redraw()
    {
        //Calculate drawing Points
        drawPoints.clear();
        int numOfPoints = 0;

        if (fifo != null) {
            //Copy visible points from FIFO to internal array (draw points)
            numOfPoints = fifo.numOfElements();

            // getSize sets the X axis length and numOfElements the count plotted.
            int numOfElements = fifo.getSize();

            //Process all the FIFO elements
            mMinX = 0.0;
            mMaxX = (double) numOfElements -1;

            // The y range starts at 0 or below. The first value sets the max; values below 0 lower the min.
            mMinY = 0.0;
            mMaxY = 0.0;

            // Example: getSize 10 and numOfElements 4 give deltaX 6, so points sit at x 6 to 9,
            // the right end of the axis.
            int deltaX = numOfElements - numOfPoints; //delta between graph index and visible index

            for (int index = 0; index < numOfPoints; index++) {
                double value = fifo.getElement(index);
                if (index == 0) {
                    // The first value seeds the max, so an all-negative series keeps a max below 0
                    // while the min stays at or below 0.
                    mMaxY = value;
                }
                if (value < mMinY)
                    mMinY = value;
                if (value > mMaxY)
                    mMaxY = value;
            }

            // Factors must come before ticks and points, since both use the range and factors set
            // there.
            recalculateFactors();
            recalculateTicks();

            for (int index = 0; index < numOfPoints; index++) {
                double value = fifo.getElement(index);
                double x = mapValueToPixelX((double) (index + deltaX));
                double y = mapValueToPixelY(value);
                drawPoints.add(new ChartPoint(x, y));
            }
        }

        // Requests onDraw so the newly computed ticks and points are painted.
        invalidate();
    }
}
