/*
 * Keeps SDK log files in a __glog folder under the app's private files directory, with separate
 * error, anr and record subfolders, appends record lines to them, and tracks in shared preferences
 * which file names are ready to upload. Each log type maps to one folder and to one preference key
 * holding a comma-separated list of names. The read path splits that list and keeps only the names
 * whose file still exists in the matching folder; the delete path rewrites the list without the
 * name and then deletes the file. readFile and writeFileSD add whole-file reading and an appending
 * write to the first external app files folder.
 */
package com.tellanix.ghomelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tellanix.ghomelog.util.ExecutorUtil;
import com.tellanix.ghomelog.util.SPUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * Name of the root folder inside context.getFilesDir().
     */
    public static final String GAGENT_DIR = "__glog";
    public static final String ERROR_DIR = "error";
    public static final String RECORD_DIR = "record";
    public static final String ANR_DIR = "anr";

    /**
     * Preference keys; each value is a list of file names joined by commas.
     */
    public static final String CAN_REPORT_ERROR_FILES = "CAN_REPORT_ERROR_FILES";
    public static final String CAN_REPORT_FILES = "CAN_REPORT_FILES";
    public static final String CAN_REPORT_ANR_FILES = "CAN_REPORT_ANR_FILES";

    /**
     * Each directory getter creates the folder and any missing parents on first use, and returns
     * the File whether or not creation succeeded.
     */
    private static File getGAgentDir(Context context) {
        File file = new File(context.getFilesDir(), GAGENT_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getErrorRecordDir(Context context) {
        File file = new File(getGAgentDir(context), ERROR_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getAnrRecordDir(Context context) {
        File file = new File(getGAgentDir(context), ANR_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getRecordDir(Context context) {
        File file = new File(getGAgentDir(context), RECORD_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * filesDir/__glog/error/fileName
     *
     * @param recordJsonArray
     * @param file            data
     */
    public static void saveRecords(List<String> recordJsonArray, File file) {
        Log.d("GHomeSDKLog", "new save Records with memory cache records.length: " + recordJsonArray.size());

        // Each record becomes one line that starts with a comma; for records "{a}" and "{b}" the
        // appended text is ",{a}\n,{b}\n". An empty list appends nothing but still opens the file.
        StringBuilder dataSb = new StringBuilder();

        for (String record : recordJsonArray) {
            dataSb.append(",");
            dataSb.append(record);
            dataSb.append("\n");
        }

        BufferedWriter buf_writer = null;

        try {
            // The true flag opens the file in append mode, so earlier lines are kept and a missing
            // file is created.
            buf_writer = new BufferedWriter(new FileWriter(file, true));
            buf_writer.write(dataSb.toString());
            buf_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (buf_writer != null) {
                    buf_writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * filesDir/__glog/error/fileName
     *
     * @param dataString
     * @param file       data
     */
    public static void saveRecord(String dataString, File file) {
        BufferedWriter buf_writer = null;
        try {
            buf_writer = new BufferedWriter(new FileWriter(file, true));
            // Same line format as saveRecords: a leading comma, the data, then the platform line
            // separator written by newLine.
            buf_writer.write(',');
            buf_writer.write(dataString);
            buf_writer.newLine();
            buf_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (buf_writer != null) {
                    buf_writer.close();
                }
            } catch (IOException e) {

            }
        }
    }

    public static void removeRealFile(File root,String fileName){
        File file = new File(root,fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    private static List<String> getExistsFileName(int logType,List<String> spFileNames,
                                                  Context context){
        List<String> fileNames = new ArrayList<String>();
        for (String fileName : spFileNames) {
            // Starts in the record folder, which is also where an unmatched logType looks.
            File file = new File(getRecordDir(context),fileName);
            switch (logType){
                case Key.UPLOAD_ERROR_RECORD:file = new File(getErrorRecordDir(context),fileName);break;
                case Key.UPLOAD_ANR_RECORD:file = new File(getAnrRecordDir(context),fileName);break;
                case Key.UPLOAD_RECORD_GLOG:file = new File(getRecordDir(context),fileName);break;
            }
            if (file.exists()) {
                fileNames.add(fileName);
            }
        }
        return fileNames;
    }

    /**
     *
     * @param context
     * @param logType
     * @return
     */
    public static List<String> getCanUploadExistsFile(Context context, int logType){
        List<String> spFileNames = getCanUploadFileFromSp(context, logType);
        return getExistsFileName(logType, spFileNames, context);
    }

    public static List<String> getCanUploadFileFromSp(Context context, int logType){
        SharedPreferences sp = SPUtils.getGAgentSP(context);
        // An unmatched logType reads the error-file list.
        String fileString = sp.getString(CAN_REPORT_ERROR_FILES, "");
        switch (logType){
            case Key.UPLOAD_ERROR_RECORD:fileString = sp.getString(CAN_REPORT_ERROR_FILES, "");break;
            case Key.UPLOAD_ANR_RECORD:fileString = sp.getString(CAN_REPORT_ANR_FILES, "");break;
            case Key.UPLOAD_RECORD_GLOG:fileString = sp.getString(CAN_REPORT_FILES, "");break;
        }
        List<String> fileNames = new ArrayList<String>();
        if (TextUtils.isEmpty(fileString)){
            return fileNames;
        }
        // 以“,”分割得到的字符串数组中的字符串为有效文件名称
        String[] result = fileString.split(",");
        for (String fileName : result) {
            if (!TextUtils.isEmpty(fileName)) {
                fileNames.add(fileName);
            }
        }
        return fileNames;
    }

    public static void removeRecordFilesAndClearSp(Context context,int logType,String fileName){
        // The preference list is updated before the file is deleted.
        removeFromSp(context,logType,fileName);
        File dir = null;
        switch (logType){
            case Key.UPLOAD_ERROR_RECORD:dir = getErrorRecordDir(context);break;
            case Key.UPLOAD_ANR_RECORD:dir = getAnrRecordDir(context);break;
            case Key.UPLOAD_RECORD_GLOG:dir = getRecordDir(context);break;
        }
        // For an unmatched logType dir stays null, and File(null, name) treats the name as a path
        // on its own.
        removeRealFile(dir,fileName);
    }

    private static void removeFromSp(Context context, int logType, String fileName){
        // The rebuilt list starts from names whose file still exists, so names of files already
        // gone are dropped from the preference as well.
        List<String> fileNames = getCanUploadExistsFile(context, logType);
        fileNames.remove(fileName);

        SharedPreferences.Editor editor = SPUtils.getGAgentSP(context).edit();
        StringBuilder sb = new StringBuilder("");
        String begin = "";
        // Names are joined without a leading comma: ["a","b"] becomes "a,b", and an empty list
        // stores "".
        for (String name : fileNames) {
            sb.append(begin).append(name);
            begin = ",";
        }
        switch (logType){
            case Key.UPLOAD_ERROR_RECORD:editor.putString(CAN_REPORT_ERROR_FILES,sb.toString());break;
            case Key.UPLOAD_ANR_RECORD:editor.putString(CAN_REPORT_ANR_FILES,sb.toString());break;
            case Key.UPLOAD_RECORD_GLOG:editor.putString(CAN_REPORT_FILES,sb.toString());break;
        }
        // apply updates the in-memory preferences at once and writes them to disk asynchronously;
        // an unmatched logType puts nothing.
        editor.apply();
    }

    public static boolean isFileExist(String filename){
        Log.d("FileUtil","isFileExist, fileName: " + filename);
        File target = new File(filename);
        if(!target.exists()){
            Log.d("FileUtil","isFileExist, fileName: " + filename + ", false");
            return false;
        }else {
            Log.d("FileUtil","isFileExist, fileName: " + filename + ", true");
            return true;
        }
    }

    /**
     * Line breaks are dropped when lines are joined. On any IO error whatever was read so far is
     * returned, possibly an empty string; the streams are closed on every path.
     */
    public static String readFile(String filename){
        StringBuilder sb = new StringBuilder();

        // InputStreamReader without a charset uses the platform default one.
        try (FileInputStream inStream = new FileInputStream(filename);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {
            String line = null;

            while ((line = reader.readLine()) != null)
                sb.append(line);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static void writeFileSD(Context context, final String fileName, final String logContent) {
        // Takes the first entry returned for the external files directories and adds a GGHome
        // subfolder; if that folder cannot be created, nothing is written.
        String dir = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath();
        dir = dir + File.separator + "GGHome";
        File filedir = new File(dir);
        if (!filedir.exists()) {
            if (!filedir.mkdirs()) {
                return;
            }
        }
        final File file = new File(dir, fileName);
        // The write is done inside a Runnable passed to ExecutorUtil.execute, so its IO errors are
        // printed there and never reach the caller.
        ExecutorUtil.execute(new Runnable() {
            @Override
            public void run() {
                try (BufferedWriter buf_writer = new BufferedWriter(new FileWriter(file, true))) {
                    buf_writer.write(logContent);
                    buf_writer.newLine();
                    buf_writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
