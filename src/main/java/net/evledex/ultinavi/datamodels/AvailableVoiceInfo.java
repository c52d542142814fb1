/*
 * Holds one downloadable voice's id, name, language, country, version and URL, plus two flags that
 * start false: one for a local copy, one for whether that copy is older.
 */
package net.evledex.ultinavi.datamodels;

public class AvailableVoiceInfo {

	public String ID = null;
	public String name= null;
	public String language= null;
	public String country= null;
	public int version = 0;
	public String url = null;
	public Boolean hasLocalCopy = false;
	public Boolean localCopyIsOlder = false;
	
	
	public AvailableVoiceInfo() {
		super();
	}
	
	
	
	public AvailableVoiceInfo(
			String ID,
			String name,
			String language,
			String country,
			int version,
			String url)
	{
		super();
		this.ID = ID;
		this.name = name;
		this.language = language;
		this.country = country;
    	this.version = version;
		this.url = url;
	    hasLocalCopy = false;
	    localCopyIsOlder = false;	    

	}

}
