/*
 * Tests the jobs that follow a granted license: background and direct refresh, license release,
 * cancelling and closing the refresh thread, the entitlement summary and logout. Each test calls
 * TestHost.prepare, then placeSession to put a session into the shared LicenseStoreData singleton.
 * It then drives LicenseMediator, TIRefreshHandler or LicenseRefreshMediator and checks either the
 * returned error or the one the host received through host.error(). The server these tests reach
 * refuses the entitlement, so each refresh path ends in NoEntitlement, and the checks concern what
 * that refusal leaves behind.
 */
package com.ti.et.smartview.license.mediator;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.EntitlementInformation;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.refresh.LicenseRefreshMediator;
import com.ti.et.smartview.license.refresh.TIRefreshHandler;
import com.ti.et.smartview.license.storage.LicenseStorageHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that run once a license is in force, from a session the test places itself.
 */
class LicensedJobsTest {

    /**
     * One handler on the configured account path serves every test; the refresh classes receive it
     * to read and save the account file.
     */
    private final LicenseStorageHandler storage =
            new LicenseStorageHandler(LicenseConfig.getInstance().getAcctPath());

    /**
     * prepare also runs after each test, so a test that points license.environmentURL elsewhere
     * does not leave that setting behind for the next one.
     */
    @AfterEach
    void restoreServer() throws Exception {
        TestHost.prepare();
    }

    @Test
    void backgroundRefreshReportsTheRefusalAndStops() throws Exception {
        TestHost host = TestHost.prepare();
        // A session placed with 1 makes the refresh due almost at once, so the thread reaches the
        // server while the test waits.
        TestHost.placeSession(1);
        TIRefreshHandler refresh = new TIRefreshHandler(host, storage);
        refresh.start();

        assertEquals("NoEntitlement", host.error().getErrorCode());
        refresh.join(5000);
        // Both conditions are checked: the thread must have ended, and the handler must no longer
        // report a refresh as active.
        assertFalse(refresh.isAlive() || refresh.isRefreshActive());
    }

    @Test
    void refreshRenewsTheTokenWhenItEndsBeforeTheNextRefresh() throws Exception {
        TestHost host = TestHost.prepare();
        // With 7200 the token ends before the next refresh would run, so executeRefresh renews the
        // token first even though the license request is then refused.
        TestHost.placeSession(7200);
        AuthTokenData before = LicenseStoreData.getInstance().getAuthTokenData();

        TILicenseError error = new LicenseRefreshMediator(host, storage).executeRefresh();
        assertEquals("NoEntitlement", error.getErrorCode());
        // The earlier token object is compared by its access token, which must differ after the
        // renewal.
        assertNotEquals(before.getAccessToken(),
                LicenseStoreData.getInstance().getAuthTokenData().getAccessToken());
        assertTrue(LicenseStoreData.getInstance().isTokenUpdated());
    }

    @Test
    void refusedReleaseForcesSignOut() throws Exception {
        TestHost host = TestHost.prepare();
        TestHost.placeSession(600);

        // TestHost fills all three constructor roles; a refused release must escalate to a forced
        // sign-out rather than a plain one.
        TILicenseError error = new LicenseMediator(host, host, host).releaseLicenseFlow();
        assertEquals(LicenseErrorCode.TI_SignOutError, error.getErrorCode());
        assertEquals(LicenseErrorAction.FORCE_SIGNOUT_ACTION, error.getErrorAction());
    }

    @Test
    void releaseWithoutNetworkKeepsTheSession() throws Exception {
        TestHost host = TestHost.prepare();
        TestHost.placeSession(600);
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        // Saving first creates the account file, so the checks below can show that a failed
        // release keeps it.
        assertTrue(mediator.saveLicenseInformationAction(storage));
        LicenseData license = LicenseStoreData.getInstance().getLicenseData();
        // A free local port with nothing listening makes the release connection fail; the session,
        // file and the same LicenseData instance must survive.
        System.setProperty("license.environmentURL", "http://127.0.0.1:" + TestHost.freePort());

        TILicenseError error = mediator.releaseLicenseFlow();
        assertEquals(LicenseErrorCode.TI_NetworkFailure, error.getErrorCode());
        assertEquals(LicenseErrorAction.NO_ACTION, error.getErrorAction());
        assertTrue(Files.exists(TestHost.acctFile));
        assertSame(license, LicenseStoreData.getInstance().getLicenseData());

        // A host name without a scheme, under the reserved .invalid domain, must fail as a network
        // error too and keep the file.
        System.setProperty("license.environmentURL", "licensehost.invalid");
        assertEquals(LicenseErrorCode.TI_NetworkFailure, mediator.releaseLicenseFlow().getErrorCode());
        assertTrue(Files.exists(TestHost.acctFile));
    }

