/*
 * Holds the usage limits for one app edition and checks requested amounts against them. Each
 * constructor loads the limits through setLimitsForAppVersion, which maps the four editions to
 * fixed values. A negative limit means unlimited throughout. The allowed... methods compare an
 * amount with the stored limit and can show a warning through the application's alert box. The
 * onlyFor... methods gate whole features by edition rank. Static helpers turn limits into display
 * text, used both for the feature summary and for the alert messages.
 */
package net.evledex.ultinavi.classes;

import android.content.Context;

import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

public class FeaturesLimits {
	
	/**
	 * Edition whose limits are loaded; setVersion changes only this field and does not reload the
	 * limits, while setLimitsForAppVersion updates both.
	 */
	private AppVersionType mVersion;
	private int  mMaxNumOfMacros;
	private int  mMaxNumOfWayPoints;
	/**
	 * A double, compared directly with fractional replay durations; -1 means unlimited.
	 */
	private double mMaxSecondsOfTraceReplay;
	private int  mMaxNumOfMaps;
	private int  mMaxNumOfVoices;
	private int  mMaxNumOfFavourites;
	private boolean mSoundGuidanceEnable;

	
	public AppVersionType version() { return mVersion; }
	public void setVersion(AppVersionType version) { mVersion = version; }

	public int maxNumOfMacros() { return mMaxNumOfMacros; }
	public void setMaxNumOfMacros(int maxNumOfMacros) { mMaxNumOfMacros = maxNumOfMacros; }
	
	public int maxNumOfWayPoints() { return mMaxNumOfWayPoints; }
	public void setMaxNumOfWayPoints(int maxNumOfWayPoints) { mMaxNumOfWayPoints = maxNumOfWayPoints; }
	
	public double maxSecondsOfTraceReplay() { return mMaxSecondsOfTraceReplay; }
	public void setMaxSecondsOfTraceReplay(double maxSecondsOfTraceReplay) { mMaxSecondsOfTraceReplay = maxSecondsOfTraceReplay; }
	
	public int maxNumOfMaps() { return mMaxNumOfMaps; }
	public void setMaxNumOfMaps(int maxNumOfMaps) { mMaxNumOfMaps = maxNumOfMaps; }
	
	public int maxNumOfVoices() { return mMaxNumOfVoices; }
	public void setMaxNumOfVoices(int maxNumOfVoices) { mMaxNumOfVoices = maxNumOfVoices; }
	
	public int maxNumOfFavourites() { return mMaxNumOfFavourites; }
	public void setMaxNumOfFavourites(int maxNumOfFavourites) { mMaxNumOfFavourites = maxNumOfFavourites; }
	
	public boolean soundGuidanceEnable() { return mSoundGuidanceEnable; }
	public void setSoundGuidanceEnable(boolean soundGuidanceEnable) { mSoundGuidanceEnable = soundGuidanceEnable; }

	/**
	 * Defaults to the Free edition's limits.
	 */
	public FeaturesLimits() {
		super();
		setLimitsForAppVersion(AppVersionType.Free);
	}
	
	public FeaturesLimits(AppVersionType version) {
		super();
		setLimitsForAppVersion(version);
	}
	
	
	/**
	 * A negative limit renders as "unlimited", any other as a plain decimal, e.g. 20 gives "20".
	 */
	public static String limitStringForInteger(int limitValue) {
		if (limitValue < 0)
			return "unlimited";
		else
			return String.format("%d", limitValue);
	}
	
	/**
	 * Below 60 the value is shown as whole seconds; otherwise it is divided by 60 and rounded to
	 * whole minutes: 20 gives "20sec", 120 gives "2min", 600 gives "10min", and a negative value
	 * gives "unlimited".
	 */
	public static String limitTimeForSeconds(double seconds) {
		String result = null;
		if (seconds < 0)
			result = "unlimited";
		else if (seconds < 60)
			result = String.format("%.0fsec", seconds);
		else 
			result = String.format("%.0fmin", seconds / 60.0);
		return result;
	}
	
