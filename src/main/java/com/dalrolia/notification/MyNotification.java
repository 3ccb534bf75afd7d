/*
 * Serializable notification record, read by MsgDetailActivity from an Intent extra. Type codes are
 * grouped by hundreds: 1xx for my car-source events, 2xx for other car-source events, 3xx for my
 * buy-car events, 4xx for other buy-car events, and 5xx for system and refund messages.
 */
package com.dalrolia.notification;

import java.io.Serializable;

/***
 * 消息
 * 
 * 
 */
public class MyNotification implements Serializable {

	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String FID;
	public String FOrderID;
	public int FActionType;

	public static final int TYPE_CARSOURCE_MINE_PUBLISHING = 100;// 车源发布中
	public static final int TYPE_CARSOURCE_MINE_PUBLISH_SUCCESS = 101;// 卖家发布成功
	public static final int TYPE_CARSOURCE_MINE_PUBLISH_FAILURE = 102;// 卖家发布失败
	public static final int TYPE_CARSOURCE_MINE_RESERVED = 103;// 买家车源押金支付成功
	public static final int TYPE_CARSOURCE_MINE_PAYMENT_SUCCESS = 104;// 买家支付尾款成功
	public static final int TYPE_CARSOURCE_MINE_PAYMENT_CANCEL = 105;// 买家车源违约取消就无需支付尾款

	/**
	 * Codes are not contiguous: no constant uses 201, 202, 306 or 401.
	 */
	public static final int TYPE_CARSOURCE_PUBLISHED = 200;// 车源发布已成功但未售出
	public static final int TYPE_CARSOURCE_DELIVERY = 203;// 卖家发货
	public static final int TYPE_CARSOURCE_DELIVERY_SUCCESS = 204;// 买家收货

	public static final int TYPE_BUYCAR_MINE_PUBLISHING = 300;// 买我的车发布中
	public static final int TYPE_BUYCAR_MINE_PUBLISHED_FAILURE = 301;// 我的发车需求发布失败
	public static final int TYPE_BUYCAR_MINE_PUBLISHED_SUCCESS = 302;// 我的发车需求发布成功
	public static final int TYPE_BUYCAR_MINE_OFFERED = 303;// 买家有人出价
	public static final int TYPE_BUYCAR_MINE_TIME_WILL_OUT = 304;// 发布的车源即将到期
	public static final int TYPE_BUYCAR_MINE_TIMEOUT = 305;// 发布的车源已下架
	public static final int TYPE_BUYCAR_MINE_DELIVERY = 307;// 卖家发货
	public static final int TYPE_BUYCAR_PUBLISHED = 400;// 买我的车发布成功但未成交
	public static final int TYPE_BUYCAR_OTHERS_OFFERING = 402;// 卖家出价中
	public static final int TYPE_BUYCAR_OFFER_FAILURE = 403;// 卖家出价失败
	public static final int TYPE_BUYCAR_OFFER_SUCCESS = 404;// 卖家出价成功
	
	
	public static final int TYPE_SYSTEM = 500;// 系统消息
	public static final int TYPE_REFUND = 501;// 退款成功
	
	public int id;// 消息id
	public String userId;// 用户账号
	/**
	 * Stored as a string of seconds; MsgDetailActivity parses it and multiplies by 1000 before
	 * formatting.
	 */
	public String time;// 消息时间
	public int type;// 消息类型
	public int action;// 执行动作
	public String url;
	public int icon;
	public String title;
	public String content;
	/**
	 * Both flags start false on every new instance unless they are set afterwards.
	 */
	public boolean permanent = false;// 消息是否不可删除
	public boolean isTag;
	public boolean readed = false;

}
