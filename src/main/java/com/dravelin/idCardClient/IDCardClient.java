/*
 * Receives ID card read results broadcast by a separate reading service and hands them to a
 * BroadcastCallback on the handler's thread. setIDCardCallback registers the receiver, starts the
 * reading service and launches a watchdog thread, and clearIDcardCallback undoes all three. The
 * receiver and the watchdog share myIDCardMsg and freeTime: each broadcast resets freeTime, and
 * after about 5 s without one the watchdog reports resultCode -2 and restarts the service. The
 * service comes from IDC_PACKGE if installed, otherwise from FPMODULE_PACKGE, and packageInfo
 * remembers which one so it can be stopped.
 */
package com.dravelin.idCardClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;


/**
 * 身份证读取模块
 */
public class IDCardClient
{
    private String tag = "IDCardClient";
    BroadcastCallback myCallback = null;
    IDCardMsg myIDCardMsg = null;
    Context iContext = null;
    public static final int MODE_BROADCAST = 1;
    public static final int MODE_INTENT = 2;
    protected volatile boolean deamonRun = false;

    PackageInfo packageInfo;
    final static String IDC_SERVICESEND = "com.dravelin.IDCReaderService.IDCardMsg";
    final static String IDC_SERVICE = "com.dravelin.idcardservice.IDCReadService";
    final static String FPMODULE_PACKGE = "com.dravelin.fpmoduleservice";
    final static String IDC_PACKGE = "com.dravelin.idcardservice";

