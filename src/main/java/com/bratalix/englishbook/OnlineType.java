package com.bratalix.englishbook;

/**
 * A book category: the title its tab shows and the php page (e.g. "bookclass1.php") its list
 * loads.
 */
public class OnlineType {
	private String title;
	private String content;

	public OnlineType(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
