/*
 * Example host: the part that a desktop program plays around the licensing library, on the
 * console. It implements the listener and both dialog bridges, sets up the proxy, creates
 * LicenseMediator and runs initializeFlow(), then acts on the result. Pass "mock" to sign in
 * without the dialog (setIsUIFlow(false)). While the sign-in dialog is shown, typing a line
 * cancels it.
 */

import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exports.ITILicenseListener;
import com.ti.et.smartview.license.mediator.LicenseMediator;
import com.ti.et.smartview.license.model.EntitlementInformation;
import com.ti.et.smartview.license.model.ProxyData;
import com.ti.et.smartview.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.smartview.license.oauth.ui.OAuthProxyDialogBridge;
import com.ti.et.smartview.license.utils.TIProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExampleHost implements ITILicenseListener, OAuthLogInDialogBridge, OAuthProxyDialogBridge {

    /**
     * java.util.logging loggers form a tree by dotted name, so this level also reaches the
     * library's child loggers that set none of their own.
     */
    private static final Logger LIBRARY_LOG = Logger.getLogger("com.ti.et.smartview.license");

    /**
     * One reader over standard input, shared by the cancel thread that showLogInDialog starts and
     * by showProxyDialog.
     */
    private final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Volatile because closeLogInDialog writes it on the library's thread while the reader thread
     * reads it. Once it is cleared, a late line no longer runs the cancel action.
     */
    private volatile boolean dialogOpen;
    /**
     * Null unless the listener reported an error. main reads it after initializeFlow returns false
     * to decide whether to sign out.
     */
    private TILicenseError lastError;

    public static void main(String[] args) {
        LIBRARY_LOG.setLevel(Level.FINE);
        // Root handlers also filter by their own level, and the default console handler's level is
        // INFO. Both the logger and each handler must be lowered for FINE records to print.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setLevel(Level.FINE);
        }

        ExampleHost host = new ExampleHost();
        TIProxy.setHttpProxy();
        // The same object is passed as the listener, the sign-in dialog bridge and the proxy
        // dialog bridge.
        LicenseMediator mediator = new LicenseMediator(host, host, host);
        // equals is case-sensitive. No arguments gives the UI flow (true), "mock" gives false, and
        // "Mock" still gives true.
        mediator.setIsUIFlow(!(args.length > 0 && args[0].equals("mock")));

        if (mediator.initializeFlow()) {
            EntitlementInformation info = mediator.getEntitlementInformation();
            System.out.println("Account: " + info.getAccount());
            System.out.println("Subscription ends: " + info.getSubscriptionExpirationDate());
            System.out.println("Session time left: " + info.getSessionRemainingTime());
            mediator.closeRefreshFlow();
        } else if (host.lastError != null
                && (host.lastError.getErrorAction() == LicenseErrorAction.SIGNOUT_ACTION
                || host.lastError.getErrorAction() == LicenseErrorAction.FORCE_SIGNOUT_ACTION)) {
            // Reached only when the reported action is SIGNOUT_ACTION or FORCE_SIGNOUT_ACTION. A
            // false result with no error, or with CLOSE_ACTION or NO_ACTION, just ends main.
            System.out.println("Signing out");
            mediator.logoutFlow();
        }
    }

    @Override
    public void validateLicenseResult(boolean valid) {
        System.out.println("License result: " + valid);
    }

    @Override
    public void validateLicenseResult(TILicenseError error) {
        lastError = error;
        System.out.println("License error: " + error.getErrorCode() + ", action " + error.getErrorAction());
    }

    @Override
    public void showLogInDialog(Runnable cancelAction) {
        dialogOpen = true;
        System.out.println("Sign in with your browser; type a line to cancel");
        // Reading on a separate thread lets showLogInDialog return at once. The cancel action runs
        // on that thread, only if a line arrived before end of input and the dialog is still open.
        Thread reader = new Thread(() -> {
            try {
                if (console.readLine() != null && dialogOpen) {
                    cancelAction.run();
                }
            } catch (IOException e) {
                // no console: the dialog cannot be cancelled
            }
        });
        // A daemon thread still blocked in readLine does not keep the JVM alive after main
        // returns.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void closeLogInDialog() {
        // The reader thread keeps waiting; a line it reads later is ignored because the flag is
        // now false.
        dialogOpen = false;
    }

    @Override
    public ProxyData showProxyDialog(boolean retry) {
        try {
            System.out.println(retry ? "Proxy refused the credentials. Proxy user:" : "Proxy user:");
            String user = console.readLine();
            System.out.println("Proxy password:");
            String password = console.readLine();
            // End of input before the user line gives null. If input ends after the user line, the
            // password is null.
            return (user == null) ? null : new ProxyData(user, password);
        } catch (IOException e) {
            // A read error gives null, the same as end of input.
            return null;
        }
    }
}
