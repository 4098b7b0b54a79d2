/*
 * Static wrappers over java.util.logging. Each call looks up the logger named by the
 * caller-supplied class name and maps error, warning, info and detail to SEVERE, WARNING, INFO and
 * FINE. Byte arrays are logged at FINE as uppercase hex dumps.
 */
package com.ti.et.smartview.license.utils;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TILicenseLogger {

	/* Error */
	public static void logError(String className, String message) {
		Logger.getLogger(className).severe(message);
	}

	public static void logError(String className, String message, Throwable t) {
		Logger.getLogger(className).log(Level.SEVERE, message, t);
	}

	/* Warning */
	public static void logWarning(String className, String message) {
		Logger.getLogger(className).warning(message);
	}

	public static void logWarning(String className, String message, Throwable t) {
		Logger.getLogger(className).log(Level.WARNING, message, t);
	}

	/* Info */
	public static void logInfo(String className, String message) {
		Logger.getLogger(className).info(message);
	}

	/* Detail */
	public static void logDetail(String className, String message) {
		Logger.getLogger(className).fine(message);
	}

	/* Debug/Binary data */
	public static void logBytes(String className, String intro, byte[] data)
	{
		Logger logger = Logger.getLogger(className);

		StringBuffer b = new StringBuffer(data.length * 2);

		for (int i = 0; i < data.length; i++)
		{
			// Masking before the shift keeps a negative byte in range: for 0xAB, v is 10, which
			// gives 'A'. The low nibble, 11, then gives 'B', producing "AB".
			int v = (data[i] & 0xf0) >> 4;
			char msb = (char)((v < 10) ? '0' + v : 'A' + (v - 10));
			v = data[i] & 0x0f;
			char lsb = (char)((v < 10) ? '0' + v : 'A' + (v - 10));
			
			// Every byte except the last is followed by a space, so the dump has no trailing
			// space.
			b.append(msb).append(lsb).append((i == data.length - 1) ? "" : " ");
			
			// A newline follows every sixteenth byte unless it is the last one, giving 16 bytes
			// per line. An empty array logs only the intro line.
			if ((i + 1) % 16 == 0 && i != data.length - 1) {
				b.append("\n");
			}
		}

		logger.fine(intro + " bytes:\n" + b.toString());
	}

	public static void logBytes(String className, String intro, byte[] data, int length) {
		// Arrays.copyOf keeps the first length bytes and zero-pads if length exceeds the array; a
		// negative length throws.
		logBytes(className, intro, Arrays.copyOf(data, length));
		
	}
}
