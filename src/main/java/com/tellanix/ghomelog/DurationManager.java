/*
 * Measures how long contexts, pages and events last by storing a start timestamp under a prefixed
 * key in one map, held by a lazily created singleton. A startX call records the current
 * millisecond time under a key built from its arguments. The matching endX call rebuilds the same
 * key, removes it and returns the elapsed milliseconds, or -1 when there is no start. endAll
 * closes every open entry at once, decoding each key back into a record type, a name and an
 * optional tag for a RecordSaver. The last started controller class and page name are also kept
 * for callers to read.
 */
package com.tellanix.ghomelog;

import com.tellanix.ghomelog.util.GHomeSDKClientLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上下文管理
 * 该类是计算事件持续时间的工具类
 */
public class DurationManager {

    private static DurationManager instance; // 单例实现

    /**
     * The prefixes let endAll tell the three kinds of entry apart from the key alone; the tag
     * prefix separates an event name from its tag inside one key.
     */
    private static final String KEY_PAGE_PREFIX = "__gpage:";
    private static final String KEY_CONTEXT_PREFIX = "__gcontext:";
    private static final String KEY_EVENT_PREFIX = "__gevent:";
    private static final String KEY_EVENT_TAG_PREFIX = "__gtag:";

    /**
     * Insertion order is kept, so endAll reports open entries in the order they were started.
     */
    private final Map<String, Long> map = new LinkedHashMap<>(); // Map<key, start time>

    private String currentController;
    private String currentPage;

    private static final Object lock = new Object();

    private DurationManager() {

    }

