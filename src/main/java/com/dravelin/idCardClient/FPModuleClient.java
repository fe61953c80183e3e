/*
 * Wraps a bound AIDL service for fingerprint image capture, feature extraction, and matching
 * against an ID card or a feature library. The constructor binds at once, but the proxy only
 * arrives later in the ServiceConnection, so calls made before onServiceConnected find fpService
 * null and return null or -1. status holds readiness: -1 unbound, -2 package missing or device
 * absent, 1 ready, -3 device lost after being ready. Capture and match calls pause the service's
 * ID card reading thread around the remote call and resume it afterwards. All operations are
 * synchronized on this client.
 */
package com.dravelin.idCardClient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;

import fpModuleServiceAidl.IFPModuleService;

import java.util.Arrays;
import java.util.Date;

public class FPModuleClient {

    Context iContext = null;
    final static String IDC_SERVICESEND = "com.dravelin.IDCReaderService.IDCardMsg";
    final static String IDC_SERVICE = "com.dravelin.idcardservice.IDCReadService";
    final static String FPMODULE_PACKGE = "com.dravelin.fpmoduleservice";
    final static String IDC_PACKGE = "com.dravelin.idcardservice";
    int status = -1;

    public FPModuleClient(Context context){
        iContext = context;
        bindFPModuleService(iContext);
    }

    /**
     * volatile because the connection callbacks write it on the main thread while callers read it
     * from their own threads.
     */
    protected volatile IFPModuleService fpService =null;
    private boolean bound = false;

    /**
     * Looks up the package through iContext but binds through the given context. It returns false
     * with status -2 when the package is missing, and otherwise returns what bindService returned.
     */
    public boolean bindFPModuleService(Context context) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = iContext.getPackageManager().getPackageInfo(FPMODULE_PACKGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo =null;
            e.printStackTrace();
        }

        if (packageInfo == null) {
            status = -2;
            Log.e("FPModuleClient","BindFPModuleService error ! Fpmoduleservice is not installed .");
            return false;
        }
        Intent it = new Intent(IDC_SERVICE);
        it.setPackage(FPMODULE_PACKGE);
        // bound records whether unBindFPModuleService later has anything to release.
        bound = context.bindService(it, conn, Context.BIND_AUTO_CREATE);

