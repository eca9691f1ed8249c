/*
 * Holds compile-time constants and no behavior or state: three upload-kind codes, plus nested
 * groups of table names, record field keys and event-type codes. RealAgent.java uses the eventType
 * codes as the first argument to RecordSaver.save and the field names as map keys in page and
 * event params. Every member is a static final String or int literal, so Java inlines the values
 * into the classes that read them. After changing a value, recompile those classes.
 */
package com.tellanix.ghomelog;

/**
 * 各个表中的字段
 */
final public class Key {

    /**
     * These three codes are distinct ints (1, 2 and 666), so no two upload kinds can collide when
     * compared by value.
     */
    static public final int UPLOAD_ERROR_RECORD = 1; // 错误上传
    static public final int UPLOAD_ANR_RECORD = 2; // anr上传
    static public final int UPLOAD_RECORD_GLOG = 666; // glog上传

    /*
     * 各种表名
     */
    public static final class table {

        /**
         * The keys are plain string literals. The table group has entries only for the info kinds,
         * error and four lifecycle callbacks. Page and event start/end have eventType codes below
         * but no table name here.
         */
        static public final String device_info = "DeviceInfo";    // 记录设备信息

        static public final String app_info = "AppInfo";        // 记录软件信息

        static public final String misc_info = "MiscInfo";        // 记录额外的业务信息

        static public final String anr_info = "AnrInfo";        // 记录anr信息

        static public final String error = "Error"; // 记录错误信息

        static public final String onResume = "onResume"; // 记录resume

        static public final String onPause = "onPause"; // 记录pause

        static public final String onCreate = "onCreate"; // 记录onCreate

        static public final String onDestroy = "onDestroy"; // 记录onDestroy

    }


    /*
     * 各种字段名
     */
    public static final class field {
        // 公共字段
        static public final String timestamp = "timestamp";                       // 时间戳
        /**
         * RealAgent.onEvent fills event_time with TimeHelper.longToTimeString and timestamp with
         * TimeHelper.getISO8601Timestamp, both from the current time.
         */
        static public final String event_name = "event_name";
        static public final String event_time = "event_time";
        static public final String game_id = "game_id";
        static public final String area_id = "area_id";
        static public final String group_id = "group_id";
        static public final String sdk_appid = "sdk_appid";                // APPID
        static public final String sdk_version = "sdk_version";    // SDK版本
        static public final String app_version = "app_version";                // APP版本
        static public final String phone_md5 = "phone_md5";                    // 手机号md5
        static public final String mid_md5 = "mid_md5";                    // 通行证md5
        /**
         * This is a separate key string from mid_md5, even though both carry the same trailing
         * note.
         */
        static public final String sndaid_md5 = "sndaid_md5";                    // 通行证md5
        static public final String package_name = "package_name";                // app包名
        static public final String channel_id = "channel_id";              // 渠道ID
        static public final String sub_channel_id = "sub_channel_id";                    // 渠道ID
        /**
         * Both channeh_id and sub_channeh_id are distinct key strings from channel_id and
         * sub_channel_id. A lookup by one spelling will not find data stored under the other.
         */
        static public final String channeh_id = "channeh_id";              // 渠道ID
        static public final String sub_channeh_id = "sub_channeh_id";                    // 渠道ID
        static public final String platform = "platform";                // 平台
        static public final String device_id = "device_id";                // 设备ID
        static public final String device_name = "device_name";                    // 设备名称
        static public final String product_id = "product_id";              // 产品ID
        static public final String android_oaid = "android_oaid";                    // oaid
        static public final String device_imei = "device_imei";
        static public final String device_id_server = "device_id_server";               // 开发者id
        /**
         * The stored key string is "gpop_guid", not the constant's name. Search by that value when
         * tracing where this field appears.
         */
        static public final String file_uuid_for_test = "gpop_guid";
        // 设备信息
        static public final String device_cpu = "device_cpu";                // CPU
        static public final String device_model = "device_model";            // 设备型号
        static public final String device_board = "device_board";            // 机型
        static public final String device_brand = "device_brand";                     // 设备品牌
        static public final String device_manutime = "device_manutime";                     // 设备生产时间
        static public final String device_manufacturer = "device_manufacturer";                     // 设备生产商
        static public final String device_manuid = "device_manuid";                     // 设备硬件ID
        static public final String os_name = "os_name";                    // 系统名称
        static public final String os_version = "os_version";                // 系统版本
        static public final String os_country = "os_country";            // 国家
        static public final String os_timezone = "os_timezone";
        static public final String android_id = "android_id";            // ANDROID ID

        // app状态表
        static public final String biz_type = "biz_type";


        // 按钮点击 和 流程的情况
        static public final String flow_id = "flow_id";
        /**
         * RealAgent.onPageStart always stores an empty string under this key.
         */
        static public final String request_id = "request_id"; // 下一级流程id

        // page info
        static public final String active_id = "active_id";
        /**
         * RealAgent puts page_id and page_name into every page record. It also sets active_id to
         * "show" on page start and "close" on page end.
         */
        static public final String page_id = "page_id";
        static public final String page_name = "page_name";

        // 按钮信息
        static public final String button_id = "button_id";
        static public final String button_name = "button_name";
        /**
         * onPageEnd writes the measured page time under this key, as well as passing it to
         * RecordSaver as a separate argument.
         */
        static public final String duration = "duration";

        // api info
        static public final String api_point = "api_point";
        static public final String api_url = "api_url";
        static public final String api_params = "api_params";
        static public final String api_return = "api_return";
        static public final String api_return_code = "api_return_code";
        static public final String api_return_msg = "api_return_msg";
        static public final String api_consuming = "api_consuming";
        static public final String net_type = "net_type";

        /*
         * crash info
         */
        static public final String crashmd5 = "crashmd5";
        static public final String crashinfo = "crashinfo";

    }


    /**
     * The codes run from 1 to 14 and each is used once. anrInfo is 14 even though it is declared
     * fourth, and error is 4. Any new code must avoid all fourteen values already taken.
     */
    public static final class eventType {
        static public final int deviceInfo = 1;

        static public final int appInfo = 2;

        static public final int miscInfo = 3;

        static public final int anrInfo = 14;

        static public final int error = 4;

        static public final int onResume = 5;

        static public final int onPause = 6;

        static public final int onPageStart = 7;

        static public final int onPageEnd = 8;

        static public final int onEventStart = 9;

        static public final int onEventEnd = 10;

        static public final int onEvent = 11;

        static public final int onDestroy = 12;

        static public final int onCreate = 13;

    }


}
