/*
 * Mutable bean for a personal certification form that holds contact, company, brand and city
 * values, plus four picture values for identity documents and licences. Each is a String behind a
 * plain getter and setter with no validation. Unlike the company beans, it stores a city with its
 * cityID instead of an address and has no bank properties.
 */
package com.dalrolia.user.entity;

public class PersonalCertificate {
	private String ID;
	private String name;
	private String phone;
	private String conpanyName;
	private String jobName;
    private String band;
	private String city;
	private String cityID;
	/**
	 * The four picture properties start as empty strings rather than null, so they can be read and
	 * compared before any upload has set them; every other property starts as null.
	 */
	private String FIdentityForwardPic = "";
	private String FIdentityReversePic = "";
	private String FBusinessLicenePic = "";
	private String FPersonCardPic = "";

    private String callPhoneArea;
	private String callPhone;

	public String getBand() {
		return band;
	}

	public void setBand(String band) {
		this.band = band;
	}

	public String getFIdentityForwardPic() {
		return FIdentityForwardPic;
	}
	/**
	 * Setters store any value as given, so passing null replaces the empty-string default with
	 * null.
	 */
	public void setFIdentityForwardPic(String fIdentityForwardPic) {
		FIdentityForwardPic = fIdentityForwardPic;
	}
	public String getFIdentityReversePic() {
		return FIdentityReversePic;
	}
	public void setFIdentityReversePic(String fIdentityReversePic) {
		FIdentityReversePic = fIdentityReversePic;
	}
	public String getFBusinessLicenePic() {
		return FBusinessLicenePic;
	}
	public void setFBusinessLicenePic(String fBusinessLicenePic) {
		FBusinessLicenePic = fBusinessLicenePic;
	}
	public String getFPersonCardPic() {
		return FPersonCardPic;
	}
	public void setFPersonCardPic(String fPersonCardPic) {
		FPersonCardPic = fPersonCardPic;
	}
	public String getCity() {
		return city;
	}
	/**
	 * city and cityID are set separately; nothing keeps the two consistent with each other.
	 */
	public void setCity(String city) {
		this.city = city;
	}
	public String getCityID() {
		return cityID;
	}
	public void setCityID(String cityID) {
		this.cityID = cityID;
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
