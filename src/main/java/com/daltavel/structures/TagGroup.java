package com.daltavel.structures;

/**
 * The Gen2 query's Sel, its session (S0 to S3) and its target (A or B).
 */
public class TagGroup {
    /**
     * Session 2 and target 1 read back unchanged, and selected stays 0 when not set.
     */
    public int selected;
    public int session;
    public int target;
}
