package com.ti.et.smartview.license.oauth.socket;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.oauth.MockOAuthLoginTrigger;
import com.ti.et.smartview.license.oauth.OAuthTriggerInterface;
import com.ti.et.smartview.license.utils.TIBrowserLauncher;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This entity listens the socket used for re-directing the browser.
 * The data sent from IDT will be encapsulated into calling methods.
 *
 */
public class OAuthSocketListener
{
    /**
     * Log info
     */
    private static final String TAG = OAuthSocketListener.class.getName();

    /**
     * Local socket server
     */
    private ServerSocket serverSocket;

    /**
     * Client Socket
     */
    private Socket clientSocket;

    /**
     * Thread used for opening browser
     */
    private Thread browserThread;

    /**
     * Response data sent from IDT component.
     */
    private LinkedHashMap response = null;

    /**
     * OAuth Trigger
     */
    private OAuthTriggerInterface trigger;

    /**
     * Getter method used for obtaining the response sent by IDT component.
     *
     * @return Response data
     */
    public Map<String,String> getResponse()
    {
        // The map is replaced, never mutated, by parseResponse and setGenericError; it stays null
        // until the listener thread has read a request, so callers must check for null.
        return response;
    }

    /**
     * This method closes any sockets opened.
     */
    public void closeSockets()
    {
        if (serverSocket != null)
        {
            TILicenseLogger.logDetail(TAG, "Trying to close socket");

            try
            {
                // Closing the server socket makes a pending accept() on the listener thread fail
                // with an IOException, which is how that thread is released when no browser ever
                // connects.
                serverSocket.close();
                TILicenseLogger.logDetail(TAG, "Closing socket server");
            }
            catch (IOException ex)
            {
                TILicenseLogger.logDetail(TAG, "Cannot close socket server");
            }
            finally
            {
                // Cleared even when close fails, so a second call does not try to close the same
                // socket again.
                serverSocket = null;
            }
        }

        if (browserThread != null)
        {
            TILicenseLogger.logDetail(TAG, "Interrupting browser thread");
            // Interrupting alone does not unblock accept(); the socket close above is what ends
            // the wait.
            browserThread.interrupt();
            browserThread = null;
        }
    }

    /**
     * This method creates the Socket Listener in a different thread.
     * After that it executes the browser in asynchronous mode.
     * Stores the data sent by User.
     * @param uri URL used for open browser
     * @param caller The OAuth trigger
     * @throws OAuthException when the socket or the browser cannot be started
     */
    public void executeSocketListener(String uri, OAuthTriggerInterface caller) throws OAuthException
    {
        this.trigger = caller;

        try
        {
            TILicenseLogger.logDetail(TAG, "Creating Socket Listener");
            LicenseConfig config = LicenseConfig.getInstance();
            // The port comes from configuration and must match the redirect target in the login
            // URL, otherwise the browser never reaches this listener.
            serverSocket = new ServerSocket(config.getPort());
            // A timeout of zero means accept() blocks until a connection arrives or the socket is
            // closed, so the SocketTimeoutException branch in the task is not reached with this
            // setting.
            serverSocket.setSoTimeout(0); // infinity

            TILicenseLogger.logDetail(TAG, "Listening Port: "+ serverSocket.getLocalPort());
        }
        catch (IOException ex)
        {
            TILicenseLogger.logDetail(TAG, "Cannot generate Socket");
            throw new OAuthException(LicenseErrorCode.TI_SignInInitError, ex.getMessage(),
                    LicenseErrorAction.CLOSE_ACTION,ex);
        }

        // The browser is launched after the socket is bound, so the redirect cannot arrive before
        // anything is listening. If launching fails, the server socket stays open until
        // closeSockets is called.
        callBrowser(uri);

        // Accept data from client
        SocketListenerTask task = new SocketListenerTask(serverSocket, clientSocket);
        browserThread = new Thread(task);

        browserThread.setName("Browser-Thread");
        browserThread.start();

        // Only the mock trigger blocks the caller until the exchange finishes; real triggers
        // return at once and learn of completion through updateSocketListenerStatus.
        if ((this.trigger != null) && (trigger instanceof MockOAuthLoginTrigger))
        {
            TILicenseLogger.logDetail(TAG, "Waiting for the thread in a Mock perspective");

            try
            {
                browserThread.join();
            }
            catch (InterruptedException ex)
            {
                TILicenseLogger.logDetail(TAG, "Listening to browser interrupted");
            }
        }
    }

