/*
 * Last inbound step: takes each decoded EouMsg and records the sender's IP and port on it. It then
 * lets the EouHandler fill a response built from that request and writes the response back through
 * the pipeline.
 */
package net.zaltatro.base.tcpserver;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;

public class EouMsgServerHandler extends SimpleChannelInboundHandler<Object> {
	private EouHandler eouHandler = null;

	public EouMsgServerHandler(EouHandler eouHandler) {
		this.eouHandler = eouHandler;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object obj) throws Exception {
		Channel channel = ctx.channel();

		// Anything other than an EouMsg is logged and dropped without a reply.
		if (!(obj instanceof EouMsg)) {
			EouLogger.dbg("NOT EouMsg instance!");
			return;
		}

		EouMsg req = (EouMsg) obj;

		InetSocketAddress insocket = (InetSocketAddress) channel.remoteAddress();

		req.setRemoteIP(insocket.getAddress().getHostAddress());
		req.setRemotePort(insocket.getPort());

		EouLogger.dbg("REQ>>>>" + req.toString() + ",FROM:" + channel.remoteAddress());

		// With no EouHandler set, requests are logged but never answered.
		if (null != eouHandler) {
			// 构建响应报文
			EouMsg resp = new EouMsg(req);
			eouHandler.doMsgHandle(req, resp);
			ctx.writeAndFlush(resp);
			EouLogger.dbg("RESP<<<" +  resp.toString());
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}
}
