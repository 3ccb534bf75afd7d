/*
 * Serializable record of one withdrawal, with the amount kept as text, the status as an int and
 * the time as a long; it has no logic.
 */
package com.dalrolia.user.entity;

import java.io.Serializable;

@SuppressWarnings("serial")
public class WithdrawHistory implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 主键ID
	 */
	public String  Id;
	/**
	 * 交易号
	 */
	public String  FTradeID;
	/**
	 * 支付宝帐号
	 */
	public String  FAccount;
	/**
	 * 提现金额
	 */
	public String  money;
	/**
	 * 状态
	 */
	public int FStatus;
	/**
	 * 提现时间
	 */
	public long FTime;
	

}
