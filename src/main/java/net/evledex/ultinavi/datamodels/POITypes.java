/*
 * Lazily builds one shared map from a POI type number to a POIType carrying that type's label and
 * icon resource. The map is filled from a fixed list of type numbers on first access. Creation is
 * not synchronized.
 */
package net.evledex.ultinavi.datamodels;

import java.util.HashMap;

public class POITypes extends HashMap<Integer, POIType> {
	
	static POITypes sharedInstance;
	
	/**
	 * Adding the same type twice replaces the earlier entry, since put overwrites by key.
	 */
	public void addIcon (int aType) {
		String label = POIType.getLabelByType (aType);
		int resId = POIType.getIconByTypeHashed (aType);
		POIType item = new POIType(aType, label, resId);
		this.put(aType, item);
	}
	
	public static POITypes SharedInstance() {
		
		if (sharedInstance != null) return sharedInstance;
		
		sharedInstance = new POITypes();
		
		sharedInstance.addIcon (17);
		sharedInstance.addIcon (20);
		sharedInstance.addIcon (23);
		sharedInstance.addIcon (27);
		sharedInstance.addIcon (54);
		sharedInstance.addIcon (60);
		sharedInstance.addIcon (75);
		sharedInstance.addIcon (87);
		sharedInstance.addIcon (95);
		sharedInstance.addIcon (107);
		sharedInstance.addIcon (108);
		sharedInstance.addIcon (109);
		sharedInstance.addIcon (116);
		sharedInstance.addIcon (122);
		sharedInstance.addIcon (139);
		sharedInstance.addIcon (159);
		sharedInstance.addIcon (163);
		sharedInstance.addIcon (168);
		sharedInstance.addIcon (176);
		sharedInstance.addIcon (226);
		
		return sharedInstance;
		
	}
}