        return bound;
    }

    /**
     * Resets status to -1 every time, but unbinds only when a bind succeeded, so repeated calls
     * are harmless.
     */
    public void unBindFPModuleService(Context context) {
        status = -1;
        if (bound) {
            context.unbindService(conn);
            bound = false;
            fpService = null;
        }
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            fpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fpService = IFPModuleService.Stub.asInterface(service);

            if (fpService != null) {
                status = 1;

                String value = null;
                try {
                    // The returned value is only logged.
                    value = fpService.getString();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                try {
                    // The service can be bound while the device is absent. status then becomes -2,
                    // and getStatus can later raise it to 1.
                    boolean bRet = fpService.isDeviceConnect();
                    if (!bRet) {
                        status = -2;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }


                Log.d("FPModuleClient", "远程进程调用成功！值为 ： " + value);
            } else {
                Log.e("FPModuleClient", "connect service error . ");
            }
        }

    };

    /**
     * Polls the device on each call. Connected sets 1; disconnected sets -3, but only if status
     * was 1; any other value is kept. Example: -2 at connect, device plugged in gives 1, then
     * unplugged gives -3. A RemoteException leaves status unchanged.
     */
    public int getStatus() {
        try {
            if (fpService != null) {
                if (fpService.isDeviceConnect()) {
                    status = 1;
                } else if (status == 1) {
                    status = -3;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }


        return status;
    }
    /**
     * Byte size of one feature. A feature library is these blocks placed back to back.
     */
    private final static int FEATSIZE = 512;
    private final static int MATCHMAXNUM_ONCE = 2000;
    /* 指纹仪采集指纹图像，输出bitmap格式图像。
     * @return 返回指纹图像，服务未连接时返回 null
     */
    public  synchronized Bitmap FCV_CollectionFpImage()
    {
        if(fpService == null)
        {
            return null;
        }

        Bitmap bmap = null;

        // Pauses ID card reading for the capture. A RemoteException is caught, so the resume below
        // still runs.
        FCV_SetIDCThreadSuspend(true);
        try {
            bmap = fpService.FCV_CollectionFpImage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        FCV_SetIDCThreadSuspend(false);

        return bmap;
    }

    /* 将指纹图像与身份证芯片中的指纹特征比对。
     * @param fpImage : 指纹图像
     *               idc ： 身份证信息
     * @return 服务返回的比对结果，参数错误或服务未连接返回 -1
     */
    public   synchronized  int FCV_FpMatchIDCard(Bitmap fpImage,IDCardMsg idc)
    {
        if(fpImage == null || idc == null )
        {
            Log.e("FPModuleClient","Input param error");
            return -1;
        }

        if(fpService == null)
        {
            return -1;
        }

        int matchRes = -1;

        FCV_SetIDCThreadSuspend(true);
        try {
            matchRes = fpService.FCV_FpMatchIDCard(fpImage,idc);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        FCV_SetIDCThreadSuspend(false);

        return matchRes;
    }

    /* 将给定的指纹特征分批对比库中的所有指纹特征，并将对比得分最高的索引号返回。
     * @param featA ： 待对比的指纹特征值
     *               feats ：特征库
     *               index ： 特征库中对比得分最高的索引
     *               score ： 对比得分
     * @return 最后一次服务比对的返回值，参数错误或服务未连接返回 -1
     */
    public synchronized int FCV_Match(byte[] featA,byte[] feats,int[] index,int[] score)
    {
        if(fpService == null)
        {
            return -1;
        }

        if(featA == null || feats == null || index == null || score == null)
        {
            Log.e("FPModuleClient","Input param error");
            return -1;
        }


        long now = new Date().getTime();
        int ret = -1;
        // Any bytes after the last full 512-byte block are ignored. Example: 5000 features are
        // matched in batches of 2000, 2000 and 1000. With fewer than 512 bytes the loop never runs
        // and -1 is returned.
        int featsNum = feats.length/FEATSIZE;
        int alrdCompNum = 0;
        int currCompNum = 0;

        // Per-batch outputs. Only element 0 is read: the best index within the batch and its
        // score.
        int[] indexTemp = new int[2];
        int[] scoreTemp = new int[2];
        FCV_SetIDCThreadSuspend(true);
        while(alrdCompNum < featsNum )
        {
            if(featsNum - alrdCompNum > MATCHMAXNUM_ONCE)        //可以分批则一批分 MATCHMAXNUM_ONCE个
            {
                currCompNum = MATCHMAXNUM_ONCE;
            }
            else
            {
                currCompNum = featsNum - alrdCompNum;
            }

            // Copies just this batch's features, from block alrdCompNum up to but not including
            // alrdCompNum + currCompNum.
            byte[] cutFeatsLib = Arrays.copyOfRange(feats,alrdCompNum*FEATSIZE,(alrdCompNum + currCompNum)*FEATSIZE);

            try {
                ret = fpService.FCV_Match(featA,cutFeatsLib,indexTemp,scoreTemp);

                long end = new Date().getTime();

                long cost = end - now;
                Log.d("FPModuleClient","cost time : "+cost);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // score[0] as passed in acts as the starting threshold, so the caller must set it
            // before the call. Only a strictly higher score replaces it. The batch-local index is
            // shifted to a library index: 15 in the batch starting at 2000 becomes 2015. If
            // nothing beats the threshold, index[0] stays unchanged.
            if(scoreTemp[0] > score[0])
            {
                score[0] = scoreTemp[0];
                index[0] = indexTemp[0] + alrdCompNum;
            }

            // 1000 is taken as the top score, so the remaining batches are skipped.
            if(score[0] == 1000)   //最高分，退出比对
                break;

            alrdCompNum += currCompNum;
        }

        FCV_SetIDCThreadSuspend(false);

        // Only the last batch's service return value reaches the caller. The best match is
        // reported through index and score.
        return ret;
    }
    /* 通过指纹图像提取指纹特征
     * @param finger : 指纹图像
     *               feature ： 指纹特征输出缓冲区，长度至少 FEATSIZE
     * @return 服务返回值，参数错误或服务未连接返回 -1
     */
    public synchronized int FCV_ExtractFeature(Bitmap finger,byte[] feature)
    {
        if(fpService == null)
        {
            return -1;
        }

        // The output buffer must hold at least one feature. Unlike capture and match, this call
        // does not pause ID card reading.
        if(finger == null || feature == null || feature.length < FEATSIZE)
        {
            Log.e("FPModuleClient","Input param error");
            return -1;
        }

        int ret = -1;

        try {
            ret = fpService.FCV_ExtractFeature(finger,feature);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /* 暂停或恢复身份证读取线程
     * @param mode: true 暂停身份证读取线程
     *              false ：恢复身份证读取线程
     * @return 服务返回值，服务未连接返回 -1
     */
    private synchronized int FCV_SetIDCThreadSuspend(boolean mode)
    {
        // With no service, both pausing and resuming are skipped and -1 is returned.
        if(fpService == null)
        {
            return -1;
        }

        int ret = -1;

        try {
            ret = fpService.FCV_SetIDCThreadSuspend(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Unbinds when the garbage collector finalizes the client, if it is still bound.
     */
    @Override
    protected void finalize() {
        unBindFPModuleService(iContext);
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
