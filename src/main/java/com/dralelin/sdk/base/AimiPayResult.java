package com.dralelin.sdk.base;

/**
 * Pay result handed to the game: 10 success, 11 failure, 20 cancel. Only a success carries the
 * order id as the external trade number.
 */
public class AimiPayResult {

    private int code;
    private String msg;
    private String externalTradeNo;

    public AimiPayResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getExternalTradeNo() {
        return externalTradeNo;
    }

    public void setExternalTradeNo(String externalTradeNo) {
        this.externalTradeNo = externalTradeNo;
    }
}
