/*
 * Mutable holder for one read or write result: read data and EPC byte arrays with their lengths,
 * an RSS value, a type and a status code.
 */
package com.daltavel.structures;

import java.util.Arrays;

public class RW_Params {
    /**
     * Unlike the buffers in InventoryData, both arrays start null until assigned.
     */
    public byte[] ReadData;
    public byte[] EPCData;
    public int EPCLen;
    public int DataLen;
    public int RSS;
    public int type;
    public int status;

    @Override
    public String toString() {
        return "RW_Params{" +
                "ReadData=" + Arrays.toString(ReadData) +
                ", EPCData=" + Arrays.toString(EPCData) +
                ", EPCLen=" + EPCLen +
                ", DataLen=" + DataLen +
                ", RSS=" + RSS +
                ", type=" + type +
                ", status=" + status +
                '}';
    }
}
