/*
 * Turns key-value lists and Kvable objects into one JSON object string, and turns a throwable into
 * its printed stack trace. Every list overload ends in toJsonString, which loads the entries into
 * a HashMap, so the output does not keep key order.
 */
package com.tellanix.ghomelog.util;

import com.tellanix.ghomelog.Kv;
import com.tellanix.ghomelog.Kvable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 将Kv列表转为单个json字符串，将Throwable的堆栈信息转为单个字符串
 */
public class ToString {
    public static String of(List<Kv> list) {
        return toJsonString(list);
    }

    public static String toJsonString(List<Kv> list) {
        HashMap<String, Object> map = new HashMap<>();
        for (Kv kv : list) {
            // A repeated key keeps only its last value.
            map.put(kv.key, kv.value);
        }
        try {
            return new JSONObject(map).toString();
        } catch (Exception e) {
            // A failed conversion returns an empty string instead of throwing.
            return "";
        }
    }

    public static String of(Kvable kvable) {
        return of(kvable.toKvList());
    }

    public static String of(List<Kv> kv1, List<Kv> kv2, List<Kv> kv3) {
        // Appends into kv1 itself, so the caller's first list grows; when keys clash, kv3 wins
        // over kv2, and kv2 over kv1.
        kv1.addAll(kv2);
        kv1.addAll(kv3);
        return toJsonString(kv1);
    }


    public static String of(Throwable throwable) {
        PrintWriter writer = null;
        StringWriter stringWriter = null;
        String stack = null;
        try {
            stringWriter = new StringWriter();
            writer = new PrintWriter(stringWriter);
            // The trace already holds each cause, as "Caused by:" sections.
            throwable.printStackTrace(writer);
            stack = stringWriter.toString();
            writer.close();
            stringWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stack;
    }
}
