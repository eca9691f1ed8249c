/*
 * Runs tasks on one shared cached thread pool, which adds threads as needed and reuses idle ones.
 */
package com.tellanix.ghomelog.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK共用的线程池; 任务可能在多个线程上同时执行
 */
public class ExecutorUtil {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
