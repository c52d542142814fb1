/*
 * Receives the feed after a successful server refresh has loaded and saved it.
 */
package net.evledex.ultinavi.social.models;

public interface FeedListener {
	void feedUpdatedFromCloud(Feed feed);
}
