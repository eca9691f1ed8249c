/*
 * Collects log records, stores them in rotating record files, and hands finished files to the
 * uploader. The save methods build a record by joining app, device and event key-value lists into
 * one string, then pass it to addRecordAsync. On the executor, addRecord appends the record to the
 * current file and counts it. It then either moves the file into a comma-separated list of
 * reportable file names in SharedPreferences, or saves the counters and arms a one-shot timer. The
 * current file name, its record count and the time of its first counted record are kept both in
 * fields and in preferences, so a new process resumes the same file.
 */
package com.tellanix.ghomelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tellanix.ghomelog.model.AppInfo;
import com.tellanix.ghomelog.model.DeviceInfo;
import com.tellanix.ghomelog.model.MiscInfo;
import com.tellanix.ghomelog.util.ExecutorUtil;
import com.tellanix.ghomelog.util.GHomeSDKClientLog;
import com.tellanix.ghomelog.util.MD5;
import com.tellanix.ghomelog.util.NetworkChecker;
import com.tellanix.ghomelog.util.SPUtils;
import com.tellanix.ghomelog.util.TimeHelper;
import com.tellanix.ghomelog.util.ToString;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 记录和存储产生的日志.
 */
public class RecordSaver {

    /**
     * Guards only the first creation of the singleton in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Preference keys that carry the current file name, first-record time and record count across
     * processes; the constructor checks whether the name key exists to decide between restoring
     * and starting fresh.
     */
    private static final String CUR_RECORD_FILE_NAME = "CUR_RECORD_FILE_NAME_GLOG";
    private static final String CUR_RECORD_FILE_FIRST_RECORD_TIMESTAMP = "CUR_RECORD_FILE_FIRST_RECORD_TIMESTAMP";
    private static final String CUR_RECORD_FILE_RECORD_COUNT = "CUR_RECORD_FILE_RECORD_COUNT";

    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile RecordSaver instance;

    // 将context设计成 weak 引用. 防止内存泄露
    private final WeakReference<Context> context;
    /**
     * Built once from the context; saveAppInfo and the seven-argument save take its key-value list
     * into each record.
     */
    private final DeviceInfo deviceInfo;
    /**
     * Stays null until setAppInfo runs; saveAppInfo and the seven-argument save dereference it, so
     * setAppInfo must be called first.
     */
    private AppInfo appInfo;

    // 当前记录文件
    private String curRecordFileName;
    /**
     * -1 means the current file has no counted record yet, and curRecordFileCanReport skips its
     * age test until addRecord sets a real time.
     */
    private long curRecordFileFirstRecordTimeStamp = -1;
    /**
     * Counts only records that reach the final branch of addRecord, so error, ANR, app-info,
     * misc-info, resume and pause records are not counted.
     */
    private int curRecordFileRecordCount = 0; //当前文件条数
    /**
     * True while a timer thread is sleeping; that thread clears it after it queues its rotation
     * task.
     */
    private volatile boolean hasSchedule = false;
    /**
     * Cached network type name for apiStatic events; it is looked up when empty and then reused.
     */
    public String netType = "";

