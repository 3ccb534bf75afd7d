package com.dalrolia.view;

/**
 * One tag of a TagListView: a title and an id that the screen chooses (a list position or a
 * region id).
 */
public class Tag {

	/**
	 * TagListView never reads it; the screen reads it back from the Tag that a tap hands over.
	 */
	private int id;
	private String title;
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
