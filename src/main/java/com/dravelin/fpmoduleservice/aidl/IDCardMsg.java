/*
 * Carries one ID card read result (text fields, a result code, three read timestamps and optional
 * left and right fingerprint features) between processes as an Android Parcelable. writeToParcel
 * and the Parcel constructor, which CREATOR calls, must keep exactly the same order: the strings,
 * then resultCode, the timestamps, the feature flag, and then each feature array behind a length
 * prefix. IDCardClient receives instances from a broadcast, and FPModuleClient passes them to the
 * remote matching service.
 */
package com.dravelin.fpmoduleservice.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class IDCardMsg implements Parcelable{
	/**
	 * Starts at -1. IDCardClient does not forward a message whose code is 100, and it sets -2 when
	 * its watchdog times out.
	 */
	public int resultCode = -1;  
    //身份证的基本信息  
    public String name;  
    public String gender;  
    public String folk;  
    public int nGenderCode;  
    public int nFolkCode;  
    public String birthday;  
    public String code;  
    public String address;  
    public String agency;  
    public String expireStart;  
    public String expireEnd;  
    public String newAddress;  
    public String imagePath; 
    public String Nationality;
    //身份证读卡时获得的时间戳  
    public long tFoundTime = 0;  
    public long tReadTime = 0;  
    public long tMovedTime = 0; 
    public int nCardType;
    //指纹特征
    public int bHaveFingerFeat = 0;
    public byte[] fpFeatL = null;
    public byte[] fpFeatR = null;


    public IDCardMsg() 
    {
    	fpFeatL = null;
    	fpFeatR = null;
    }
	public int describeContents() {
		return 0;
	}
	/**
	 * A null dest writes nothing at all.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		if(dest == null)
			return;
		dest.writeString(name);
		dest.writeString(gender);
		dest.writeString(folk);
		dest.writeString(birthday);
		dest.writeString(code);
		dest.writeString(address);
		dest.writeString(agency);
		dest.writeString(expireStart);
		dest.writeString(expireEnd);
		dest.writeString(newAddress);
		dest.writeString(imagePath);
		dest.writeInt(resultCode);
		
		// 写入时间戳
		dest.writeLong(tFoundTime);  
		dest.writeLong(tReadTime);  
		dest.writeLong(tMovedTime);  
		
		dest.writeInt(bHaveFingerFeat);
		
		// A length prefix comes before each feature array, with 0 for null, so the reader can tell
		// whether array data follows.
		if(fpFeatL == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(fpFeatL.length);
			dest.writeByteArray(fpFeatL);
		}
		
		if(fpFeatR == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(fpFeatR.length);
			dest.writeByteArray(fpFeatR);
		}
	}
	public static final Parcelable.Creator<IDCardMsg> CREATOR = new Creator<IDCardMsg>() {

        public IDCardMsg createFromParcel(Parcel source) {  
            return new IDCardMsg(source);  
        }  

        public IDCardMsg[] newArray(int size) {  
            return new IDCardMsg[size];  
        }  
    };  
  
    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * made on the other as well.
     */
    public IDCardMsg(Parcel source) {
    	name = source.readString();
    	gender  = source.readString();
    	folk = source.readString();
    	birthday = source.readString();
    	code = source.readString();
    	address = source.readString();
    	agency = source.readString();
    	expireStart = source.readString();
    	expireEnd = source.readString();
    	newAddress = source.readString();
    	imagePath = source.readString();
    	resultCode = source.readInt();
    	tFoundTime = source.readLong();  
		tReadTime = source.readLong();  
		tMovedTime = source.readLong(); 
		bHaveFingerFeat = source.readInt();
		
		// A positive prefix means an array follows, and it is read into a fixed 512-byte buffer
		// (the FEATSIZE used by FPModuleClient). A prefix of 0 leaves the field null.
		int nLen = source.readInt();
		if(nLen > 0)
		{
			fpFeatL = new byte[512];
			source.readByteArray(fpFeatL);
		}
		
		nLen = source.readInt();
		if(nLen > 0)
		{
			fpFeatR = new byte[512];
			source.readByteArray(fpFeatR);
		}
    }
}
