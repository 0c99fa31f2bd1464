/*
 * Holds the two numeric IDs shared by the message beans.
 */
package com.transsion.api.tcm.bean;

public class BaseMassageBean {
    public long msgId;
    public long id;
}
