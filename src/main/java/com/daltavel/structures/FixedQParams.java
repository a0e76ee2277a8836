/*
 * Carries a single Q value as one public integer field.
 */
package com.daltavel.structures;

public class FixedQParams {
    public int qValue;
}
