/*
 * Holds one route point with navigation data computed for it: heading, turn angle, turn direction
 * and intensity, distances from start and to end, and which announcement distance applies. Each of
 * the three numbered nested enums maps a stored integer to a constant and back, and unknown
 * numbers fall back to the straight constant.
 */
package net.evledex.ultinavi.datamodels;

public class JMapPoint 
{
	public stMapPoint point;
	public stMapPoint mtPoint;
	
	public double   heading;
	public double   turnAngle;
	public RoadTurnDirection turnDirection;
	public RoadTurnIntensity turnIntensity;
	public double distanceFromStart;
	public double distanceToEnd;
	public AssistanceAnnouncementDistance announcementDistance;
	
	public stMapPoint getPoint() {
		return point;
	}
	public void setPoint(stMapPoint point) {
		this.point = point;
	}
	
	public stMapPoint getMtPoint() {
		return mtPoint;
	}
	public void setMtPoint(stMapPoint mtPoint) {
		this.mtPoint = mtPoint;
	}
	public double getHeading() {
		return heading;
	}
	public void setHeading(double heading) {
		this.heading = heading;
	}
	public double getTurnAngle() {
		return turnAngle;
	}
	public void setTurnAngle(double turnAngle) {
		this.turnAngle = turnAngle;
	}
	
	public RoadTurnDirection getTurnDirection() {
		return turnDirection;
	}
	public void setTurnDirection(RoadTurnDirection turnType) {
		this.turnDirection = turnType;
	}
	
	public RoadTurnIntensity getTurnIntensity() {
		return turnIntensity;
	}
	public void setTurnIntensity(RoadTurnIntensity turnIntensity) {
		this.turnIntensity = turnIntensity;
	}
	
	public double getDistanceFromStart() {
		return distanceFromStart;
	}
	public void setDistanceFromStart(double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
	}
	
	public double getDistanceToEnd() {
		return distanceToEnd;
	}
	public void setDistanceToEnd(double distanceToEnd) {
		this.distanceToEnd = distanceToEnd;
	}
	
	public AssistanceAnnouncementDistance getAnnouncementDistance() {
		return announcementDistance;
	}
	public void setAnnouncementDistance(
			AssistanceAnnouncementDistance announcementDistance) {
		this.announcementDistance = announcementDistance;
	}
	
	/**
	 * Copies p's coordinates into a new stMapPoint, so later changes to p's fields do not reach
	 * this point. mtPoint, turnDirection and turnIntensity stay null until they are set.
	 */
	public JMapPoint(stMapPoint p)
	{
		point = new stMapPoint(p.x,p.y);
		heading = 0;
		turnAngle = 0;
		distanceFromStart = 0;
		distanceToEnd = 0;
		announcementDistance = AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceNone;
	}
	
	public enum AssistanceAnnouncementDistance
	{
		AssistanceAnnouncementDistanceNone,
		AssistanceAnnouncementDistanceLessThan100m,
		AssistanceAnnouncementDistance100m,
		AssistanceAnnouncementDistance300m
	}
	
	public enum RoadTurnDirection
	{
		RoadTurnDirectionStraight (0),
		RoadTurnDirectionLeft (1),
		RoadTurnDirectionRight (2);

		private int type;

		RoadTurnDirection(int n) 
		{ 
			type = n; 
		} 

		public int toInt()
		{
			return type;
		}

		/**
		 * Overwrites the number held by the enum constant itself, so toInt on that constant
		 * changes for every user.
		 */
		public void fromInt(int n) 
		{ 
			type = n; 
		} 

		/**
		 * Any number other than 1 or 2 falls back to straight, e.g. -1 or 7.
		 */
		public static RoadTurnDirection fromNumericType(int n)
		{	
			switch(n)
			{
			case  0:		
				return RoadTurnDirectionStraight;
			case  1:		
				return RoadTurnDirectionLeft;
			case  2:		
				return RoadTurnDirectionRight;
			default:
				return RoadTurnDirectionStraight;
			}
		}
	};

	public enum RoadTurnIntensity
	{
		RoadTurnIntensityStraight (0),
		RoadTurnIntensitySoft (1),
		RoadTurnIntensityNormal (2),
		RoadTurnIntensityHard (3);

		private int type;

		RoadTurnIntensity(int n) 
		{ 
			type = n; 
		} 

		public int toInt()
		{
			return type;
		}

		public void fromInt(int n) 
		{ 
			type = n; 
		} 

		/**
		 * Numbers outside 0..3 fall back to straight.
		 */
		public static RoadTurnIntensity fromNumericType(int n)
		{	
			switch(n)
			{
			case  0:		
				return RoadTurnIntensityStraight;
			case  1:		
				return RoadTurnIntensitySoft;
			case  2:		
				return RoadTurnIntensityNormal;
			case  3:		
				return RoadTurnIntensityHard;
			default:
				return RoadTurnIntensityStraight;
			}
		}
	};

	

	/**
	 * These constants carry threshold values rather than sequential codes.
	 */
	public enum RoadTurnIntensityThreshold
	{
		RoadTurnThresholdStraight (0),
		RoadTurnThresholdSoft (10),
		RoadTurnThresholdNormal (40),
		RoadTurnThresholdHard (110);

		private int type;

		RoadTurnIntensityThreshold(int n) 
		{ 
			type = n; 
		} 

		public int toInt()
		{
			return type;
		}

		public void fromInt(int n) 
		{ 
			type = n; 
		} 

		/**
		 * Matches only the exact threshold values; a number between them, such as 25, gives
		 * RoadTurnThresholdStraight rather than the nearest threshold.
		 */
		public static RoadTurnIntensityThreshold fromNumericType(int n)
		{	
			switch(n)
			{
			case  0:		
				return RoadTurnThresholdStraight;		 
			case  10:		
				return RoadTurnThresholdSoft;
			case  40:		
				return RoadTurnThresholdNormal;
			case  110:		
				return RoadTurnThresholdHard;
			
			default:
				return RoadTurnThresholdStraight;
			}
		}
	};
	
}
