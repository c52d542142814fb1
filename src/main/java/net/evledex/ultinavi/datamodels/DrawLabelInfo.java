/*
 * A plain record of one label's raw drawing data: its text, rule index, zoom range, location,
 * centre and angle. The type field holds a DrawTemplateType ordinal.
 */
package net.evledex.ultinavi.datamodels;

public class DrawLabelInfo  {
	public static enum  DrawTemplateType
	{	DrawTemplateTypeUnknown, 
		DrawTemplateTypeIcon,
		DrawTemplateTypePolygon,
		DrawTemplateTypePolyline,
		DrawTemplateTypeSymbol,
		DrawTemplateTypeText
	}
	
	public int scale;
	public int labelID;
	public String text;
	public int type; // DRAW_TEMPLATE_TYPE
	public int ruleIdx;
	public int minZoom;
	public int maxZoom;
	public double locationX;
	public double locationY;
	public double centerX;
	public double centerY;
	public double angle;
}
