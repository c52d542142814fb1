/*
 * Geometry helpers for map points given as x longitude and y latitude in degrees. Point conversion
 * between WGS and the mt form is delegated to native JNIBridge calls that write into outPoint.
 * DegreesToMeters returns an ellipsoidal distance, and mapDistance applies it to both point types.
 * The two speed tables hold 22 entries each.
 */
package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

public class SbGeometry {


	public static double dijkstra_SpeedsKMH[] = new double[] {
		130.0, 120.0, 110.0, 100.0, 90.0, 50.0, 50.0, 40.0, 40.0, 30.0, 30.0, 30.0, 30.0,
		25.0, 25.0, 25.0, 20.0, 20.0, 10.0, 10.0, 10.0, 10.0
	};
	public static double dijkstra_SpeedsMPH[] = new double[] {
		85.0, 75.0, 70.0, 65.0, 55.0, 35.0, 35.0, 30.0, 25.0, 20.0, 20.0, 20.0, 20.0,
		20.0, 20.0, 15.0, 15.0, 15.0, 5.0, 5.0, 5.0, 5.0
	};

    public static void wgs2mt(stMapPoint inPoint, stMapPoint outPoint)
    {
    	JNIBridge.wgs2mt(inPoint, outPoint);
    }

    public static void mt2wgs(stMapPoint inPoint, stMapPoint outPoint)
    {
    	JNIBridge.mt2wgs(inPoint, outPoint);
    }
	
	public static double geomVec2Angle(stMapPoint vec)
	{
		    // Angle in radians from the positive x axis, in the range -π to π.
		    return Math.atan2(vec.y, vec.x);
	}
	


	
	public static double DegreesToMeters(double x1, double y1, double x2, double y2) {
		// ellipsoidal distance (Andoyer-Lambert approximation on WGS84):
		// 1.2756274E07 is twice the equatorial radius in meters, 0.003352813 the flattening

		 if (x1 == x2 && y1 == y2) return 0.0; // short circuit.. fails otherwise!
		
		 // F is the mean latitude, G half the latitude difference and L half the longitude
		 // difference, all in radians.
		 double F = (DEG2RAD(y1) + DEG2RAD(y2)) / 2.0;
		 double G = (DEG2RAD(y1) - DEG2RAD(y2)) / 2.0;
		 double L = (DEG2RAD(x1) - DEG2RAD(x2)) / 2.0;
		 double sinF2 = Math.pow(Math.sin(F), 2.0);
		 double cosF2 = Math.pow(Math.cos(F), 2.0);
		 double sinG2 = Math.pow(Math.sin(G), 2.0);
		 double cosG2 = Math.pow(Math.cos(G), 2.0);
		 double sinL2 = Math.pow(Math.sin(L), 2.0);
		 double cosL2 = Math.pow(Math.cos(L), 2.0);
		 double S = sinG2 * cosL2 + cosF2 * sinL2;
		 double C = cosL2 * cosG2 + sinL2 * sinF2;
		 // For equal points S is 0, so w is 0 and R3 would divide by zero; hence the early return
		 // above.
		 double w = Math.atan(Math.sqrt(S / C));
		 double R3 = Math.sqrt(S * C) / w * 3.0;

		 // Twice the radius times w is the spherical distance, and the bracket corrects for
		 // flattening; e.g. one degree apart on the equator, both correction terms vanish and the
		 // result is 1.2756274E07 × 0.0087266 ≈ 111319 m.
		 return 1.2756274E07 * w
				 * (((R3 - 1.0) / (C * 2.0) * sinF2 * cosG2 - (R3 + 1.0) / (S * 2.0) * cosF2 * sinG2) * 0.003352813 + 1.0);
	}
	
	public static double mapDistance(stMapPoint p1, stMapPoint p2) {
		 return DegreesToMeters(p1.x, p1.y, p2.x, p2.y);
	}

	public static double mapDistance(Point2D p1, Point2D p2) {
		return DegreesToMeters(p1.X, p1.Y, p2.X, p2.Y);
	}

  
 	private static final double DEG2RAD_COEFF = Math.PI / 180.0;
  	private static final double RAD2DEG_COEFF = 180.0 / Math.PI;
  
  public static double DEG2RAD(double n) {
  	return n * DEG2RAD_COEFF;
  }
  
  public static double RAD2DEG(double n) {
  	return n * RAD2DEG_COEFF;
  }
  

}
