package com.ti.et.smartview.license.rest;

import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.exceptions.TIJsonException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.json.TIJsonImplementation;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Class that encapsulates the rest call to the server
 *
 */
public class TIRestCreator {
	private static final String className = TIRestCreator.class.getName();
	private static final Duration connectTimeout = Duration.ofSeconds(30);
	private static TIRestCreator instance;
	
	/*
	 * Private constructor
	 */
	private TIRestCreator() {
		/*
		 * Initialize TIJsonAPI
		 */
		TIJsonAPI.init(new TIJsonImplementation());
	}
	
	/**
	 * Method returns specific singleton instance for TIRestCreator
	 *
	 * @return the single instance
	 */
	public static synchronized TIRestCreator getInstance() {
		if (instance == null) {
			instance = new TIRestCreator();
		}
		
		return instance;
	}
	
	private synchronized TIJsonObject parseJsonResponse(HttpURLConnection connection) throws RestException, TIJsonException {
		return new TIRestExecution().executeRest(connection);
	}
	
	private synchronized String executeForToken(HttpURLConnection connection) throws RestException {
		return new TIRestExecution().executeRestToken(connection);
	}
	
	private static HttpURLConnection openPostConnection(String aUrl, StringBuffer params, Map<String, String> headers) throws RestException {
		HttpURLConnection connection;
		
		try {
			connection = (HttpURLConnection) (new URI(aUrl)).toURL().openConnection();
			connection.setDoOutput(true);
			connection.setConnectTimeout((int) connectTimeout.toMillis());
			connection.setRequestMethod("POST");
			
			/*
			 * Add headers
			 */
			TILicenseLogger.logDetail(className, "Headers: ");
			for (String header : headers.keySet()) {
				TILicenseLogger.logDetail(className, header + ": " + headers.get(header));
				connection.setRequestProperty(header, headers.get(header));
			}
			
			/*
			 * Add params if exist
			 */
			if (null != params) {
				TILicenseLogger.logDetail(className, "Params: " + params);
				try (OutputStream os = connection.getOutputStream()) {
					byte[] input = params.toString().getBytes(StandardCharsets.UTF_8);
					os.write(input, 0, input.length);
				}
			}
			
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			TILicenseLogger.logError(className, "Malformed URL IOException : " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection", e);
		} catch (SocketTimeoutException e) {
			TILicenseLogger.logError(className, "Timeout getting connection: " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection", e);
		} catch (IOException e) {
			TILicenseLogger.logError(className, "Cannot get connection to: " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection", e);
		}
		
		return connection;
	}
	
	private static HttpURLConnection openGetConnection(String aUrl, Map<String, String> headers) throws RestException {
		HttpURLConnection connection;
		
		try {
			connection = (HttpURLConnection) (new URI(aUrl)).toURL().openConnection();
			connection.setDoOutput(true);
			connection.setConnectTimeout((int) connectTimeout.toMillis());
			connection.setRequestMethod("GET");
			
			/*
			 * Add headers
			 */
			TILicenseLogger.logDetail(className, "Headers: ");
			for (String header : headers.keySet()) {
				TILicenseLogger.logDetail(className, header + ": " + headers.get(header));
				connection.setRequestProperty(header, headers.get(header));
			}
			
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			TILicenseLogger.logError(className, "Malformed URL IOException : " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection", e);
		} catch (SocketTimeoutException e) {
			TILicenseLogger.logError(className, "Timeout getting connection: " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection", e);
		} catch (IOException e) {
			TILicenseLogger.logError(className, "Cannot get connection to: " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection", e);
		}
		
		return connection;
	}
	
	/**
	 * Method performs a POST rest call to the url using the headers and params
	 * and returns the response converted as TIJsonObject
	 *
	 * @param url the url to perform the rest call
	 * @param headers representing the headers for the rest call
	 * @param params representing the params for the rest call
	 * @return TIJsonObject with the rest response data
	 * @throws RestException if a rest call error occurs
	 * @throws TIJsonException if a JSON parsing error occurs
	 */
	public TIJsonObject executePostCall(String url, Map<String, String> headers, StringBuffer params) throws RestException, TIJsonException {
		/*
		 * Do the Rest
		 */
		HttpURLConnection aConnection = openPostConnection(url, params, headers);
		return parseJsonResponse(aConnection);
	}
	
	/**
	 * Method performs a POST rest call to the url using the headers
	 * and returns the response converted as TIJsonObject
	 *
	 * @param url the url to perform the rest call
	 * @param headers representing the headers for the rest call
	 * @return TIJsonObject with the rest response data
	 * @throws RestException if a rest call error occurs
	 * @throws TIJsonException if a JSON parsing error occurs
	 */
	public TIJsonObject executePostCall(String url, Map<String, String> headers) throws RestException, TIJsonException {
		return executePostCall(url, headers, null);
	}
	
	/**
	 * Method performs a POST rest call to the url using the headers and
	 * returns the response body as a String
	 *
	 * @param url the url to perform the rest call
	 * @param headers representing the headers for the rest call
	 * @return the response body as String
	 * @throws RestException if a rest call error occurs
	 */
	public String executePostCallToken(String url, Map<String, String> headers) throws RestException {
		HttpURLConnection aConnection = openPostConnection(url, null, headers);
		return executeForToken(aConnection);
	}
	
	/**
	 * Method performs a Get rest call to the url using the headers
	 * and returns the response converted as TIJsonObject
	 *
	 * @param url the url to perform the rest call
	 * @param headers representing the headers for the rest call
	 * @return TIJsonObject with the rest response data
	 * @throws RestException if a rest call error occurs
	 * @throws TIJsonException if a JSON parsing error occurs
	 */
	public TIJsonObject executeGetCall(String url, Map<String, String> headers) throws RestException, TIJsonException {
		/*
		 * Do the Rest
		 */
		HttpURLConnection aConnection = openGetConnection(url, headers);
		return parseJsonResponse(aConnection);
	}
}
