package com.dalrolia.buycar.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plain field holder, Serializable so it can travel as an Intent extra; every value is kept as
 * received, mostly as strings.
 */
public class BuyCar implements Serializable{

	private static final long serialVersionUID = 1L;
	public boolean isMine;
	/**
	 * Two parallel sets of status codes share the values 1 to 13, so STATUS_OFFER_CHOOSED_ONE and
	 * STATUS_SIX both equal 6. These are mutable statics, not constants, so any assignment changes
	 * the code seen everywhere.
	 */
	public static int STATUS_PUBLISHING_NOT_PAYED =1,STATUS_PUBLISHED_SUCCESS = 2, STATUS_OFFER_TIMEOVER_COMPUTER_SELECTING = 3,STATUS_OFFER_TIMEOVER_COMPUTER_SELECTOVER = 4
	,STATUS_BUYER_REVOKE = 5,STATUS_OFFER_CHOOSED_ONE = 6,STATUS_OFFER_CHOOSED_ORDERING = 7,STATUS_CHOOSED_PAYED = 8, STATUS_SELLER_SEND = 9,STATUS_BUYER_RECEIVED = 10
	,STATUS_BUYER_DEAL_SUCCESS = 11,STATUS_BUYER_CANCEL_REQUEST = 12,STATUS_BUYER_CANCEL = 13;

//	 1= 订单起草阶段, 
//	 2= 订单已发布成功阶段, 
//	 3= 时间到自动筛选
//	 4= 时间到被系统取消， 
//	 5= 采购方取消， 
//	 6= 采购商已选定一家报价， 7= 被选定供应商生成新订单（中间状态）， 8= 采购商已支付， 9= 供应商已发货， 
//	 10= 采购商已收货（确认收货）， 11= 交易成功，任务结束（采购商已提现或库存已释放）， 12= 采购商取消请求（中间状态）， 13= 采购商取消已成功

	public static int STATUS_ONE = 1,STATUS_TWO = 2, STATUS_THREE = 3,STATUS_FOUR = 4
	,STATUS_FIVE = 5,STATUS_SIX = 6,STATUS_SEVEN = 7,STATUS_EIGHT = 8, STATUS_NINE = 9,STATUS_TEN = 10
	,STATUS_ELEVEN = 11,STATUS_TWELVE = 12,STATUS_THIRTEEN = 13;
	
// 参数说明
//	FID               订购需求ID 
//	FCreatorID        创建人ID 
//	FCarType          车型ID 
//	FCarModel         型号(车型末级节点规格) 
//	FBuyyerID         采购商ID 
//	FGetCarTime       收车时间 
//	FCity             所在城市 
//	FIdentity         所属公司ID 
//	FLimitTime        限购数量 
//	FCarColors        车身颜色 
//	FPrice            成交价 
//	FStandard         排放标准 
//	FCash             保证金 
//	FOfficialPrice    官方指导价 
//	FLogisticsPrice   物流预估价(预留) 
//	FCarInfoID        需求车源ID 
//	FOrderID          采购订单ID 
//	FSellerID         供应商ID 
//	FInsertTime       插入时间 
//	FUpdateTime       更新时间 
//	FQuoteNo          供应商报价单号 
//	FQuoteFlag        供应商报价单号标记 
//	FLiceneCity       上牌地 
//	FInvoiceType      发票类型 
//	FInvoiceTitle     发票抬头 
//	FReceiptMan       收件人 
//	FReceiptTel       联系电话 
//	FReceiptAddr      收件人地址 
//	FQuoteAccounts    已有多少人申请报价了 
//	FQuoteCount       剩下多少人没报价 
//	FCarTypeName      车型名称 
//	FLowestQuotation  供少报价 
//	FExpireTime       过期时间 
//	FCreateDate       生产日期 
//	FCarStatus        车辆状态 
//	FQuoteCounts      剩下多少人没报价(客户id等于你的忽略在外) 
//	FExtra            备注 
//	L1Content2        品牌名称 
//	L2Content1        车系名称 
//	JCity      		  所在城市 
//	JAvatar           供应商头像 
//	Jtype             供应商主营品牌拼音(供pc据这一位过滤) 
//	JCompany          身份(个人/经销店/4S店) 
//	JContact          供应商名称 
//	JPutCarTime       供应商车辆acid (存在此字段就跳入相应车源界面，为空则跳入订购需求) 
//	JPrice            供应商该车的价格值(可以查大于这个价格不申请报价) 
//	logo              LOGO 地址地址

	public long notifId;
	/**
	 * Numeric fields such as FPrice and FCash are strings and start as null; callers must check
	 * for null, empty and the text "null" before parsing.
	 */
	public String  L1Content2,L2Content1,FCreateDate,FCarInfoID,FCarTypeName,
	FSellerID,FQuoteNo,FQuoteFlag,FLiceneCity,FInvoiceType,FInvoiceTitle,
	FQuoteAccounts,FQuoteCount,FID,FCreatorID,FCarModel,FCarType,
	FBuyyerID ,FGetCarTime ,FLimitTime, FCity ,FIdentity,FCarColors ,FPrice ,FStandard ,FCash,
	FOfficialPrice,FInsertTime,FUpdateTime,FLogisticsPrice ,FQuoteCounts,FLowestQuotation,FCarStatus,
	FExtra,JCity,JAvatar,Jtype,JCompany,JContact,JPutCarTime,logo,FOrderID,FExpireTime;
	 
	//ies1存放车辆图片
	public ArrayList<String> ies1 = new ArrayList<String>();
	//ies2   存放订单图片
	public ArrayList<String> ies2 = new ArrayList<String>();
	/**
	 * Holds one of the STATUS_ codes above; defaults to 0, which none of them uses.
	 */
	public int status;
	
	/**
	 * The receipt fields start empty rather than null, so they can be shown or concatenated
	 * without a null check.
	 */
	public String FReceiptMan="";
	public String FReceiptTel="";
	public String FReceiptAddr="";
	/**
	 * Defaults to "0" so a parse as a number succeeds when the value was never set.
	 */
	public String JPrice="0";
	
	
}
