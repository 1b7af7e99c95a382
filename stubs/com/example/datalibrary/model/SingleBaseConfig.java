/*
 * Stand-in for com.example.datalibrary.model.SingleBaseConfig, the face SDK data module's settings.
 * The settings are kept in memory.
 */
package com.example.datalibrary.model;

public class SingleBaseConfig {

    private static final SingleBaseConfig BASE_CONFIG = new SingleBaseConfig();

    /** Whether recognition requires the liveness check. */
    private boolean livingControl;

    public static SingleBaseConfig getBaseConfig() {
        return BASE_CONFIG;
    }

    public boolean isLivingControl() {
        return livingControl;
    }

    public void setLivingControl(boolean livingControl) {
        this.livingControl = livingControl;
    }
}
