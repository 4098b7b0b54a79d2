/*
 * Provides static helpers for the licensing code: UTF-8 URL encoding, and a check on whether the
 * configured environment URL can be reached. isInternetEnabled opens an HTTP connection to that
 * URL with a two-second connect timeout. If the configured value cannot be turned into an absolute
 * URL, it is treated as a host name and probed with InetAddress.isReachable instead. Errors are
 * logged and yield false.
 */
package com.ti.et.smartview.license.utils;

import com.ti.et.smartview.license.config.LicenseConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TILicenseUtils {
	
	private static final String logTag = TILicenseUtils.class.getName();

	public static final Charset CHARSET = StandardCharsets.UTF_8;
	
	private TILicenseUtils() {
	}
	
	public static String encode(String input) throws UnsupportedEncodingException {
		return URLEncoder.encode(input, CHARSET);
	}
	
	public static boolean isInternetEnabled() {

		boolean internetEnabled = false;
		HttpURLConnection httpConnection = null;
        try { 
        	//Create a connection from the string representation of a URL
        	URL url = URI.create(LicenseConfig.getInstance().getEnvironmentURL()).toURL();
        	
        	//Initialize connection
	        httpConnection = (HttpURLConnection) url.openConnection();
	        httpConnection.setConnectTimeout(2000);
	        // getContent sends the request and reads the response, and an I/O failure there skips
	        // to the catch blocks with the result still false.
	        httpConnection.getContent();

	        TILicenseLogger.logInfo(logTag, "Internet connection found");

	        internetEnabled = true;
		} catch (MalformedURLException | IllegalArgumentException e) {
			//Use InetAddress to check for connectivity
			try {
				// This path is reached only when building the URL failed, so httpConnection is
				// still null and the finally block does nothing.
				return InetAddress.getByName(LicenseConfig.getInstance().getEnvironmentURL()).isReachable(2000);
			} catch (IOException e1) {
				TILicenseLogger.logError(logTag, "Malformed URL IOException : " + e1.getMessage());
			}
        } catch (SocketTimeoutException e) {
        	TILicenseLogger.logError(logTag, "Timeout getting connection: " + e.getMessage());
        } catch (IOException e) {
        	TILicenseLogger.logError(logTag, "Cannot get connection to: " + e.getMessage());
        } finally {
        	if (null != httpConnection) {
        		httpConnection.disconnect();
        	}
		}
		
        return internetEnabled;
	}
	
}
