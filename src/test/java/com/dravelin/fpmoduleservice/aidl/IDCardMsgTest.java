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
        parcel.setDataPosition(0);
        IDCardMsg back = IDCardMsg.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void cardWithFeaturesComesBackWhole() {
        IDCardMsg msg = new IDCardMsg();
        msg.name = "张三";
        msg.gender = "男";
        msg.folk = "汉";
        msg.birthday = "19900101";
        msg.code = "110101199001011234";
        msg.address = "北京市";
        msg.agency = "公安局";
        msg.expireStart = "20200101";
        msg.expireEnd = "20400101";
        msg.newAddress = "上海市";
        msg.imagePath = "/sdcard/photo.bmp";
        msg.resultCode = 1;
        msg.tFoundTime = 11;
        msg.tReadTime = 22;
        msg.tMovedTime = 33;
        msg.bHaveFingerFeat = 1;
        msg.fpFeatL = new byte[512];
        msg.fpFeatR = new byte[512];
        Arrays.fill(msg.fpFeatL, (byte) 7);
        Arrays.fill(msg.fpFeatR, (byte) -9);

        IDCardMsg back = throughParcel(msg);

        assertArrayEquals(new String[] {msg.name, msg.gender, msg.folk, msg.birthday, msg.code, msg.address,
                        msg.agency, msg.expireStart, msg.expireEnd, msg.newAddress, msg.imagePath},
                new String[] {back.name, back.gender, back.folk, back.birthday, back.code, back.address,
                        back.agency, back.expireStart, back.expireEnd, back.newAddress, back.imagePath});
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
