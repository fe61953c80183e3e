/*
 * Walks one session through both clients and prints the results without asserting anything. First,
 * cards are queued on the Terminal's service and reach the IDCardClient callback while run() keeps
 * the main looper going. Then the FPModuleClient is bound and a generated finger is placed on the
 * sensor, captured and turned into a 512-byte feature. That feature is compared with two cards and
 * searched for in a library of 3000 features. Unbinding and clearing the callback come last, and a
 * final run(0) passes the resulting stop on to the service.
 */
package com.dravelin.idCardClient.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;
import com.dravelin.idCardClient.FPModuleClient;
import com.dravelin.idCardClient.IDCardClient;
import com.dravelin.idcardservice.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/**
 * The library's example: an app on the terminal reads ID cards and uses the fingerprint module.
 * It runs under Robolectric with the stand-in terminal of stubs/, on which it puts cards and a finger
 * as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

    private static IDCardMsg card(String name, String code) {
        IDCardMsg card = new IDCardMsg();
        card.name = name;
        card.code = code;
        return card;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Terminal terminal = new Terminal("com.dravelin.idcardservice", "com.dravelin.fpmoduleservice");

        IDCardClient reader = new IDCardClient(context);
        reader.setIDCardCallback(card -> System.out.println(
                "card: " + card.name + " " + card.code + ", resultCode " + card.resultCode));
        terminal.service.putCard(card("张三", "110101199001011234"));
        terminal.service.putCard(card("李四", "310101198502023456"));
        // The reader thread sends one message every 500 ms, so 2000 ms gives about four reads: the
        // two cards in the order they were put, then reads with no card.
        terminal.run(2000);

        FPModuleClient fingerprint = new FPModuleClient(context);
        // run(0) still makes one pass of its loop, which idles the main looper so the binding
        // connects before getStatus is asked.
        terminal.run(0);
        System.out.println("fingerprint module status: " + fingerprint.getStatus());

        int[] ridges = new int[64 * 64];
        for (int i = 0; i < ridges.length; i++) {
            // x runs from -32 to 31 and y from -40 to 23, so the grey rings centre on column 32,
            // row 40; there, at i = 40 * 64 + 32 = 2592, sin(0) gives brightness 0.5, a mid grey.
            int x = i % 64 - 32, y = i / 64 - 40;
            ridges[i] = Color.HSVToColor(new float[] {0, 0, (float) (0.5 + 0.5 * Math.sin((x * x + y * y) / 30.0))});
        }
        terminal.service.putFinger(Bitmap.createBitmap(ridges, 64, 64, Bitmap.Config.ARGB_8888));
        Bitmap image = fingerprint.FCV_CollectionFpImage();
        System.out.println("captured: " + image.getWidth() + " x " + image.getHeight());

        IDCardMsg holder = card("张三", "110101199001011234");
        holder.fpFeatL = new byte[512];
        System.out.println("extract feature: " + fingerprint.FCV_ExtractFeature(image, holder.fpFeatL));
        IDCardMsg other = card("李四", "310101198502023456");
        other.fpFeatL = new byte[512];
        new Random(1).nextBytes(other.fpFeatL);
        System.out.println("verify against 张三's card: " + fingerprint.FCV_FpMatchIDCard(image, holder));
        System.out.println("verify against 李四's card: " + fingerprint.FCV_FpMatchIDCard(image, other));

        byte[] library = new byte[3000 * 512];
        new Random(2).nextBytes(library);
        // The copy lands at byte 2345 * 512 = 1,200,640, so the search should report index 2345
        // with the top score.
        System.arraycopy(holder.fpFeatL, 0, library, 2345 * 512, 512);
        int[] index = {0};
        int[] score = {0};
        fingerprint.FCV_Match(holder.fpFeatL, library, index, score);
        System.out.println("search 3000 features: index " + index[0] + ", score " + score[0]);

        fingerprint.unBindFPModuleService(context);
        reader.clearIDcardCallback();
        terminal.run(0);
    }
}
