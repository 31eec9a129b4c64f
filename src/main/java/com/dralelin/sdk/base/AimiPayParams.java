/*
 * A payment order record kept as string entries in the inherited data map. Each property pairs a
 * public key constant with a getter and setter for that key, so setting a key again replaces the
 * old value, and an unset key reads as null. count and gameCount are stored as decimal strings and
 * converted back through AimiStringUtils.str2Int. TSGameSDKAdapter.toSdkPay reads the order id,
 * sign, role, server, product, amount and remarks entries to build the channel payment.
 */
package com.dralelin.sdk.base;

import com.dralelin.sdk.utils.AimiStringUtils;

public class AimiPayParams extends AimiDataBase{

    //时间戳
    public static final String TIMESTAMP = "timestamp";
    public String getTimestamp() {
        return getDataMap().get(TIMESTAMP);
    }
    public void setTimestamp(String timestamp) {
        getDataMap().put(TIMESTAMP, timestamp);
    }
    //订单号
    public static final String ORDERID = "orderid";
    /**
     * toSdkPay sends this as out_trade_no and copies it into the success result as the external
     * trade number.
     */
    public String getOrderid() {
        return getDataMap().get(ORDERID);
    }
    public void setOrderid(String orderid) {
        getDataMap().put(ORDERID, orderid);
    }

    //签名
    public static final String SIGN = "sign";
    /**
     * Passed unchanged to the channel payment as sign.
     */
    public String getSign() {
        return getDataMap().get(SIGN);
    }
    public void setSign(String sign) {
        getDataMap().put(SIGN,sign);
    }

    //用户名
    public static final String USERNAME = "username";
    /**
     * toSdkPay does not read this username and sends the one from the channel login instead.
     */
    public String getUsername() {
        return getDataMap().get(USERNAME);
    }
    public void setUsername(String username) {
        getDataMap().put(USERNAME,username);
    }

    //渠道号
    public static final String CHANNEL = "channel";
    public String getChannel() {
        return getDataMap().get(CHANNEL);
    }
    public void setChannel(String channel) {
        getDataMap().put(CHANNEL,channel);
    }

    //玩家在游戏中的角色ID
    public static final String ROLEID = "roleid";
    /**
     * Sent to the channel payment as role_id, with rolename sent as role_name.
     */
    public String getRoleid() {
        return getDataMap().get(ROLEID);
    }
    public void setRoleid(String roleid) {
        getDataMap().put(ROLEID,roleid);
    }

    //角色名
    public static final String ROLENAME = "rolename";
    public String getRolename() {
        return getDataMap().get(ROLENAME);
    }
    public void setRolename(String rolename) {
        getDataMap().put(ROLENAME,rolename);
    }

    //角色等级
    public static final String LEVEL = "level";
    public String getLevel() {
        return getDataMap().get(LEVEL);
    }
    public void setLevel(String level) {
        getDataMap().put(LEVEL,level);
    }

    //余额
    public static final String BALANCE = "balance";
    public String getBalance() {
        return getDataMap().get(BALANCE);
    }
    public void setBalance(String balance) {
        getDataMap().put(BALANCE,balance);
    }

    //工会名称
    public static final String PARTY_NAME = "partyName";
    public String getPartyName() {
        return getDataMap().get(PARTY_NAME);
    }
    public void setPartyName(String partyName) {
        getDataMap().put(PARTY_NAME,partyName);
    }

    //服务器ID
    public static final String SERVERID = "serverid";
    /**
     * Must be a decimal integer string for toSdkPay, e.g. "3" gives server id 3. Any other value
     * makes toSdkPay throw before paying.
     */
    public String getServerid() {
        return getDataMap().get(SERVERID);
    }
    public void setServerid(String serverid) {
        getDataMap().put(SERVERID,serverid);
    }

