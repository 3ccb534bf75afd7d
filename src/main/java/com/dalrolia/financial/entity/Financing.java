package com.dalrolia.financial.entity;

import java.io.Serializable;

/**
 * Plain serializable holder for a financing application; image fields start as empty strings,
 * FType starts at 0 and FStatus at -1, which lies outside the documented 0, 1 and 2 states.
 */
public class Financing implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String FCompany;//单位名称
	public String FCompanyTel;//单位电话
	public String FIdentity;//身份证号
	public String FIdentityForwardPic = "";//身份证正面照
	public String FIdentityReversePic = "";//身份证反面照
	public String FBusinessLicenePic = "";//营业执照
	public String FStorefrontPic = "";//门头
	public String FCorporator;//法人姓名
	public String FOperator;//经办人
	public String FOperatorPhone;//经办人电话
	public String FAmount;//融资金额
	public String FStock;//需要车型的车源号
	public String FProvePic = "";//车辆证明
	public String FInventoryPic = "";//库存清单
	public int FType = 0;//融资方式 0 上户融资  1下户融资
	public int FStatus = -1;//认证状态 0 认证中 1认证成功 2认证失败

}
