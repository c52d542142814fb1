/*
 * A mutable width and height pair in floats, both starting at zero.
 */
package net.evledex.ultinavi.datamodels;

public class Size2D
{
	public float Width;
	public float Height;
	
	public Size2D()
	{
		Width = 0.0f;
		Height = 0.0f;
	}
}
