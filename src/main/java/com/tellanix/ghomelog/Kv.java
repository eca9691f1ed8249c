/*
 * Pairs a key with a value in two final fields, set once at construction.
 */
package com.tellanix.ghomelog;

/**
 * 一个键值对
 * @see Kvable
 */
public class Kv {
    public final String key;
    public final Object value;

    public Kv(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
