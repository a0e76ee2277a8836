/*
 * Holds one selection mask setting: a status, an offset, a length and the mask bytes.
 */
package com.daltavel.structures;

public class SelectCriteria {
    public int status = 0;
    public int offset = 0;
    public int length = 0;
    public byte[] maskData = new byte[64];

    public SelectCriteria() {
    }

    public SelectCriteria(int status) {
        this.status = status;
    }

    public void setValue(int status, int offset, int length, byte[] data) {
        this.status = status;
        this.offset = offset;
        this.length = length;
        // Replaces the default 64-byte buffer with the caller's array itself, without copying it.
        this.maskData = data;
    }
}
