package com.ti.et.smartview.license.storage;

import com.ti.et.smartview.license.authorization.AuthorizationResponse;
import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.consumption.LicenseResponse;
import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.jwt.PublicKeyResponse;
import com.ti.et.smartview.license.jwt.TIJWTDecoderAPI;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Class that provides support for reading and saving the persistence data
 *
 */
public class LicenseStorageHandler {
	private static final String className = LicenseStorageHandler.class.getName();
	private TILicenseFileManagement fileManager = TILicenseFileManagement.getInstance();
	
	/*
	 * Constructor
	 */
	public LicenseStorageHandler(String authPath) {
		fileManager.setAcctPath(authPath);
	}
	
	private static byte[] decodeBase64(byte[] encodedData) {
		/*
		 * Decode the file byte array from 64 to text
		 */
		try {
			return Base64.getDecoder().decode(encodedData);
		} catch (IllegalArgumentException e) {
			TILicenseLogger.logDetail(className, "File data invalid: " + e.getMessage());
		}
		
		return new byte[] {};
	}
	
	private static LicensePropertiesObject toPropertiesObject(byte[] decodeData) {
		if (null == decodeData) {
			return null;
		}
		
		/*
		 * Get string text from original data
		 */
		String data = new String(decodeData);
		
		try {
			/*
			 * Read data
			 */
			Properties p = new Properties();
			p.load(new StringReader(data));
			if (p.isEmpty()) {
				TILicenseLogger.logDetail(className, "Empty properties");
				return null;
			}
			
			return new LicensePropertiesObject(p);
		} catch (IOException e) {
			TILicenseLogger.logDetail(className, "Unable to read properties");
			return null;
		}
	}
	
	private static LicenseData buildLicenseData(LicensePropertiesObject pObj, HardwareID hwObject) {
		String responseString = pObj.getPropertyStringValueByKey("license_token");
		Map<String, Object> aMap;
		TIJsonObject responseJSon;
		LicenseResponse lResponse;
		LicenseData aLicense;
		Instant aTime;
		
		if (responseString.isEmpty()) {
			return null;
		}
		
		/*
		 * Process token in order to get the information
		 */
		TILicenseLogger.logDetail(className, "Read License: " + responseString);
		
		try {
			aMap = TIJWTDecoderAPI.decodeToken(responseString);
			if (null != aMap) {
				responseJSon = TIJsonAPI.parseMapToJson(aMap, responseString);
			} else {
				responseJSon = null;
			}
		} catch (TIJWTDecoderException e1) {
			TILicenseLogger.logDetail(className, "TI_MissingFiles: Error Decoding License");
			return null;
		}
		if (responseJSon == null) {
			TILicenseLogger.logDetail(className, "TI_MissingFiles. No response could be read");
			return null;
		}
		
		lResponse = new LicenseResponse();
		lResponse.initialize(responseJSon);
		
		/*
		 * Verify information
		 */
		aTime = Instant.now();
		TILicenseLogger.logDetail(className, "Instant: " + new Date(aTime.toEpochMilli()));
		if (!lResponse.validateLicense(hwObject, aTime)){
			return null;
		}
		
		/*
		 * Return new object
		 */
		aLicense = new LicenseData(lResponse);
		if (responseJSon.containsKey(TIJWTDecoderAPI.getOfflineExpirationKey())) {
			aLicense.setOffSessExp(responseJSon.getJsonBooleanValueByKey(TIJWTDecoderAPI.getOfflineExpirationKey()));
		}
		
		return aLicense;
	}
	
