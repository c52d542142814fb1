package net.evledex.protocols;

/**
 * Callback for the result type declared inside EvledexHttpProtocol.
 */
public interface HttpPostRequestResultListener {
		public void processHttpPostRequestResult(EvledexHttpProtocol.HttpPostRequestResult result);
	}
