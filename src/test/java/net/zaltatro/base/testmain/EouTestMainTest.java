/*
 * Starts EouTestMain.main on a free port in a daemon thread, then talks to it over sockets using
 * hand-built frames. Each frame is a 12-byte header followed by its data. The tests check the
 * answer to a request sent in two pieces, that bad headers close the connection, and that a frame
 * with empty data gets no reply. They also round-trip a 0x8000-byte TLV through the encoder and
 * decoder on EmbeddedChannel, and check the TLV values main1 prints.
 */
package net.zaltatro.base.testmain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import io.netty.channel.embedded.EmbeddedChannel;
import net.zaltatro.base.tcpserver.EouMsg;
import net.zaltatro.base.tcpserver.EouMsgDecoder;
import net.zaltatro.base.tcpserver.EouMsgEncoder;
import org.junit.BeforeClass;
import org.junit.Test;

public class EouTestMainTest {
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the OS pick a free port; closing the socket frees that number for the
		// server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread t = new Thread(() -> EouTestMain.main(new String[] { String.valueOf(port) }));
		t.setDaemon(true);
		t.start();
		// Polls up to 100 times, 100 ms apart (about 10 seconds), until a connection succeeds. If
		// none does, it returns anyway.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	private static byte[] frame(int proFlag, int magic, int msgtype, int sessid, int sn, byte[] data) {
		// Header layout: byte 0 protocol/flag, byte 1 magic, byte 2 type, byte 3 code 0, bytes 4-7
		// session id, bytes 8-9 sequence, and bytes 10-11 data length, matching the decoder's
		// offset 10 and length 2.
		return ByteBuffer.allocate(12 + data.length).put((byte) proFlag).put((byte) magic).put((byte) msgtype).put((byte) 0)
				.putInt(sessid).putShort((short) sn).putShort((short) data.length).put(data).array();
	}

	/**
	 * A TLV with tag 1, length 3, and value "abc".
	 */
	private static final byte[] DATA = { 1, 3, 'a', 'b', 'c' };

	private static Socket connect() throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	// the sample handler's answer to a request with this header
	private static byte[] answer(int msgtype, int sessid, int sn) {
		byte[] hello = "Hello,World!".getBytes(StandardCharsets.US_ASCII);
		// Tag 63 with length 4 and value 5678, then tag 61 with length 12 and "Hello,World!": 20
		// data bytes, so the whole frame is 32 bytes.
		byte[] data = ByteBuffer.allocate(20).put((byte) 63).put((byte) 4).putInt(5678).put((byte) 61).put((byte) 12).put(hello).array();
		byte[] f = frame(0x10, 0x8a, msgtype, sessid, sn, data);
		// Byte 3 is the code field; the expected answer carries code 44.
		f[3] = 44;
		return f;
	}

	private static byte[] read(Socket s, int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	@Test
	public void answersRequestWithSampleHandler() throws Exception {
		// After DATA comes tag 2 followed by the bytes 0x80 and 0x8000, then 0x8000 zero bytes.
		// The total of 32782 bytes stays within the two-byte length.
		byte[] data = ByteBuffer.allocate(5 + 4 + 0x8000).put(DATA).put((byte) 2).put((byte) 0x80).putShort((short) 0x8000).array();
		byte[] f = frame(0x10, 0x8a, 2, 0x01020304, 7, data);
		try (Socket s = connect()) {
			// Sends the header plus two bytes, pauses, then sends the rest, so the decoder must
			// wait for the whole frame.
			s.getOutputStream().write(f, 0, 14);
			Thread.sleep(200);
			s.getOutputStream().write(f, 14, f.length - 14);
			assertArrayEquals(answer(2, 0x01020304, 7), read(s, 32));
		}
	}

	@Test
	public void decoderRules() throws Exception {
		// Each row changes one field of the good header (0x10, 0x8a, 2), and the server must close
		// the connection, so read returns -1.
		int[][] bad = { { 0x20, 0x8a, 2 }, { 0x11, 0x8a, 2 }, { 0x10, 0x8b, 2 }, { 0x10, 0x8a, 4 } };
		for (int[] h : bad) {
			try (Socket s = connect()) {
				s.getOutputStream().write(frame(h[0], h[1], h[2], 1, 1, DATA));
				assertEquals(-1, s.getInputStream().read());
			}
		}
		try (Socket s = connect()) {
			s.getOutputStream().write(frame(0x10, 0x8a, 2, 5, 8, new byte[0]));
			s.getOutputStream().write(frame(0x10, 0x8a, 3, 5, 9, DATA));
			// The empty-data frame with sequence 8 draws no reply, so the first 32 bytes are the
			// answer to sequence 9.
			assertArrayEquals(answer(3, 5, 9), read(s, 32));
		}
	}

	@Test
	public void encoderWritesLongTLVsTheDecoderReads() {
		EouMsg resp = new EouMsg((byte) 1, (byte) 0, (byte) 2, 1, (short) 1, 0);
		resp.putTLVData((byte) 1, new byte[0x8000]);
		EmbeddedChannel out = new EmbeddedChannel(new EouMsgEncoder());
		out.writeOutbound(resp);
		EmbeddedChannel in = new EmbeddedChannel(new EouMsgDecoder(12 + 0xffff, 10, 2, 0, 0));
		// The cast passes the encoded buffer as a single varargs element.
		in.writeInbound((Object) out.readOutbound());
		assertEquals(0x8000, ((byte[]) ((EouMsg) in.readInbound()).getTLVDatas().get((byte) 1)).length);
	}

	@Test
	public void main1RoundTripsTLVs() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			EouTestMain.main1(new String[0]);
		} finally {
			// Restored in finally so that stdout comes back even if main1 throws.
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("51=2016,52=2017,53=Hello, World"));
	}
}
