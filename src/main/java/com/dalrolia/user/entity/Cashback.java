/*
 * Serializable holder for one cashback order as the server describes it, with the amount kept as
 * text and times as long values; it has no behaviour of its own.
 */
package com.dalrolia.user.entity;

import java.io.Serializable;

public class Cashback implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 订单id
	 */
	public String  Id;
	/**
	 * 订单类型
	 */
	public int  FType;
	/**
	 * 订单获得金额
	 */
	public String  FPoint;
	/**
	 * 插入订单时间
	 */
	public long  FInsertTime;
	/**
	 * 订单过期时间
	 */
	public long  FExpireTime;
	/**
	 * 返现来自用户ID
	 */
	public String  FFromUserID;
	/**
	 * 返现来自用户用户名
	 */
	public String  FFromUserName;
}
