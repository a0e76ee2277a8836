package com.daltavel.linkage;

import com.daltavel.structures.DynamicQParams;
import com.daltavel.structures.FixedQParams;
import com.daltavel.structures.InventoryData;
import com.daltavel.structures.InventoryParams;
import com.daltavel.structures.OnInventoryListener;
import com.daltavel.structures.OnReadWriteListener;
import com.daltavel.structures.RW_Params;
import com.daltavel.structures.Rfid_Value;
import com.daltavel.structures.SelectCriteria;
import com.daltavel.structures.TagGroup;

/**
 * JNI binding to the uhf_sdk native library; every native method's signature must stay as it is,
 * since the library resolves them by class, name and parameter types.
 */
public class Linkage {


    static {
        // Runs once when the class is first used, so any native call fails with
        // UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("uhf_sdk");
    }

    public native int open_serial(String dev_name);

    public native int close_serial();

    public native int initRFID();

    public native void deinitRFID();

    public native byte[] getVersion(Rfid_Value version);

    public native void startInventory();

    public native void stopInventory();

    public native int Radio_ReadTag(int mem, int addr, int datalen, byte[] password);

    public native int Radio_WriteTag(int mem, int datalen, int addr, byte[] password, byte[] data);

    public native int Radio_LockTag(byte[] password, int type, int lock_type, int lock_Region, int ReadWritePerm, int accessTag);

    public native int Radio_KillTag(long code, long accessCode);

    public native int Radio_SetCurrentLinkProfile(int port);

    public native int Radio_GetCurrentLinkProfile(Rfid_Value linkProfile);

    public native int Radio_SetInventoryParams(InventoryParams params);

    public native int Radio_GetInventoryParams(InventoryParams params);

    public native int Radio_SetAntennaPower(int onTime);

    public native int Radio_GetAntennaPower(Rfid_Value antennaPower);

    public native int Radio_SetQueryTagGroup(TagGroup tagGroup);

    public native int Radio_GetQueryTagGroup(TagGroup tagGroup);

    public native int Radio_MacSetRegion(RFID_18K6C_COUNTRY_REGION country_region);

    public native int Radio_MacGetRegion(Rfid_Value region);

    public native int Radio_SetPostMatchCriteria(SelectCriteria criteria);

    public native int Radio_GetPostMatchCriteria(SelectCriteria criteria);

    public native int Radio_SetSingulationAlgorithmDyParameters(DynamicQParams dynamicQParams);

    public native int Radio_GetSingulationAlgorithmDyParameters(DynamicQParams dynamicQParams);

    public native int Radio_SetSingulationAlgorithmFixedParameters(FixedQParams fixedQParams);

    public native int Radio_GetSingulationAlgorithmFixedParameters(FixedQParams fixedQParams);

    /**
     * Static, so one listener serves every Linkage instance; setting a new one replaces the old.
     */
    private static OnInventoryListener mOnInventoryListener;

    private static OnReadWriteListener mOnReadWriteListener;

    /**
     * Must be called before startInventory, because inventoryCallBack calls the listener without a
     * null check and a missing one throws NullPointerException.
     */
    public static void setOnInventoryListener(OnInventoryListener onInventoryListener) {
        mOnInventoryListener = onInventoryListener;
    }

    /**
     * Must be set before any read or write, since RW_CallBack calls the listener without checking
     * it for null.
     */
    public static void setOnReadWriteListener(OnReadWriteListener OnReadWriteListener) {
        mOnReadWriteListener = OnReadWriteListener;
    }

    /**
     * Each constant carries the integer code passed to the native side, so reordering constants is
     * harmless but changing a value is not.
     */
    public enum RFID_18K6C_TAG_PWD_PERM {
        ACCESSIBLE(0),
        ALWAYS_ACCESSIBLE(1),
        SECURED_ACCESSIBLE(2),
        ALWAYS_NOT_ACCESSIBLE(3),
        NO_CHANGE(4);
        private int result;

        RFID_18K6C_TAG_PWD_PERM(int result) {
            this.result = result;
        }

        public int getValue() {
            return result;
        }
    }

    public enum RFID_18K6C_TAG_MEM_PERM {
        WRITEABLE(0),
        ALWAYS_WRITEABLE(1),
        SECURED_WRITEABLE(2),
        ALWAYS_NOT_WRITEABLE(3),
        NO_CHANGE(4);
        private int result;

        RFID_18K6C_TAG_MEM_PERM(int result) {
            this.result = result;
        }

        public int getValue() {
            return result;
        }
    }

    /**
     * getValue gives the region code; Radio_MacSetRegion takes the enum itself, so the native side
     * reads it from the object passed in.
     */
    public enum RFID_18K6C_COUNTRY_REGION {
        China840_845(0x00),
        China920_925(0x01),
        Open_Area902_928(0x02),
        Europe_Area(0x03);

        private int result;

        RFID_18K6C_COUNTRY_REGION(int result) {
            this.result = result;
        }

        public int getValue() {
            return result;
        }
    }


    private static OnInventoryListener getOnInventoryListener() {
        return mOnInventoryListener;
    }

    private static OnReadWriteListener getOnReadWriteListener() {
        return mOnReadWriteListener;
    }


    // Invoked from the native library for each inventoried tag.
    public static void inventoryCallBack(InventoryData invenData) {
        if (invenData != null) {
            getOnInventoryListener().getInventoryData(invenData);
        }
    }

    // Invoked from the native library with the result of a read/write operation.
    public static void RW_CallBack(RW_Params rw_params) {
        if (rw_params != null) {
            getOnReadWriteListener().getReadWriteData(rw_params);
        }
    }

}
