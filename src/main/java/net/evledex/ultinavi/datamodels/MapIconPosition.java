/*
 * Holds a map icon's float X/Y position and course, all zero by default. It converts to and from
 * stMapPoint, casting x and y to float; fromStMapPoint leaves Course unchanged.
 */
package net.evledex.ultinavi.datamodels;

public class MapIconPosition
	{
	public MapIconPosition()
		{
		this.X = 0.0f;
		this.Y = 0.0f;
		this.Course = 0.0f;
		}
	
	public MapIconPosition(float aX, float aY, float aCourse)
		{
		this.X = aX;
		this.Y = aY;
		this.Course = aCourse;
		}
	
	// Conversions
	
	public stMapPoint toStMapPoint()
		{
		return new stMapPoint(this.X, this.Y);
		}
	
	public void fromStMapPoint(stMapPoint aNaviPosition)
		{
		this.X = (float)aNaviPosition.x;
		this.Y = (float)aNaviPosition.y;
		}
	
	// Properties
	public float X;
	public float Y;
	public float Course;
	}
