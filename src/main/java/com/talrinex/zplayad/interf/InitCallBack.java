/*
 * Receives a single boolean telling whether initialisation succeeded.
 */
package com.talrinex.zplayad.interf;

/**
 * 初始化结果回调
 */
public interface InitCallBack {
    void onCallBack(boolean isSuccess);
}
