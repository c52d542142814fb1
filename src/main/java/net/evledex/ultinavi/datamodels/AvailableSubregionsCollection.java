/*
 * A plain list type holding a map entry's subregion entries.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class AvailableSubregionsCollection extends ArrayList<AvailableMapInfo> {

}
