package com.bratalix.englishbook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A book of the online store, as the book lists and the search return it; handed to
 * DownloadActivity as the "onlineBook" extra.
 */
public class OnlineBook implements Serializable {
	private int book_id;
	private String book_name;
	private String book_class;
	private float book_price;
	private String book_file;

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public String getBook_class() {
		return book_class;
	}

	public void setBook_class(String book_class) {
		this.book_class = book_class;
	}

	public float getBook_price() {
		return book_price;
	}

	public void setBook_price(float book_price) {
		this.book_price = book_price;
	}

	public String getBook_file() {
		return book_file;
	}

	public void setBook_file(String book_file) {
		this.book_file = book_file;
	}

	/** The server's answer {"book":[...]}, read by Gson (the field) and by fastjson (the setter). */
	public static class OnlineBookRequest {
		public ArrayList<OnlineBook> book;

		public ArrayList<OnlineBook> getBook() {
			return book;
		}

		public void setBook(ArrayList<OnlineBook> book) {
			this.book = book;
		}
	}
}