    /**
     * This method executes a web browser that will be used for
     * login purposes. It will ask the user to introduce his/her credentials.
     * @param uri The URL used for open the browser
     * @throws OAuthException when the browser cannot be executed
     */
    public void callBrowser(String uri) throws OAuthException
    {
        try
        {
            TIBrowserLauncher.executeURLInBrowser(uri);
        }
        catch (IOException ex)
        {
            TILicenseLogger.logDetail(TAG, "Error while executing browser: "+ ex.getMessage());
            throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Error while executing browser",
                                     LicenseErrorAction.CLOSE_ACTION,ex);
        }
    }

    /**
     * This protected method reads the response sent by User on Browser.
     * @param iStream stream of the browser request
     * @return the request data up to the end of the headers
     */
    protected static StringBuffer readResponse(InputStream iStream) throws OAuthException
    {
        StringBuffer response = new StringBuffer();

        if (iStream != null)
        {
            // Decodes with the platform default charset, one character at a time.
            Reader reader = new InputStreamReader(iStream);

            do
            {
                try
                {
                    int unit = reader.read();

                    if (unit != -1)
                    {
                        response.append((char) unit);
                    }
                    else
                    {
                        // End of stream before the blank line returns whatever was read, which
                        // parseResponse then treats as a missing code.
                        break;
                    }
                }
                catch (IOException ex)
                {
                    throw new OAuthException(ex.getMessage(), ex);
                }
            } while (!response.toString().contains("\r\n\r\n"));

            // the request carries the authorization code, so only its size is logged
            TILicenseLogger.logDetail(TAG, "Login Info Obtained: "+ response.length() + " chars");

            return response;
        }

        // A null stream is reported as an OAuthException, so the task sends a generic error page
        // back to the browser.
        throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Unable to read response data",
                                 LicenseErrorAction.CLOSE_ACTION);
    }

    /**
     * This method parses the strings sent by User on browser.
     * Used for obtaining the required tokens and build the internal
     * data structures used for final response.
     * @param response request data read from the browser
     */
    protected final void parseResponse(StringBuffer response)
    {
        if (response != null)
        {
            LinkedHashMap loginResponse = new LinkedHashMap();

            // The code must follow '?' directly and end with '&', so the code parameter has to
            // come first in the query. For "GET /?code=ab-1&state=x HTTP/1.1", the match is
            // "?code=ab-1&" and the stored value is "ab-1".
            String codeRegex  = "\\?code=[a-zA-Z 0-9 \\- _]+&";
            String errorRegex = "\\?error=[a-zA-Z 0-9 A-Z \\- _]+&";
            // The state must be the last parameter, followed by the space before the HTTP version.
            // For "state=x HTTP", the value taken between '=' and the space is "x".
            String stateRegex = "state=[a-zA-Z 0-9 \\- _]+ HTTP";

            Pattern codePattern  = Pattern.compile(codeRegex);
            Pattern errorPattern = Pattern.compile(errorRegex);
            Pattern statePattern = Pattern.compile(stateRegex);

            Matcher codeMatcher  = null;
            Matcher errorMatcher = null;
            Matcher stateMatcher = null;

            if (response != null)
            {
                codeMatcher = codePattern.matcher(response);

                // There are two valid options:
                //  1. code | state
                //  2. error | state (not managed)
                if (codeMatcher.find())
                {
                    TILicenseLogger.logInfo(TAG, "Login response contains code tag");

                    String codeMatched = codeMatcher.group();

                    loginResponse.put("code",
                            codeMatched.substring(codeMatched.indexOf('=')+1,
                                                  codeMatched.length()-1)); // -1 & part

                    stateMatcher = statePattern.matcher(response);

                    if (stateMatcher.find())
                    {
                        TILicenseLogger.logInfo(TAG, "Login response contains state tag");

                        String stateMatched = stateMatcher.group();

                        loginResponse.put("state",
                                stateMatched.substring(stateMatched.indexOf('=') + 1,
                                stateMatched.indexOf("HTTP")-1));
                                            // drops the space before HTTP
                    }
                    else
                    {
                        TILicenseLogger.logDetail(TAG, "Login response unexpected pattern: No state");

                        // A code without a state is rejected outright; the partial map is dropped
                        // so that only the error key remains.
                        loginResponse.clear();
                        loginResponse.put("error", "GenericErrorCode");
                    }
                }
                else
                {
                    TILicenseLogger.logError(TAG, "Login response unexpected pattern: No code");

                    errorMatcher = errorPattern.matcher(response);

                    // An error parameter, like the code, must come first in the query and end with
                    // '&'.
                    if (errorMatcher.find()) {

                        TILicenseLogger.logDetail(TAG, "Login response contains error tag");

                        String errorMatched = errorMatcher.group();

                       loginResponse.put("error",
                               errorMatched.substring(errorMatched.indexOf('=')+1,
                                       errorMatched.length()-1)); // -1 & part
                    }
                    else {
                        TILicenseLogger.logDetail(TAG,"Login response default error");
                        loginResponse.put("error", "GenericErrorCode");
                    }
                }
            }
            else
            {
                loginResponse.put("error", "GenericErrorCode");
            }

            // Assigned only when the input is non-null; a null buffer leaves the previous response
            // in place.
            this.response = loginResponse;
        }
    }

    /**
     * This protected method sets an error to response
     */
    protected final void setGenericError()
    {
        // Replaces any partial result, so the browser page and the caller both see only the error.
        response = new LinkedHashMap();
        response.put("error", "GenericErrorCode");
    }

    /**
     * This protected method sets the response to browser.
     * @param oStream stream towards the browser
     * @throws java.io.IOException
     */
    protected final void sendResponse(OutputStream oStream) throws IOException
    {
        TILicenseLogger.logDetail(TAG, "Sending response to browser");

        // The page shows success only when no "error" key is present. This throws a
        // NullPointerException if response has not been set.
        StringBuffer html = OAuthSocketResponse.createHTML(true, !response.containsKey("error"));
        // Content-Length counts the UTF-8 bytes of the body, not its characters, so non-ASCII text
        // still gets the right length.
        byte[] body = html.toString().getBytes("UTF-8");

        String contentLength = "Content-Length: " + body.length;

        oStream.write("HTTP/1.1 200 OK\r\n".getBytes());
        oStream.write("Content-Type: text/html\r\n".getBytes());
        oStream.write(contentLength.getBytes());
        oStream.write("\r\n\r\n".getBytes());
        oStream.write(body);
        // FLUSH the response
        oStream.flush();
        // Closing the stream also closes the client socket; the connection is used for one
        // response only.
        oStream.close();

        TILicenseLogger.logDetail(TAG, "Response sent to browser");
    }

    /**
     * Inner class that implements the Thread logic for listening
     * the socket used for login phase.
     */
    class SocketListenerTask implements Runnable
    {
        private final ServerSocket serverSocket;

        private Socket socket;

        public SocketListenerTask(ServerSocket serverSocket, Socket socket)
        {
            this.serverSocket = serverSocket;
            this.socket = socket;
        }

        @Override
        public void run()
        {
            try
            {
                TILicenseLogger.logDetail(SocketListenerTask.class.getName(), "Start Socket Listener");

                if (serverSocket != null)
                {
                    socket = serverSocket.accept();

                    if (socket != null)
                    {
                        StringBuffer response = readResponse(socket.getInputStream());

                        parseResponse(response);

                        sendResponse(socket.getOutputStream());
                    }

                    // Reports completion even when accept returned no socket, so the trigger is
                    // always told the listener is finished on this path.
                    trigger.updateSocketListenerStatus(true);

                }
                else
                {
                    TILicenseLogger.logDetail(SocketListenerTask.class.getName(), "Socket is closed and null");
                    throw new IOException("Socket is closed and null");
                }
            }
            catch (SocketTimeoutException ex)
            {
                // Timeout expired
                TILicenseLogger.logDetail(SocketListenerTask.class.getName(), "Socket Timeout: "+ ex.getMessage());

                trigger.updateSocketListenerStatus(true);
            }
            catch (IOException ex)
            {
                TILicenseLogger.logDetail(SocketListenerTask.class.getName(), "Error while listening to socket: "+ ex.getMessage());

                // This path also covers a server socket closed by closeSockets, so cancelling
                // still notifies the trigger.
                trigger.updateSocketListenerStatus(true);
            }
            catch (OAuthException ex)
            {
                TILicenseLogger.logDetail(SocketListenerTask.class.getName(), "Error while reading response data: "+ ex.getMessage());

                // an error occurred while reading the response data, but continue with response sending
                setGenericError();

                try
                {
                    // If the read failed on a null stream, socket is still set from accept, so a
                    // reply can still be sent.
                    sendResponse(socket.getOutputStream());
                }
                catch (IOException ex1)
                {
                    TILicenseLogger.logDetail(SocketListenerTask.class.getName(), "Error while sending response to browser: "+ ex1.getMessage());
                }

                trigger.updateSocketListenerStatus(true);
            }
        }
    }
}
