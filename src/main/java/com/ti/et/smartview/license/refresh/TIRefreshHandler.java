package com.ti.et.smartview.license.refresh;

import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exports.ITILicenseListener;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.storage.LicenseStorageHandler;
import com.ti.et.smartview.license.utils.TILicenseLogger;

/**
 * This class implements the refresh flow.
 *
 */
public class TIRefreshHandler extends Thread
{
    /**
     * Log info
     */
    private static final String TAG = TIRefreshHandler.class.getName();

    /**
     * Refresh period
     */
    private long refreshPeriod;

    /**
     * Flag used for paused/restart refresh mechanisms
     */
    private boolean paused;

    /**
     * Indicates if the refresh process is active
     */
    private boolean refreshActive;

    /**
     * Indicates if a refresh is being executed
     */
    private boolean refreshExecuting;

    /**
     * Refresh manager
     */
    private LicenseRefreshMediator mediator;

    /**
     * Initializes the refresh handler
     */
    public TIRefreshHandler(ITILicenseListener listener, LicenseStorageHandler storageHandler)
    {
        // The constructor reads the period from the currently stored license, so that license data
        // should be loaded before this handler is built.
        super("refresh-thread");

        //  license data
        mediator = new LicenseRefreshMediator(listener, storageHandler);

        //  switch the flag to true
        refreshActive = true;

        //  updates the refresh period
        refreshPeriod = updateRefresh();
    }

    /**
     * Method executed in the thread
     */
    @Override
    public void run()
    {
        // The first refresh waits one full period, so no refresh runs right after start.
        if (!waitRefreshPeriod())
        {
            return;
        }

        while (refreshActive)
        {
            // switch the state
            boolean successOp = true;

            if (!paused)
            {
                refreshExecuting = true;

                TILicenseLogger.logInfo(TAG, "Executing Refresh Status: "+ refreshExecuting);

                TILicenseError errorInfo = mediator.executeRefresh();

                if (errorInfo != null)
                {
                    // Any refresh error ends the loop for good; the thread does not retry and must
                    // be recreated.
                    refreshActive = false;
                    mediator.handleRefreshError(errorInfo);
                    successOp = false;
                }
                else
                {
                    //  updates the refresh period  (default 1 min)
                    refreshPeriod = updateRefresh();
                }
            }

            // While paused, the loop still sleeps a full period between checks, so a restore can
            // take up to one period to take effect.
            if (successOp)
            {
                // otherwise, the last operation status was success
                refreshExecuting = false;
                TILicenseLogger.logInfo(TAG, "Executing Refresh Status: "+ refreshExecuting);

                // waiting for the next check
                waitRefreshPeriod();
            }
        }

        TILicenseLogger.logDetail(TAG, "Refresh process stopped");
    }

    /**
     * This method waits the refresh period before the next refresh.
     * @return true when thread was waiting successfully, otherwise,
     * it returns false when is interrupted or the refresh mechanism
     * is shutdown.
     */
    private boolean waitRefreshPeriod()
    {
        try
        {
            if (refreshActive)
            {
                TILicenseLogger.logDetail(TAG, "Refresh period: "+ refreshPeriod +" (ms)");
                // shutdown() interrupts this sleep; waitForCompletion() does not, so it may block
                // until the current period ends.
                Thread.sleep(refreshPeriod);
                return true;
            }

            return false;
        }
        catch (InterruptedException ex)
        {
            // An interrupt that is not a shutdown returns false, but run ignores that result after
            // the first wait and keeps looping.
            if (!refreshActive)
            {
                TILicenseLogger.logDetail(TAG, "Refresh period is shutdown");
            }

            return false;
        }
    }

    /**
     * This method returns the refresh period that will be waited on the
     * refresh process
     */
    public final long updateRefresh()
    {
        long rfr = 0, iat = 0;

        if (LicenseStoreData.getInstance().getLicenseData() != null)
        {
            rfr = LicenseStoreData.getInstance().getLicenseData().getRFR();
            iat = LicenseStoreData.getInstance().getLicenseData().getIAT();
        }

        // get delta for refresh period
        long delta = rfr - iat;

        // set default to 1min
        if (delta <= 0)
        {
            // Missing license data, or an rfr that is not after iat, falls back to one minute.
            delta = 60000L;
        }
        else
        {
            // convert in millis
            delta *= 1000;
        }

        return delta;
    }

    public boolean isRefreshActive()
    {
        return refreshActive;
    }

    public boolean isRefreshExecuting()
    {
        return refreshExecuting;
    }

    /**
     * This method pause the execution of the thread
     */
    public void pause()
    {
        TILicenseLogger.logDetail(TAG, "Pausing the refresh period");
        paused = true;
    }

    /**
     * This method shutdowns the thread due to signing out flow has been completed
     */
    public void shutdown()
    {
        TILicenseLogger.logDetail(TAG, "Shutting down refresh period");
        refreshActive = false;
        interrupt(); // it will alert the thread is sleeping
    }

    /**
     * This method restores the execution of the thread
     */
    public void restore()
    {
        TILicenseLogger.logDetail(TAG, "Re-start refresh period");
        paused = false;
    }

    /**
     * This method waits until the refresh flow ends.
     * @return true when the refresh was terminated, otherwise, false.
     */
    public boolean waitForCompletion()
    {
        TILicenseLogger.logInfo(TAG, "Wait until final refresh ends");

        try
        {
            // Stops the loop after the current wait or refresh without interrupting it, so any
            // refresh already running can finish.
            refreshActive = false;
            join();
            return true;
        }
        catch (InterruptedException ex)
        {
            TILicenseLogger.logDetail(TAG, "Error while waiting for process to be completed: "+ ex.getMessage());
        }

        return false;
    }
}
