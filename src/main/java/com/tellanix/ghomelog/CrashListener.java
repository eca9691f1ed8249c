package com.tellanix.ghomelog;

/**
 * 定义crash监听
 */
public interface CrashListener {

    /**
     * 应用崩溃
     * @param e Throwable
     */
    void onAppCrash(Throwable e);
}
