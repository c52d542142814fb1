/*
 * Receives the protocol object, its verb and the finish status after each processed reply.
 */
package net.evledex.protocols;

public interface EvledexHttpProtocolDelegate {
    void evledexHttpProtocolFinished(EvledexHttpProtocol obj, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status);
}
