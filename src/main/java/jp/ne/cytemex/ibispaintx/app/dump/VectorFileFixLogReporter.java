/*
 * Records fix logs for vector files as small binary files in a log directory and uploads them to a
 * web service on a background thread. report writes one file per call and hands its path to
 * startSending. sendStoredFixLogs collects the matching non-empty files left in the directory and
 * hands them over the same way. startSending runs at most one FixLogSender at a time. The sender
 * reads each file back, posts its fields as a form using cookies shared with the WebView
 * CookieManager, and follows redirects. It deletes a file once the server answers OK, or when the
 * file is empty or can't be read. Both entry points do nothing while a required privacy policy
 * confirmation is still pending.
 */
package jp.ne.cytemex.ibispaintx.app.dump;

import android.webkit.CookieManager;

import app.diagnostics.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.configuration.confirmation.ConfigurationKey;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.DeviceUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class VectorFileFixLogReporter {

    /**
     * Single shared instance; the private constructor means the counter and the sender thread slot
     * exist once per process.
     */
    private static final VectorFileFixLogReporter instance = new VectorFileFixLogReporter();
    /**
     * Shared formatter for the 14-digit timestamp in file names; SimpleDateFormat is not
     * thread-safe, so its use here is wrapped in synchronized (dateFormat).
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * Per-process sequence appended after the timestamp so two reports in the same second get
     * different names; it is read and incremented under synchronized (this) and restarts at 0 with
     * the instance.
     */
    private int fileCounter;
    /**
     * The current upload thread, or null; startSending checks and replaces it under synchronized
     * (this), and the thread clears it itself when it finishes.
     */
    private FixLogSender sendThread;

    private VectorFileFixLogReporter() {
        this.fileCounter = 0;
        this.sendThread = null;
    }

    public static VectorFileFixLogReporter getInstance() {
        return instance;
    }

    /**
     * Static forwarder for callers holding no instance reference; it behaves exactly like report
     * on the singleton.
     */
    public static void reportForJNI(int fixClass, String log) {
        instance.report(fixClass, log);
    }

    /**
     * Persists one fix log to disk, then tries to upload it; a fixClass of 0 or a null or empty
     * log is ignored and no file is written.
     */
    public void report(final int fixClass, final String log) {
        if (fixClass == 0) {
            return;
        }
        if (log == null || log.length() <= 0) {
            return;
        }

        // Check for Agreement
        if (ApplicationUtil.getMarketType().requiresPrivacyPolicyConfirmation()) {
            // When the market type needs privacy policy consent and it is still pending, the
            // method returns before writing, so nothing is kept for a later upload either.
            ConfigurationChunk configuration = ConfigurationChunk.getInstance();
            if (configuration.isConfirmationRequired(ConfigurationKey.PrivacyPolicy)) {
                DebugLog.logWarning("VectorFileFixLogReporter", "report: Privacy policy has not been approved yet.");
                return;
            }
        }

        String dirPath = ApplicationUtil.getVectorFileFixLogFolderPath();
        if (dirPath == null) {
            DebugLog.logWarning("VectorFileFixLogReporter", "Can't get the path of log directory.");
            return;
        }

        File dir = new File(dirPath);
        if (!dir.exists()) {
            // mkdirs also creates missing parent folders; if it fails, the log is dropped.
            if (!dir.mkdirs()) {
                DebugLog.logWarning("VectorFileFixLogReporter", "Failed to create the directory: " + dirPath);
                return;
            }
        }

        // Name format is vectorFileFixLog + yyyyMMddHHmmss + _ + counter + .dat, so counter 3
        // gives vectorFileFixLog<timestamp>_3.dat; sendStoredFixLogs finds files only by that
        // prefix and the .dat suffix, so the two must stay in step.
        StringBuilder fileNameBuilder = new StringBuilder(dirPath).append(File.separatorChar).append("vectorFileFixLog");
        // One Date feeds both the file name and the stored timestamp, so the two agree.
        Date now = new Date();
        String yyyyMMddHHmmss;
        synchronized (dateFormat) {
            yyyyMMddHHmmss = dateFormat.format(now);
        }
        fileNameBuilder.append(yyyyMMddHHmmss);
        fileNameBuilder.append("_");
        // Reading and incrementing under one lock gives each concurrent caller a distinct number.
        synchronized (this) {
            fileNameBuilder.append(this.fileCounter);
            ++this.fileCounter;
        }
        fileNameBuilder.append(".dat");

        String fileName = fileNameBuilder.toString();
        DataOutputStream outputStream = null;
        try {
            // Record layout, read back by sendFile in the same order: modified-UTF app version,
            // modified-UTF OS version, int fixClass, int byte length, that many UTF-8 bytes of the
            // log, then long epoch milliseconds. Changing any field or its order breaks reading of
            // files already on disk.
            outputStream = new DataOutputStream(new FileOutputStream(fileName));
            outputStream.writeUTF(ApplicationUtil.getApplicationVersionNumberString());
            outputStream.writeUTF(DeviceUtil.getOSVersion());
            outputStream.writeInt(fixClass);
            // The length prefix counts UTF-8 bytes, not characters; a log of two 3-byte characters
            // writes a length of 6.
            byte[] rawData = log.getBytes(Charset.forName("UTF-8"));
            outputStream.writeInt(rawData.length);
            outputStream.write(rawData, 0, rawData.length);
            outputStream.writeLong(now.getTime());
        } catch (IOException e) {
            DebugLog.logErrorThrowable("VectorFileFixLogReporter", "An I/O error occurred.", e);
            // No send is started after a write error; a partly written file can remain and is
            // deleted by sendFile when it fails to read it back.
            return;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    DebugLog.logInfoThrowable("VectorFileFixLogReporter", "close() failed.", e);
                }
            }
        }

        // If a sender thread is still running, startSending ignores this list; the file stays in
        // the directory until sendStoredFixLogs picks it up.
        List<String> fileNames = new ArrayList<String>();
        fileNames.add(fileName);
        startSending(fileNames);
    }

    /**
     * Uploads logs left over from earlier runs or failed sends. Only regular files named
     * vectorFileFixLog*.dat with a non-zero length are queued, zero-length matches are deleted on
     * the spot, and other files are left untouched.
     */
    public void sendStoredFixLogs() {
        // Check for Agreement
        if (ApplicationUtil.getMarketType().requiresPrivacyPolicyConfirmation()) {
            ConfigurationChunk configuration = ConfigurationChunk.getInstance();
            if (configuration.isConfirmationRequired(ConfigurationKey.PrivacyPolicy)) {
                DebugLog.logWarning("VectorFileFixLogReporter", "sendStoredFixLogs: Privacy policy has not been approved yet.");
                return;
            }
        }

        String dirPath = ApplicationUtil.getVectorFileFixLogFolderPath();
        if (dirPath == null) {
            DebugLog.logWarning("VectorFileFixLogReporter", "Can't get the path of log directory.");
            return;
        }

        File dir = new File(dirPath);
        if (dir.exists()) {
            // listFiles returns null when the directory can't be listed; the error branch below
            // handles that.
            File[] files = dir.listFiles();
            if (files != null) {
                if (files.length > 0) {
                    List<String> fileNames = new ArrayList<String>(files.length);
                    for (File file : files) {
                        if (file.isFile()) {
                            String baseName = file.getName();
                            if (baseName.startsWith("vectorFileFixLog") && baseName.endsWith(".dat")) {
                                if (file.length() > 0) {
                                    String filePath = file.getAbsolutePath();
                                    fileNames.add(filePath);
                                } else {
                                    // The empty file isn't needed.
                                    DebugLog.logWarning("VectorFileFixLogReporter", "File is empty: " + file.getAbsolutePath());
                                    if (!file.delete()) {
                                        DebugLog.logWarning("VectorFileFixLogReporter", "Couldn't delete the file: " + file.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }

                    // A directory holding only unrelated or empty files starts no thread.
                    if (fileNames.size() > 0) {
                        // Send the fix-logs
                        startSending(fileNames);
                    }
                } else {
                    DebugLog.logInfo("VectorFileFixLogReporter", "There are no children in the log directory: " + dirPath);
                }
            } else {
                DebugLog.logError("VectorFileFixLogReporter", "Can't get the list of files of log directory: " + dirPath);
            }
        } else {
            DebugLog.logInfo("VectorFileFixLogReporter", "Log directory does not exist: " + dirPath);
        }
    }

    /**
     * Starts a FixLogSender for the list only when none exists or the previous one has finished;
     * otherwise the list is dropped and the files wait on disk. The check and the start share one
     * lock, so two callers can't both start a thread.
     */
    private void startSending(List<String> fileNames) {
        if (fileNames == null || fileNames.size() <= 0) {
            return;
        }

        synchronized (this) {
            if (this.sendThread == null || !this.sendThread.isAlive()) {
                this.sendThread = new FixLogSender(fileNames);
                this.sendThread.start();
            }
        }
    }

    /**
     * Background thread that uploads a fixed list of file paths one at a time; it reads and writes
     * the outer class's sendThread field.
     */
    private class FixLogSender extends Thread {
        private List<String> pendingLogs;

        public FixLogSender(List<String> pendingLogs) {
            this.pendingLogs = pendingLogs;
        }

        /**
         * Files are handled in list order; a failure on one is logged inside sendFile and does not
         * stop the rest.
         */
        private void sendAll(List<String> fileNames)
        {
            for (String fileName : fileNames) {
                DebugLog.logInfo("VectorFileFixLogReporter", "Send start: " + fileName);
                sendFile(fileName);
                DebugLog.logInfo("VectorFileFixLogReporter", "Send end: " + fileName);
            }
        }

        @Override
        public void run() {
            DebugLog.logInfo("VectorFileFixLogReporter", "Start Send Thread: " + Thread.currentThread().getId());
            sendAll(this.pendingLogs);
            DebugLog.logInfo("VectorFileFixLogReporter", "End Send Thread: " + Thread.currentThread().getId());
            // Clears the outer slot only if it still points at this thread, so a newer sender
            // recorded there is not discarded.
            if (sendThread != null && sendThread.equals(Thread.currentThread())) {
                sendThread = null;
            }
        }

        /**
         * Reads one record and uploads it. A missing path or a non-regular file is left alone; an
         * empty, truncated or unreadable file is deleted; an accepted upload deletes the file; a
         * rejected or failed upload keeps it for a later sendStoredFixLogs.
         */
        private void sendFile(String filePath) {
            if (filePath == null || filePath.length() <= 0) {
                DebugLog.logWarning("VectorFileFixLogReporter", "Parameter path is null or empty.");
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                DebugLog.logError("VectorFileFixLogReporter", "File does not exist: " + filePath);
                return;
            }

            if (!file.isFile()) {
                DebugLog.logError("VectorFileFixLogReporter", "File is not file: " + filePath);
                return;
            }

            if (file.length() <= 0) {
                DebugLog.logWarning("VectorFileFixLogReporter", "File is empty: " + filePath);
                if (!file.delete()) {
                    DebugLog.logWarning("VectorFileFixLogReporter", "Can't delete the file: " + filePath);
                }
                return;
            }

            DataInputStream inputStream = null;
            boolean readFailed = false;
            String appliVersion = null;
            String systemVersion = null;
            int fixClass = 0;
            String fixLog = null;
            long date = 0L;
            try {
                inputStream = new DataInputStream(new FileInputStream(file));
                appliVersion = inputStream.readUTF();
                systemVersion = inputStream.readUTF();
                fixClass = inputStream.readInt();
                int rawFixLogSize = inputStream.readInt();
                byte[] rawData = new byte[rawFixLogSize];
                int rawSize = 0;
                // read may return fewer bytes than asked, so the loop continues until the declared
                // length is filled; -1 means the file ends early, for example a length of 100 with
                // only 60 bytes left.
                while (rawSize < rawFixLogSize) {
                    int r = inputStream.read(rawData, rawSize, rawFixLogSize - rawSize);
                    if (r == -1) {
                        DebugLog.logError("VectorFileFixLogReporter", "Can't read the fix log.");
                        readFailed = true;
                        break;
                    }
                    rawSize += r;
                }
                // The timestamp follows the body in the record, so it is read only after a
                // complete body.
                if (!readFailed) {
                    fixLog = new String(rawData, 0, rawFixLogSize, Charset.forName("UTF-8"));
                    date = inputStream.readLong();
                }
            } catch (IOException e) {
                DebugLog.logErrorThrowable("VectorFileFixLogReporter", "An I/O error occurred.", e);
                readFailed = true;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        DebugLog.logInfoThrowable("VectorFileFixLogReporter", "close() failed.", e);
                    }
                }
            }

            // A fix log that can't be read is discarded
            if (readFailed) {
                if (!file.delete()) {
                    DebugLog.logWarning("VectorFileFixLogReporter", "Can't delete the file: " + filePath);
                }
                return;
            }

            // Send the log
            if (sendLog(appliVersion, systemVersion, fixClass, fixLog, date)) {
                // Only a true result deletes the file; false leaves it for the next
                // sendStoredFixLogs.
                if (!file.delete()) {
                    DebugLog.logWarning("VectorFileFixLogReporter", "Can't delete the file: " + filePath);
                }
            }
        }

        /**
         * Returns true only when a non-empty response body has a line starting with OK before any
         * line starting with Error=.
         */
        private boolean sendLog(String appliVersion, String systemVersion, int fixClass, String fixLog, long date) {
            if (appliVersion == null || systemVersion == null || fixLog == null) {
                DebugLog.logWarning("VectorFileFixLogReporter", "Parameter is invalid.");
                return false;
            }

            // Post Fix log and receive the response
            byte[] responseData = postFixLog(appliVersion, systemVersion, fixClass, fixLog, date);
            if (responseData != null && responseData.length > 0) {
                return handleResponse(responseData);
            }
            return false;
        }

        /**
         * Posts the form and returns the response body bytes, or null on failure. Each hop copies
         * WebView cookies for the current URL into the client first and writes Set-Cookie headers
         * back afterwards, so cookies set by a redirect response reach the next request. The
         * connection manager is shut down in finally on every path.
         */
        private byte[] postFixLog(String appliVersion, String systemVersion, int fixClass, String fixLog, long date) {
            DefaultHttpClient httpClient = null;
            try {
                httpClient = createHttpClient();

                // Send request
                int redirectCount = 0;
                // Counts redirects followed; with a maximum of 3, the fourth redirect response
                // makes the method return null.
                int maxRedirectionCount = ApplicationUtil.getMaximumRedirectCount();
                String url = ApplicationUtil.getServiceUrl() + "sendVectorFixLog.jsp";

                // The form is built once and attached to every hop, so a redirected request
                // repeats the same fields.
                UrlEncodedFormEntity formEntity = buildFormEntity(appliVersion, systemVersion, fixClass, fixLog, date, ApplicationUtil.getServiceCharacterSet());

                while (true) {
                    URI uri = new URI(url);
                    applyCookies(httpClient, uri);

                    HttpPost request = new HttpPost(uri);
                    request.setHeader(ApplicationUtil.getHttpRequestCustomHeaderName(), ApplicationUtil.getHttpRequestCustomHeaderValue());
                    request.setEntity(formEntity);

                    HttpResponse response = httpClient.execute(request);
                    if (response == null) {
                        DebugLog.logWarning("VectorFileFixLogReporter", "response is null!");
                        return null;
                    }
                    // Retrieve cookies
                    storeCookies(httpClient, uri, response);

                    StatusLine status = response.getStatusLine();
                    if (status == null) {
                        DebugLog.logWarning("VectorFileFixLogReporter", "status is null!");
                        return null;
                    }

                    int statusCode = status.getStatusCode();
                    // Status ranges: up to 206 is success and returns the body, above 305 is an
                    // error, and 207 through 305 is treated as a redirect; for example, 302
                    // follows Location and 404 returns null.
                    if (statusCode <= HttpStatus.SC_PARTIAL_CONTENT) {
                        // Retrieve the contents of the response
                        return EntityUtils.toByteArray(response.getEntity());
                    } else if (statusCode > HttpStatus.SC_USE_PROXY) {
                        DebugLog.logError(
                            "VectorFileFixLogReporter",
                            "Errror:" + new StringBuffer().append(status.getStatusCode()).append(" ").append(status.getReasonPhrase()).toString()
                        );
                        return null;
                    } else {
                        // Redirection; the unread body is released so the next hop can use the connection.
                        EntityUtils.consume(response.getEntity());
                        ++redirectCount;
                        if (redirectCount > maxRedirectionCount) {
                            DebugLog.logWarning("VectorFileFixLogReporter", "Too many redirection:" + redirectCount);
                            return null;
                        }
                        Header headerLocation = response.getFirstHeader("Location");
                        if (headerLocation != null) {
                            // Location is resolved against the current url, so a relative value
                            // such as a bare path keeps the scheme and host of the previous hop.
                            url = new URL(new URL(url), headerLocation.getValue()).toExternalForm();
                        } else {
                            DebugLog.logWarning("VectorFileFixLogReporter", "Redirect location is null.");
                            return null;
                        }
                    }
                }
            } catch (URISyntaxException e) {
                DebugLog.logErrorThrowable("VectorFileFixLogReporter", "A URI error occurred.", e);
            } catch (ClientProtocolException e) {
                DebugLog.logErrorThrowable("VectorFileFixLogReporter", "A protocol error occurred.", e);
            } catch (IOException e) {
                DebugLog.logErrorThrowable("VectorFileFixLogReporter", "An I/O error occurred.", e);
            } catch(AssertionError e) {
                DebugLog.logErrorThrowable("VectorFileFixLogReporter", "ErrorNoException occurred.", e);
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Connect and read timeouts and the content charset come from ApplicationUtil; the
         * protocol version is fixed at HTTP/1.1.
         */
        private DefaultHttpClient createHttpClient() {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpParams params = httpClient.getParams();

            HttpConnectionParams.setConnectionTimeout(params, ApplicationUtil.getConnectionTimeout());
            HttpConnectionParams.setSoTimeout(params, ApplicationUtil.getReadTimeout());
            HttpProtocolParams.setContentCharset(params, ApplicationUtil.getServiceCharacterSet());
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            return httpClient;
        }

        /**
         * Splits the WebView cookie string for the URL, shaped like name=value; name2=value2, and
         * adds each pair to the client's cookie store, creating a store if none is set. Empty
         * segments, segments without '=' and blank names are skipped. The name is trimmed but the
         * value is not, and only the first '=' splits, so ' k=a=b' gives name k and value a=b.
         */
        private void applyCookies(DefaultHttpClient httpClient, URI uri) {
            CookieManager manager = CookieManager.getInstance();
            String cookies = manager.getCookie(uri.toString());
            if (cookies != null && cookies.length() > 0) {
                CookieStore store = httpClient.getCookieStore();
                if (store == null) {
                    store = new BasicCookieStore();
                    httpClient.setCookieStore(store);
                }

                int start = 0;
                int length = cookies.length();
                while (start < length) {
                    int end = cookies.indexOf(';', start);
                    if (end == -1) {
                        end = length;
                    }
                    String cookie = cookies.substring(start, end);
                    // start moves past the semicolon; for the last segment end equals length, so
                    // start becomes length + 1 and the loop ends.
                    start = end + 1;
                    if (cookie.length() <= 0) {
                        continue;
                    }

                    int separator = cookie.indexOf('=');
                    if (separator == -1) {
                        continue;
                    }

                    String name = cookie.substring(0, separator).trim();
                    String value = cookie.substring(separator + 1);
                    if (name.length() <= 0) {
                        continue;
                    }

                    BasicClientCookie httpCookie = new BasicClientCookie(name, value);
                    // Each cookie is scoped to the request host with path /, so it is sent for any
                    // path on that host.
                    httpCookie.setDomain(uri.getHost());
                    httpCookie.setPath("/");
                    store.addCookie(httpCookie);
                }
            }
        }

        /**
         * Copies each Set-Cookie and Set-Cookie2 header value into the WebView CookieManager under
         * the request URL, so applyCookies on the next hop sees it.
         */
        private void storeCookies(DefaultHttpClient httpClient, URI uri, HttpResponse response) {
            CookieManager manager = CookieManager.getInstance();

            Header[] headers = response.getHeaders("Set-Cookie");
            if (headers != null && headers.length > 0) {
                for (Header header : headers) {
                    manager.setCookie(uri.toString(), header.getValue());
                }
            }

            headers = response.getHeaders("Set-Cookie2");
            if (headers != null && headers.length > 0) {
                for (Header header : headers) {
                    manager.setCookie(uri.toString(), header.getValue());
                }
            }
        }

        /**
         * Builds the URL-encoded POST body with nine fields in a fixed order, encoded in the given
         * charset. Platform, application type, device name and device UUID come from the current
         * process; versions, fixClass, log and date come from the stored record.
         */
        private UrlEncodedFormEntity buildFormEntity(String appliVersion, String systemVersion, int fixClass, String fixLog, long date, String charset)
                throws UnsupportedEncodingException {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
            nameValuePairs.add(new BasicNameValuePair("platformType", String.valueOf(ApplicationUtil.getPlatformType())));
            nameValuePairs.add(new BasicNameValuePair("appliType", String.valueOf(ApplicationUtil.getApplicationType())));
            nameValuePairs.add(new BasicNameValuePair("appliVersion", appliVersion));
            nameValuePairs.add(new BasicNameValuePair("deviceName", DeviceUtil.getDeviceName()));
            nameValuePairs.add(new BasicNameValuePair("systemVersion", systemVersion));
            ConfigurationChunk configuration = ConfigurationChunk.getInstance();
            String terminalId = configuration.getDeviceUUID();
            if (terminalId.isEmpty()) {
                terminalId = "000000000000000000000000000000000000";
            }
            nameValuePairs.add(new BasicNameValuePair("terminalId", terminalId));
            nameValuePairs.add(new BasicNameValuePair("fixClass", String.valueOf(fixClass)));
            nameValuePairs.add(new BasicNameValuePair("fixLog", fixLog));
            // logDate is the epoch milliseconds written by report, sent as a decimal string.
            nameValuePairs.add(new BasicNameValuePair("logDate", String.valueOf(date)));
            return new UrlEncodedFormEntity(nameValuePairs, charset);
        }

        /**
         * Decodes the body in the service character set and scans its lines in order. The first
         * trimmed line starting with OK returns true. The first starting with Error= returns false
         * and logs the text after its 6-character prefix. Other lines are logged and skipped. A
         * first line 'hello' and a later 'OK' give true, 'Error=busy' gives false with busy
         * logged, and no matching line gives false.
         */
        private boolean handleResponse(byte[] responseData) {
            if (responseData == null || responseData.length <= 0) {
                return false;
            }

            String characterSet = ApplicationUtil.getServiceCharacterSet();
            String responseString;
            try {
                responseString = new String(responseData, characterSet);
            } catch (UnsupportedEncodingException e) {
                DebugLog.logErrorThrowable("VectorFileFixLogReporter", "An exception occurred.", e);
                return false;
            }

            DebugLog.logDebug("VectorFileFixLogReporter", "Response:[" + responseString + "]");
            if (responseString.length() <= 0) {
                DebugLog.logError("VectorFileFixLogReporter", "Response is empty.");
                return false;
            }

            String[] responses = StringUtil.splitLine(responseString);
            if (responses != null && responses.length > 0) {
                for (String response : responses) {
                    response = response.trim();
                    if (response.startsWith("OK")) {
                        DebugLog.logInfo("VectorFileFixLogReporter", "Sending fix log is success.");
                        return true;
                    } else if (response.startsWith("Error=")) {
                        DebugLog.logInfo("VectorFileFixLogReporter", "Sending fix log is failure:" + response.substring(6));
                        return false;
                    } else {
                        DebugLog.logWarning("VectorFileFixLogReporter", "Unknown response: " + response);
                    }
                }
                DebugLog.logError("VectorFileFixLogReporter", "Response is invalid.");
                return false;
            } else {
                DebugLog.logError("VectorFileFixLogReporter", "Response is empty.");
                return false;
            }
        }
    }
}
