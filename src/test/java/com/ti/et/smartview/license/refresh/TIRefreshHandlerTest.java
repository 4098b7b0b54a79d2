/*
 * Checks that TIRefreshHandler.updateRefresh returns the refresh period in milliseconds from the
 * license's refresh delta in LicenseStoreData. A delta of 90 gives 90000, and both no license and
 * a delta of 0 fall back to 60000. With a delta of 0, the entitlement summary shows "-1 minutes"
 * and an empty last refresh.
 */
package com.ti.et.smartview.license.refresh;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.model.EntitlementInformation;
import com.ti.et.smartview.license.model.LicenseStoreData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TIRefreshHandlerTest {

    @Test
    void periodIsTheLicensesRefreshDeltaOrOneMinute() throws Exception {
        TestHost host = TestHost.prepare();
        TIRefreshHandler handler = new TIRefreshHandler(host, null);
        assertEquals(60000L, handler.updateRefresh());

        LicenseStoreData.getInstance().setData(null, TestHost.licenseData(90), null);
        assertEquals(90000L, handler.updateRefresh());
        LicenseStoreData.getInstance().setData(null, TestHost.licenseData(0), null);
        assertEquals(60000L, handler.updateRefresh());

        EntitlementInformation info = LicenseStoreData.getInstance().getEntitlementInformation();
        assertEquals("-1 minutes", info.getRefreshPeriodInMinutes());
        assertEquals("", info.getLastRefreshDateTime());
    }
}
