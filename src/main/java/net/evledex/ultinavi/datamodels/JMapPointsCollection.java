/*
 * Ordered list of route points that wraps stMapPoint arrays in new JMapPoint objects and can
 * prepend or append them in forward or reversed order.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

/**
 * Topological Map Path
 */
public class JMapPointsCollection extends ArrayList<JMapPoint>  
{

	private static final long serialVersionUID = -761291857541186749L;

	Boolean isClosed = false;
	
	public JMapPointsCollection() 
	{
		super();
	}

	/**
	 * Shallow copy: the new list holds the same JMapPoint objects as c.
	 */
	public JMapPointsCollection(JMapPointsCollection c)
	{
		super();
		
		for(JMapPoint p: c)
		{
			this.add(p);
		}
	}
	
	public JMapPointsCollection( stMapPoint[] points )
	{
		super();
		
		this.setPoints(points);
	}
	
	public void empty()
	{
		this.clear();
	}

	public int count()
	{
		return this.size();
	}
	
	/**
	 * Unlike the section's itemAt, this throws IndexOutOfBoundsException for a bad index.
	 */
	public JMapPoint itemAt(int idx)
	{
		return this.get(idx);
	}

	JMapPoint addMapPoint(stMapPoint pt)
	{
		JMapPoint rc = new  JMapPoint(pt);
		this.add(rc);
		return rc;
	}
	
	/**
	 * Replaces all existing contents rather than adding to them.
	 */
	void setPoints(stMapPoint[] points)
	{
		this.empty();
		for (int i=0;i<points.length;i++)
		{
			this.addMapPoint(points[i]);
		}
	}

	/**
	 * Inserts from last to first at position 0, so the array keeps its order ahead of existing
	 * points: [A,B] onto [X] gives [A,B,X].
	 */
	void addPointsAtBeginning(stMapPoint[] points)
	{
		for (int i=points.length-1;i>=0;i--)
		{
			this.add(0,new  JMapPoint(points[i]));
		}
	}

	/**
	 * Inserting from first to last at position 0 reverses the array: [A,B] onto [X] gives [B,A,X].
	 */
	void addPointsAtBeginningReversed(stMapPoint[] points)
	{
		for (int i=0;i<points.length;i++)
		{
			this.add(0,new  JMapPoint(points[i]));
		}
		
	}

	void appendPoints(stMapPoint[] points)
	{
		for (int i=0;i<points.length;i++)
		{
			this.add(new  JMapPoint(points[i]));
		}
		
	}
	
	/**
	 * Walks the array backwards, so [A,B] appended to [X] gives [X,B,A].
	 */
	void appendPointsReversed(stMapPoint[] points)
	{
		for (int i=points.length-1;i>=0;i--)
		{
			this.add(new  JMapPoint(points[i]));
		}
	}
}
