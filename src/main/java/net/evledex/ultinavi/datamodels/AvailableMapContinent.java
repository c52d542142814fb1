/*
 * A list of map entries for one continent, filled from XML. addCountries() walks the child nodes
 * of a countries element, turns each country element into an AvailableMapInfo from its child
 * values, attaches that element's subregions/country elements as subregions, and then sorts the
 * list by name. Entries added here or through add() take the continent's isWorldMap flag, which
 * the two-argument constructor sets when the name equals "world", ignoring case.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;
import java.util.Collections;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AvailableMapContinent extends ArrayList<AvailableMapInfo>
{
	public String  code = null;
	public String  name = null;
	public boolean   isWorldMap = false;
	public GroupedTableDataItem UIItem = null;


	/**
	 * Returns null for an empty id so that callers skip the element; version and size default to 0
	 * and mapsize to -1 when they don't parse.
	 */
	private static AvailableMapInfo getCountryFromElement(Element countryEl) 
	{
		String countryId = XmlUtils.getChildValue(countryEl, "id");
		String countryName = XmlUtils.getChildValue(countryEl, "name");
		String countryVersion = XmlUtils.getChildValue(countryEl, "version");
		String countryDetail = XmlUtils.getChildValue(countryEl, "description");
		String countryURL = XmlUtils.getChildValue(countryEl, "url");
		String sizeString = XmlUtils.getChildValue(countryEl, "size");
		String mapSizeString = XmlUtils.getChildValue(countryEl, "mapsize");
		Integer version = SbUtils.parseInteger(countryVersion, 0);
		Long size = SbUtils.parseLong(sizeString, 0L);
		Long mapSize = SbUtils.parseLong(mapSizeString, (long)-1);

		AvailableMapInfo country = null;
		if (countryId.length() > 0){
			country = new AvailableMapInfo(countryId, countryName, countryDetail, version, countryURL, size, mapSize);
		} 
		return country;
		
	}

	public AvailableMapContinent()
	{
		super();
	}
	public AvailableMapContinent(String _code, String _name)
	{
		super();
		code = _code;
		name = _name;
		// Requires a non-null name.
		isWorldMap = name.equalsIgnoreCase("world");
	}

	public AvailableMapInfo add(String ID, String name, String description, int version, String url, long sizeInBytes, long mapSizeInBytes)
	{
		AvailableMapInfo ret = new AvailableMapInfo(ID, name, description, version, url, sizeInBytes, mapSizeInBytes);
		ret.isWorldMap = isWorldMap;
		this.add(ret);
		return ret;
	}	
	
	public void addCountries(NodeList nl) 
	{
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Skips text and comment nodes; the tag name is matched ignoring case.
			if (n.getNodeType() == Element.ELEMENT_NODE)
			{
				Element el = (Element)nl.item(i);
				if (el.getNodeName().equalsIgnoreCase("country"))
				{
					AvailableMapInfo country = getCountryFromElement(el);
					if (country != null)
					{
						country.isWorldMap = this.isWorldMap;
						this.add(country);
						NodeList nsl = XmlUtils.getElementsInPath(el, "subregions", "country");
						if (nsl != null)
						{
							for (int j = 0; j < nsl.getLength(); j++) 
							{
								// Subregions keep isWorldMap false, stay unsorted and are not
								// added to the continent list itself.
								AvailableMapInfo subregion = getCountryFromElement((Element)nsl.item(j));
								if (subregion != null)
								{
									country.subregions.add(subregion);
								}
							}
						}
					}
				}		
			}
		}
		// Sorts the whole list, including entries added earlier; the comparator calls compareTo on
		// name, so every entry needs a non-null name.
		Collections.sort(this, new AvailableMapInfo.AvailableMapInfoContinentComparator());
	}

}
