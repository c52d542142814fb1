/*
 * Drives a multi-page dashboard that mirrors a shared, application-wide statistics processor:
 * current speed, heading, coordinates, location source, altitude and times, averages and maxima
 * with their running timers, two history charts, and two needle gauges. While the activity is
 * resumed it sits in the processor's delegate list. Every statisticsProcessorUpdated callback goes
 * to updateMainScreen, which rewrites every label, redraws the charts and re-angles both needles.
 * Horizontal swipes flip the ViewFlipper pages; they reach onTouchEvent from the activity itself
 * and from each statistic box, and a double tap closes the activity. One button toggles a reset
 * mode that turns the statistic boxes red, so the next tapped box clears its own statistic, while
 * another button clears everything; needle geometry depends on measured view bounds, so it is
 * computed once, when the last gauge view reports its layout.
 */
package net.evledex.ultinavi.dashboard;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.controls.ChartView;
import net.evledex.ultinavi.controls.sbImageView;
import net.evledex.ultinavi.controls.sbImageViewListener;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class DashboardActivity
extends Activity 
implements StatisticsProcessorListener, sbImageViewListener{
	
	/**
	 * Needle angle range in degrees: a value of zero points the needle at -123 and a full-scale
	 * value at -123 + 247 = 124, for both gauges.
	 */
	private static final double MIN_SPEEDOMETER_ANGLE = -123;
	private static final double TOTAL_SPEEDOMETER_ANGLE = 247;
	
	
	/**
	 * The anonymous listeners below use this to reach the activity's onTouchEvent, since this
	 * inside them refers to the listener object.
	 */
	private DashboardActivity self = this;
	
	/**
	 * Stays false until onCreate has bound every view, so updateMainScreen returns early instead
	 * of touching null views.
	 */
	private boolean mCreated = false;
	/**
	 * Screen-space centre of the speed dial, filled in by onSbImageViewLayout and copied into the
	 * needle's screen position.
	 */
	private float mGaugeSpeedCenterX = 0;
	private float mGaugeSpeedCenterY = 0;
	private float mGaugeSpeedArrowW = 0;
	private float mGaugeSpeedArrowH = 0;
	private float mGaugeAltitudeCenterX = 0;
	private float mGaugeAltitudeCenterY = 0;
	private float mGaugeAltitudeArrowW = 0;
	private float mGaugeAltitudeArrowH = 0;	
	/**
	 * Full-scale values for the gauges; readings at or above them pin the needle at the end of the
	 * sweep.
	 */
	private final double mGaugeSpeedMaxValue = 200;
	private final double mGaugeAltitudeMaxValue = 1000;
	
	
	//Gauges
	private sbImageView imgGaugeSpeedBackground;
	private sbImageView imgGaugeSpeedArrow;
	private sbImageView imgGaugeAltitudeBackground;
	private sbImageView imgGaugeAltitudeArrow;
	private TextView txtGaugeSpeed;
	private TextView txtGaugeAltitude;
	/**
	 * Its layout callback is the signal that the gauge backgrounds have been measured; see
	 * onSbImageViewLayout.
	 */
	private sbImageView imgGaugeLastView;
	
	
	//Sliding
	private float lastX;

	
	
	
	//Main screen
	private ViewFlipper viewFlipper;	
	private TextView labelSpeed;
	private TextView labelHeading;
	private TextView labelCoordinatesLat;
	private TextView labelCoordinatesLon;
	private TextView labelCoordinatesGPSInfo;
	private TextView labelAltitude;
	private TextView labelTravelTime;
	private TextView labelTimeToDestination;
	private TextView labelCurrentTime;

	//Stats & graphs
	private TextView labelSpeed_Speed;
	private TextView labelSpeed_AvgSpeed;
	private TextView labelSpeed_AvgSpeed_Timer;
	private TextView labelSpeed_MaxSpeed;
	private TextView labelSpeed_MaxSpeed_Timer;
	private TextView labelSpeed_Altitude;
	private TextView labelSpeed_AvgAltitude;
	private TextView labelSpeed_AvgAltitude_Timer;
	private TextView labelSpeed_MaxAltitude;
	private TextView labelSpeed_MaxAltitude_Timer;
	private ChartView chartSpeed;
	private ChartView chartAltitude;
	
	private Button buttonHistoryResetAll;
	private Button buttonHistoryReset;
	private RelativeLayout boxSpeed_AvgSpeed;
	private RelativeLayout boxSpeed_MaxSpeed;
	private RelativeLayout boxSpeed_AvgAltitude;
	private RelativeLayout boxSpeed_MaxAltitude;
	private RelativeLayout boxSpeed_PlotSpeed;
	private RelativeLayout boxSpeed_PlotAltitude;

	// Used to set reset mode
	private boolean mInResetMode = false;
	
	private boolean inResetMode() {
		return mInResetMode;
	}

	/**
	 * Switches the reset button and the six statistic boxes between the red reset look and their
	 * normal look; the two plot boxes return to a plot background rather than the item background.
	 * It touches views, so findAllViewsById must have run first.
	 */
	private void setInResetMode(boolean inResetMode) {
		this.mInResetMode = inResetMode;
		if(mInResetMode){
			buttonHistoryReset.setBackgroundResource(R.drawable.button_dashboard_reset_red);
			buttonHistoryReset.setTextColor(Color.WHITE);
			
			boxSpeed_AvgSpeed.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_MaxSpeed.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_AvgAltitude.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_MaxAltitude.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_PlotSpeed.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_PlotAltitude.setBackgroundResource(R.drawable.dashboard_item_background_red);
		}
		else{
			buttonHistoryReset.setBackgroundResource(R.drawable.button_dashboard_reset_selector);
			buttonHistoryReset.setTextColor(Color.BLACK);
			
			boxSpeed_AvgSpeed.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_MaxSpeed.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_AvgAltitude.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_MaxAltitude.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_PlotSpeed.setBackgroundResource(R.drawable.dashboard_plot_background);
			boxSpeed_PlotAltitude.setBackgroundResource(R.drawable.dashboard_plot_background);
		}
	}

	/**
	 * Binds every field to its layout view; it must run after setContentView and before any
	 * listener setup or field use, or the lookups give null.
	 */
	private void findAllViewsById(){
		//Main
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		labelSpeed = (TextView) findViewById(R.id.label_speed);
		labelHeading = (TextView) findViewById(R.id.label_heading);
		labelCoordinatesLat = (TextView) findViewById(R.id.label_coordinates_lat);
		labelCoordinatesLon = (TextView) findViewById(R.id.label_coordinates_lon);
		labelCoordinatesGPSInfo = (TextView) findViewById(R.id.label_coordinates_label_gps);
		labelAltitude = (TextView) findViewById(R.id.label_altitude);
		labelTravelTime = (TextView) findViewById(R.id.label_traveltime);
		labelTimeToDestination = (TextView) findViewById(R.id.label_timetd);
		labelCurrentTime = (TextView) findViewById(R.id.label_currenttime);

		//Stats and graphs
		labelSpeed_Speed = (TextView) findViewById(R.id.label_speed_speed);
		labelSpeed_AvgSpeed = (TextView) findViewById(R.id.label_speed_avgspeed);
		labelSpeed_AvgSpeed_Timer = (TextView) findViewById(R.id.label_speed_avgspeed_label_timer);
		labelSpeed_MaxSpeed = (TextView) findViewById(R.id.label_speed_maxspeed);
		labelSpeed_MaxSpeed_Timer = (TextView) findViewById(R.id.label_speed_maxspeed_label_timer);
		labelSpeed_Altitude = (TextView) findViewById(R.id.label_speed_altitude);
		labelSpeed_AvgAltitude = (TextView) findViewById(R.id.label_speed_avgaltitude);
		labelSpeed_AvgAltitude_Timer = (TextView) findViewById(R.id.label_speed_avgaltitude_label_timer);
		labelSpeed_MaxAltitude = (TextView) findViewById(R.id.label_speed_maxaltitude);
		labelSpeed_MaxAltitude_Timer = (TextView) findViewById(R.id.label_speed_maxaltitude_label_timer);

		
		buttonHistoryResetAll = (Button) findViewById(R.id.button_history_reset_all);
		buttonHistoryReset = (Button) findViewById(R.id.button_history_reset);
		boxSpeed_AvgSpeed = (RelativeLayout) findViewById(R.id.dashboard_speed_avgspeed);
		boxSpeed_MaxSpeed = (RelativeLayout) findViewById(R.id.dashboard_speed_maxspeed);
		boxSpeed_AvgAltitude = (RelativeLayout) findViewById(R.id.dashboard_speed_avgaltitude);
		boxSpeed_MaxAltitude = (RelativeLayout) findViewById(R.id.dashboard_speed_maxaltitude);
		boxSpeed_PlotSpeed = (RelativeLayout) findViewById(R.id.dashboard_speed_plot_speed);
		boxSpeed_PlotAltitude = (RelativeLayout) findViewById(R.id.dashboard_speed_plot_altitude);
		
		//Graphs
		chartSpeed = (ChartView) findViewById(R.id.dashboard_speed_chartview_speed);
		chartAltitude = (ChartView) findViewById(R.id.dashboard_speed_chartview_altitude);
		
		//Gauges
		imgGaugeSpeedBackground = (sbImageView) findViewById(R.id.dashboard_gauges_speed_background);
		imgGaugeSpeedArrow = (sbImageView) findViewById(R.id.dashboard_gauges_speed_arrow);
		imgGaugeAltitudeBackground = (sbImageView) findViewById(R.id.dashboard_gauges_altimeter_background);
		imgGaugeAltitudeArrow = (sbImageView) findViewById(R.id.dashboard_gauges_altimeter_arrow);
		txtGaugeSpeed = (TextView) findViewById(R.id.dashboard_gauges_speed_text);
		txtGaugeAltitude = (TextView) findViewById(R.id.dashboard_gauges_altimeter_text);
		imgGaugeLastView = (sbImageView) findViewById(R.id.dashboard_gauges_last_view);
		
		
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sbNaviApplication.restoreDpiMagnification();
	
		setContentView(R.layout.activity_dashboard);	
		
		// Gesture detection
		gestureDetector = new GestureDetector(this, new GestureListener());
		
		findAllViewsById();
		

		//Event listeners
		buttonHistoryResetAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				historyResetAll();
			}
		});

		buttonHistoryReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				historyReset();
			}
		});

		// box -> listen to touch events -> if touch happens on one and you are in reset mode, reset it
		boxSpeed_AvgSpeed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);
			}
		});
		boxSpeed_AvgSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetPressed(boxSpeed_AvgSpeed);
			}
		});

		boxSpeed_MaxSpeed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);
			}
		});
		boxSpeed_MaxSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetPressed(boxSpeed_MaxSpeed);
			}
		});

		boxSpeed_AvgAltitude.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);
			}
		});
		boxSpeed_AvgAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetPressed(boxSpeed_AvgAltitude);
			}
		});

		boxSpeed_MaxAltitude.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);
			}
		});
		boxSpeed_MaxAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetPressed(boxSpeed_MaxAltitude);
			}
		});

		boxSpeed_PlotSpeed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);
			}
		});
		boxSpeed_PlotSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetPressed(boxSpeed_PlotSpeed);
			}
		});

		boxSpeed_PlotAltitude.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);
			}
		});
		boxSpeed_PlotAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetPressed(boxSpeed_PlotAltitude);
			}
		});
		

		
		
		//Charts
		chartSpeed.fifo = sbNaviApplication.statisticsProcessor.gsp.speedProcessor.fifo;
		chartAltitude.fifo = sbNaviApplication.statisticsProcessor.gsp.altitudeProcessor.fifo;
	
		
	
		//Gauges
		imgGaugeSpeedBackground.delegate = this;
		imgGaugeSpeedArrow.delegate = this;
		imgGaugeAltitudeBackground.delegate = this;
		imgGaugeAltitudeArrow.delegate = this;
		imgGaugeLastView.delegate = this;
		imgGaugeSpeedArrow.alignHorizontally = sbImageView.HorizontalAlignment.Center;
		imgGaugeSpeedArrow.alignVertically = sbImageView.VerticalAlignment.Bottom;
		imgGaugeAltitudeArrow.alignHorizontally = sbImageView.HorizontalAlignment.Center;
		imgGaugeAltitudeArrow.alignVertically = sbImageView.VerticalAlignment.Bottom;
		

		//Set up viewflipper view to be last one if we come from a previous status
		if(savedInstanceState != null){
			// Restores the page and reset mode written by onSaveInstanceState; the views are
			// already bound, so setInResetMode can recolour them here.
			int tabNumber = savedInstanceState.getInt("TAB_NUMBER");
			viewFlipper.setDisplayedChild(tabNumber);
			boolean booleanIsResetMode = savedInstanceState.getBoolean("IN_RESET_MODE", false);
			setInResetMode(booleanIsResetMode);
		}
		else setInResetMode(false);
		
		
		
		//Update arrows on gauges when layout has changed (the listener runs on every layout pass, and update() asks for a new one)
		viewFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int leftWas, int topWas, int rightWas, int bottomWas, int leftIs, int topIs, int rightIs, int bottomIs) {
            	// Without this unchanged-bounds check each update() would trigger another layout
            	// pass, fire this listener again and loop; only a real change in the flipper's
            	// bounds re-positions the needles.
            	if (leftIs == leftWas && topIs == topWas && rightIs == rightWas && bottomIs == bottomWas) return;
            	imgGaugeSpeedArrow.update();
            	imgGaugeAltitudeArrow.update();
            }
		});
		
		
		
		// Set last; the immediate refresh then fills the screen from the processor's current state
		// instead of waiting for the first callback.
		mCreated = true;
        updateMainScreen(sbNaviApplication.statisticsProcessor);

	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putInt("TAB_NUMBER", viewFlipper.getDisplayedChild());
		savedInstanceState.putBoolean("IN_RESET_MODE", inResetMode());
	}
	

	
	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		inBackground = false;
		sbNaviApplication.activityResumed();
		
		// Processor callbacks reach this activity only between here and the removal in onPause.
		sbNaviApplication.statisticsProcessor.delegates.add(this);
		
		SbUtils.updateAlwaysOn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		inBackground = true;
		sbNaviApplication.activityPaused();
		
		sbNaviApplication.statisticsProcessor.delegates.remove(this);
		// The keep-screen-on flag is cleared on every pause, whatever was applied on resume.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	/**
	 * Fed every touch by onTouchEvent; its GestureListener acts only on double taps.
	 */
	GestureDetector gestureDetector;
	
	
	/**
	 * Gets events both from the activity and from the statistic boxes. A swipe is judged only by
	 * comparing the x of ACTION_DOWN with the x of ACTION_UP, with no minimum distance, so a drift
	 * of one pixel counts and equal values flip nothing. It always returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Pass touch to gesture detector
		this.gestureDetector.onTouchEvent(touchevent);
		
		// switch to choose from all different Touch event types
		switch (touchevent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = touchevent.getX();
				break;
			case MotionEvent.ACTION_UP:
				float currentX = touchevent.getX();

				// Handling left to right screen swap
				if (lastX < currentX) {

					if (viewFlipper.getDisplayedChild() == 0)
						break;

					viewFlipper.setInAnimation(this, R.anim.pull_in_from_left);
					viewFlipper.setOutAnimation(this, R.anim.push_out_to_right);

					viewFlipper.showNext();
					// Refreshes at once so the newly shown page carries current values.
					updateMainScreen(sbNaviApplication.statisticsProcessor);
				}

				// Handling right to left screen swap
				if (lastX > currentX) {

					if (viewFlipper.getDisplayedChild() == 1)
						break;

					// Set the animation
					viewFlipper.setInAnimation(this, R.anim.pull_in_from_right);
					viewFlipper.setOutAnimation(this, R.anim.push_out_to_left);

					// Show Previous
					viewFlipper.showPrevious();
					updateMainScreen(sbNaviApplication.statisticsProcessor);
				}
				break;
		}
		
		
		return false;
	}
	
	/**
	 * Only the double tap does anything: it logs the tap position and finishes the activity.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    // event when double tap occurs
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	        float x = e.getX();
	        float y = e.getY();

	        Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

	        finish();

	        return true;
	    }
	}

	
	
	
	/**
	 * Negative times are shown as "-"; other values go to SbUtils.timeIntervalString. Only the
	 * travel-time and time-to-destination labels use this check; the statistic timers call
	 * timeIntervalString directly.
	 */
	private String timeInteval(double time){
		if(time < 0) return "-";
		return SbUtils.timeIntervalString(time);		
	}
	
	/**
	 * Bearing rounded to whole degrees, e.g. 87.6 gives "88"; "-" when the location is null.
	 */
	private String getHeading(Location lastLocation){
		if(lastLocation != null){
			return String.format("%.0f", lastLocation.getBearing());
		}
		else return "-";
			
	}
	/**
	 * Latitude as SbUtils.decimalCoor2Degrees formats it, or "-" for a null location; getLon does
	 * the same for longitude.
	 */
	private String getLat(Location lastLocation){
		if(lastLocation != null){
			return String.format("%s", SbUtils.decimalCoor2Degrees(lastLocation.getLatitude())); 
		}
		else return "-";
	} 
	private String getLon(Location lastLocation){
		if(lastLocation != null){
			return String.format("%s", SbUtils.decimalCoor2Degrees(lastLocation.getLongitude())); 
		}
		else return "-";
	}
	/**
	 * Reads the location listener's current best fix, not the processor's last GPS location, so
	 * network fixes show too. A GPS fix with an Integer "satellites" extra reads e.g. "Location:
	 * GPS (7 sat.) [12:03:45-0.250]", and "GPS" without it. A network fix shows its
	 * networkLocationType extra, printed as "null" when absent; other providers print their own
	 * name.
	 */
	private String getGPSInfo(){
		Location location = sbNaviApplication.locationListener == null ? null : sbNaviApplication.locationListener.getCurrentBestLocation();
		String result;
		// The time difference is read only when a fix exists; otherwise it stays 0 and is never
		// shown.
		double timeDiff = location == null ? 0 : sbNaviApplication.locationListener.getLastTimeDiff();
		if(location != null){
			Bundle bundle = location.getExtras();
			String provider = location.getProvider();
			if(provider.equals("gps")){
				Object satellites = bundle == null ? null : bundle.get("satellites");
				provider = satellites instanceof Integer ? String.format("GPS (%d sat.)", (Integer) satellites) : "GPS";
			}
			else if(provider.equals("network")){
				String type = bundle == null ? null : (String)bundle.get("networkLocationType");
				provider = String.format("Network (%s)", type);
			}
			result = String.format("Location: %s [%s-%.3f]", provider, 
					SbUtils.dateString(new Date(location.getTime()), "HH:mm:ss"), timeDiff);
		}
		else{
			result = "Location: ...";
		}
		return result;
	}
	
	/**
	 * Refreshes all pages at once, not only the visible one. It is called from the processor
	 * callback, after swipes, after resets and at the end of onCreate; speed and altitude values
	 * are printed with no decimals.
	 */
	private void updateMainScreen(StatisticsProcessor statisticsProcessor){
	
		if(!mCreated) return;
		
		//Main
		labelSpeed.setText(String.format("%.0f", statisticsProcessor.gsp.speedProcessor.currentValue()));
		labelHeading.setText(getHeading(statisticsProcessor.lastGPSlocation));
		labelCoordinatesLat.setText(getLat(statisticsProcessor.lastGPSlocation));
		labelCoordinatesLon.setText(getLon(statisticsProcessor.lastGPSlocation));
		labelCoordinatesGPSInfo.setText(getGPSInfo());
		labelAltitude.setText(String.format("%.0f", statisticsProcessor.gsp.altitudeProcessor.currentValue()));
		labelTravelTime.setText(String.format("%s", timeInteval(statisticsProcessor.travelTime)));
		labelTimeToDestination.setText(String.format("%s", timeInteval(statisticsProcessor.timeToDestination)));
		labelCurrentTime.setText(String.format("%s", SbUtils.dateString(statisticsProcessor.currentTime, "HH:mm:ss")));
		
		//Speed
		labelSpeed_Speed.setText(String.format("%.0f", statisticsProcessor.gsp.speedProcessor.currentValue()));	
		
		// Averages come from each processor's averageFilter output and maxima from maxValue();
		// each paired timer label shows the processor's matching running time.
		labelSpeed_AvgSpeed.setText(String.format("%.0f", statisticsProcessor.gsp.speedProcessor.averageFilter.output));
		labelSpeed_AvgSpeed_Timer.setText(SbUtils.timeIntervalString(statisticsProcessor.runningTimeMeanSpeed()));
		
		labelSpeed_MaxSpeed.setText(String.format("%.0f", statisticsProcessor.gsp.speedProcessor.maxValue()));
		labelSpeed_MaxSpeed_Timer.setText(SbUtils.timeIntervalString(statisticsProcessor.runningTimeMaxSpeed()));
		
		//Altitude
		labelSpeed_Altitude.setText(String.format("%.0f", statisticsProcessor.gsp.altitudeProcessor.currentValue()));
		
		labelSpeed_AvgAltitude.setText(String.format("%.0f", statisticsProcessor.gsp.altitudeProcessor.averageFilter.output));
		labelSpeed_AvgAltitude_Timer.setText(SbUtils.timeIntervalString(statisticsProcessor.runningTimeMeanAltitude()));
		
		labelSpeed_MaxAltitude.setText(String.format("%.0f", statisticsProcessor.gsp.altitudeProcessor.maxValue()));
		labelSpeed_MaxAltitude_Timer.setText(SbUtils.timeIntervalString(statisticsProcessor.runningTimeMaxAltitude()));
		
		//Graphs
		chartSpeed.redraw();
		chartAltitude.redraw();
		
		//Gauges
		//Speed
		txtGaugeSpeed.setText(String.format("%.0f", statisticsProcessor.gsp.speedProcessor.currentValue()));
		// Needle angle = -123 + 247 * min(value / max, 1). A speed of 100 gives -123 + 247 * 0.5 =
		// 0.5 degrees, and 200 or more pins it at 124. Only the upper end is capped, so a negative
		// reading turns the needle past -123.
		imgGaugeSpeedArrow.screenAngle = MIN_SPEEDOMETER_ANGLE + TOTAL_SPEEDOMETER_ANGLE*Math.min(statisticsProcessor.gsp.speedProcessor.currentValue()/mGaugeSpeedMaxValue, 1.0);
		imgGaugeSpeedArrow.update();

		//Altitude
		txtGaugeAltitude.setText(String.format("%.0f", statisticsProcessor.gsp.altitudeProcessor.currentValue()));
		// The altimeter reuses the speedometer's angle range with a full scale of 1000: an
		// altitude of 250 gives -123 + 247 * 0.25 = -61.25 degrees.
		imgGaugeAltitudeArrow.screenAngle = MIN_SPEEDOMETER_ANGLE + TOTAL_SPEEDOMETER_ANGLE*Math.min(statisticsProcessor.gsp.altitudeProcessor.currentValue()/mGaugeAltitudeMaxValue, 1.0);
		imgGaugeAltitudeArrow.update();
	}
	
	@Override
	public void statisticsProcessorUpdated(StatisticsProcessor statisticsProcessor) {
		// Processor callback; the reset handlers also call it directly so the screen updates at
		// once.
		this.updateMainScreen(statisticsProcessor);
	}

	@Override
	public void statisticsProcessorChangedSpeedLimit(StatisticsProcessor statisticsProcessor, float limitSpeed) {
	}
	
	/**
	 * Clears every statistic, refreshes, and always leaves reset mode, even when it was not
	 * active.
	 */
	private void historyResetAll(){
		sbNaviApplication.statisticsProcessor.reset();
		statisticsProcessorUpdated(sbNaviApplication.statisticsProcessor);
		setInResetMode(false);
	}
	
	/**
	 * Only toggles the mode; nothing is cleared until a box is tapped.
	 */
	private void historyReset(){
		setInResetMode(!inResetMode());
	}
	
	/**
	 * Outside reset mode a tap does nothing. In reset mode the identity of the box picks the
	 * single statistic to clear; the screen then refreshes and reset mode ends, so clearing
	 * another statistic means turning the mode on again.
	 */
	private void resetPressed(RelativeLayout box) {
		if(inResetMode()){

			if(box == boxSpeed_AvgSpeed) sbNaviApplication.statisticsProcessor.resetAverageSpeed();
			else if(box == boxSpeed_MaxSpeed) sbNaviApplication.statisticsProcessor.resetMaximumSpeed();
			else if(box == boxSpeed_AvgAltitude) sbNaviApplication.statisticsProcessor.resetAverageAltitude();
			else if(box == boxSpeed_MaxAltitude) sbNaviApplication.statisticsProcessor.resetMaximumAltitude();
			else if(box == boxSpeed_PlotSpeed) sbNaviApplication.statisticsProcessor.resetHistorySpeed();
			else if(box == boxSpeed_PlotAltitude) sbNaviApplication.statisticsProcessor.resetHistoryAltitude();
			
			statisticsProcessorUpdated(sbNaviApplication.statisticsProcessor);
			setInResetMode(false);
		}
	}
	
	
	/**
	 * Makes the gauge geometry setup run only once per activity instance.
	 */
	private boolean hasSetLayout = false;
	/**
	 * Mirrors whether the activity is paused; set in onResume and onPause.
	 */
	Boolean inBackground = false;
	
	/**
	 * Called for every gauge view's layout, but acts only on the first report from
	 * imgGaugeLastView, when the backgrounds' bounds are known.
	 */
	@Override
	public void onSbImageViewLayout(sbImageView imageview, boolean changed,
			int left, int top, int right, int bottom) {
		
		if(hasSetLayout == false && imageview == imgGaugeLastView){
			Log.i("onSbImageViewLayout", "imgGaugeLastView");
			hasSetLayout = true;
			// The centre comes from the background's bounds; getWidth()/2 is integer division, so
			// left 10 and width 301 give 10 + 150 = 160. The radius uses the smaller side, so the
			// dial fits a view that is not square.
			mGaugeSpeedCenterX = (float) imgGaugeSpeedBackground.getLeft() + imgGaugeSpeedBackground.getWidth()/2;
			mGaugeSpeedCenterY = (float) imgGaugeSpeedBackground.getTop() + imgGaugeSpeedBackground.getHeight()/2;
			float radiusSpeed = Math.min(imgGaugeSpeedBackground.getWidth(), imgGaugeSpeedBackground.getHeight())/2.0f;
			
			RelativeLayout.LayoutParams layoutParamsArrow = (RelativeLayout.LayoutParams) imgGaugeSpeedArrow.getLayoutParams();
			// Needle length is 80% of the radius, e.g. a 150 px radius gives a 120 px needle.
			layoutParamsArrow.height = (int)(radiusSpeed*0.8);
			imgGaugeSpeedArrow.setLayoutParams(layoutParamsArrow);
			
			imgGaugeSpeedArrow.screenPos.X = mGaugeSpeedCenterX;
			imgGaugeSpeedArrow.screenPos.Y = mGaugeSpeedCenterY;
			// Sets the needle to the zero end of the sweep; the next updateMainScreen moves it to
			// the current value.
			imgGaugeSpeedArrow.screenAngle = MIN_SPEEDOMETER_ANGLE;
			imgGaugeSpeedArrow.update();

			RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) txtGaugeSpeed.getLayoutParams();
			// Puts the reading's vertical centre radius*96/147 below the dial centre: centre y
			// 200, radius 147 and a 40 px tall text give 200 + 96 - 20 = 276.
			layoutParams1.topMargin = (int)(mGaugeSpeedCenterY + radiusSpeed*(96.0/147.0) - txtGaugeSpeed.getHeight()/2.0);
			
			txtGaugeSpeed.setLayoutParams(layoutParams1);

			// Repeats the speed gauge's steps for the altimeter, using its own background bounds.
			mGaugeAltitudeCenterX = (float) imgGaugeAltitudeBackground.getLeft() + imgGaugeAltitudeBackground.getWidth()/2;
			mGaugeAltitudeCenterY = (float) imgGaugeAltitudeBackground.getTop() + imgGaugeAltitudeBackground.getHeight()/2;
			float radiusAlt = Math.min(imgGaugeAltitudeBackground.getWidth(), imgGaugeAltitudeBackground.getHeight())/2.0f;
			RelativeLayout.LayoutParams layoutParamsArrow2 = (RelativeLayout.LayoutParams) imgGaugeAltitudeArrow.getLayoutParams();
			layoutParamsArrow2.height = (int)(0.8*radiusAlt);
			imgGaugeAltitudeArrow.setLayoutParams(layoutParamsArrow2);
			
			imgGaugeAltitudeArrow.screenPos.X = mGaugeAltitudeCenterX;
			imgGaugeAltitudeArrow.screenPos.Y = mGaugeAltitudeCenterY;
			imgGaugeAltitudeArrow.screenAngle = MIN_SPEEDOMETER_ANGLE;
			imgGaugeAltitudeArrow.update();

			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) txtGaugeAltitude.getLayoutParams();
			layoutParams2.topMargin = (int)(mGaugeAltitudeCenterY + radiusAlt*(96.0/147.0) - txtGaugeAltitude.getHeight()/2.0);

			txtGaugeAltitude.setLayoutParams(layoutParams2);
			


		}

	}
}
