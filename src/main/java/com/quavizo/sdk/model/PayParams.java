package com.quavizo.sdk.model;

/**
 * An order for the channel's pay page; every field goes into the page URL's query.
 */
public class PayParams {

    public String username;
    public String token;
    public int serverid;
    public String servername;
    public String role_id;
    public String role_name;
    public String product_name;
    public float amount;
    public String out_trade_no;
    public String sign;
    public String extendsinfo;
}