    /** The refresh thread as initializeFlow starts it after a granted license. */
    private TIRefreshHandler startRefresh(LicenseMediator mediator, TestHost host) throws Exception {
        // The handler is written into the private refreshHandler field by reflection, so that
        // cancelRefreshProcess and closeRefreshFlow act on this running thread.
        TIRefreshHandler refresh = new TIRefreshHandler(host, storage);
        Field field = LicenseMediator.class.getDeclaredField("refreshHandler");
        field.setAccessible(true);
        field.set(mediator, refresh);
        refresh.start();
        return refresh;
    }

    @Test
    void cancelStopsTheRefreshWithoutAnUpdate() throws Exception {
        TestHost host = TestHost.prepare();
        TestHost.placeSession(1);
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        TIRefreshHandler refresh = startRefresh(mediator, host);

        mediator.cancelRefreshProcess();
        refresh.join(5000);
        assertFalse(refresh.isAlive());
        // The wait of 1.5 seconds runs past the 1-second refresh period, so a late update
        // completing host.result after the cancel would be caught.
        Thread.sleep(1500);
        assertFalse(host.result.isDone());
    }

    @Test
    void closeStopsTheRefreshAndSavesNothingWhenRefused() throws Exception {
        TestHost host = TestHost.prepare();
        TestHost.placeSession(600);
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        TIRefreshHandler refresh = startRefresh(mediator, host);
        LicenseData license = LicenseStoreData.getInstance().getLicenseData();

        mediator.closeRefreshFlow();
        refresh.join(5000);
        assertFalse(refresh.isAlive());
        // Closing with a refused license must neither write the account file nor replace the
        // stored LicenseData.
        assertFalse(Files.exists(TestHost.acctFile));
        assertSame(license, LicenseStoreData.getInstance().getLicenseData());
        assertFalse(host.result.isDone());
    }

    @Test
    void entitlementInformationRendersThePlacedSession() throws Exception {
        TestHost host = TestHost.prepare();
        TestHost.placeSession(100);
        // Only a prefix of the rendered last-refresh time is compared, because the day shown for
        // this fixed instant depends on the time zone.
        Instant lastRefresh = Instant.ofEpochSecond(1700000000);
        LicenseStoreData.getInstance().setLastRefreshTime(lastRefresh);

        EntitlementInformation info = new LicenseMediator(host, host, host).getEntitlementInformation();
        assertEquals("user@example.com", info.getAccount());
        assertEquals("1 days, 1 hours, 1 minutes", info.getSessionRemainingTime());
        // The placed period of 100 seconds renders as 100 / 60 = 1.667 minutes, to three decimals.
        assertEquals("1.667 minutes", info.getRefreshPeriodInMinutes());
        assertEquals(System.getProperty("license.environmentURL"), info.getServerInformation());
        assertEquals(LicenseConfig.getInstance().getHardwareID().getHWIDString(), info.getHardwareID());
        // Only lengths are checked, because these values follow the current time; 10 characters
        // fits a date and 19 a date with time to the second.
        assertEquals(10, info.getSubscriptionExpirationDate().length());
        assertEquals(19, info.getSubscriptionStartDateTime().length());
        assertTrue(info.getLastRefreshDateTime().startsWith("2023-11-1"));
        assertEquals(19, info.getAcessTokenExpirationDateTime().length());
    }

    @Test
    void logoutDeletesTheAccountFileAndSignsOutInTheBrowser() throws Exception {
        TestHost host = TestHost.prepare();
        TestHost.placeSession(600);
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        // Saving first creates the account file, so its deletion by logoutFlow can be observed.
        assertTrue(mediator.saveLicenseInformationAction(storage));
        AuthTokenData tokens = LicenseStoreData.getInstance().getAuthTokenData();

        mediator.logoutFlow();
        assertFalse(Files.exists(TestHost.acctFile));
        // the sign-out page, opened by the browser stand-in, ends the tokens at the server
        String code = "";
        // Sign-out at the server completes after logoutFlow returns, so the old tokens are retried
        // up to 100 times, 100 ms apart (about 10 seconds), until consumption fails with
        // invalid_token.
        for (int i = 0; i < 100 && !code.equals("invalid_token"); i++) {
            Thread.sleep(100);
            code = assertThrows(TILicenseException.class,
                    () -> mediator.licenseConsumptionAction(tokens)).getErrorCode();
        }
        assertEquals("invalid_token", code);
    }
}