	public static String limitForBoolean(boolean value) {
		if (value)
			return "Enabled";
		else
			return "Disabled";
	}
	
	/**
	 * Builds a temporary instance for the given edition and formats one bullet line per limit,
	 * joined by newlines with no trailing newline; for Free the first line reads "* Number of
	 * Macros: 1".
	 */
	public static String featuresTextForVersion(AppVersionType version) {
		FeaturesLimits limits = new FeaturesLimits(version);
		return String.format(
			"* Number of Macros: %s\n" +
			"* Number of Way-Points: %s\n" +
			"* Allowed route replay time: %s\n" +
			"* Number of Maps: %s\n" +
			"* Number of Favourites: %s\n" +
			"* Voice Guidance: %s\n" +
			"* Number of Voices: %s",
			limitStringForInteger(limits.maxNumOfMacros()),
			limitStringForInteger(limits.maxNumOfWayPoints()),
			limitTimeForSeconds(limits.maxSecondsOfTraceReplay()),
			limitStringForInteger(limits.maxNumOfMaps()),
			limitStringForInteger(limits.maxNumOfFavourites()),
			limitForBoolean(limits.soundGuidanceEnable()),
			limitStringForInteger(limits.maxNumOfVoices()));
		
	}
	

	/**
	 * Overwrites every limit for the four editions handled; Platinum uses -1 (unlimited) for every
	 * count and for replay time.
	 */
	public void setLimitsForAppVersion(AppVersionType version) {
		
		mVersion = version;
		
		// A null version throws NullPointerException here, and a constant matching no case leaves
		// the earlier limits in place although mVersion has already changed.
		switch (mVersion) {
		case Free: 
			mMaxNumOfMacros = 1;
			mMaxNumOfWayPoints = 3;
			mMaxSecondsOfTraceReplay = 20;
			mMaxNumOfMaps = 1;
			mMaxNumOfVoices = 0;
			mMaxNumOfFavourites = 5;
			mSoundGuidanceEnable = false;
			break;
			
		case Silver:
			mMaxNumOfMacros = 5;
			mMaxNumOfWayPoints = 10;
			// Silver allows 120 seconds of replay, shown as "2min".
			mMaxSecondsOfTraceReplay = 60* 2;
			mMaxNumOfMaps = 3;
			mMaxNumOfVoices = 0;
			mMaxNumOfFavourites = 20;
			mSoundGuidanceEnable = false;
			break;
			
		case Gold:
			mMaxNumOfMacros = 20;
			mMaxNumOfWayPoints = 50;
			mMaxSecondsOfTraceReplay = 60* 10;
			mMaxNumOfMaps = 10;
			mMaxNumOfVoices = 2;
			mMaxNumOfFavourites = 50;
			mSoundGuidanceEnable = true;
			break;
			
		case Platinum:
			mMaxNumOfMacros = -1;
			mMaxNumOfWayPoints = -1;
			mMaxSecondsOfTraceReplay = -1;
			mMaxNumOfMaps = -1;
			mMaxNumOfVoices = -1;
			mMaxNumOfFavourites = -1;
			mSoundGuidanceEnable = true;
			break;
		}

	}
	
	
	
