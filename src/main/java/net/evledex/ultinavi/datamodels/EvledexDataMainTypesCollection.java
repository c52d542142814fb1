/*
 * Holds the main types of one category as a list, with a back-reference to the owning category.
 * itemAt returns null outside 0..size()-1, and the add overload builds a main type and sets its
 * parentMainTypes to this list before appending it.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class EvledexDataMainTypesCollection extends ArrayList<EvledexDataMainType> {
	
	private static final long serialVersionUID = 2761017425434186117L;
	
	public 	EvledexDataCategory parentCategory = null;
	
	// Constructor
	public EvledexDataMainTypesCollection() {
		super();
	}
	
	// Utils
	public void empty() {
		clear();
	}

	public int count() {
		return size();
	}

	public EvledexDataMainType itemAt(int index) {
		if (index >= 0 && index < size()) {
			return get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the new item so the caller can fill its subTypes. Nothing checks for an existing
	 * itemID, so duplicates are appended.
	 */
	public EvledexDataMainType add(int itemID, String name, int imageID, boolean theHasSide, boolean theHasText) {
		EvledexDataMainType newMainType = new EvledexDataMainType(itemID, name, imageID, theHasSide, theHasText);
		newMainType.parentMainTypes = this;
		add(newMainType);
		return newMainType;
	}
	
} // End Collection
