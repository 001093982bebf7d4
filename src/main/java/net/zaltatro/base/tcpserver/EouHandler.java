/*
 * Callback contract: from a decoded request, fill in the paired response to send back.
 */
package net.zaltatro.base.tcpserver;

public interface EouHandler {
	public void doMsgHandle(EouMsg req, EouMsg res);
}
