/*
 * Callback through which a survey reports that it has ended, with a success or failure status.
 */
package net.evledex.surveys;

public interface MetpexSurveyListener {
	public static enum SurveyDelegateFinishStatus {
		SurveyDelegateFinishStatusFailure,
		SurveyDelegateFinishStatusSuccess
	}

	public void surveryFinished(MetpexSurvey survey, SurveyDelegateFinishStatus finishStatus);
}
