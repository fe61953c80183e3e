package com.dravelin.fpmoduleservice.aidl;

parcelable IDCardMsg;
