/*
 * Debug logging to standard output, each line prefixed by a running count and a millisecond
 * timestamp.
 */
package net.zaltatro.base.tcpserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EouLogger {
	private static int LOGN = 0;

	public static void dbg(Object... args) {
		// The counter is shared by every call and zero-padded, so the third call prints 00003.
		System.out.print(String.format("%05d", ++LOGN));

		SimpleDateFormat df = new SimpleDateFormat("|yyyy-MM-dd HH:mm:ss.SSS");
		System.out.print(df.format(new Date()));

		for (Object arg : args) {
			System.out.print("|" + arg);
		}

		System.out.println("");
	}
}
