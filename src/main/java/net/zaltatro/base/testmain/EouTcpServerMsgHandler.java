/*
 * Prints each request to standard output, then fills the response with code 44, an integer under
 * tag 63 and a string under tag 61.
 */
package net.zaltatro.base.testmain;

import net.zaltatro.base.tcpserver.EouHandler;
import net.zaltatro.base.tcpserver.EouMsg;

public class EouTcpServerMsgHandler implements EouHandler {

	@Override
	public void doMsgHandle(EouMsg req, EouMsg resp) {
		System.out.println("----req=" + req.gethMsgtype() + ",resp=" + resp.gethMsgtype());
		
		System.out.println("--req=" + req.toString());
		
		resp.setCode(44);
		resp.putTLVInt(63, 5678);
		resp.putTLVStr(61, "Hello,World!");
		
	}

}
