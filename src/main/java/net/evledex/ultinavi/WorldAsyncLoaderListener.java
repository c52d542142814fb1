/*
 * Callbacks a WorldAsyncLoader sends its delegate when it is cancelled or finishes.
 */
package net.evledex.ultinavi;

public interface WorldAsyncLoaderListener {
	void WorldAsyncLoaderCancelled(WorldAsyncLoader task);
    void WorldAsyncLoaderFinished(WorldAsyncLoader task);
}
