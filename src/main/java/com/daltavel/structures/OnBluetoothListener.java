/*
 * Single-method callback that receives raw bytes, such as remote-mode command frames.
 */
package com.daltavel.structures;

public interface OnBluetoothListener {
    void getBluetoothData(byte[] data);
}
