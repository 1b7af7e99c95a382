/*
 * Immutable record of eight floats, each kept in the field with the same number as its constructor
 * argument.
 */
package com.drarelio.api.iminect;

/**
 * Camera parameter block of property 265: eight floats in the order the device sends them.
 */
public class ImiCameraParaData {
    private final float param1;
    private final float param2;
    private final float param3;
    private final float param4;
    private final float param5;
    private final float param6;
    private final float param7;
    private final float param8;

    /**
     * The argument order must follow the order of the eight floats in the block, because nothing
     * but position tells them apart.
     */
    public ImiCameraParaData(float param1, float param2, float param3, float param4, float param5, float param6, float param7, float param8) {
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
        this.param6 = param6;
        this.param7 = param7;
        this.param8 = param8;
    }
}
