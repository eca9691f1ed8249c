/*
 * Sends locally stored log records (error, general and ANR types) to HTTP endpoints as JSON arrays
 * and deletes each record file once the server answers 200. The batch path runs from the
 * type-specific public methods into upload, which lists the files ready for that type, then
 * doUpload per file; that reads the file through getReportContent and
 * readWithoutFirstLineFirstChar and stamps it in writeLocalTime before posting. The public
 * doUpload(url, ...) posts caller-supplied content instead and, on failure, hands it to
 * doUploadRetry, whose Timer calls doUploadForRetry. One shared instance holds a weak Context and
 * the isUploading flag that keeps batch rounds from overlapping.
 */
package com.tellanix.ghomelog;

import android.content.Context;
import android.util.Log;

import com.tellanix.ghomelog.util.GHomeSDKClientLog;
import com.tellanix.ghomelog.util.NetworkChecker;
import com.tellanix.ghomelog.util.TimeHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadManager {

    /**
     * The read timeout also bounds the wait for the response code, so a server slower than 1000 ms
     * makes getResponseCode throw an IOException even after the body was sent.
     */
    private static final int UPLOAD_READ_TIMEOUT = 1000;
    private static final int UPLOAD_CONNECT_TIMEOUT = 10000;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UploadManager instance;

    private static final Object lock = new Object();

    /**
     * Held weakly so the manager does not keep the Context alive; the file and cleanup steps
     * return or skip work when it has been cleared.
     */
    private final WeakReference<Context> context;

    /**
     * Volatile so the unlocked check at the top of upload sees a flag set by another thread.
     */
    private volatile boolean isUploading;

    private UploadManager(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Double-checked creation: only the Context from the first call is stored, and later arguments
     * are ignored.
     */
    public static UploadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UploadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The three entry points differ only in the type key, which picks the record directory in
     * getReportContent and the endpoint in doUpload.
     */
    public void uploadErrorRecordsIfNeeded() {
        upload(Key.UPLOAD_ERROR_RECORD);
    }

    public void uploadRecordsIfNeeded() {
        upload(Key.UPLOAD_RECORD_GLOG);
    }
    public void uploadAnrRecordsIfNeeded() {
        upload(Key.UPLOAD_ANR_RECORD);
    }

    /**
     * isUploading is set, under this instance's lock, only after records are found, and cleared
     * once every file of the round has been tried, so a call made meanwhile returns at once.
     */
    private void upload(int type) {
        // Cheap exit before touching the file system; a round already in progress makes a second
        // caller return at once.
        if (isUploading || NetworkChecker.isOffline(context.get())) {
            Log.e("GHomeSDKLog", "UploadManager->upload isUploading|offline return");
            return;
        }

        Context c = context.get();
        if (c == null) {
            return;
        }

        // An empty list returns without taking the flag, so a later call is not blocked.
        List<String> canUploadFile = FileHelper.getCanUploadExistsFile(c, type);
        if (canUploadFile.size() == 0) {
            return;
        }
        // Re-checked under the lock because two threads can both pass the unlocked check; only the
        // first sets the flag.
        synchronized (this) {
            if (isUploading) {
                return;
            }
            isUploading = true;
        }

        // doUpload catches its own IOExceptions, so one failing file does not stop the loop, and
        // finally clears the flag even if something else throws.
        try {
            for (String s : canUploadFile) {
                doUpload(type, s);
            }
        } finally {
            isUploading = false;
        }
    }

    private void doUpload(int type, String fileName) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            URL url;
            // Error and ANR records have their own endpoints; any other type, including the
            // general record type, goes to the default URL.
            if (type == Key.UPLOAD_ERROR_RECORD) {
                url = new URL(GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX);
            } else if (type == Key.UPLOAD_ANR_RECORD) {
                url = new URL(GHomeSDKLogConfig.UPLOAD_URL_ANR);
            } else {
                url = new URL(GHomeSDKLogConfig.UPLOAD_URL);
            }

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
            conn.setReadTimeout(UPLOAD_READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body is built before the output stream is opened, so a failed file read sends
            // nothing and leaves the file for the next round.
            String uploadRecord = getReportContent(type, fileName);
            String reportContent = writeLocalTime(uploadRecord);
            GHomeSDKClientLog.d("GHomeSDKLogConfig", "reportContent: "+ reportContent);
            os = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os);

            writer.write(reportContent);
            writer.flush();
            writer.close();

            // The first getResponseCode call completes the request and blocks for the reply within
            // the read timeout; later calls reuse that answer.
            GHomeSDKClientLog.d("GHomeSDKLog","upload returned:" + conn.getResponseCode());
            if (conn.getResponseCode() == 200) {
                GHomeSDKClientLog.d("GHomeSDKLog","upload success");
                // Any other outcome keeps the file so it is sent again next time.
                removeRecordFile(type, fileName);
            } else {
                GHomeSDKClientLog.w("GHomeSDKLog","upload fail code :" + conn.getResponseCode() + "response message: " + conn.getResponseMessage());
            }

            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The local record is deleted only after a 200 and only while the context is still reachable.
     */
    private void removeRecordFile(int type, String fileName) {
        Context c = context.get();
        if (c != null) {
            FileHelper.removeRecordFilesAndClearSp(c, type, fileName);
        }
    }

    /**
     * The type selects the directory; if the Context is gone or the type matches none of the
     * three, file stays null.
     */
    private String getReportContent(int type, String fileName) throws IOException {
        File file = null;
        Context c = context.get();
        if (c != null) {
            if (type == Key.UPLOAD_ERROR_RECORD) {
                file = new File(FileHelper.getErrorRecordDir(c), fileName);
            } else if (type == Key.UPLOAD_RECORD_GLOG) {
                file = new File(FileHelper.getRecordDir(c), fileName);
            } else if (type == Key.UPLOAD_ANR_RECORD) {
                file = new File(FileHelper.getAnrRecordDir(c), fileName);
            }
        }
        return readWithoutFirstLineFirstChar(file);
    }

    // Drops the first character of the first line and wraps the rest in a JSON array.
    private String readWithoutFirstLineFirstChar(File file) throws IOException {
        String content;
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            // readLine drops line terminators, so lines join with no separator; for example, lines
            // ",{"a":1}" and ",{"b":2}" become {"a":1},{"b":2} and then [{"a":1},{"b":2}]. An
            // empty file yields "[]". The first line must hold at least one character, because
            // substring(1) throws on an empty one.
            while ((content = reader.readLine()) != null) {
                if (isFirst) {
                    content = content.substring(1);
                    isFirst = false;
                }
                builder.append(content);
            }
        }
        GHomeSDKClientLog.d("GHomeSDKLogConfig","-------------------------111");
        GHomeSDKClientLog.d("GHomeSDKLogConfig",builder.toString());
        GHomeSDKClientLog.d("GHomeSDKLogConfig","-------------------------222");
        return "[" + builder.toString() + "]";
    }

    /**
     * Streams the file's lines into the writer back to back without terminators, closing only the
     * file reader and leaving the writer open.
     */
    private void write(OutputStreamWriter writer, File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            String content;
            while ((content = reader.readLine()) != null) {
                writer.write(content);
            }
        }
    }

    /**
     * Reparses every element of the array as an object and stamps it with "local_timestamp" for
     * the moment of sending, not the moment the record was written. Any parse failure returns the
     * content unstamped, so the records are still posted as they are.
     */
    private String writeLocalTime(String content) {
        JSONArray modelArray = new JSONArray();

        try {
            JSONArray jsonArray = new JSONArray(content);
            // Each element is turned back into text and reparsed, so an element that is not an
            // object, such as a bare number, throws and the whole array goes out unstamped.
            for (int i = 0; i < jsonArray.length(); i++) {
                Object o = jsonArray.get(i);
                JSONObject jsonObject = new JSONObject(o.toString());
                // The time is read per element, so records in one array may carry slightly
                // different stamps.
                long nowTime = new Date().getTime();
                jsonObject.put("local_timestamp", TimeHelper.getISO8601Timestamp(nowTime));
                modelArray.put(jsonObject);
            }
            return modelArray.toString();
        } catch (Exception e) {
            return content;
        }
    }

    /**
     * Posts content given as comma-joined JSON objects without brackets. Any non-200 reply or
     * IOException hands the unstamped content to doUploadRetry, which returns at once because the
     * retries run on the Timer's thread.
     */
    public void doUpload(String url, int type, String fileName, String content) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        URL httpUrl = null;
        try {
            httpUrl = new URL(url);

            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
            conn.setReadTimeout(UPLOAD_READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            os = conn.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);

            // For example, {"a":1} becomes [{"a":1}] and then [{"a":1,"local_timestamp":...}].
            String reportContent = "[" + content + "]";
            reportContent = writeLocalTime(reportContent);

            GHomeSDKClientLog.d("GHomeSDKLogConfig","uploadRecord: " + reportContent);

            bos.write(reportContent.getBytes());
            bos.flush();

            bos.close();

            GHomeSDKClientLog.d("GHomeSDKLog","url: "+httpUrl + ", upload returned:" + conn.getResponseCode());
            if (conn.getResponseCode() == 200) {
                GHomeSDKClientLog.d("GHomeSDKLog","upload success 200");
                removeRecordFile(type, fileName);
            } else {
                GHomeSDKClientLog.d("GHomeSDKLog","upload fail:" + conn.getResponseCode());
                doUploadRetry(url, type, fileName, content);
            }

            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("GHomeSDKLog", e.getMessage()==null? "exception message null":e.getMessage());
            // A reply slower than the 1000 ms read timeout also lands here, so content the server
            // may already have accepted is posted again by the retry timer.
            doUploadRetry(url, type, fileName, content);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Unlike the public upload, this sends the content without the local timestamp stamp and
     * reports success only on HTTP 200.
     */
    private boolean doUploadForRetry(String url, String content) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        // Stays false when an IOException skips the response check.
        boolean result = false;
        try {
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
            conn.setReadTimeout(UPLOAD_READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            os = conn.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);
            String reportContent = "[" + content + "]";
            GHomeSDKClientLog.d("GHomeSDKLog","uploadRecord: " + reportContent);

            bos.write(reportContent.getBytes());
            bos.flush();
            bos.close();

            GHomeSDKClientLog.d("GHomeSDKLog","upload returned:" + conn.getResponseCode());
            if (conn.getResponseCode() == 200) {
                GHomeSDKClientLog.d("GHomeSDKLog","upload success 200");
                result = true;
            } else {
                GHomeSDKClientLog.w("GHomeSDKLog","upload fail:" + conn.getResponseCode());
                result = false;
            }

            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Retries the post every 10000 ms on a new Timer thread, first try at once, at most 6 tries.
     * Each try still posts when the counter is 5, so the last one runs about 50 seconds in.
     * Success cancels the timer and removes the record file, as a first post answered with 200 does.
     */
    private void doUploadRetry(String url, int type, String fileName, String content) {
        // Each failed upload gets its own Timer and therefore its own background thread,
        // independent of the isUploading flag.
        Timer timer = new Timer();
        // A one-element array lets the anonymous task change a count that it captures as a final
        // reference.
        final int[] intCount = {0};
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (intCount[0] < 6) {
                    Log.d("GHomeSDKLog", "doUploadRetry start111: " + intCount[0]);
                    if (doUploadForRetry(url, content)) {
                        Log.d("GHomeSDKLog", "doUploadRetry start222");
                        removeRecordFile(type, fileName);
                        // Cancelling from inside run is allowed; the return skips the increment,
                        // so no further runs occur.
                        timer.cancel();
                        return;
                    }
                } else {
                    // With the count at 6, the seventh run, about 60 seconds after the first, only
                    // stops the timer without posting.
                    timer.cancel();
                    return;
                }
                // Reached only after a failed try, so the count is the number of attempts made.
                intCount[0] = intCount[0] + 1;
            }
        }, 0, 10000);
    }
}
