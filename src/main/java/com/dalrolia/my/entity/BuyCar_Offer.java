/*
 * Extends BuyCar with one extra public string field, FInfoID.
 */
package com.dalrolia.my.entity;

import com.dalrolia.buycar.entity.BuyCar;

/**
 * 该类是“卖我的车”的列表实体
 * 
 */
public class BuyCar_Offer extends BuyCar {

	private static final long serialVersionUID = 1L;

	public String FInfoID;

}
