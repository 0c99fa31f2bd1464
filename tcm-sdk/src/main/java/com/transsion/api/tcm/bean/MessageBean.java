/*
 * Message bean that adds a string data payload to the inherited IDs.
 */
package com.transsion.api.tcm.bean;

public class MessageBean extends BaseMassageBean{

    //消息实体
    public String data ;
}
