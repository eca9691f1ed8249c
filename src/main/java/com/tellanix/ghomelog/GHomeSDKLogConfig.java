/*
 * Holds SDK settings as public static fields shared across the process; GHomeSDKLog.init and
 * setReportUrl overwrite the ids and upload addresses, and setMaxReportSize changes the report
 * limit.
 */
package com.tellanix.ghomelog;

/**
 * 定义SDK的配置
 */
public class GHomeSDKLogConfig {

    // SDK信息定义
    public static final String TAG = "GHomeSDKLogConfig";
    public static final String rsdk_version = "1.0.1";

    /**
     * Filled from the appId and gameId entries of the map given to GHomeSDKLog.init.
     */
    public static int RAPP_ID = 0;
    public static int GAPP_ID = 0;

    // SDK控制定义
    public static boolean IS_CACHE = false;                              // 是否缓存
    public static boolean IS_GPOP_TEST = false;                          //是否是GPOP内测

    public static final String GPOP_LOG_FILE_NAME = "GPOPGUIDLog.txt";

    public static int MAX_REPORT_SIZE = 10;      // 最多可以存储10条，
    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    public static final int MAX_REPORT_INTERVAL = 5 * 60 * 1000;      // 上报间隔，5分钟


    // 上报地址定义
    public static String GPOP_UPLOAD_URL = "https://gpop-upload.example/report/ge/app";  // GPOP上传地址

    public static String UPLOAD_URL   = "https://log-upload.example/report/ge/app"; //SDK上传日志的地址
    public static String UPLOAD_ERROR_URL_PREFIX   = "https://log-upload.example/report/ge/app"; //SDK上传错误信息的地址
    public static String UPLOAD_URL_ANR   = "https://log-upload.example/report/ge/app"; //SDK上传anr信息的地址

    public static String OAID_STR = "";

    public static int getMaxReportSize() {
        return MAX_REPORT_SIZE;
    }

    public static void setMaxReportSize(int maxReportSize) {
        // Stores the value as given, with no range check.
        MAX_REPORT_SIZE = maxReportSize;
    }
}
