/*
 * Mutable bean with the same fourteen String properties and plain accessors as CompanyCertificate
 * and ImportCarShopBean, though it shares no type with them, so moving data between them means
 * copying each property. Nothing is validated or defaulted, so every property stays null until
 * set.
 */
package com.dalrolia.user.entity;

public class ResourceShopCertificateBean {
	private String ID;
	private String name;
	private String phone;
	private String conpanyName;
	private String jobName;
    private String band;
	private String address;

	private String FBusinessLicenePic;
	private String FPersonCardPic;
	private String accountName;

	private String callPhone;
    private String callPhoneArea;
    
    private String publicAccount;
    private String openingBank;

	/**
	 * Getters return the stored reference unchanged, null included.
	 */
	public String getBand() {
		return band;
	}
	public void setBand(String band) {
		this.band = band;
	}
	public String getOpeningBank() {
		return openingBank;
	}
	public void setOpeningBank(String openingBank) {
		this.openingBank = openingBank;
	}
	public String getPublicAccount() {
		return publicAccount;
	}
	public void setPublicAccount(String publicAccount) {
		this.publicAccount = publicAccount;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getFBusinessLicenePic() {
		return FBusinessLicenePic;
	}
	/**
	 * Picture properties accept any text; empty strings and null are kept as given.
	 */
	public void setFBusinessLicenePic(String fBusinessLicenePic) {
		FBusinessLicenePic = fBusinessLicenePic;
	}
	public String getFPersonCardPic() {
		return FPersonCardPic;
	}
	public void setFPersonCardPic(String fPersonCardPic) {
		FPersonCardPic = fPersonCardPic;
	}
	public String getAddress() {
		return address;
	}
	/**
	 * The parameter is named city but the value is stored as address, which getAddress returns.
	 */
	public void setAddress(String city) {
		this.address = city;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getConpanyName() {
		return conpanyName;
	}
	public void setConpanyName(String conpanyName) {
		this.conpanyName = conpanyName;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public String getCallPhoneArea() {
		return callPhoneArea;
	}
	public void setCallPhoneArea(String callPhoneArea) {
		this.callPhoneArea = callPhoneArea;
	}
	public String getCallPhone() {
		return callPhone;
	}
	public void setCallPhone(String callPhone) {
		this.callPhone = callPhone;
	}
	
	
	

}
