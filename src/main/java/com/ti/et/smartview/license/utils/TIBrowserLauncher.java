/*
 * Opens a URL in the desktop browser. When PlatformManager reports an OS name starting with "Mac
 * OS", it runs the open command and logs its output. On any other OS it runs rundll32 with the
 * url.dll file protocol handler.
 */
package com.ti.et.smartview.license.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Utility functions to launch browser */
public class TIBrowserLauncher {

	private static final String logTag = TIBrowserLauncher.class.getName();

	public static void executeURLInBrowser(String url) throws IOException {
		if (PlatformManager.isMac()) {
			ProcessBuilder openProc = new ProcessBuilder("open", url);
			// Standard error is merged into the stream read below, so the one loop also captures
			// any error text from open.
			openProc.redirectErrorStream(true);
			BufferedReader in = null;
			try {
				Process p = openProc.start();
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				StringBuilder b = new StringBuilder();
				String line = in.readLine();
				while (null != line) {
					b.append(line);
					line = in.readLine();
				}
				TILicenseLogger.logDetail(logTag, "Launching browser " + b.toString());
			} catch (IOException e) {
				// Failures to start or read the process are only logged; the caller sees an
				// IOException only if closing the reader fails.
				TILicenseLogger.logDetail(logTag, "Error launching browser: " + e.getMessage());
			} finally {
				if (null != in) {
					in.close();
				}
			}
		} else {
			TILicenseLogger.logDetail(logTag, "Launching browser");   
			Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
		}
	}


}