    /**
     * Double-checked locking: only the first caller's context is kept, and any context passed
     * later is ignored.
     */
    public static RecordSaver getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RecordSaver(context);
                }
            }
        }
        return instance;
    }

    private RecordSaver(Context context) {
        // Held weakly; once the context is collected, most methods that need it return early or
        // leave out the fields that depend on it.
        this.context = new WeakReference<>(context);
        deviceInfo = new DeviceInfo(this.context.get());
        SharedPreferences sp = SPUtils.getGAgentSP(this.context.get());

        // Restore path: resumes the file and counters left by a previous process; a missing name
        // falls back to the empty string.
        if (sp.contains(CUR_RECORD_FILE_NAME)) {
            curRecordFileFirstRecordTimeStamp = sp.getLong(CUR_RECORD_FILE_FIRST_RECORD_TIMESTAMP, -1);
            curRecordFileName = sp.getString(CUR_RECORD_FILE_NAME, "");
            curRecordFileRecordCount = sp.getInt(CUR_RECORD_FILE_RECORD_COUNT, 0);
        } else {
            // Fresh path: a new UUID file name with timestamp -1 and count 0, written
            // asynchronously with apply.
            SharedPreferences.Editor editor = sp.edit();
            curRecordFileName = genNewFileName();
            editor.putString(CUR_RECORD_FILE_NAME, curRecordFileName);
            editor.putLong(CUR_RECORD_FILE_FIRST_RECORD_TIMESTAMP, -1);
            editor.putInt(CUR_RECORD_FILE_RECORD_COUNT, 0);
            editor.apply();
        }
    }

    /**
     * 异步添加上报数据.
     *
     * @param recordString 记录的内容
     */
    private void addRecordAsync(final int recordType, final String recordString) {
        // A collected context drops the record without writing or uploading it.
        if (context.get() == null) {
            return;
        }
        // With caching, the record goes through addRecord into the current file; without it, each
        // record is uploaded alone right away, with an empty third argument to doUpload.
        if (GHomeSDKLogConfig.IS_CACHE) {
            ExecutorUtil.execute(new Runnable() {
                @Override
                public void run() {
                    addRecord(recordType, recordString);
                }
            });
        } else {
            ExecutorUtil.execute(new Runnable() {
                @Override
                public void run() {
                    UploadManager uploadManager = UploadManager.getInstance(context.get());
                    uploadManager.doUpload(GHomeSDKLogConfig.UPLOAD_URL, recordType, "", recordString);
                }
            });
        }
        // Independent of IS_CACHE: in test mode every record is also written through
        // FileHelper.writeFileSD to GPOP_LOG_FILE_NAME and sent to GPOP_UPLOAD_URL.
        if (GHomeSDKLogConfig.IS_GPOP_TEST) {
            ExecutorUtil.execute(new Runnable() {
                @Override
                public void run() {
                    FileHelper.writeFileSD(context.get(), GHomeSDKLogConfig.GPOP_LOG_FILE_NAME, recordString);
                    UploadManager uploadManager = UploadManager.getInstance(context.get());
                    uploadManager.doUpload(GHomeSDKLogConfig.GPOP_UPLOAD_URL, recordType, "", recordString);
                }
            });
        }
    }

    /**
     * 添加一条记录到数据存储中.
     *
     * @param recordString 记录的内容
     */
    private void addRecord(int recordType, String recordString) {
        // Runs on the executor, so the context is read again; it may have been collected since the
        // task was queued.
        Context context = this.context.get();
        if (context == null) {
            return;
        }

        GHomeSDKClientLog.d("GHomeSDKLogConfig", "addRecord: " + recordString);

        // 4: 错误记录, 14: ANR记录, 其余为普通记录
        int fileKind;
        // Maps the event type to a file kind; only the error and ANR types get their own kind.
        switch (recordType) {
            case Key.eventType.error:
                fileKind = Key.UPLOAD_ERROR_RECORD;
                break;
            case Key.eventType.anrInfo:
                fileKind = Key.UPLOAD_ANR_RECORD;
                break;
            default:
                fileKind = Key.UPLOAD_RECORD_GLOG;
                break;
        }

        // In a regex replacement a doubled backslash is a literal backslash, so each single quote
        // becomes the four characters backslash, x, 2, 7; for example it's is stored as it\x27s.
        recordString = recordString.replaceAll("'", "\\\\x27");

        // Every record, whatever its type, is first appended to the current record file.
        File targetFile = new File(FileHelper.getRecordDir(context), curRecordFileName);
        FileHelper.saveRecord(recordString, targetFile);
        if (fileKind == Key.UPLOAD_ERROR_RECORD) {
            finishErrorRecordFile(null);
        } else if (fileKind == Key.UPLOAD_ANR_RECORD) {
            finishAnrRecordFile(null);
        } else if (recordType == Key.eventType.appInfo
                || recordType == Key.eventType.miscInfo
                || recordType == Key.eventType.onResume
                || recordType == Key.eventType.onPause) {
            // App-info, misc-info, resume and pause records stay in the file, but they do not
            // count toward rotation and trigger no upload.
            return;
        } else {
            // Post-increment: the test sees the old count, so the first counted record (0 becomes
            // 1) stamps the file's start time.
            if (curRecordFileRecordCount++ == 0) {
                curRecordFileFirstRecordTimeStamp = new Date().getTime();
            }

            // The record is counted before this check, so with a size limit of 10 the tenth record
            // makes the count 10 and rotates a file that already holds it; otherwise the counters
            // are saved and a timer is armed if none is pending.
            if (curRecordFileCanReport()) {
                finishCurRecordFileAndCreateNewOne();
            } else {
                saveCurState();
                startThreadToReport();
            }

            // After every counted record, the uploader is asked to send any finished normal, error
            // and ANR files, whether or not rotation happened.
            UploadManager uploadManager = UploadManager.getInstance(context);
            uploadManager.uploadRecordsIfNeeded();
            uploadManager.uploadErrorRecordsIfNeeded();
            uploadManager.uploadAnrRecordsIfNeeded();
        }
    }

    private synchronized void startThreadToReport() {
        final Context ctx = context.get();
        if (ctx == null) {
            return;
        }
        // hasSchedule is set here, under the lock, before the thread starts, so records that arrive
        // before it runs start no second timer thread.
        if (!hasSchedule) {
            //定时任务5分钟
            Thread mTimingThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Sleeps for MAX_REPORT_INTERVAL, the same span curRecordFileCanReport uses
                    // for its age test, then queues the rotation on the executor instead of doing
                    // it on this thread.
                    try {
                        //定时任务5分钟
                        Thread.sleep(GHomeSDKLogConfig.MAX_REPORT_INTERVAL);
                        ExecutorUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("GHomeSDKLog", "timer DO UPLOAD!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                // Rotates without checking the count or age, so records still
                                // below the size limit are handed over once the interval has
                                // passed.
                                finishCurRecordFileAndCreateNewOne();
                                UploadManager uploadManager = UploadManager.getInstance(ctx);
                                uploadManager.uploadRecordsIfNeeded();
                                uploadManager.uploadErrorRecordsIfNeeded();
                                uploadManager.uploadAnrRecordsIfNeeded();

                            }
                        });

                        // Cleared after the task is queued, not after it runs, so the next counted
                        // record can arm a new timer.
                        hasSchedule = false;
                    } catch (Exception e) {
                        Log.e("pv exception", e.toString());
                    }

                }
            };
            hasSchedule = true;
            mTimingThread.start();
        }
    }

    /**
     * 生成新的记录文件名.
     */
    private String genNewFileName() {
        // A random UUID string, used as the bare file name inside the record directory.
        return UUID.randomUUID().toString();
    }

    /**
     * 保存当前状态到preference中
     */
    private void saveCurState() {
        Context context = this.context.get();
        if (context == null) {
            return;
        }

        // Saves only the count and the first-record time, because the file name was stored when
        // the file was created; commit writes synchronously on the calling thread.
        SharedPreferences.Editor editor = SPUtils.getEditor(context);
        editor.putLong(CUR_RECORD_FILE_FIRST_RECORD_TIMESTAMP, curRecordFileFirstRecordTimeStamp);
        editor.putInt(CUR_RECORD_FILE_RECORD_COUNT, curRecordFileRecordCount);
        editor.commit();
    }

    private void finishErrorRecordFile(String errorRecordFileName) {
        Context context = this.context.get();
        if (context == null) {
            return;
        }

        // An empty or null name leaves the list unchanged.
        if (TextUtils.isEmpty(errorRecordFileName)) {
            return;
        }

        SharedPreferences sp = SPUtils.getGAgentSP(context);
        // Appends the name to a comma-separated list: an empty list gives just the name, and a
        // list a plus name b gives a,b.
        String canReportErrorFiles = sp.getString(FileHelper.CAN_REPORT_ERROR_FILES, "");
        String newReportErrorFiles = null;
        if (TextUtils.isEmpty(canReportErrorFiles)) {
            newReportErrorFiles = canReportErrorFiles + errorRecordFileName;
        } else {
            newReportErrorFiles = canReportErrorFiles + "," + errorRecordFileName;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(FileHelper.CAN_REPORT_ERROR_FILES, newReportErrorFiles);
        editor.apply();

    }

    /**
     * 将ANR记录文件加入待上报列表.
     */
    private void finishAnrRecordFile(String anrRecordFileName) {
        Context context = this.context.get();
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(anrRecordFileName)) {
            return;
        }

        // Same comma-separated append as finishErrorRecordFile, under the ANR list key.
        SharedPreferences sp = SPUtils.getGAgentSP(context);
        String canReportAnrFiles = sp.getString(FileHelper.CAN_REPORT_ANR_FILES, "");
        String newReportAnrFiles = null;
        if (TextUtils.isEmpty(canReportAnrFiles)) {
            newReportAnrFiles = canReportAnrFiles + anrRecordFileName;
        } else {
            newReportAnrFiles = canReportAnrFiles + "," + anrRecordFileName;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(FileHelper.CAN_REPORT_ANR_FILES, newReportAnrFiles);
        editor.apply();

    }

    /**
     * 结束当前的记录, 并创建一个新的.
     */
    private void finishCurRecordFileAndCreateNewOne() {
        Context context = this.context.get();
        if (context == null) {
            return;
        }

        // Adds the current file name to the list of files ready for upload; for example, a list x
        // plus current file y becomes x,y.
        SharedPreferences sp = SPUtils.getGAgentSP(context);
        String canReportFiles = sp.getString(FileHelper.CAN_REPORT_FILES, "");
        String newReportFiles = null;
        if (TextUtils.isEmpty(canReportFiles)) {
            newReportFiles = canReportFiles + curRecordFileName;
        } else {
            newReportFiles = canReportFiles + "," + curRecordFileName;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(FileHelper.CAN_REPORT_FILES, newReportFiles);
        // The fields are reset before apply, so later records in this process go to the new file
        // at once; the list update and the three state keys are written together in one apply.
        curRecordFileRecordCount = 0;
        curRecordFileFirstRecordTimeStamp = -1;
        curRecordFileName = genNewFileName();
        editor.putLong(CUR_RECORD_FILE_FIRST_RECORD_TIMESTAMP, curRecordFileFirstRecordTimeStamp);
        editor.putInt(CUR_RECORD_FILE_RECORD_COUNT, curRecordFileRecordCount);
        editor.putString(CUR_RECORD_FILE_NAME, curRecordFileName);
        editor.apply();
    }

    /**
     * A file is ready when it holds MAX_REPORT_SIZE counted records, or when a start time is set
     * and its first counted record is at least MAX_REPORT_INTERVAL old; a start time of -1 never
     * passes the age test.
     */
    private boolean curRecordFileCanReport() {
        long curTimeMillis = new Date().getTime();
        if (curRecordFileRecordCount >= GHomeSDKLogConfig.MAX_REPORT_SIZE) {
            return true;
        } else if (curRecordFileFirstRecordTimeStamp > 0 && (curTimeMillis - curRecordFileFirstRecordTimeStamp) >= GHomeSDKLogConfig.MAX_REPORT_INTERVAL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the common time, device and OS fields for one record, passing no guid and a duration
     * of -1.
     */
    private List<Kv> createSystemKv(int recordType, String recordName, long createdTime) {
        return createDeviceInfoKv(recordType, recordName, createdTime, null, -1);
    }


    private List<Kv> createDeviceInfoKv(int recordType, String recordName, long createdTimeMillis, String recordGuid, long duration) {
        List<Kv> kvList = new ArrayList<>();
        // The time and OS fields need no context, so they are always present; country and timezone
        // are added only while the context is alive, so a collected context gives a shorter list.
        kvList.add(new Kv("timestamp", TimeHelper.getISO8601Timestamp(createdTimeMillis)));
        kvList.add(new Kv("event_time", TimeHelper.longToTimeString(createdTimeMillis)));
        kvList.add(new Kv("device_model", Build.MODEL));
        kvList.add(new Kv("os_name", "Android"));
        kvList.add(new Kv("os_version", Build.VERSION.RELEASE));
        Context context = this.context.get();
        if (context == null) {
            return kvList;
        }

        // Takes the first element of the country-and-language pair.
        kvList.add(new Kv("os_country", MiscInfo.getCountryAndLanguage(context)[0]));
        kvList.add(new Kv("os_timezone", MiscInfo.getTimeZone(context)));
        return kvList;
    }

    /**
     * 设置App信息.
     */
    public void setAppInfo(Map<String, ?> appInfo) {
        this.appInfo = new AppInfo(appInfo);
    }

    /**
     * 保存异常信息的记录.
     */
    public void saveError(Throwable error, long createdTime) {
        // Converts the throwable to text with ToString, then continues in the string overload.
        String errorInfo = ToString.of(error);
        saveError(errorInfo, createdTime);
    }

    /**
     * 保存异常信息的记录.
     */
    public void saveError(String errorInfo, long createdTime) {
        List<Kv> kvList = createSystemKv(Key.eventType.error, "Error", createdTime);
        kvList.add(new Kv("crashinfo", errorInfo));
        // Stores the MD5 of the crash text next to it, so identical crash texts carry the same
        // digest.
        kvList.add(new Kv("crashmd5", MD5.digest(errorInfo)));

        // The system fields go in the first list; the other two lists are empty.
        addRecordAsync(Key.eventType.error, ToString.of(kvList, new ArrayList<Kv>(0), new ArrayList<Kv>(0)));
    }

    public void saveDeviceIdServer(String deviceIdServer) {
        if (this.deviceInfo == null) {
            return;
        }

        deviceInfo.setDeviceIdServer(deviceIdServer);
    }

    public void saveOaid(String oaid) {
        // The global OAID string is set even when deviceInfo is absent.
        GHomeSDKLogConfig.OAID_STR = oaid;
        if (this.deviceInfo == null) {
            return;
        }
        deviceInfo.setOaidKey(oaid);
    }

    /**
     * 保存App信息记录.
     */
    public void saveAppInfo(long createdTime, String processName, String processPid, String type) {
        List<Kv> systemKv = createSystemKv(Key.eventType.appInfo, "AppInfo", createdTime);

        // Requires setAppInfo to have run; the process name, pid and type are set on appInfo
        // before its list is taken.
        appInfo.setPhoneMd5(processName, processPid, type);

        String r = ToString.of(systemKv, deviceInfo.toKvList(), appInfo.toKvList());
        addRecordAsync(Key.eventType.appInfo, r);
    }


    /**
     * 普通事件.
     */
    public void save(int type, String eventName, long createdTime, String event_type) {
        // The shorter overloads fill in a duration of -1, null properties or device-id access as
        // needed, and all of them reach the seven-argument save.
        save(type, eventName, createdTime, event_type, -1, null);
    }

    /**
     * 普通事件.
     */
    public void save(int type, String eventName, long createdTime, String event_type, long duration) {
        save(type, eventName, createdTime, event_type, duration, null);
    }

    /**
     * 普通事件.
     */
    public void save(int type, String eventName, long createdTime, String event_type, Map<String, Object> properties) {
        save(type, eventName, createdTime, event_type, -1, properties);
    }

    public void save(int type, String eventName, long createdTime, String event_type, Map<String, Object> properties, boolean canGetDeviceIdInfo) {
        save(type, eventName, createdTime, event_type, -1, properties, canGetDeviceIdInfo);
    }

    public void save(int recordType, String recordName, long utcTimeMillis, String recordGuid, long duration, Map<String, Object> properties) {
        save(recordType, recordName, utcTimeMillis, recordGuid, -1, properties, true);
    }

    public void save(int recordType, String recordName, long utcTimeMillis, String recordGuid, long duration, Map<String, Object> properties, boolean canGetDeviceIdInfo) {
        Log.d("RecordSaver", "eventName: " + recordName + ", canGetDeviceIdInfo: " + canGetDeviceIdInfo);
        // appInfo must already be set through setAppInfo, or this line fails.
        List<Kv> appKv = this.appInfo.toKvList();
        // canGetDeviceIdInfo is passed on to DeviceInfo when it builds its list.
        List<Kv> deviceKv = deviceInfo.toKvList(canGetDeviceIdInfo);

        // 增加 event_name 的 kv键值对
        List<Kv> kvList = new ArrayList<>();
        kvList.add(new Kv("event_name", recordName));
        // Only apiStatic events carry net_type; the type name is looked up on first use and then
        // reused from the public netType field.
        if ( "apiStatic".equals(recordName) ) {
            if(netType == null || netType.isEmpty())
            {
                netType = NetworkChecker.getNetTypeName(context.get());
            }
            kvList.add(new Kv("net_type", netType));
        }

        // Each property becomes one key-value pair in map iteration order, and null values are
        // stored as empty strings.
        if (properties != null) {
            for (Map.Entry<String, Object> item : properties.entrySet()) {
                kvList.add(new Kv(
                        item.getKey(),
                        // value为空时以空字符串代替
                        item.getValue() == null ? "" : item.getValue()));
            }
        }

        // The app, device and event lists are passed to ToString.of in that order to form one
        // record string.
        String s = ToString.of(appKv, deviceKv, kvList);
        addRecordAsync(recordType, s);
    }
}
