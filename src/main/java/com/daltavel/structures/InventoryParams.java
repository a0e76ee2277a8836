package com.daltavel.structures;

/**
 * How many bytes of TID and of USER memory each inventoried tag reports beside its EPC; 0 reports
 * none.
 */
public class InventoryParams {
    /**
     * tidLength 2 gives the 2 bytes E280 of a TID beginning E28011.
     */
    public int tidLength;
    public int userLength;
}