	/**
	 * The amount passes when it is at most the limit or the limit is negative, so under Free
	 * (limit 1) an amount of 1 passes and 2 fails; the alert appears only on failure with
	 * showAlert set, and context is used only for that alert.
	 */
	public boolean allowedNumOfMacros(int number, boolean showAlert, Context context) {
		boolean ok = ((number <= mMaxNumOfMacros) || (mMaxNumOfMacros < 0));
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("You are only allowed %d macros in the %s edition. Please upgrade to a higher edition for more.", mMaxNumOfMacros, version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}
	
	/**
	 * Same rule as allowedNumOfMacros, e.g. Silver allows 10 way-points and rejects 11.
	 */
	public boolean allowedNumOfWayPoints(int number, boolean showAlert, Context context) {
		boolean ok = ((number <= mMaxNumOfWayPoints) || (mMaxNumOfWayPoints < 0));
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("You are only allowed %d Way-Points in the %s edition. Please upgrade to a higher edition for more.", mMaxNumOfWayPoints, version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}
	
	/**
	 * Seconds are compared with the double limit, so Gold (600) accepts 600.0 and rejects 600.5;
	 * the alert formats the limit through limitTimeForSeconds, e.g. "10min".
	 */
	public boolean allowedSecondsOfTraceReplay(double seconds, boolean showAlert, Context context) {
		boolean ok = ((seconds <= mMaxSecondsOfTraceReplay) || (mMaxSecondsOfTraceReplay < 0));
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("You are only allowed %s of replay in the %s edition. Please upgrade to a higher edition for more.", limitTimeForSeconds(mMaxSecondsOfTraceReplay), version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}

	public boolean allowedNumOfMaps(int number, boolean showAlert, Context context) {
		boolean ok = ((number <= mMaxNumOfMaps) || (mMaxNumOfMaps < 0));
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("You are only allowed %d Maps in the %s edition. Please upgrade to a higher edition for more.", mMaxNumOfMaps, version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}

	/**
	 * Free and Silver have a voice limit of 0, so any positive amount fails for them.
	 */
	public boolean allowedNumOfVoices(int number, boolean showAlert, Context context) {
		boolean ok = ((number <= mMaxNumOfVoices) || (mMaxNumOfVoices < 0));
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("You are only allowed %d Voices in the %s edition. Please upgrade to a higher edition for more.", mMaxNumOfVoices, version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}

	public boolean allowedNumOfFavourites(int number, boolean showAlert, Context context) {
		boolean ok = ((number <= mMaxNumOfFavourites) || (mMaxNumOfFavourites < 0));
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("You are only allowed %d Favourites in the %s edition. Please upgrade to a higher edition for more.", mMaxNumOfFavourites, version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}
	
	/**
	 * Reads only the stored flag, which setLimitsForAppVersion sets true for Gold and Platinum.
	 */
	public boolean allowedSoundGuidance(boolean showAlert, Context context) {
		boolean ok = mSoundGuidanceEnable;
		if (!ok && showAlert) {
			sbNaviApplication.showAlertBox(
				context, 
				String.format("Voice guidance is not available in the %s edition. Please upgrade to Gold or Platinum", version().getVersionString()),
				"Warning", 
				"OK");
		}
		return ok;
	}
	

	/**
	 * Returns true when the feature is NOT allowed, that is when the edition ranks below Silver;
	 * rank comes from enum ordinals, so this relies on AppVersionType declaring the editions in
	 * ascending order.
	 */
	public boolean onlyForSilverOrHigher(boolean showAlert, Context context) {
		boolean serviceNotAllowed = version().ordinal() < AppVersionType.Silver.ordinal();
		if (serviceNotAllowed && showAlert) {
			sbNaviApplication.showAlertBox(context, 
					String.format("This feature is available only in %s edition or higher.", AppVersionType.Silver.getVersionString()),
				"Warning", "OK");
		}
		return serviceNotAllowed;
	}


	/**
	 * Same inverted result as onlyForSilverOrHigher, with Gold as the lowest edition allowed.
	 */
	public boolean onlyForGoldOrHigher(boolean showAlert, Context context) {
		boolean serviceNotAllowed = version().ordinal() < AppVersionType.Gold.ordinal();
		if (serviceNotAllowed && showAlert) {
			sbNaviApplication.showAlertBox(context, 
					String.format("This feature is available only in %s edition or higher.", AppVersionType.Gold.getVersionString()),
				"Warning", "OK");
		}
		return serviceNotAllowed;
	}

	/**
	 * True for every edition ranked below Platinum.
	 */
	public boolean onlyForPlatinum(boolean showAlert, Context context) {
		boolean serviceNotAllowed = version().ordinal() < AppVersionType.Platinum.ordinal();
		if (serviceNotAllowed && showAlert) {
			sbNaviApplication.showAlertBox(context, 
					String.format("This feature is available only in %s edition.", AppVersionType.Platinum.getVersionString()),
				"Warning", "OK");
		}
		return serviceNotAllowed;
	}
	
	
	
}