    /**
     * The outer null test skips locking once the instance exists; the inner test stops two threads
     * that both passed the outer one from each creating an instance.
     */
    public static DurationManager getInstance() {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new DurationManager();
                }
            }
        }
        return instance;
    }

    /**
     * 生成Activity(or Fragment) Key
     * @param obj
     * @return
     */
    private String getCtxKey(Object obj) {
        return getCtxKey(obj, null);
    }

    private String getCtxKey(Object obj, String name) {
        // A null name is concatenated as the text "null", so startContext(a) and endContext(a) for
        // a class com.x.Main both use "__gcontext:com.x.Mainnull" and still match. Two objects of
        // one class with the same name share one key.
        return KEY_CONTEXT_PREFIX + obj.getClass().getName() + name;
    }

    /**
     * 生成Page Key
     * @param pageName
     * @return
     */
    private String getPageKey(String pageName) {
        return KEY_PAGE_PREFIX + pageName;
    }

    /**
     * 生成Event Key
     * @param eventName
     * @return
     */
    private String getEventKey(String eventName) {
        return KEY_EVENT_PREFIX + eventName;
    }

    private String getEventKey(String eventName, String tag) {
        return KEY_EVENT_PREFIX + eventName + KEY_EVENT_TAG_PREFIX + tag;
    }

    /**
     * 启动操作，计算操作时长
     * @param key
     */
    private synchronized void start(String key) {

        // Starting a key that is already open overwrites its start time, so the duration counts
        // from the latest start.
        map.put(key, new Date().getTime());
    }

    /**
     * 停止操作，计算操作时长
     * @param key
     * @return 操作时长
     */
    private synchronized long endAndRemove(String key) {

        if (!map.containsKey(key)) {
            GHomeSDKClientLog.e(GHomeSDKLogConfig.TAG,
                    String.format("end[%s] is call without start[%s]", key, key));
            return -1L;
        }

        // Example: a start stored at 1000 and an end read at 1450 returns 450 ms.
        long start = map.get(key);
        long end = new Date().getTime();

        // If the clock has moved back since the start, -1 is returned and the entry stays in the
        // map.
        if (start > end) {
            GHomeSDKClientLog.e(GHomeSDKLogConfig.TAG,
                    String.format("end[%s] is called before start[%s]", key, key));
            return -1L;
        }

        map.remove(key);

        return end - start;
    }

    /**
     * Same calculation as endAndRemove, but the entry is kept; it has no lock of its own and is
     * only called from endAll, which holds it.
     */
    private long getDuration(String key){
        if (map.containsKey(key)) {
            long start = map.get(key);
            long end = new Date().getTime();
            if (start > end) {
                GHomeSDKClientLog.e(GHomeSDKLogConfig.TAG,
                        String.format("end[%s] is called before start[%s]", key, key));
                return -1L;
            } else {
                return end - start;
            }
        } else {
            GHomeSDKClientLog.e(GHomeSDKLogConfig.TAG,
                    String.format("end[%s] is call without start[%s]", key, key));
            return -1L;
        }
    }

    /**
     * 记录上下文
     * @param obj
     */
    public void startContext(Object obj) {
        startContext(obj, null);
    }

    public void startContext(Object obj, String name) {
        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "startContext[" + obj + "][" + name + "]");
        // Only the class name is remembered, not the name argument.
        currentController = obj.getClass().getName();
        start(getCtxKey(obj, name));
    }

    /**
     * 停止上下文并保存记录
     * @param obj
     * @return obj的持续时间，毫秒
     */
    public long endContext(Object obj) {
        return endContext(obj, null);
    }

    public long endContext(Object obj, String name) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "endContext[" + obj + "][" + name + "]");
        return endAndRemove(getCtxKey(obj, name));
    }

    /**
     * 记录页面
     * @param page
     */
    public void startPage(String page) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "startPage[" + page + "]");

        currentPage = page;

        start(getPageKey(page));
    }

    /**
     * 停止页面记录
     * @param page
     * @return page的持续时间，毫秒
     */
    public long endPage(String page) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "endPage[" + page + "]");

        return endAndRemove(getPageKey(page));

    }

    /**
     * 事件的开始记录
     * @param eventName
     */
    public void startEvent(String eventName) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "startEvent: eventName[" + eventName + "]");

        start(getEventKey(eventName));
    }

    public void startEvent(String eventName, String tag) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "startEvent: eventName[" + eventName + "] tag[" + tag + "]");

        start(getEventKey(eventName, tag));
    }

    /**
     * 事件的结束记录
     * @param eventName
     * @return event的持续时间，毫秒
     */
    public long endEvent(String eventName) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "endEvent: eventName[" + eventName + "]");

        return endAndRemove(getEventKey(eventName));

    }

    public long endEvent(String eventName, String tag) {

        GHomeSDKClientLog.d(GHomeSDKLogConfig.TAG, "endEvent: eventName[" + eventName + "] tag[" + tag + "]");

        return endAndRemove(getEventKey(eventName, tag));

    }

    /**
     * 结束所有记录并保存
     */
    public synchronized void endAll(RecordSaver recordSaver) {

        ArrayList<String> keys = new ArrayList<>();

        // Each entry is reported with its duration up to now and a timestamp read per entry; keys
        // with none of the three prefixes are not saved but are still removed below.
        for (Map.Entry<String, Long> entry : map.entrySet()) {

            String key = entry.getKey();
            keys.add(key);

            long duration = getDuration(key);
            long ts = new Date().getTime();
            if (key.startsWith(KEY_CONTEXT_PREFIX)) {
                // Context entries are saved as onPause with the rest of the key, such as
                // "com.x.Mainnull", in the fourth argument.
                recordSaver.save(Key.eventType.onPause, "onPause", ts, key.substring(KEY_CONTEXT_PREFIX.length()), duration);
            } else if (key.startsWith(KEY_PAGE_PREFIX)) {
                recordSaver.save(Key.eventType.onPageEnd, key.substring(KEY_PAGE_PREFIX.length()), ts, null, duration);
            } else if (key.startsWith(KEY_EVENT_PREFIX)) {
                if (!key.contains(KEY_EVENT_TAG_PREFIX)) {
                    recordSaver.save(Key.eventType.onEventEnd, key.substring(KEY_EVENT_PREFIX.length()), ts, null, duration);
                } else {
                    // For "__gevent:login__gtag:wechat" the name is "login", taken between the two
                    // prefixes, and the tag is "wechat", taken after the tag prefix.
                    recordSaver.save(Key.eventType.onEventEnd,
                            key.substring(KEY_EVENT_PREFIX.length(), key.indexOf(KEY_EVENT_TAG_PREFIX)),
                            ts,
                            key.substring(key.indexOf(KEY_EVENT_TAG_PREFIX) + KEY_EVENT_TAG_PREFIX.length()),
                            duration);
                }
            }

        }

        // endAll holds the same lock as start and endAndRemove, so no start is made during the
        // loop; a later one waits and survives.
        for (String key : keys) {

            // Removal waits for a second loop because removing from the map while iterating its
            // entry set would throw ConcurrentModificationException.
            map.remove(key);
        }
    }

    /**
     * 最近一次的上下文
     * @return
     */
    public String getCurrentController() {
        return currentController;
    }

    /**
     * 最近一次的页面
     * @return
     */
    public String getCurrentPage() {
        return currentPage;
    }
}
