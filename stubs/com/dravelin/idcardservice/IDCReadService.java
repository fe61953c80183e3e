/*
 * A start intent begins a daemon thread that broadcasts one IDCardMsg every 500 ms: a queued card
 * with resultCode 0, or else an empty message with 100. The binder builds features from a 32 x 16
 * grid of grey levels and scores them as 1000 less their scaled distance.
 */
package com.dravelin.idcardservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;

import fpModuleServiceAidl.IFPModuleService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the terminal's own service app (com.dravelin.idcardservice or
 * com.dravelin.fpmoduleservice), which drives the ID-card reader and the fingerprint sensor of the
 * device; no machine here has that device. A card or a finger is put on it by a call, as a person
 * would put one on the terminal.
 */
public class IDCReadService extends Service {
    private static final int FEATSIZE = 512;

    private final Queue<IDCardMsg> cards = new ConcurrentLinkedQueue<>();
    private volatile Bitmap finger;
    private volatile boolean sensorConnected = true;
    private volatile boolean suspended;
    private Thread reader;

    /** Puts a card on the reader: it is read once. */
    public void putCard(IDCardMsg card) {
        cards.add(card);
    }

    /** Puts a finger on the sensor, or takes it away with null. */
    public void putFinger(Bitmap image) {
        finger = image;
    }

    public void setSensorConnected(boolean connected) {
        sensorConnected = connected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra("StopIDCardReceiver", false) && reader != null) {
            reader.interrupt();
            reader = null;
        } else if (intent.getBooleanExtra("StratIDCardReceiver", false) && reader == null) {
            reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
        }
        return START_NOT_STICKY;
    }

    /** Reads twice a second: a card that was put on, else "no card" (resultCode 100). */
    private void read() {
        try {
            while (true) {
                Thread.sleep(500);
                if (suspended) {
                    continue;
                }
                IDCardMsg card = cards.poll();
                if (card == null) {
                    card = new IDCardMsg();
                    card.resultCode = 100;
                } else {
                    card.resultCode = 0;
                    card.tReadTime = System.currentTimeMillis();
                }
                sendBroadcast(new Intent("com.dravelin.IDCReaderService.IDCardMsg").putExtra("IDCardMsg", card));
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IFPModuleService.Stub() {
            @Override
            public String getString() {
                return "IDCReadService stand-in, sensor " + (sensorConnected ? "connected" : "not connected");
            }

            @Override
            public boolean isDeviceConnect() {
                return sensorConnected;
            }

            @Override
            public Bitmap FCV_CollectionFpImage() {
                return finger;
            }

            @Override
            public int FCV_FpMatchIDCard(Bitmap fpImage, IDCardMsg idc) {
                if (idc.fpFeatL == null && idc.fpFeatR == null) {
                    return -1;
                }
                byte[] feature = feature(fpImage);
                int left = idc.fpFeatL == null ? 0 : score(feature, idc.fpFeatL, 0);
                int right = idc.fpFeatR == null ? 0 : score(feature, idc.fpFeatR, 0);
                return Math.max(left, right);
            }

            @Override
            public int FCV_Match(byte[] featA, byte[] feats, int[] index, int[] score) {
                score[0] = -1;
                for (int i = 0; (i + 1) * FEATSIZE <= feats.length; i++) {
                    int s = score(featA, feats, i * FEATSIZE);
                    if (s > score[0]) {
                        score[0] = s;
                        index[0] = i;
                    }
                }
                return 0;
            }

            @Override
            public int FCV_ExtractFeature(Bitmap finger, byte[] feature) {
                System.arraycopy(feature(finger), 0, feature, 0, FEATSIZE);
                return 0;
            }

            @Override
            public int FCV_SetIDCThreadSuspend(boolean mode) {
                suspended = mode;
                return 0;
            }
        };
    }

    /** The feature of an image: the grey levels of a 32 x 16 grid over it. */
    private static byte[] feature(Bitmap image) {
        byte[] feature = new byte[FEATSIZE];
        for (int i = 0; i < FEATSIZE; i++) {
            int pixel = image.getPixel(i % 32 * image.getWidth() / 32, i / 32 * image.getHeight() / 16);
            feature[i] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
        }
        return feature;
    }

    /** 1000 for equal features, less the further their grey levels lie apart. */
    private static int score(byte[] feature, byte[] other, int offset) {
        long distance = 0;
        for (int i = 0; i < FEATSIZE; i++) {
            distance += Math.abs((feature[i] & 0xFF) - (other[offset + i] & 0xFF));
        }
        return (int) (1000 - distance * 1000 / (FEATSIZE * 255));
    }
}
