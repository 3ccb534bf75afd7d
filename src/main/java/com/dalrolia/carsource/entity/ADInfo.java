package com.dalrolia.carsource.entity;

/**
 * One banner ad: its picture, the page it links to and that page's title.
 */
public class ADInfo {

	private String url;
	/**
	 * FLink and FTitle are what a banner tap opens: the page and its title bar text.
	 */
	private String FLink;
	private String FTitle;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFLink() {
		return FLink;
	}

	public void setFLink(String FLink) {
		this.FLink = FLink;
	}

	public String getFTitle() {
		return FTitle;
	}

	public void setFTitle(String FTitle) {
		this.FTitle = FTitle;
	}
}
