package com.daltavel.structures;

/**
 * Holds the single value a getter puts in it: a version's byte count, a link profile, a power,
 * a region code or a frequency.
 */
public class Rfid_Value {
    /**
     * After getVersion, this holds the length of the returned array.
     */
    public int value;
}
