/*
 * Ordered list of logged points; add builds a point from its parts and appends it.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

import java.util.ArrayList;

public class EvledexPointsCollection extends ArrayList<EvledexPoint> 
{
	private static final long serialVersionUID = -3763490578392022837L;

	public int count()
    {
        return this.size();
    }

	public void empty()
	{
		clear();
	};
	
    public EvledexPoint itemAt(int i)
    {
        // Out-of-range indexes give null rather than throwing.
        if ((i < 0) || (i >= count()))
            return null;

        return get(i);
    }

    public EvledexPoint add(Location loc, int mainInfo, int subInfo, EvledexPoint.EvledexPointDirection direction)
    {
        EvledexPoint pos = new EvledexPoint(loc, mainInfo, subInfo, direction);
        // Calls ArrayList.add(E), not the four-argument overload, so there is no recursion.
        this.add(pos);
        return pos;
    }

}
