package fpModuleServiceAidl;

import android.graphics.Bitmap;
import com.dravelin.fpmoduleservice.aidl.IDCardMsg;

interface IFPModuleService {
    String getString();
    boolean isDeviceConnect();
    Bitmap FCV_CollectionFpImage();
    int FCV_FpMatchIDCard(in Bitmap fpImage, in IDCardMsg idc);
    int FCV_Match(in byte[] featA, in byte[] feats, out int[] index, out int[] score);
    int FCV_ExtractFeature(in Bitmap finger, out byte[] feature);
    int FCV_SetIDCThreadSuspend(boolean mode);
}
