/*
 * Callbacks a Conversation sends its delegate after a fetched or send reply is handled, or after a
 * send fails.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.social.models.ConversationMessage.MessageTypes;

public interface ConversationListener {
	public void conversationUpdatedFromCloud(Conversation mCurrentConversation);

	public void conversationSendMessageSucceeded(Conversation mCurrentConversation, MessageTypes mt);

	public void conversationSendMessageFailed(Conversation mCurrentConversation, MessageTypes mt, String errorMessage);
}
