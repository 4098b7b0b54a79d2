package com.ti.et.smartview.license.utils;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.model.ProxyData;
import com.ti.et.smartview.license.rest.proxy.TIAuthenticator;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;

public class TIProxy {

	/**
	 * Keys are standard JDK networking properties read by the HTTP and HTTPS handlers.
	 */
	private static String proxyHostKey = "http.proxyHost";
	private static String proxyPortKey = "http.proxyPort";
	private static String httpsProxyHostKey = "https.proxyHost";
	private static String httpsProxyPortKey = "https.proxyPort";

	private static final String logTag = TIProxy.class.getName();

	//Proxy details
	private static String proxyHost = "";
	private static String proxyPort = "";
	/**
	 * Filled by isProxyAuthRequired, so that must run before setAuthenticator for the scheme to be
	 * passed on.
	 */
	private static String proxyAuthScheme = "";

	private TIProxy() {
	}

	public static void setAuthenticator(ProxyData proxyData) {
		//Set authenticator
		Authenticator.setDefault(new TIAuthenticator(proxyData, proxyAuthScheme));
	}

	public static void setHttpProxy() {
		//Fetch proxy
		TILicenseLogger.logInfo(logTag, "Setting proxy");

		// if a proxy can not be auto detected or explicitly set in the env var then leave as it is
		if (!TIProxy.detectSystemProxy()) {
			// System detection is tried first; environment variables are consulted only when it
			// finds nothing.
			if (!TIProxy.readEnvProxy()) {
				return;
			}
		}

		TILicenseLogger.logInfo(logTag, "Setting proxyHost: '" + proxyHost + "'\n proxyPort: '" + proxyPort + "'");
		Properties systemProperties = System.getProperties();
		// The same host and port are written for both HTTP and HTTPS; isProxyUsed reads the
		// "proxySet" flag written here.
		systemProperties.put("proxySet", "true");
		systemProperties.put(proxyHostKey, proxyHost);
		systemProperties.put(proxyPortKey, proxyPort);
		systemProperties.put(httpsProxyHostKey, proxyHost);
		systemProperties.put(httpsProxyPortKey, proxyPort);
	}

	public static boolean isProxyUsed() {
		Properties systemProperties = System.getProperties();
		return "true".equals(systemProperties.get("proxySet"));
	}

	public static boolean isProxyAuthRequired() {

		boolean authRequired = false;
		HttpURLConnection con = null;
		try {
			// Create a connection from the string representation of a URL
			URL url = URI.create(LicenseConfig.getInstance().getEnvironmentURL()).toURL();

			// Initialize connection
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(2000);
			// Reading a header triggers the request itself, so the connect timeout applies here.
			String authenticateValue = con.getHeaderField("Proxy-Authenticate");

			// Fetch scheme from header
			if (authenticateValue != null && !authenticateValue.isEmpty()) {
				// Keeps only the first word of the header, e.g. "Basic realm=x" gives "Basic";
				// later calls overwrite it.
				proxyAuthScheme = authenticateValue.split(" ")[0];
			}

			// Any failure, including a timeout, lands in the catch and reports that no
			// authentication is required.
			if (con.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
				TILicenseLogger.logInfo(logTag, "Proxy Authentication required.");
				authRequired = true;
			}
		} catch (Exception e) {
			TILicenseLogger.logError(logTag, "Cannot get connection to: " + e.getMessage());
		} finally {
      	if (null != con) {
      		con.disconnect();
      	}
		}

		return authRequired;
	}


	/**
	 * Check proxy configured on system to allow internet access.
	 *
	 * @return true if proxy found
	 */
	private static boolean detectSystemProxy() {
		boolean proxyFound = false;
		try {
			// Must be set before ProxySelector.getDefault is used for system proxies to be
			// consulted.
			System.setProperty("java.net.useSystemProxies", "true");
			List<Proxy> proxyList = ProxySelector.getDefault().select(new URI("http://licensing.example/"));
			for (Proxy proxy : proxyList) {
				SocketAddress addr = proxy.address();
				if (addr == null) {
					TILicenseLogger.logInfo(logTag, "Proxy auto-detect found no default proxy on this system");
				} else {
					InetSocketAddress inetSockAddr = (InetSocketAddress) addr;
					TILicenseLogger.logDetail(logTag, "Proxy auto-detect found proxy type: " + proxy.type());
					TILicenseLogger.logDetail(logTag, "Proxy auto-detect found proxy hostname '" + inetSockAddr.getHostName() + "' port '" + inetSockAddr.getPort() + "'");
					// When several proxies are returned, the last one with an address wins.
					proxyHost = inetSockAddr.getHostName();
					proxyPort = String.valueOf(inetSockAddr.getPort());
				}
			}
			// proxyHost and proxyPort are static, so values left by an earlier call or by
			// readEnvProxy can make this succeed even when nothing was found now.
			if (proxyHost != null && proxyPort != null &&
					!proxyHost.trim().equals("") && !proxyPort.trim().equals("")) {
				TILicenseLogger.logDetail(logTag, "Proxy found proxyHost: '" + proxyHost + "'\n proxyPort: '" + proxyPort + "'");
				proxyFound = true;
			}
		} catch (Exception e) {
			TILicenseLogger.logDetail(logTag, "Error getting system proxy: " + e.getMessage());
		}
		return proxyFound;
	}

	/**
	 * Read proxy details from environment variables.
	 *
	 * @return true if proxy found
	 */
	private static boolean readEnvProxy() {
		boolean proxyFound = false;

		// Try to read in the proxy details by looking for 2 environment variables in this order. If both are present, use whatever is found first.
		// "TIHttpsProxy"
		// "TIHttpProxy"
		// When found, the format of each shall be <host>:<port>.  Without the variables, set no proxy.
		// If only one of the environment variables is set, then it is used for both HTTP and HTTPS.
		// anything else is an error and will also result in no proxy.

		// TIHttpsProxy should be used on the company network.
		// TIHttpProxy should be used for a home network which has a proxy.

		String proxy = System.getenv("TIHttpsProxy");
		if (proxy == null) {
			proxy = System.getenv("TIHttpProxy");
		}
		if (proxy != null) {
			String[] tokens = proxy.trim().split(":");
			if (tokens.length == 2) {
				try {
					//token0 is the Host name/URI of the proxy
					proxyHost = tokens[0];
					//token1 is the PORT #, can it be used without the HTTPS /HTTP prefix?
					proxyPort = String.valueOf(Integer.valueOf(tokens[1]).intValue());
					// Reached only after the port parses as an integer; a non-numeric port leaves
					// proxyFound false, although proxyHost has already been overwritten.
					proxyFound = true;
					TILicenseLogger.logInfo(logTag, "Proxy found proxyHost: '" + proxyHost + "'\n" + "proxyPort: '" + proxyPort + "'");
				} catch (Exception e) {
					TILicenseLogger.logDetail(logTag, "TIHttpProxy Bad format");
				}
			}
		} else {
			TILicenseLogger.logInfo(logTag, "Using direct connection to internet.");
		}

		return proxyFound;
	}

}
