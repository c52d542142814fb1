/*
 * Result holder for evledexLoggerOpen, with all fields at zero or null until assigned.
 */
package net.evledex.ultinavi.util;

import java.util.Date;

import net.evledex.ultinavi.classes.SbUtils;

public class evledexLoggerOpenResult {
	 public String label=null;
	 public double recordDate=0;
	 public int numOfPoints=0;

	//evledex super elements
	 public byte hasBeenUploaded=0;
	 public double uploadDate=0;
	 
	 /**
	  * Both getters convert the stored double through SbUtils.doubleToDate. What Date a default 0
	  * gives depends on that helper.
	  */
	 public Date getRecordDate()
	 {
	    return SbUtils.doubleToDate(recordDate);
	 }
	 public Date getUploadDate()
	 {
		 return SbUtils.doubleToDate(uploadDate);
	 }
}
