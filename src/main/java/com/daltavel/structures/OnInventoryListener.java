/*
 * Single-method callback that is handed one InventoryData for each tag report.
 */
package com.daltavel.structures;

public interface OnInventoryListener {
    void getInventoryData(InventoryData inventoryData);
}