    //服务器名
    public static final String SERVERNAME = "servername";
    /**
     * Sent as servername alongside the parsed server id.
     */
    public String getServername() {
        return getDataMap().get(SERVERNAME);
    }
    public void setServername(String servername) {
        getDataMap().put(SERVERNAME,servername);
    }

    //游戏的商品ID
    public static final String PRODUCTID = "productid";
    public String getProductid() {
        return getDataMap().get(PRODUCTID);
    }
    public void setProductid(String productid) {
        getDataMap().put(PRODUCTID,productid);
    }

    //游戏中商品名称
    public static final String PRODUCTNAME = "productname";
    /**
     * Sent as product_name. The product id is not passed to the channel payment.
     */
    public String getProductname() {
        return getDataMap().get(PRODUCTNAME);
    }
    public void setProductname(String productname) {
        getDataMap().put(PRODUCTNAME,productname);
    }

    //扩展参数
    public static final String REMARKS = "remarks";
    /**
     * Passed to the channel payment as extendsinfo.
     */
    public String getRemarks() {
        return getDataMap().get(REMARKS);
    }
    public void setRemarks(String remarks) {
        getDataMap().put(REMARKS,remarks);
    }

    //支付token
    public static final String PAYTOKEN = "paytoken";
    public String getPaytoken() {
        return getDataMap().get(PAYTOKEN);
    }
    public void setPaytoken(String paytoken) {
        getDataMap().put(PAYTOKEN,paytoken);
    }

    //角色创建时间
    public static final String ROLE_CREATE_TIME = "roleCreateTime";
    public String getRoleCreateTime() {
        return getDataMap().get(ROLE_CREATE_TIME);
    }
    public void setRoleCreateTime(String roleCreateTime) {
        getDataMap().put(ROLE_CREATE_TIME,roleCreateTime);
    }


    //商品描述
    public static final String PRODUCT_DESC = "productDesc";
    public String getProductDesc() {
        return getDataMap().get(PRODUCT_DESC);
    }
    public void setProductDesc(String productDesc) {
        getDataMap().put(PRODUCT_DESC,productDesc);
    }

    //实际支付金额
    public static final String AMOUNT = "amount";
    /**
     * Kept as a string. toSdkPay parses it with BigDecimal and rounds it to two decimals, so
     * "9.999" is paid as 10.00.
     */
    public String getAmount() {
        return getDataMap().get(AMOUNT);
    }

    public void setAmount(String amount) {
        getDataMap().put(AMOUNT,amount);
    }

    //购买游戏商品的数量
    public static final String COUNT = "count";
    /**
     * setCount(5) stores the string "5", and this getter converts it back with str2Int.
     */
    public int getCount() {
        return AimiStringUtils.str2Int(getDataMap().get(COUNT));
    }
    public void setCount(int count) {
        getDataMap().put(COUNT,String.valueOf(count));
    }

    //游戏中商品与人民币的兑换比例
    public static final String RATIO = "ratio";
    public String getRatio() {
        return getDataMap().get(RATIO);
    }
    public void setRatio(String ratio) {
        getDataMap().put(RATIO,ratio);
    }
    public static final String CURRENCY_NAME = "currencyName";
    public String getCurrencyName() {
        return getDataMap().get(CURRENCY_NAME);
    }
    public void setCurrencyName(String currencyName) {
        getDataMap().put(CURRENCY_NAME,currencyName);
    }

    public static final String GAME_COUNT = "gameCount";
    /**
     * Integer-valued like count: stored as a decimal string and read back through str2Int.
     */
    public int getGameCount() {
        return AimiStringUtils.str2Int(getDataMap().get(GAME_COUNT));
    }
    public void setGameCount(int gameCount) {
        getDataMap().put(GAME_COUNT,String.valueOf(gameCount));
    }

    //角色VIP等级
    public static final String VIP = "vip";
    public String getVip() {
        return getDataMap().get(VIP);
    }
    public void setVip(String vip) {
        getDataMap().put(VIP,vip);
    }
}
