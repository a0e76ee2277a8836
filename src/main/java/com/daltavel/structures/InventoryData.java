/*
 * Plain data holder for one tag read: an antenna port number, an RSSI value, and preallocated EPC,
 * TID and user byte buffers paired with separate length ints.
 */
package com.daltavel.structures;

import java.util.Arrays;

public class InventoryData {
    public int antennaPortNum;
    public int RSSI;
    public byte[] EPC_Data = new byte[66];
    public byte[] TID_Data = new byte[64];
    public byte[] USER_Data = new byte[66];
    public int epcLength;
    public int tidLength;
    public int userLength;

    @Override
    public String toString() {
        // Prints every buffer in full, so unused trailing bytes appear alongside the length
        // fields.
        return "InventoryData{" +
                "antennaPortNum=" + antennaPortNum +
                ", RSSI=" + RSSI +
                ", EPC_Data=" + Arrays.toString(EPC_Data) +
                ", TID_Data=" + Arrays.toString(TID_Data) +
                ", USER_Data=" + Arrays.toString(USER_Data) +
                ", epcLength=" + epcLength +
                ", tidLength=" + tidLength +
                ", userLength=" + userLength +
                '}';
    }
}
