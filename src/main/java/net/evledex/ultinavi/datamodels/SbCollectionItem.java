/*
 * Base type for collection items: subclasses override toXmlBuilder to write their XML, and the
 * default writes nothing.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SBXmlBuilder;

public class SbCollectionItem {
    
    public void toXmlBuilder(SBXmlBuilder xml) {
        // To be overwritten
    }

}
