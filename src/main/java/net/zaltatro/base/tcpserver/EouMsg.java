/*
 * Holds one protocol message: a fixed header (protocol, flag, magic, type, code, session id,
 * sequence number, length), the peer's address, and TLV values keyed by a one-byte tag in
 * insertion order. Every TLV value is stored as raw bytes; the int and string helpers convert to
 * and from four big-endian bytes or UTF-8. The copy constructor builds a reply that reuses the
 * request's header.
 */
package net.zaltatro.base.tcpserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class EouMsg {
	private byte hProtocol;
	private byte hFlag;
	/**
	 * Defaults to 0x8a; the reply constructor overwrites it with the request's magic.
	 */
	private byte hMagic = (byte) 0x8a;
	private byte hMsgtype;
	private byte hCode = 0;
	private int hSessid;
	private short hSn;
	private int hLen;

	private String remoteIP;
	private int remotePort;

	// TLV values by tag, kept in the order they were put
	private Map<Byte, Object> tlvDatas = new LinkedHashMap<Byte, Object>();

	public EouMsg(byte protocol, byte flag, byte msgtype, int sessid, short sn, int len) {
		this.hProtocol = protocol;
		this.hFlag = flag;
		this.hMsgtype = msgtype;
		this.hSessid = sessid;
		this.hSn = sn;
		this.hLen = len;
	}

	// the response to req: its header with code 0 and no TLVs
	public EouMsg(EouMsg req) {
		this(req.hProtocol, req.hFlag, req.hMsgtype, req.hSessid, req.hSn, 0);
		// The main constructor has no magic parameter, so it is copied here.
		this.hMagic = req.hMagic;
	}

	public byte gethMagic() {
		return hMagic;
	}

	public byte gethMsgtype() {
		return hMsgtype;
	}

	public byte gethCode() {
		return hCode;
	}

	public int gethSessid() {
		return hSessid;
	}

	public short gethSn() {
		return hSn;
	}

	public void setCode(int code) {
		// Only the low 8 bits are kept; for example, 300 (0x12C) is stored as 44.
		this.hCode = (byte) code;
	}

	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public Map<Byte, Object> getTLVDatas() {
		return tlvDatas;
	}

	public void putTLVData(byte tag, byte[] value) {
		// A repeated tag replaces the old value but keeps its original place in the LinkedHashMap.
		tlvDatas.put(tag, value);
	}

	public void putTLVInt(int tag, int value) {
		// The int becomes four big-endian bytes; for example, 5678 becomes 00 00 16 2e. Tags above
		// 255 wrap when cast to byte.
		putTLVData((byte) tag, ByteBuffer.allocate(4).putInt(value).array());
	}

	public void putTLVStr(int tag, String value) {
		putTLVData((byte) tag, value.getBytes(StandardCharsets.UTF_8));
	}

	public int getTLVInt(int tag) {
		// Reads the first four bytes as a big-endian int; a value shorter than four bytes throws
		// BufferUnderflowException.
		return ByteBuffer.wrap((byte[]) tlvDatas.get((byte) tag)).getInt();
	}

	public String getTLVStr(int tag) {
		return new String((byte[]) tlvDatas.get((byte) tag), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Magic is masked with 0xff so that 0x8a prints as "8a" instead of a sign-extended value.
		sb.append("pro=" + hProtocol + ",flag=" + hFlag + ",mogic=" + Integer.toHexString(hMagic & 0xff) + ",msgtype=" + hMsgtype
				+ ",code=" + hCode + ",sessid=" + hSessid + ",sn=" + hSn + ",len=" + hLen + ",remote=" + remoteIP + ":" + remotePort);
		for (Map.Entry<Byte, Object> entry : tlvDatas.entrySet()) {
			sb.append(",T" + entry.getKey() + "=");
			for (byte b : (byte[]) entry.getValue()) {
				// Each byte becomes two lowercase hex digits; for example, -1 prints as "ff".
				sb.append(String.format("%02x", b));
			}
		}
		return sb.toString();
	}
}
