/*
 * Runnable created by WorkingMessage.send that holds the conversation, text, UI recipient string,
 * optional resend address and message id, then calls sendToRecipients with them on its own thread.
 */
package cn.obvira.data;

final class SendMessageTask implements Runnable {

    private WorkingMessage message;
    private final Conversation conversation;
    private final String body;
    private final String recipients;
    private final String address;
    private final long messageId;

    SendMessageTask(WorkingMessage message, Conversation conv, String contents,
            String recipientsInUI, String checkedPlusAddress, final long messageId) {
        this.message = message;
        conversation = conv;
        body = contents;
        recipients = recipientsInUI;
        address = checkedPlusAddress;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        // Any exception from sending is caught and dropped, so a failure ends this thread silently
        // and is reported to no caller.
        try {
            message.sendToRecipients(conversation, body, recipients, address, messageId);
        } catch (Exception e) {
        }
    }
}
