/*
 * Declares sending one stored message by its id, returning a success flag.
 */
package cn.m15.isms.transaction;

public interface MessageSender {
	String RECIPIENTS_SEPARATOR = ";";

	boolean sendMessage(long messageId) throws Exception;
}
