/*
 * Environment choices for the SDK, each with an integer code from 1 to 3.
 */
package com.transsion.api.tcm.config;

public enum  WorkMode {
    MODE_TEST(1), MODE_PRE(2),MODE_ONLINE(3);

    private int mode;

    WorkMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
