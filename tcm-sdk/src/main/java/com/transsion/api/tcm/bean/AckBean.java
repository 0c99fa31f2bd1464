/*
 * Acknowledgement bean that labels the inherited IDs with type "ack".
 */
package com.transsion.api.tcm.bean;

public class AckBean extends BaseMassageBean {
    public String type = "ack";
}
