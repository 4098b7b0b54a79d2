package com.ti.et.smartview.license.rest;

import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.exceptions.TIJsonException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.utils.TILicenseLogger;
import com.ti.et.smartview.license.utils.TILicenseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Class that provides support for executing the rest
 *
 */
public class TIRestExecution {
	private static final String className = TIRestExecution.class.getName();
	
	/*
	 * Reads the response body, from the error stream when the HTTP status is an error
	 */
	private static TIRestResponse readResponse(HttpURLConnection connection) throws RestException {
		StringBuffer response = new StringBuffer();
		
		try {
			connection.connect();
			
			/*
			 * Read data
			 */
			InputStream body = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(body == null ? InputStream.nullInputStream() : body))) {
				String inputLine;
				
				/*
				 * Build response
				 */
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			
			return new TIRestResponse(response.toString(), connection.getResponseCode());
		} catch (IOException e) {
			TILicenseLogger.logError(className, "Failed to communicate: " + e.getMessage());
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "Cannot communicate", e);
		} finally {
			/*
			 * Turn off -> connection
			 */
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/*
	 * Verifies the HTTP response code is successful.
	 */
	private static boolean isSuccessStatus(int responseCode) {
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * Builds a RestException using the response code and error message in the JSON Message
	 */
	private static RestException buildRestException(String responseBody, int responseCode) {
		try {
			TIJsonObject jResponse = TIJsonAPI.parseStringToJson(responseBody);
			return new RestException(jResponse.getJsonStringValueByKey("error"), String.valueOf(responseCode));
		} catch (TIJsonException e) {
			return new RestException(LicenseErrorCode.TI_NetworkFailure, String.valueOf(responseCode));
		}
	}
	
	/**
	 * Method executes rest calls, verifies the HTTP response code, building the
	 * resulting response object as a JSON object
	 *
	 * @param connection representing the HTTP connection
	 * @return TIJsonObject with the response data
	 * @throws RestException if connection error encountered
	 * @throws TIJsonException if JSON parsing error encountered
	 */
	public TIJsonObject executeRest(HttpURLConnection connection) throws RestException, TIJsonException {
		int responseCode;
		String responseBody;
		TIRestResponse tiResponse;
		
		if (!TILicenseUtils.isInternetEnabled()) {
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection");
		}
		
		/*
		 * Get response
		 */
		tiResponse = readResponse(connection);
		responseCode = tiResponse.getStatusCode();
		responseBody = tiResponse.getResponseBody();
		TILicenseLogger.logDetail(className, "Response body: " + responseBody);
		
		if (isSuccessStatus(responseCode)) {
			TILicenseLogger.logInfo(className, "Success Response");
			
			/*
			 * Setup the main JSON Object
			 */
			return TIJsonAPI.parseStringToJson(responseBody);
		}

		/*
		 * Error
		 */
		TILicenseLogger.logError(className, "Invalid Rest response: " + responseCode);
		throw buildRestException(responseBody, responseCode);
	}
	
	/**
	 * Method executes rest calls, verifies the HTTP response code returning the
	 * response as String to process the token
	 *
	 * @param connection representing the HTTP connection
	 * @return the String as token
	 * @throws RestException if connection error encountered
	 */
	public String executeRestToken(HttpURLConnection connection) throws RestException {
		int responseCode;
		String responseBody;
		TIRestResponse tiResponse;
		
		if (!TILicenseUtils.isInternetEnabled()) {
			throw new RestException(LicenseErrorCode.TI_NetworkFailure, "No internet connection");
		}
		
		/*
		 * Get response
		 */
		tiResponse = readResponse(connection);
		responseCode = tiResponse.getStatusCode();
		responseBody = tiResponse.getResponseBody();
		TILicenseLogger.logDetail(className, "Response body: " + responseBody);
		
		if (isSuccessStatus(responseCode)) {
			TILicenseLogger.logInfo(className, "Success Response");
			return responseBody;
		}
		
		/*
		 * Error
		 */
		TILicenseLogger.logError(className, "Invalid Rest response: " + responseCode);
		throw buildRestException(responseBody, responseCode);
	}
}
