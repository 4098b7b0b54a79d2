/*
 * Tests sign-in when no usable account is stored, calling LicenseMediator the way the host does.
 * Each test builds a fresh TestHost as all three collaborators, runs initializeFlow, expects
 * false, and checks the error and action the host received. The flow runs either through the
 * sign-in dialog or, after setIsUIFlow(false), without it. Both routes reach the license server's
 * NoEntitlement refusal, while a cancelled dialog or an unreachable or scheme-less server URL
 * stops the flow earlier.
 */
package com.ti.et.smartview.license.mediator;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.errors.TILicenseError;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-in with no stored account, through LicenseMediator as the host calls it.
 */
class SignInTest {

    @AfterEach
    void restoreServer() throws Exception {
        TestHost.prepare();
    }

    /**
     * A refusal must carry SIGNOUT_ACTION and leave no account file, so a failed sign-in stores
     * nothing.
     */
    private static void assertLicenseRefused(TestHost host) throws Exception {
        TILicenseError error = host.error();
        assertEquals("NoEntitlement", error.getErrorCode());
        assertEquals(LicenseErrorAction.SIGNOUT_ACTION, error.getErrorAction());
        assertFalse(Files.exists(TestHost.acctFile));
    }

    @Test
    void interactiveSignInEndsInTheLicenseServersRefusal() throws Exception {
        TestHost host = TestHost.prepare();
        LicenseMediator mediator = new LicenseMediator(host, host, host);

        assertFalse(mediator.initializeFlow());
        assertLicenseRefused(host);
        // The dialog must have been both opened and closed by the end of the flow.
        assertTrue(host.dialogShown && host.dialogClosed);
    }

    @Test
    void signInWithoutDialogEndsInTheLicenseServersRefusal() throws Exception {
        TestHost host = TestHost.prepare();
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        mediator.setIsUIFlow(false);

        assertFalse(mediator.initializeFlow());
        assertLicenseRefused(host);
        assertFalse(host.dialogShown);
    }

    @Test
    void storedFileThatDoesNotReadBackIsDeletedBeforeANewSignIn() throws Exception {
        TestHost host = TestHost.prepare();
        // Unreadable content in the account file must be removed before signing in again;
        // assertLicenseRefused then confirms the file is gone.
        Files.write(TestHost.acctFile, "not an account file".getBytes());
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        mediator.setIsUIFlow(false);

        assertFalse(mediator.initializeFlow());
        assertLicenseRefused(host);
    }

    @Test
    void cancellingTheDialogAbandonsTheSignIn() throws Exception {
        TestHost host = TestHost.prepare();
        host.cancelSignIn = true;

        assertFalse(new LicenseMediator(host, host, host).initializeFlow());
        // assertEquals against false also fails on a null outcome, so the host must have recorded
        // an explicit abandoned result.
        assertEquals(false, host.outcome());
    }

    @Test
    void unreachableServerAsksToClose() throws Exception {
        TestHost host = TestHost.prepare();
        // Nothing listens on a free local port, so the connection fails, and the host is asked to
        // close rather than sign out.
        System.setProperty("license.environmentURL", "http://127.0.0.1:" + TestHost.freePort());

        assertFalse(new LicenseMediator(host, host, host).initializeFlow());
        TILicenseError error = host.error();
        assertEquals(LicenseErrorCode.TI_NetworkFailure, error.getErrorCode());
        assertEquals(LicenseErrorAction.CLOSE_ACTION, error.getErrorAction());
    }

    @Test
    void environmentURLWithoutSchemeAsksToClose() throws Exception {
        // an unknown host name fails the connectivity check, a reachable one the sign-in URL
        for (String[] setting : new String[][] {{"licensehost.invalid", LicenseErrorCode.TI_NetworkFailure},
                {"localhost", LicenseErrorCode.TI_SignInInitError}}) {
            // Each pass prepares a new host and mediator, so the second URL runs without state
            // left over from the first.
            TestHost host = TestHost.prepare();
            System.setProperty("license.environmentURL", setting[0]);
            LicenseMediator mediator = new LicenseMediator(host, host, host);
            mediator.setIsUIFlow(false);

            // Both URLs end in CLOSE_ACTION and differ only in the error code, as each pair gives.
            assertFalse(mediator.initializeFlow());
            assertEquals(setting[1], host.error().getErrorCode());
            assertEquals(LicenseErrorAction.CLOSE_ACTION, host.error().getErrorAction());
        }
    }
}
