package com.ti.et.smartview.license.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** This class looks up OS/Java/HW specific functionality */
public class PlatformManager {
	
	public static String getHostName() {
		// Returned unchanged when the local host name cannot be resolved; the failure is logged,
		// not thrown.
		String hostName = "UNKNOWN_HOST";
		
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		} catch (UnknownHostException uhex) {
			TILicenseLogger.logError(PlatformManager.class.getSimpleName(), "Caught UnknownHostException", uhex);
		}
		
		return hostName;
	}
	
	/**
	 * Returns a string containing the OS name, version and architecture
	 * @return a string containing the OS name
	 */
	public static String getOSName()  {
		String osname = System.getProperty("os.name");
		String osver = System.getProperty("os.version");

		//A system reporting OS version 6.1 under the name Vista is reported as Windows 7 instead.
		if (osver.equalsIgnoreCase("6.1") && osname.contains("Vista")) {
			osname = osname.replace("Vista", "7 ");
		}

		// Result looks like "Mac OS X 10.15 x86_64": name, version and architecture separated by
		// single spaces.
		osname += " " + osver + " " + System.getProperty("os.arch");    	
		return osname;
	}

	/**
	 * Check user's OS
	 * @return true if Mac/False otherwise
	 */
	public static boolean isMac() {
		boolean onMac = false;

		String OSName = PlatformManager.getOSName();
		// Matches on the combined string from getOSName, so only the leading OS name decides; any
		// name not starting with "Mac OS" counts as not Mac.
		if (OSName.startsWith("Mac OS")) {
			onMac = true;
		}

		return onMac;
	}
	
}
