/*
 * Runs a Netty TCP server on the given port. One boss thread accepts connections, and worker
 * threads run each connection's pipeline. The pipeline decodes frames into EouMsg objects, encodes
 * outgoing messages, and passes requests to the EouHandler given to the constructor. run() blocks
 * until the server channel closes, then shuts both event loops down.
 */
package net.zaltatro.base.tcpserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public class EouTCPServer {
	private int port;
	private EouHandler eouHandler = null;

	public EouTCPServer(int port, EouHandler eouHandler) {
		this.port = port;
		this.eouHandler = eouHandler;
	}

	public void run() {
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// length field is header bytes 11-12: offset 10, length 2
					ch.pipeline().addLast(new EouMsgDecoder(12 + 0xffff, 10, 2, 0, 0), new EouMsgEncoder(), new EouMsgServerHandler(eouHandler));
				}
			});

			Channel channel = b.bind(port).sync().channel();
			EouLogger.dbg("EouTCPServer listening on port " + port);
			channel.closeFuture().sync();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; the finally block still shuts both loops
			// down.
			Thread.currentThread().interrupt();
		} finally {
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}
}
