/*
 * Plain data holder for one car listing, where nearly every business field is a public String, so
 * prices, counts and times stay as text that callers convert. The constructor sets contact,
 * telephone and address to empty strings and cash to the text "0", and it creates both lists
 * empty. Every other String field starts as null. The integer constants name listing states, and
 * the object is Serializable.
 */
package com.dalrolia.carsource.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class CarSource implements Serializable {
	
	/**
	 * Only these five fields and the two lists get values here, so code reading a fresh instance
	 * can use them without a null check, but not the other fields.
	 */
	public CarSource(){
		this.FContact = "";
		this.FContactTel = "";
		this.FAddr = "";
		this.FCash = "0";
		this.ies1 = new ArrayList<String> ();
		this.ies2 = new ArrayList<String> ();
	}
	
	public String FID;
	public String FSellerID;
	public String FSellerCity;
	public String FCarStatus;
	public String FCarType;
	public String FCarInfoID;
	public String FCarModel;
	public String FCarTypeName;
	public String FCarColors;
	public String FOfficialPrice;
	public String FPrice;
	public String FContact; 
	public String FContactTel; 
	public String FCash; 
	public String FAddr; 
	public String FNote; 
	public String FLogisticsCity; 
	public String FLogisticsID; 
	public String FLogisticsMoney; 
	public String FOrderID; 
	public String FBuyyerID; 
	public String FBuyyerIdentity;
	public String FInvoiceTitle; 
	public String FInvoiceType; 
	public String FCity; 
	public String FPlateCity; 
	public String FToCity; 
	public String FStandard; 
	public String FCityType; 
	public String FCreatorID; 
	public String FCreateDate; 
	public String FUpdateCount; 
	public String FUpdateTime; 
	public String FExpireTime; 
	public String FLeftTime; 
	public String FExtra; 
	public String FInsertTime; 
	public String FTotalPrice; 
	
	public ArrayList<String> ies1;
	public ArrayList<String> ies2;
	
	/**
	 * Values are grouped by name, not by number: reservation is 4 and 5, ordering 6 to 9 and buyer
	 * cancellation 54 to 57, while publish failure is 10 and seller revoke is 15. A numeric range
	 * check therefore does not match a named group.
	 */
	public final static int STATUS_PUBLISHING_NOT_PAY = 1;//发布待支付
	public final static int STATUS_PUBLISHING_PAYED_VALIDATING = 2;//发布已支付待验证
	
	public final static int STATUS_PUBLISH_SUCCESS = 3;//发布审核
	public final static int STATUS_RESERVING_NOT_PAY = 4;
	public final static int STATUS_RESERVING_PAYED = 5;
	public final static int STATUS_NOBODY_RESEVE = 11;//待售
	public final static int STATUS_CLOSE = 14;//无效
	
	
	public final static int STATUS_ORDERING_PAYING = 6;//预约待付款
	public final static int STATUS_ORDERING_PAYED_WAITING_SEND = 7;//下单未发送
	public final static int STATUS_ORDERING_SENDED_RECEIVING = 8;//下单待收货
	public final static int STATUS_ORDERING_RECEIVED = 9;//下单已收货
	
	
	public final static int STATUS_BUYER_CANCEL_REQUEST_1 = 54;//取消预约申请中
	public final static int STATUS_BUYER_CANCEL_REQUEST_2 = 55;//取消未申请退款
	public final static int STATUS_BUYER_CANCEL_REQUEST_3 = 56;//取消待退款中
	public final static int STATUS_BUYER_CANCEL_REQUEST_4 = 57;//取消已退款
	
	public final static int STATUS_PUBLISH_FAIL = 10;//发布审核拒绝
	public final static int STATUS_SELLER_REVOKE = 15;//发布已暂时下架
	/**
	 * Integer status kept beside the String FCarStatus field; nothing here keeps the two in step.
	 */
	public int status;
	
	
	public long notifId;
	public String logo;
	public String L3OfficialPrice;
	public String L2Content1;
	public String L1Content2;
	
	public boolean isMine;
}
