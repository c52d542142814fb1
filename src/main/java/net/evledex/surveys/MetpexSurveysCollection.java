/*
 * Collection of surveys bound to the questionnaires XML element, with lookup by variable group.
 */
package net.evledex.surveys;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

@SaxXmlObject("questionnaires")
public class MetpexSurveysCollection extends SaxXmlCollectionBase<MetpexSurvey> {
	private static final long serialVersionUID = 4681557039162029403L;
	
	/**
	 * Compares enum identity and returns the first match, or null.
	 */
	public MetpexSurvey getByVariableGroup(MetpexSurvey.VariableGroup vg) {
		for (MetpexSurvey qnr : this) {
			if (qnr.variableGroup == vg)
				return qnr;
		}
		return null;
	}

}
