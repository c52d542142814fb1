package net.evledex.ultinavi.datamodels;

public class Country {
	private String mFlagImageName;
	
	private String mCode;
	public String getCode() {
		return mCode;
	}

	/**
	 * Also derives the flag image name, e.g. "ES" gives "country_es"; code must not be null.
	 */
	public void setCode(String code) {
		mCode = code;
		mFlagImageName = String.format("country_%s", code.toLowerCase());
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
