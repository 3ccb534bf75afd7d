package com.dalrolia.user.entity;

import java.io.Serializable;

/**
 * 我的支付宝账户
 * ailipay[]
 * FStatus	int	状态 FStatus枚举类型
 * name	string	支付宝真实姓名
 * Id	string	支付宝账号
 */
public class MyAliPay implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * 状态 FStatus枚举类型
	 */
	 public int FStatus ;
	/**
	 * 真实姓名
	 */
	public String  name;
	/**
	 * 支付宝账号
	 */
	public String  Id;

	/**
	 * Not among the documented fields above. Defaults to false.
	 */
	public boolean isSelect;
}
