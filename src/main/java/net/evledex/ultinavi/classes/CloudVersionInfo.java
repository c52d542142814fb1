package net.evledex.ultinavi.classes;

/**
 * The latest app version known to the cloud. Kept by sbNaviApplication.load/saveCloudVersionInfo.
 */
public class CloudVersionInfo {
	public int version = 0;
	public String versionName = null;
	public String downloadurl = null;
	public String filename = null;

	public boolean isValid() {
		return version > 0 && versionName != null && versionName.length() > 0;
	}
}