	/**
	 * Method provides support for persisting into the path the authorization,
	 * license and PK data. Method appends the information into one string
	 * representing the data as a text format, then persists into the path
	 *
	 * @param auth AuthTokenData representing the authorization data
	 * @param lic LicenseData representing the license data
	 * @param pk PKData representing the PK data
	 * @return boolean signaling if data properly persisted
	 */
	public boolean saveLicenseInfo(AuthTokenData auth, LicenseData lic, PKData pk) {
		StringBuffer buf;
		String dataToWrite;
		byte[] dataBytes;
		byte[] encodedBytes;
		
		
		if ((null != auth) && (null != lic) && (null != pk)) {
			/*
			 * Get the string to write, will get a string like "key=value\nkey=value"
			 */
			buf = new StringBuffer();
			buf.append(pk.getPKPropertiesString());
			buf.append("\n").append(lic.getOriginalResponseAsProperty());
			buf.append("\n").append(auth.getAuthTokenPropertiesString());
			dataToWrite = buf.toString();
		} else {
			dataToWrite = null; //Data is invalid
		}
		
		if (null == dataToWrite) {
			TILicenseLogger.logDetail(className, "Invalid save parameters");
			return false;
		}
		
		/*
		 * Set file from text string to byte[]
		 */
		dataBytes = dataToWrite.getBytes();
		
		/*
		 * Encode data
		 */
		encodedBytes = Base64.getEncoder().encode(dataBytes);
		
		/*
		 * Save into file and return result
		 */
		return fileManager.saveAcctFile(encodedBytes);
	}

	/**
	 * Method provides support for reading from the path the authorization, license
	 * and PK data. Method reads from the path, then set the information into the
	 * object
	 *
	 * @param hwObject representing the HW object to validate licenses
	 * @return boolean signaling if data properly read and loaded
	 */
	public boolean readLicenseInfo(HardwareID hwObject) {
		byte[] rawData;
		byte[] decodeData;
		LicensePropertiesObject pObject;
		PublicKeyResponse pkResponse;
		PKData pkData;
		AuthorizationResponse authResponse;
		AuthTokenData authTokenData;
		LicenseData licData;
		
		if ((rawData = fileManager.readAcctFile()).length == 0) {
			TILicenseLogger.logError(className, "Unable to read data from file");
			return false;
		}
		
		if ((decodeData = decodeBase64(rawData)).length == 0) {
			TILicenseLogger.logError(className, "Stored informaiton invalid");
			return false;
		}
		
		/*
		 * Convert from text string, as (key=value), to object
		 */
		if ((pObject = toPropertiesObject(decodeData)) == null) {
			TILicenseLogger.logError(className, "Data does not match expected format");
			return false;
		}
		
		/*
		 * Get the information from the string
		 */
		pkResponse = new PublicKeyResponse();
		pkResponse.initialize(pObject);
		if (pkResponse.validatePK()) {
			pkData = new PKData(pkResponse);
		} else {
			pkData = null;
		}
		if (null == pkData) {
			TILicenseLogger.logError(className, "Stored information invalid - 1");
			return false;
		}
		
		/*
		 * Get the information from the string
		 */
		authResponse = new AuthorizationResponse();
		authResponse.initialize(pObject);
		if (authResponse.validateAuthorizationToken()) {
			authTokenData = new AuthTokenData(authResponse);
		} else {
			authTokenData = null;
		}
		if (null == authTokenData) {
			TILicenseLogger.logError(className, "Stored information invalid - 2");
			return false;
		}
		TILicenseLogger.logDetail(className, "Read Auth");
		
		/*
		 * Set decoder
		 */
		if (!LicenseConfig.getInstance().initializeJWTDecoder(pkData)) {
			TILicenseLogger.logError(className, "TI_MissingFiles. Unnable to set up decoder");
			return false;
		}
		
		/*
		 * Get the information from the string
		 */
		licData = buildLicenseData(pObject, hwObject);
		if (null == licData) {
			TILicenseLogger.logError(className, "Stored information invalid - 3");
			return false;
		}
		
		/*
		 * Store the loaded data
		 */
		LicenseStoreData.getInstance().setData(authTokenData, licData, pkData);
		
		return true;
	}
	
	/**
	 * Method deletes the path
	 *
	 * @return boolean signaling if the delete succeeded or not
	 */
	public boolean deleteLicenseInfo() {
		return fileManager.deleteAcctFile();
	}
}
