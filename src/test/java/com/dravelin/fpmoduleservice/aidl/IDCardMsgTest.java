/*
 * Sends IDCardMsg through writeToParcel and CREATOR and checks that every field comes back. The
 * first test sets all texts, numbers and both 512-byte features; the second sets only a name, so
 * both features must return as null rather than as empty arrays.
 */
package com.dravelin.fpmoduleservice.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IDCardMsgTest {

    private static IDCardMsg throughParcel(IDCardMsg msg) {
        Parcel parcel = Parcel.obtain();
        msg.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding, createFromParcel
        // would read nothing that was written.
        parcel.setDataPosition(0);
        IDCardMsg back = IDCardMsg.CREATOR.createFromParcel(parcel);
        // back is fully built before the parcel goes back to the pool.
        parcel.recycle();
        return back;
    }

    @Test
    public void cardWithFeaturesComesBackWhole() {
        IDCardMsg msg = new IDCardMsg();
        String[] text = {"张三", "男", "汉", "19900101", "110101199001011234", "北京市", "公安局", "20200101",
                "20400101", "上海市", "/sdcard/photo.bmp"};
        msg.name = text[0];
        msg.gender = text[1];
        msg.folk = text[2];
        msg.birthday = text[3];
        msg.code = text[4];
        msg.address = text[5];
        msg.agency = text[6];
        msg.expireStart = text[7];
        msg.expireEnd = text[8];
        msg.newAddress = text[9];
        msg.imagePath = text[10];
        // Each number differs, so two fields written or read in swapped order would fail the
        // comparison below.
        msg.resultCode = 1;
        msg.tFoundTime = 11;
        msg.tReadTime = 22;
        msg.tMovedTime = 33;
        msg.bHaveFingerFeat = 1;
        msg.fpFeatL = new byte[512];
        msg.fpFeatR = new byte[512];
        Arrays.fill(msg.fpFeatL, (byte) 7);
        // A negative fill checks that bytes keep their sign through the parcel.
        Arrays.fill(msg.fpFeatR, (byte) -9);

        IDCardMsg back = throughParcel(msg);

        assertArrayEquals(text, new String[] {back.name, back.gender, back.folk, back.birthday, back.code,
                back.address, back.agency, back.expireStart, back.expireEnd, back.newAddress, back.imagePath});
        assertArrayEquals(new long[] {1, 11, 22, 33, 1},
                new long[] {back.resultCode, back.tFoundTime, back.tReadTime, back.tMovedTime, back.bHaveFingerFeat});
        assertArrayEquals(msg.fpFeatL, back.fpFeatL);
        assertArrayEquals(msg.fpFeatR, back.fpFeatR);
    }

    @Test
    public void cardWithoutFeaturesComesBackWithNone() {
        IDCardMsg msg = new IDCardMsg();
        msg.name = "李四";

        IDCardMsg back = throughParcel(msg);

        assertEquals("李四", back.name);
        assertNull(back.fpFeatL);
        assertNull(back.fpFeatR);
    }
}
