/*
 * Three public integer fields: a starting Q value, a minimum and a maximum.
 */
package com.daltavel.structures;

public class DynamicQParams {
    public int startQValue;
    public int minQValue;
    public int maxQValue;
}
