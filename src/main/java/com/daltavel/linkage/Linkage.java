/*
 * Binds Java to the native library uhf_sdk through JNI. Its native instance methods open and close
 * a serial port, start the RFID module, run inventory, access tags, and set or query radio
 * settings. They return int codes or take structure objects as arguments. Native code reports back
 * through the static callback methods, which pass the data to the listener held in the matching
 * static field. Those fields are static, so every instance shares one listener of each kind.
 */
package com.daltavel.linkage;

import com.daltavel.structures.DynamicQParams;
import com.daltavel.structures.FixedQParams;
import com.daltavel.structures.InventoryData;
import com.daltavel.structures.InventoryParams;
import com.daltavel.structures.OnBluetoothListener;
import com.daltavel.structures.OnInventoryListener;
import com.daltavel.structures.OnReadWriteListener;
import com.daltavel.structures.RW_Params;
import com.daltavel.structures.Rfid_Value;
import com.daltavel.structures.SelectCriteria;
import com.daltavel.structures.TagGroup;

public class Linkage
{
    public native int open_serial(String port);
    public native int close_serial();

    public native int initRFID();
    public native void deinitRFID();

    public native byte[] getVersion(Rfid_Value value);

    public native void startInventory();
    public native void startInventory(int startMode);
    public native void stopInventory();

    public native void powerOnRFModule();
    public native void powerOffRFModule();

    public native int Radio_ReadTag(int bank, int offset, int array_len, byte[] array);
    public native int Radio_WriteTag(int array_len, int bank,int offset,byte[] array,byte[] pwdArray);
    public native int Radio_LockTag(byte[] pwdArray, int mem, int mode, int query, int write, int read);
    public native int Radio_KillTag(long pwd,long epc);

    public native int Radio_SetCurrentLinkProfile(int value);
    public native int Radio_GetCurrentLinkProfile(Rfid_Value value);

    public native int Radio_SetInventoryParams(InventoryParams inventoryParams);
    public native int Radio_GetInventoryParams(InventoryParams inventoryParams);

    public native int Radio_SetAntennaPower(int value);
    public native int Radio_GetAntennaPower(Rfid_Value value);

    public native int Radio_SetQueryTagGroup(TagGroup tagGroup);
    public native int Radio_GetQueryTagGroup(TagGroup tagGroup);

    /**
     * This takes the region enum object itself rather than its getValue code, unlike the other
     * setters, which take plain ints.
     */
    public native int Radio_MacSetRegion(RFID_18K6C_COUNTRY_REGION region);
    public native int Radio_MacGetRegion(Rfid_Value value);

    public native int Radio_SetSingleFrequency(int frequency);
    public native int Radio_GetSingleFrequency(Rfid_Value value);

    public native int Radio_SetPostMatchCriteria(SelectCriteria selectCriteria);
    public native int Radio_GetPostMatchCriteria(SelectCriteria selectCriteria);

    public native int Radio_SetSingulationAlgorithmDyParameters(DynamicQParams dynamicQParams);
    public native int Radio_GetSingulationAlgorithmDyParameters(DynamicQParams dynamicQParams);

    public native int Radio_SetSingulationAlgorithmFixedParameters(FixedQParams fixedQParams);
    public native int Radio_GetSingulationAlgorithmFixedParameters(FixedQParams fixedQParams);

    public native void setRFConnectMode(int connectMode);
    public native void pushRemoteRFIDData(byte[] data);


    /**
     * Each constant carries an integer code read through getValue. Here the codes 0 to 4 follow
     * declaration order, so getValue equals ordinal(), but reordering the constants would change
     * only ordinal().
     */
    public enum RFID_18K6C_TAG_MEM_PERM
    {
        WRITEABLE(0),
        ALWAYS_WRITEABLE(1),
        SECURED_WRITEABLE(2),
        ALWAYS_NOT_WRITEABLE(3),
        NO_CHANGE(4);
        private int result;
        RFID_18K6C_TAG_MEM_PERM(int result) {
            this.result = result;
        }
        public int getValue(){
            return result;
        }
    }

    public enum RFID_18K6C_TAG_PWD_PERM
    {
        ACCESSIBLE(0),
        ALWAYS_ACCESSIBLE(1),
        SECURED_ACCESSIBLE(2),
        ALWAYS_NOT_ACCESSIBLE(3),
        NO_CHANGE(4);
        private int result;
        RFID_18K6C_TAG_PWD_PERM(int result) {
            this.result = result;
        }
        public int getValue(){
            return result;
        }
    }

    /**
     * Codes here do not track declaration order: Europe_Area is the fifth constant but has code 3,
     * so ordinal() and getValue disagree for it.
     */
    public enum RFID_18K6C_COUNTRY_REGION
    {
        China840_845(0),
        China920_925(1),
        Open_Area902_928(2),
        user_Area(3),
        Europe_Area(0x03);
        private int result;
        RFID_18K6C_COUNTRY_REGION(int result){
            this.result=result;
        }
        public int getValue(){
            return result;
        }

    }

    /**
     * There is one static slot per listener kind, shared by all instances. Each setter replaces
     * the previous listener, and setting null turns that callback into a no-op.
     */
    private static OnInventoryListener onInventoryListener;

    private static OnReadWriteListener onReadWriteListener;

    private static OnBluetoothListener onBluetoothListener;

    public static void setOnInventoryListener(OnInventoryListener inventoryListener) { onInventoryListener= inventoryListener; }
    public static void setOnReadWriteListener(OnReadWriteListener readWriteListener){onReadWriteListener=readWriteListener;}

    /**
     * These two getters are private, while the Bluetooth one is public, so only the Bluetooth
     * listener can be read back from outside the class.
     */
    private static OnInventoryListener getOnInventoryListener() { return onInventoryListener; }
    private static OnReadWriteListener getOnReadWriteListener(){return onReadWriteListener;}

    public static void setOnBluetoothListener(OnBluetoothListener bluetoothListener) {
        onBluetoothListener = bluetoothListener;
    }

    public static OnBluetoothListener getOnBluetoothListener() {
        return onBluetoothListener;
    }


    // Callbacks below are invoked from the native library.
    public static void inventoryCallBack(InventoryData inventoryData){
        // Null data or no registered listener ends the call silently. The event is dropped rather
        // than queued, so a listener set later never sees it.
        if(inventoryData==null)return;
        if(getOnInventoryListener() == null ) return;
        getOnInventoryListener().getInventoryData(inventoryData);
    }

    public static void RW_CallBack(RW_Params rw_params){
        // This follows the same pattern as inventoryCallBack: read and write results go to the
        // read/write listener or are discarded.
        if(rw_params==null) return;
        if(getOnReadWriteListener()==null) return ;
        getOnReadWriteListener().getReadWriteData(rw_params);
    }

    public static void Bluetooth_CallBack(byte[] data) {
        // The byte array reference is passed on to the Bluetooth listener as received.
        if (data == null) return;
        if(getOnBluetoothListener() == null) return;
        getOnBluetoothListener().getBluetoothData(data);
    }

    static {
        // This runs once when the class is initialised, before any native method can be bound. If
        // the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialise.
        System.loadLibrary("uhf_sdk");
    }

}