    /**
     * Counts 100 ms watchdog ticks since the last broadcast; 50 ticks is about 5 s.
     */
    private volatile int freeTime = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this client, so
     * callbacks and toasts run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1:
                    // Forwards whatever myIDCardMsg holds when the message is handled, so a newer
                    // message that arrives first replaces the older one. Code 100 is never
                    // forwarded.
                    if(myIDCardMsg != null && myIDCardMsg.resultCode != 100)
                    {
                        if(myCallback != null)
                        {
                            myCallback.getoutIDCardMsg(myIDCardMsg);
                        }
                    }
                    break;
                // Posted when neither package is installed.
                case 2:             //未找到身份证读卡模块
                    if(iContext != null)
                    {
                        Toast.makeText(iContext, "未找到身份证读卡模块", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    public IDCardClient(Context context)
    {
        iContext = context;
    }

    Thread deamon = null;
    @Override
    protected void finalize() {

        // Does not interrupt the watchdog. join waits for it to notice the cleared flag at its
        // next tick, which can take more than 2 s if a restart is in progress.
        if(deamonRun)
        {
            stopBroadcastMode(iContext);
            deamonRun = false;
            try {
                deamon.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param callback 设置回调函数，接收读卡模块输出内容
     */
    public void setIDCardCallback( BroadcastCallback callback)
    {
        // Ignored while the watchdog is running, so the callback can only be replaced after
        // clearIDcardCallback.
        if(!deamonRun)
        {
            myCallback = callback;
            startBroadcastMode(iContext);
            startDeamonThread();
        }
    }

    /**
     * 开启守护线程，监控身份证读卡模块正常工作，超时5s，重启模块
     */
    void startDeamonThread()
    {
        if(!deamonRun)
        {
            deamonRun = true;
            deamon = new Thread()
            {
                public void run()
                {
                    while(deamonRun)
                    {
                        try {
                            // Example: after 50 ticks with no broadcast, it reports -2, stops the
                            // service, waits 2 s, restarts it and begins counting again from zero.
                            if(freeTime < 50)
                            {
                                freeTime++;
                                sleep(100);
                            }
                            else
                            {
                                Log.e("ReceiveClient","deamon time out ,restart service.");

                                // A fresh object replaces the last read so that the handler
                                // delivers the -2 code.
                                myIDCardMsg = new IDCardMsg();
                                myIDCardMsg.resultCode = -2;
                                handler.sendEmptyMessage(1);

                                stopOnlyReadIDCardService(iContext);
                                sleep(2000);

                                startOnlyReadIDCardService(iContext);
                                freeTime = 0;
                            }
                        } catch (InterruptedException e) {
                            // The interrupt from clearIDcardCallback lands here and ends the loop.
                            e.printStackTrace();
                            break;
                        }
                    }

                    Log.d("reciveclient","stop deamon ");
                }
            };

            deamon.start();
        }
    }
    /**
     *清除读卡回调，身份证模块停止工作
     */
    public void clearIDcardCallback()
    {
        // The thread is interrupted and joined before the service is stopped, so the watchdog
        // cannot restart the service afterwards.
        if(deamonRun)
        {
            myCallback = null;
            stopBroadcastMode(iContext);
            deamonRun = false;
            try {
                deamon.interrupt();
                deamon.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopOnlyReadIDCardService(iContext);
        }
    }

    public boolean startBroadcastMode(Context context)
    {
        IntentFilter filter = new IntentFilter(IDC_SERVICESEND);
        // This registration must be paired with exactly one stopBroadcastMode.
        context.registerReceiver(receiver,filter);

        startOnlyReadIDCardService(context);
        return true;
    }
        /**
         * 单独启动一个服务，用于离线读卡
         * */
    private void startOnlyReadIDCardService(Context iContext)
    {
         // Re-probes on every start, preferring IDC_PACKGE and falling back to FPMODULE_PACKGE;
         // the same action and start extra go to whichever package is found.
         packageInfo = null;
        try {
            packageInfo = iContext.getPackageManager().getPackageInfo(IDC_PACKGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo =null;
            e.printStackTrace();
        }

        if(packageInfo == null)
        {
            try {
                packageInfo = iContext.getPackageManager().getPackageInfo(FPMODULE_PACKGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo =null;
                e.printStackTrace();
            }

            if(packageInfo != null)
            {
                Intent startIntent=new Intent();
                startIntent.setAction(IDC_SERVICE);
                startIntent.setPackage(FPMODULE_PACKGE);
                startIntent.putExtra("StratIDCardReceiver", true);
                iContext.startService(startIntent);

                Log.d(tag,"find service "+ FPMODULE_PACKGE);
            }
        }
        else
        {
            Intent startIntent=new Intent();
            startIntent.setAction(IDC_SERVICE);
            startIntent.setPackage(IDC_PACKGE);
            startIntent.putExtra("StratIDCardReceiver", true);
            iContext.startService(startIntent);

            Log.d(tag,"find service "+ IDC_PACKGE);
        }

        // packageInfo is still null only if neither package was found.
        if(packageInfo == null)
        {
            Log.e(tag,"cant find service ");
            handler.sendEmptyMessage(2);
        }
    }
    public void  stopBroadcastMode(Context context)
    {
        context.unregisterReceiver(receiver);
    }

    public void stopOnlyReadIDCardService(Context context)
    {
        // Stops only the package that was started, by sending the stop extra through startService.
        // Clearing packageInfo turns a second stop into a no-op.
        if(packageInfo != null)
        {
            if(packageInfo.packageName.equals(IDC_PACKGE))
            {
                Intent stopIntent=new Intent();
                stopIntent.setAction(IDC_SERVICE);
                stopIntent.setPackage(IDC_PACKGE);
                stopIntent.putExtra("StopIDCardReceiver", true);
                context.startService(stopIntent);
                packageInfo = null;
            }
            else  if(packageInfo.packageName.equals(FPMODULE_PACKGE))
            {
                Intent stopIntent=new Intent();
                stopIntent.setAction(IDC_SERVICE);
                stopIntent.setPackage(FPMODULE_PACKGE);
                stopIntent.putExtra("StopIDCardReceiver", true);
                context.startService(stopIntent);
                packageInfo = null;
            }
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Rebuilds the message through IDCardMsg's Parcel constructor. A broadcast without it
            // is ignored and does not reset the watchdog.
            IDCardMsg info = intent.getParcelableExtra("IDCardMsg");
            if(info != null )
            {
                freeTime = 0;
                myIDCardMsg = info;
                handler.sendEmptyMessage(1);
            }
        }

    };
}
