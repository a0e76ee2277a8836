/*
 * Single-method callback that is handed the RW_Params result of each tag access.
 */
package com.daltavel.structures;

public interface OnReadWriteListener {
    void getReadWriteData(RW_Params rw_params);
}
