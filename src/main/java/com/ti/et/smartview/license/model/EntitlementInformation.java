/*
 * Turns stored token data, license data and the last refresh time into display strings for an
 * entitlement view. The package-private setters must fill authTokenData and licenseData before
 * most getters run, because those getters read them without a null check. Timestamps are epoch
 * seconds, converted in the system default zone, and zero or negative values give empty strings.
 * Duration texts are built from resource-bundle patterns.
 */
package com.ti.et.smartview.license.model;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.config.TILicenseResourceBundle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class EntitlementInformation {

  private AuthTokenData authTokenData;

  private LicenseData licenseData;

  private final DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE;

  private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

  private ZoneId zoneId = ZoneId.systemDefault();

  private Instant lastRefresh;

  final void setAuthTokenData(final AuthTokenData authTokenData) {
    this.authTokenData = authTokenData;
  }

  final void setLicenseData(final LicenseData licenseData) {
    this.licenseData = licenseData;
  }

  final void setLastRefresh(final Instant lastRefresh) {
    this.lastRefresh = lastRefresh;
  }

  /**
   * Produces text like yyyy-MM-dd HH:mm:ss by swapping ISO's 'T' separator for a space; a
   * non-positive timestamp returns "" so unset values show blank.
   */
  private String formatDateTime(long timestamp) {
    String dateTime = "";
    if (timestamp > 0) {
      dateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), zoneId).format(dateTimeFormatter).replace('T', ' ');
    }
    return dateTime;
  }

  public String getAccount() {
    return (authTokenData.getEmail() != null) ? authTokenData.getEmail() : "";
  }

  public String getSubscriptionExpirationDate() {
    long timestamp = licenseData.getIBE();
    String date = "";
    if (timestamp > 0) {
      date = LocalDate.ofInstant(Instant.ofEpochSecond(timestamp), zoneId).format(dateFormatter);
    }
    return date;
  }

  /**
   * Counts down from the license EXP claim to now; an unset or already passed expiry yields 0
   * days, 0 hours and 0 minutes.
   */
  public String getSessionRemainingTime() {
    String pattern = TILicenseResourceBundle.BUNDLE.getString("entitlement.session.expiration");
    long timestamp = licenseData.getEXP();
    Instant now = Instant.now();
    int days = 0;
    int hours = 0;
    int minutes = 0;
    if (timestamp > 0) {
      long remainingTime = now != null ? timestamp - now.getEpochSecond() : 0;
      if (remainingTime > 0) {
        // Example: 90061 seconds left gives 1 day, leaving 3661, then 1 hour, leaving 61, then 1
        // minute; leftover seconds are dropped.
        days = (int) Math.floorDiv(remainingTime, 86400);
        remainingTime = remainingTime % 86400;
        hours = (int) Math.floorDiv(remainingTime, 3600);
        remainingTime = remainingTime % 3600;
        minutes = (int) Math.floorDiv(remainingTime, 60);
      }
    }

    return MessageFormat.format(pattern,
                                days,
                                hours,
                                minutes);
  }

  public String getServerInformation() {
    return LicenseConfig.getInstance().getEnvironmentURL();
  }

  public String getSubscriptionStartDateTime() {
    return formatDateTime(licenseData.getIBB());
  }

  public String getSessionStartDateTime() {
    return formatDateTime(licenseData.getIAT());
  }

  public String getHardwareID() {
    return LicenseConfig.getInstance().getHardwareID().getHWIDString();
  }

  public String getRefreshPeriodInMinutes() {
    String pattern = TILicenseResourceBundle.BUNDLE.getString("entitlement.refreshPeriod.minutes");
    long refreshTime = licenseData.getRFR();
    long issuedAtTime = licenseData.getIAT();
    double minutesRefresh = -1;
    // Example: RFR minus IAT of 100 seconds is 1.6667 minutes, rounded up to 1.667; if RFR is not
    // after IAT, -1 is formatted.
    if (refreshTime > issuedAtTime) {
      minutesRefresh = new BigDecimal((refreshTime - issuedAtTime) / (double) 60).setScale(3, RoundingMode.UP).doubleValue();
    }

    return MessageFormat.format(pattern, minutesRefresh);
  }

  public String getLastRefreshDateTime() {
    // A null lastRefresh becomes 0, which formatDateTime renders as "".
    long timestamp = (lastRefresh != null) ? lastRefresh.getEpochSecond() : 0;
    return formatDateTime(timestamp);
  }

  public String getAcessTokenExpirationDateTime() {
    // Expiry is issued-at plus expires-in, so both must be seconds for the epoch conversion to be
    // right.
    long timestamp = authTokenData.getExpiresIn() + authTokenData.getIssuedAt();
    return formatDateTime(timestamp);
  }
}
