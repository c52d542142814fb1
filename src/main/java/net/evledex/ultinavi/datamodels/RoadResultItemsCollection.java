/*
 * A typed list of RoadResultItem with no behavior of its own.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class RoadResultItemsCollection extends ArrayList<RoadResultItem> {
	
	private static final long serialVersionUID = 8344447439017478698L;
}
