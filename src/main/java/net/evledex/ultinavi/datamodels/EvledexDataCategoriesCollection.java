/*
 * Holds the categories of one section as a list, with a back-reference to the owning section.
 * Lookups return null instead of throwing, and the add overload builds a category and links it
 * back to this list.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class EvledexDataCategoriesCollection extends ArrayList<EvledexDataCategory> {

	private static final long serialVersionUID = 7360198421826920208L;
	
	public 	EvledexDataSection 	parentSection = null;

	// Constructor
	public EvledexDataCategoriesCollection() {
		super();
	}
	
	// Utils
	public void empty() {
		clear();
	}

	public int count() {
		return size();
	}

	/**
	 * Returns null for any index outside 0..size()-1, such as -1 or size(), where get would throw.
	 */
	public EvledexDataCategory itemAt(int index) {
		if (index >= 0 && index < size()) {
			return get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * A linear scan that returns the first category whose cateogryID matches, so with duplicate
	 * codes the earlier one wins. Returns null if none match.
	 */
	public EvledexDataCategory itemWithCategoryCode(int theCategoryCode) {
		for (EvledexDataCategory section : this) {
			if (section.cateogryID == theCategoryCode) {
				return section;
			}
		}
		return null;
	}
	
	public EvledexDataCategory add(int theCategoryCode, String theNameString, int theImageResourceID) {
		EvledexDataCategory newCategory = new EvledexDataCategory(theCategoryCode, theNameString, theImageResourceID);
		newCategory.parentCategories = this;
		add(newCategory);
		return newCategory;
	}
	
} // End Collection
