/*
 * Gathers a hardware and system profile (model, OS release, ABIs, carrier, identifiers, Wi-Fi IP,
 * storage and RAM size, screen size) into a string map, and getInfoJson renames those entries into
 * a JSON string with "" for missing values. Each probe that can throw sits in its own try, so a
 * failure drops only that probe's keys. Identifier values come from IMEIUtil's caches, and OAID
 * from the static GHomeSDKLogConfig.OAID_STR that DeviceInfo.toKvList sets. checkSuFile separately
 * reports 1 when the "which su" command prints any line.
 */
package com.tellanix.ghomelog.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tellanix.ghomelog.GHomeSDKLogConfig;
import com.tellanix.ghomelog.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneInfoUtil {

    /**
     * Map keys inside getInfo; getInfoJson publishes some under other names, e.g. operator as
     * merchant and sdmaxmemory as storage.
     */
    private static final String MODEL = "model";
    private static final String VERSION = "version";
    private static final String OPERATOR_NAME = "operator";
    private static final String CPU = "cpu";
    private static final String DEVICE_ID = "deviceid";
    private static final String SD_MAX_MEMORY = "sdmaxmemory";
    private static final String RAM = "ram";
    private static final String METRICS = "metrics";
    private static final String MAC = "mac";
    private static final String IP = "ip";

    private static final String OAID="oaid";
    private static final String IMEI="imei";
    private static final String IMEI2="imei2";
    private static final String ANDROIDID="androidId";


    public static Map<String, String> getInfo(Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PhoneInfoUtil.MODEL, Build.MODEL);
        params.put(PhoneInfoUtil.VERSION, Build.VERSION.RELEASE);
        params.put(PhoneInfoUtil.CPU, IMEIUtil.getCPUStruct());
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            params.put(PhoneInfoUtil.OPERATOR_NAME, telephonyManager.getSimOperatorName());
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // deviceid and imei both come from IMEIUtil.getImei, so they carry the same value.
            params.put(PhoneInfoUtil.DEVICE_ID, IMEIUtil.getImei(mContext));
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            WifiManager wifiManager = (WifiManager) mContext
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);

            // If the Wi-Fi read throws, neither ip nor mac is added.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            params.put(PhoneInfoUtil.IP, intToIp(ipAddress));
            params.put(PhoneInfoUtil.MAC, IMEIUtil.getMac(mContext));
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Only a mounted volume is measured; its size in MiB is blockCount * blockSize / 1024
            // / 1024, e.g. 1,000,000 blocks of 4096 bytes give 3906.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long blockSize = sf.getBlockSizeLong();
                long blockCount = sf.getBlockCountLong();
                long sdmaxmemory = blockCount * blockSize / 1024l / 1024l;
                params.put(PhoneInfoUtil.SD_MAX_MEMORY, sdmaxmemory + "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        long INTERNAL_RAM = 0;
        long ram = getTotalMemory(mContext);
        // A value of 0 means the read failed, so the ram key is left out.
        if (ram != INTERNAL_RAM) {
            params.put(PhoneInfoUtil.RAM, ram + "");
        }
        DisplayMetrics displayMetrics = mContext.getResources()
                .getDisplayMetrics();
        // Stored as width*height in pixels, e.g. "1080*2340".
        params.put(PhoneInfoUtil.METRICS,
                displayMetrics.widthPixels + "*" + displayMetrics.heightPixels);

        // OAID_STR holds whatever DeviceInfo.toKvList(true) last copied there.
        params.put(OAID, GHomeSDKLogConfig.OAID_STR);
        params.put(IMEI,IMEIUtil.getImei(mContext));
        params.put(IMEI2,IMEIUtil.getImei2(mContext));
        params.put(ANDROIDID,IMEIUtil.getAndroidId(mContext));
        return params;
    }

    public static String getInfoJson(Context context) {
        // A null context returns "" without probing anything.
        if (context == null) return "";
        Map<String,String>info = getInfo(context);
        JSONObject jsonObject = new JSONObject();
        try {
            // Each missing or null map value is written as "".
            jsonObject.put("model", info.get(MODEL)!=null?info.get(MODEL):"");
            jsonObject.put("systemVersion", info.get(VERSION)!=null?info.get(VERSION):"");
            jsonObject.put("merchant", info.get(OPERATOR_NAME)!=null?info.get(OPERATOR_NAME):"");
            jsonObject.put("cpu", info.get(CPU)!=null?info.get(CPU):"");
            jsonObject.put("deviceId", info.get(DEVICE_ID)!=null?info.get(DEVICE_ID):"");
            jsonObject.put("storage", info.get(SD_MAX_MEMORY)!=null?info.get(SD_MAX_MEMORY):"");
            jsonObject.put("ram", info.get(RAM)!=null?info.get(RAM):"");
            jsonObject.put("metrics", info.get(METRICS)!=null?info.get(METRICS):"");
            jsonObject.put("mac", info.get(MAC)!=null?info.get(MAC):"");
            jsonObject.put("ipAddress", info.get(IP)!=null?info.get(IP):"");
            jsonObject.put(OAID, info.get(OAID)!=null?info.get(OAID):"");
            jsonObject.put(IMEI, info.get(IMEI)!=null?info.get(IMEI):"");
            jsonObject.put(IMEI2, info.get(IMEI2)!=null?info.get(IMEI2):"");
            jsonObject.put(ANDROIDID, info.get(ANDROIDID)!=null?info.get(ANDROIDID):"");

            return jsonObject.toString();
        }catch (Exception e){

        }
        // A JSON failure inside the try also ends here with "".
        return "";
    }

    private static String intToIp(int i) {
        try {
            return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
                    + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }



    private static long getTotalMemory(Context mcontext) {
        String memInfoPath = "/proc/meminfo";
        String firstLine = "";
        String[] fields;
        long totalMemory = 0;
        try (FileReader fileReader = new FileReader(memInfoPath);
             BufferedReader reader = new BufferedReader(
                    fileReader, 8192)) {
            // Only the first line of /proc/meminfo is read; its second whitespace-separated field,
            // in kB, is converted by Utils.str2Int and divided by 1024, so 3906252 becomes 3814.
            // Any failure leaves 0.
            firstLine = reader.readLine();
            fields = firstLine.split("\\s+");

            totalMemory = Utils.str2Int(fields[1]) / 1024;

        } catch (Exception e) {
        }
        return totalMemory;

    }

    /** 检查su */
    public static int checkSuFile()
    {
        // Returns 1 only when "which su" prints at least one line; no output or any Throwable
        // gives 0, and the process is destroyed in every case.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if(reader.readLine() != null)
            {
                return 1;
            }
        } catch (Throwable t) {
            return 0;
        }
        finally {
            if(process != null)
            {
                process.destroy();
            }
        }
        return 0;
    }
}
