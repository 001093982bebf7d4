/*
 * Runs a TCP server with the handler above, on port 8090 or the port given as the first argument.
 * The separate main1 method stores two integers and a string under tags, then logs them read back
 * by tag.
 */
package net.zaltatro.base.testmain;

import net.zaltatro.base.tcpserver.EouHandler;
import net.zaltatro.base.tcpserver.EouLogger;
import net.zaltatro.base.tcpserver.EouMsg;
import net.zaltatro.base.tcpserver.EouTCPServer;

public class EouTestMain {

    public static void main(String[] args) {
    	int port = 8090;
    	if(args.length > 0){
			// A non-numeric argument throws NumberFormatException here, so the server is never
			// started.
			port = Integer.parseInt(args[0]);
		}
    	EouHandler msgHandler = new EouTcpServerMsgHandler();
        EouTCPServer ts = new EouTCPServer(port, msgHandler);
        ts.run();
    }
    
    public static void main1(String[] args) {
        
        EouMsg msg = new EouMsg((byte)0, (byte)0, (byte)0, 0, (short)0, 0);
        msg.putTLVInt(51, 2016);
        msg.putTLVInt(52, 2017);
        msg.putTLVStr(53, "Hello, World");
        
        EouLogger.dbg("51=" + msg.getTLVInt(51) + ",52=" + msg.getTLVInt(52) + ",53=" + msg.getTLVStr(53));
    }

}
