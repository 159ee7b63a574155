/*
 * Order data returned by the payment endpoint, filled by Gson from a JSON response using these
 * field names.
 */
package com.evralix.videoshare.wxapi;

public class OrderInfo{
	public int tradeNo;
	public String url;
    public String referer;
    public String signType;
    public String nonceStr;
    public String wxAppId;
    public String wxMchId;
    public String prepayId;
    public String openId;
    public String paySign;
    public String timeStamp;
    public String errorInfo;
}
