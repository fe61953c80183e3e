/*
 * Tests FPModuleClient against a Terminal under Robolectric: the status codes it reports,
 * capturing the finger on the sensor, filling a feature buffer, scoring a finger against an ID
 * card and searching a library of features. Every client is connected first, because the binding
 * only arrives once the Terminal idles the main looper.
 */
package com.dravelin.idCardClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.dravelin.fpmoduleservice.aidl.IDCardMsg;
import com.dravelin.idcardservice.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FPModuleClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same seed always gives the same opaque bitmap, so finger(1) twice is one finger and
     * finger(2) is another.
     */
    private static Bitmap finger(long seed) {
        int[] pixels = new int[64 * 64];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);
    }

    private FPModuleClient connect(Terminal terminal) throws Exception {
        FPModuleClient client = new FPModuleClient(app);
        // One pass of run() idles the main looper, which delivers the service connection to the
        // new client.
        terminal.run(0);
        return client;
    }

    private FPModuleClient connect() throws Exception {
        return connect(new Terminal("com.dravelin.fpmoduleservice"));
    }

    private byte[] feature(FPModuleClient client, Bitmap finger) {
        byte[] feature = new byte[512];
        assertEquals(0, client.FCV_ExtractFeature(finger, feature));
        return feature;
    }

    @Test
    public void statusFollowsTheAppTheBindingAndTheSensor() throws Exception {
        // No Terminal exists yet in this test, so no service package is installed and the status
        // is -2.
        assertEquals(-2, new FPModuleClient(app).getStatus());
        Terminal terminal = new Terminal("com.dravelin.fpmoduleservice");
        FPModuleClient client = connect(terminal);
        assertEquals(1, client.getStatus());
        terminal.service.setSensorConnected(false);
        // The codes pinned here: 1 when bound with the sensor connected, -3 when the sensor is
        // off, -2 for a new client bound while it is off, and -1 once unbound.
        assertEquals(-3, client.getStatus());
        assertEquals(-2, connect(terminal).getStatus());
        client.unBindFPModuleService(app);
        assertEquals(-1, client.getStatus());
    }

    @Test
    public void captureGivesTheFingerOnTheSensorOrNullWhenNotBound() throws Exception {
        Terminal terminal = new Terminal("com.dravelin.fpmoduleservice");
        FPModuleClient client = connect(terminal);
        terminal.service.putFinger(finger(1));
        assertTrue(finger(1).sameAs(client.FCV_CollectionFpImage()));
        client.unBindFPModuleService(app);
        assertNull(client.FCV_CollectionFpImage());
    }

    @Test
    public void extractionFillsTheBufferAndRefusesBadInput() throws Exception {
        FPModuleClient client = connect();
        assertArrayEquals(feature(client, finger(1)), feature(client, finger(1)));
        assertFalse(Arrays.equals(feature(client, finger(1)), feature(client, finger(2))));
        // A buffer one byte short of 512 and a null image are both refused with -1.
        assertEquals(-1, client.FCV_ExtractFeature(finger(1), new byte[511]));
        assertEquals(-1, client.FCV_ExtractFeature(null, new byte[512]));
    }

    @Test
    public void holdersFingerScoresAboveAnothers() throws Exception {
        FPModuleClient client = connect();
        IDCardMsg card = new IDCardMsg();
        // Only the right-hand feature is set; the left one stays null.
        card.fpFeatR = feature(client, finger(1));
        assertTrue(client.FCV_FpMatchIDCard(finger(1), card) > client.FCV_FpMatchIDCard(finger(2), card));
        assertEquals(-1, client.FCV_FpMatchIDCard(null, card));
    }

    @Test
    public void searchFindsAFeatureInTheSecondBatch() throws Exception {
        FPModuleClient client = connect();
        byte[] library = new byte[2500 * 512];
        new Random(3).nextBytes(library);
        byte[] wanted = feature(client, finger(1));
        // The wanted feature becomes entry 2300 of 2500, at bytes 1,177,600 to 1,178,111; all
        // other entries are random.
        System.arraycopy(wanted, 0, library, 2300 * 512, 512);
        int[] index = new int[1];
        int[] score = new int[1];
        client.FCV_Match(wanted, library, index, score);
        // The index counts from the start of the whole library, and an exact copy gives the top
        // score of 1000.
        assertEquals(2300, index[0]);
        assertEquals(1000, score[0]);
    }
}
