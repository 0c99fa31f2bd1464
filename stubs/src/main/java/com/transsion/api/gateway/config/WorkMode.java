package com.transsion.api.gateway.config;

/**
 * Stand-in for the gateway SDK's work modes, which can't be had here.
 */
public enum WorkMode {
    MODE_TEST, MODE_ONLINE
}
