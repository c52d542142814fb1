/*
 * A list of countries with lookups by two-letter code. sortedInstance() builds one from the
 * platform's available locales, keeping the first locale seen for each country code and sorting
 * the result by display name.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CountriesCollection extends ArrayList<Country>  {


	private static final long serialVersionUID = -2647322891394014947L;

	public void empty() {
		this.clear(); 
	}

	public int count() {
		return this.size();
	}

	public Country itemAt(int index) {
		// Returns null instead of throwing when out of range, so countryForCode() gives null when
		// indexForCode() returns -1.
		if ((index >= 0)&&(index < count()))
            return this.get(index);
        else
            return null;
	}
	
    public Country add(String name, String code)
    {
    	Country ret = new Country(name, code);
    	this.add(ret);
        return ret;
    }

    public int indexForCode(String code)
    {
        // A linear scan that returns the first match; each lookup is O(n), so the duplicate check
        // in sortedInstance() is quadratic in the number of locales.
        for (int i=0; i<count(); i++){
            if (itemAt(i).getCode().equals(code)) return i;
        }
        return -1;
    }
    
    public Country countryForCode(String code)
    {
        return itemAt(indexForCode(code));
    }
	

    public static CountriesCollection sortedInstance() 
    {
    	CountriesCollection ret = new CountriesCollection();
    	for (Locale loc : Locale.getAvailableLocales())
    	{
            String code = loc.getCountry();
            // The display name is in the device's default locale.
            String name = loc.getDisplayCountry();
            // Locales without a country have an empty code and are skipped, as are codes of any
            // length other than two.
            if ((code.length() > 0) && (code.length() == 2) &&
                (name.length() > 0)){
                // Later locales with the same country code are ignored.
                if (ret.countryForCode(code) == null)
                {
                	ret.add(name, code);
                }
            }
    	};
    	Collections.sort(ret, new Comparator<Country>() {
    	    public int compare(Country c1, Country c2) {
    	        // Case-sensitive String.compareTo, not a locale-aware collator.
    	        return c1.getName().compareTo(c2.getName());
    	    }
    	});

    	return ret;
    }

}
