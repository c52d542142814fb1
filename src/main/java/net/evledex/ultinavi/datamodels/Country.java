/*
 * Holds a country's name and code, and keeps a flag image name derived from the code.
 */
package net.evledex.ultinavi.datamodels;

import java.util.Locale;

public class Country {
	private String mFlagImageName;
	
	private String mCode;
	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
		// A code of "FR" gives "country_fr". A null code throws here, and so does the constructor.
		mFlagImageName = String.format(Locale.ROOT, "country_%s", code.toLowerCase(Locale.ROOT));
	}

	private String mName;
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getFlagImageName() {
		return mFlagImageName;
	}

	public Country(String name, String code) {
		setCode(code);
		setName(name);
	}

}
