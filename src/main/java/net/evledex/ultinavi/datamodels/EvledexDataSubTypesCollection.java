/*
 * Holds the subtypes of one main type; add builds a subtype from its parts and links its
 * parentSubTypes back to this list before appending it.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class EvledexDataSubTypesCollection extends ArrayList<EvledexDataSubType>
{

	private static final long serialVersionUID = -3198709319878371694L;

	public EvledexDataMainType parentMainType = null;

	public EvledexDataSubTypesCollection()
	{}

	public void empty()
	{
		clear();
	};

	public int count()
	{
		return size();
	}

	public EvledexDataSubType itemAt(int i)
	{
		// Out-of-range indexes give null rather than throwing.
		if ((i<0) || (i>=count()))
			return null;

		return get(i);
	}

	public EvledexDataSubType add(int itemID, String name, int resourceID, boolean hasSide, boolean hasText)
	{
		EvledexDataSubType s = new EvledexDataSubType(itemID, name, resourceID, hasSide, hasText);
		s.parentSubTypes = this;
		add(s);
		return s;
	}
}
