package net.evledex.protocols;

/**
 * The url and ordered form fields of a plain HTTP request: the same thing as the protocol's
 * HttpPostRequestParams (addParam, params, getParamsQuery).
 */
public class HttpRequestParams extends EvledexHttpProtocol.HttpPostRequestParams {
}
