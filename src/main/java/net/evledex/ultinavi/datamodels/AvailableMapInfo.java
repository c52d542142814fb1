/*
 * Holds one downloadable map's descriptive fields and local-copy flags, together with a subregion
 * list that every constructor creates and that is never replaced.
 */
package net.evledex.ultinavi.datamodels;

import java.util.Comparator;

public class AvailableMapInfo 
{
	public final AvailableSubregionsCollection subregions;

	public String ID = null;
	public String name= null;
	public String description= null;
	public int version = 0;
	public String url = null;
	public long sizeInBytes = 0L;
	/**
	 * -1 is the default when no map size is known; the continent parser also uses it when mapsize
	 * doesn't parse.
	 */
	public long mapSizeInBytes = -1L;
	public boolean isWorldMap = false;
	public Boolean hasLocalCopy = false;
	public Boolean localCopyIsOlder = false;

	
	/**
	 * Uses case-sensitive String.compareTo, so every upper-case initial sorts before any
	 * lower-case one: "Zambia" comes before "austria".
	 */
	public static class AvailableMapInfoContinentComparator implements Comparator<AvailableMapInfo> {
		public int compare(AvailableMapInfo imi1, AvailableMapInfo imi2) 
		{
			return imi1.name.compareTo(imi2.name);
		}
	}
	
	public AvailableMapInfo()
	{
		super();
		subregions = new AvailableSubregionsCollection();
	}
	public AvailableMapInfo(
		String ID,
		String name,
		String description,
		int    version,
		String url,
		long sizeInBytes,
	long mapSizeInBytes)
	{
		super();
		subregions = new AvailableSubregionsCollection();
		
		this.ID = ID;
		this.name = name;
		this.description = description;
    	this.version = version;
		this.url = url;
		this.sizeInBytes = sizeInBytes;
		this.mapSizeInBytes = mapSizeInBytes;
	    hasLocalCopy = false;
	    localCopyIsOlder = false;	    

	}
	
}
