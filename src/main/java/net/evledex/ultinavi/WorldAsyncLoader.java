/*
 * Runs as an Android AsyncTask whose three parameters must be, in order, a DrawLabelInfo array, an
 * int array of counts and a MapPerformanceResult; the background step derives display-size and
 * font-magnification values, clears running and returns null. Completion and cancellation both
 * report to the optional delegate: onPostExecute reports finished only when no cancel was
 * recorded, and the two onCancelled overrides funnel into handleCancelled.
 */
package net.evledex.ultinavi;

import android.os.AsyncTask;

import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.MapPerformanceResult;

public class WorldAsyncLoader extends AsyncTask<Object, String, String> {

	public WorldAsyncLoaderListener delegate = null;
	public Boolean running;
	private Boolean wasCancelled;
	private Boolean cancelledHasBeenCalledAlready;
	
	public WorldAsyncLoader(){
		super();
		this.wasCancelled = false;
		this.running = true;
		this.cancelledHasBeenCalledAlready = false;
	}
	
	@Override
	protected String doInBackground(Object... params) {

		this.wasCancelled = false;
		
		DrawLabelInfo[] labels = (DrawLabelInfo[]) params[0];
		int[] labelCounts = (int[]) params[1];
		MapPerformanceResult mapPerformanceResult = (MapPerformanceResult)params[2];
		
		double physicalDiagonalSize = Math.sqrt( ( sbNaviApplication.resourcesDisplayMetrics().widthPixels / sbNaviApplication.resourcesDisplayMetrics().xdpi
				+ sbNaviApplication.resourcesDisplayMetrics().heightPixels / sbNaviApplication.resourcesDisplayMetrics().ydpi) / 2.0 / 3.25);
		final double fontMagnification = sbNaviApplication.getCombinedFontMagnification();
		double magnification = Math.sqrt(fontMagnification * fontMagnification);
		
		this.running = false;
		return null;
	}

	private void handleCancelled(String result) {
		this.wasCancelled = true;
		if (delegate != null) {
			delegate.WorldAsyncLoaderCancelled(this);
		}
	}
	
	@Override
	protected void onCancelled() {
		if (this.cancelledHasBeenCalledAlready == false){
			handleCancelled(null);
		}
	}	

	@Override
	protected void onCancelled(String result) {
		// AsyncTask's onCancelled(Result) calls onCancelled() by default, so this flag is set
		// before super is called to stop the no-argument override from reporting the same cancel a
		// second time.
		this.cancelledHasBeenCalledAlready = true;
		super.onCancelled(result);
		handleCancelled(result);
	}	

	@Override
	protected void onPostExecute(String result) {
	     super.onPostExecute(result);
	     if (delegate != null && wasCancelled == false) {
	    	 delegate.WorldAsyncLoaderFinished(this);
	     }
	}
	
}
