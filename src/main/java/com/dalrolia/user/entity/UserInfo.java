/*
 * Serializable holder for a personal user's profile as public String fields with no accessors; it
 * declares no serialVersionUID, so the runtime derives one from the class shape.
 */
package com.dalrolia.user.entity;

import java.io.Serializable;

/**
 * 个人用户的信息
 */
public class UserInfo implements Serializable{
	public String userId;
	public String name;
	/**头像*/
	public String FAvatar;
	public String FMobile;
	public String FGender ;
	public String FBirthday;
	public String FType ;
	public String FScore ;
	
	/**职位*/
	public String job ;
	/**公司*/
	public String company ;
	/**品牌*/
    public String band;
	/**推荐人手机*/
	public String FRecPhone;
}
