/*
 * Fetches a questionnaire from a web service and passes the raw XML response to a listener.
 * Callers set servicePoint, variableGroup and the optional campaign, user-group, transport and
 * previous-answer fields, then call getQuestionnaire. That method builds a query URL and sends a
 * GET request, or a POST when previousAnswers is set. The HTTP layer calls back
 * processHttpRequestResult, which forwards the body, or null on failure, to delegate.
 */
package net.evledex.surveys;

import java.io.ByteArrayOutputStream;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.classes.UrlBuilder;

public class MetpexWSClient implements HttpRequestResultListener {
	public MetpexWSClientListener			delegate			= null;
	public MetpexSurvey.VariableGroup		variableGroup;
	public String							organizationID;
	public MetpexLeg.TransportType			targetTransportType;
	public String							previousAnswers;
	public String							previousAnswers2;
	
	public String							campaignKey;
	public String							campaignIdentifier;
	public String							userGroupQuestionnaireKey;
	
	public String							servicePoint;

	private ByteArrayOutputStream			httpData 			= null;
	private HttpRequest						httpRequest			= null;
	public String							httpBody			= null;
	
	public MetpexWSClient() {
		this.reset();
	}
	
	/**
	 * Leaves delegate, variableGroup and httpRequest untouched, so a listener stays attached
	 * across resets.
	 */
	public void reset() {
		this.organizationID			= "ORGANIZATION_ID_PLACEHOLDER"; 
		this.targetTransportType	= MetpexLeg.TransportType.All;
		this.previousAnswers		= null;
		this.previousAnswers2		= null;
							
		this.campaignKey			= null;
		this.campaignIdentifier		= null;	
		this.userGroupQuestionnaireKey = null;
		
		this.servicePoint			= null;		
		
		this.httpData				= null;
		this.httpBody				= null;
	}
	
	
	/**
	 * Each call replaces the buffers and request object, so a new request supersedes the previous
	 * one's state here.
	 */
	public void getQuestionnaire() {
		this.httpData				= null;
		this.httpData 				= new ByteArrayOutputStream();
		this.httpBody				= null;
		this.httpRequest			= null;

		// Create request URL
		UrlBuilder request = new UrlBuilder();
		request.setBaseUrl(this.servicePoint);
		request.addParam("fmt", "xml");
		request.addParam("vg", MetpexSurvey.VariableGroup.toCode(this.variableGroup));
	
		if (this.campaignKey != null)
			request.addParam("campaignkey", this.campaignKey);

		if (this.campaignIdentifier != null)
			request.addParam("campaignIdentifier", this.campaignIdentifier);
	
		if (this.userGroupQuestionnaireKey != null)
			request.addParam("ugqkey", this.userGroupQuestionnaireKey);
		
		// Sent only for a specific transport mode, and converted to 1-based. Example: a mode whose
		// ToInt is 0 is sent as "1".
		if ((this.targetTransportType != MetpexLeg.TransportType.Unknown) && (this.targetTransportType != MetpexLeg.TransportType.All))
			request.addParam("ttransmode",  String.format("%d", this.targetTransportType.ToInt() + 1));	// sent 1-based
		
		// Call WS
		this.httpRequest = new HttpRequest();
		this.httpRequest.delegate = this;
		HttpRequestParams hrParams = new HttpRequestParams();
		hrParams.url = request.toString();
		// Previous answers go into the request parameters only for POST, and previousAnswers2 is
		// sent only alongside previousAnswers.
		if (this.previousAnswers == null) { 
			httpRequest.methodPost = false;
		} else {
			// POST method
			httpRequest.methodPost = true;
			hrParams.addParam("previousAnswers", this.previousAnswers);
			if (this.previousAnswers2 != null)
				hrParams.addParam("previousAnswers2", this.previousAnswers2);
		}	
		this.httpRequest.execute(hrParams);
	}
	
	/**
	 * With no delegate the result is dropped. Failure is signalled only by a null xml argument.
	 */
	@Override
	public void processHttpRequestResult(HttpRequestResult res) {
		if (res.success) {
			if (this.delegate != null)
				this.delegate.metpexWSClientReturnedXml(this, res.httpBody);
		} else {
			if (this.delegate != null)
				this.delegate.metpexWSClientReturnedXml(this, null);
		}
	}
}
