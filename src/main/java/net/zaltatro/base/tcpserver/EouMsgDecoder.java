/*
 * Turns raw TCP bytes into EouMsg objects by checking a 12-byte header byte by byte, then
 * splitting the data area named by the header's length field into type-length-value entries. A bad
 * protocol nibble, flag nibble, magic byte or message type clears the buffer, disconnects the
 * channel and returns null. A frame whose data area has not fully arrived is rewound and null is
 * returned, so the same bytes are read again later.
 */
package net.zaltatro.base.tcpserver;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class EouMsgDecoder extends LengthFieldBasedFrameDecoder {
	public EouMsgDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
	}

	public EouMsgDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, failFast);
	}

	@Override
	protected EouMsg decode(ChannelHandlerContext ctx, ByteBuf in) {
		try {
			if (null == in) {
				EouLogger.dbg("ByteBuf is NULL");
				return null;
			}

			// header is 12 bytes
			if (in.readableBytes() < 12) {
				EouLogger.dbg("ByteBuf size less HEADER_SIZE, readableBytes=" + in.readableBytes());
				return null;
			}

			// Marks the header start so that an incomplete frame can be rewound below.
			in.markReaderIndex();
			byte b1ProFlag = in.readByte();
			// The high nibble is the protocol and must be 1, and the low nibble is the flag and
			// must be 0, so only 0x10 passes both checks.
			byte protocol = (byte) ((b1ProFlag >> 4) & 0x0f);
			if ((protocol & 0xff) != 0x01) {
				EouLogger.dbg("Error b1ProFlag = " + b1ProFlag + ",Disconnect the channel, b1ProFlag=" + Integer.toHexString(protocol & 0xff));
				in.clear();
				ctx.channel().disconnect();
				return null;
			}
			byte flag = (byte) (0x0f & b1ProFlag);
			if ((flag & 0xff) != 0x00) {
				EouLogger.dbg("Error Flag = " + flag + ",Disconnect the channel");
				in.clear();
				ctx.channel().disconnect();
				return null;
			}

			byte b2Magic = in.readByte();
			if ((b2Magic & 0xff) != 0x8a) {
				EouLogger.dbg("Error Mogic Number = " + Integer.toHexString(b2Magic) + ",Disconnect the channel");
				in.clear();
				ctx.channel().disconnect();
				return null;
			}

			byte b3Msgtype = in.readByte();
			if (((b3Msgtype & 0xff) != 0x02) && ((b3Msgtype & 0xff) != 0x03)) {
				EouLogger.dbg("Not Support MessageType=" + b3Msgtype + ",Disconnect the channel");
				in.clear();
				ctx.channel().disconnect();
				return null;
			}

			// fourth header byte is skipped
			in.readByte();

			int b5to8SessionId = in.readInt();

			short b0910Sn = in.readShort();
			// Read as unsigned, so the data after the header can be 0 to 65535 bytes.
			int b1112Len = in.readUnsignedShort();

			if (b1112Len < 3) {
				EouLogger.dbg("No Params, datalen=" + b1112Len);
				return null;
			}

			EouLogger.dbg("proflag=" + Integer.toHexString(b1ProFlag) + ",pro=" + protocol + ",flag=" + flag + ",mogic=" + (b2Magic & 0xff) + ",Msgtype="+ b3Msgtype + ",sn=" + b0910Sn + ",len=" + b1112Len + ",readableBytes=" + in.readableBytes());

			if (in.readableBytes() < b1112Len) {
				EouLogger.dbg("No Params, datalen=" + b1112Len + ",readableBytes=" + in.readableBytes());
				// Rewinds to the marked header, so the whole frame is parsed again once more bytes
				// arrive.
				in.resetReaderIndex();
				return null;
			}

			EouMsg msg = new EouMsg(protocol, flag, b3Msgtype, b5to8SessionId, b0910Sn, b1112Len);

			// parse data area
			ByteBuf dbuf = in.readSlice(b1112Len);
			int n = 0;
			while (dbuf.readableBytes() >= 2) {
				byte t = dbuf.readByte();

				byte l1 = dbuf.readByte();
				int l = 0;
				// A set high bit means the next two bytes hold the length, so 0x80 0x01 0x2C gives
				// 300; otherwise the byte itself is the length, 0 to 127.
				if ((l1 & 0x80) == 0x80) {
					l = dbuf.readUnsignedShort();
				} else {
					l = l1;
				}

				if (dbuf.readableBytes() >= l) {
					byte[] v = new byte[l];
					dbuf.readBytes(v);

					msg.putTLVData(t, v);
					n++;
				}
			}

			EouLogger.dbg("parse req message ok, msglen=" + (b1112Len + 12) + ",tlvs=" + n);
			return msg;
		} catch (Exception e) {
			EouLogger.dbg("deCode message Exception:" + e);
			e.printStackTrace();
		}

		return null;
	}
}
