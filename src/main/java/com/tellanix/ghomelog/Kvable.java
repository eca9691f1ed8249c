package com.tellanix.ghomelog;

import java.util.List;

/**
 * 能转出Kv集合的接口
 * @see Kv
 */
public interface Kvable {
    /**
     * Flattens an object into key-value entries. Implementations decide the order of the entries.
     */
    List<Kv> toKvList();
}
