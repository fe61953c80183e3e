package com.dravelin.idCardClient;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;

/**
 * 身份证读取模块的回调接口
 */
public interface BroadcastCallback {
    /**
     * @param msg 回调的身份证消息
     */
    void getoutIDCardMsg(IDCardMsg msg);
}
