/*
 * Writes an EouMsg as a 12-byte header followed by its TLV entries, in the layout the decoder
 * reads. The data length is summed from the entries before any value is written.
 */
package net.zaltatro.base.tcpserver;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;
import java.util.Map;

public class EouMsgEncoder extends MessageToByteEncoder<EouMsg> {
	
	public EouMsgEncoder() {
		super();
	}

	public EouMsgEncoder(Class<? extends EouMsg> outboundMessageType) {
		super(outboundMessageType);
	}
	
	public EouMsgEncoder(boolean preferDirect) {
		super(preferDirect);
	}

	public EouMsgEncoder(Class<? extends EouMsg> outboundMessageType, boolean preferDirect) {
		super(outboundMessageType, preferDirect);
	}
	
	@Override
	protected void encode(ChannelHandlerContext ctx, EouMsg msg, ByteBuf out) {
		try {
			ByteBuffer pkg = ByteBuffer.allocate(12 + 0xffff);

			// 0x10 is protocol 1 with flag 0, the only value the decoder accepts.
			byte  b1ProFlag = 0x10;
			pkg.put(b1ProFlag);
			pkg.put(msg.gethMagic());
			pkg.put(msg.gethMsgtype());
			pkg.put(msg.gethCode());

			pkg.putInt(msg.gethSessid());
			pkg.putShort(msg.gethSn());

			Map<Byte, Object> datas = msg.getTLVDatas();
			short dl = 0;
			for (Map.Entry<Byte, Object> entry : datas.entrySet()) {
				int l = ((byte[]) entry.getValue()).length;
				dl += l;
				// Each entry also adds its tag and length bytes: 2 when the value is under 128
				// bytes, else 4 (tag, 0x80 marker and a two-byte length), so a 200-byte value adds
				// 204.
				dl += (l < 128) ? 2 : 4;
			}

			pkg.putShort(dl);

			for (Map.Entry<Byte, Object> entry : datas.entrySet()) {
				byte t = entry.getKey();

				byte[] v = (byte[]) entry.getValue();
				int l = v.length;

				pkg.put(t);
				if (l < 128) {
					pkg.put((byte) l);
				} else {
					pkg.put((byte) 0x80);
					pkg.putShort((short) l);
				}
				pkg.put(v, 0 , l);
			}

			// Flip limits the buffer to the bytes written, so only the packet is copied out.
			pkg.flip();
			out.writeBytes(pkg);

			EouLogger.dbg("Encode response message OK, msglen=" + dl);

		} catch (Exception e) {
			EouLogger.dbg("Encode message Exception:" + e);
			e.printStackTrace();
		}
	}
}
