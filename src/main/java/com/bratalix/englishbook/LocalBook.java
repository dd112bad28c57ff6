/*
 * Holds one row of the shelf provider. HomeLocalFragment fills each field from the column of the
 * same name, and because it is Serializable it can travel to ContentActivity as the "readBook"
 * Intent extra.
 */
package com.bratalix.englishbook;

import java.io.Serializable;

/**
 * One book on the shelf, as kept by ListenBookContentProvider.
 */
public class LocalBook implements Serializable {
	private int book_id;
	private String book_name;
	private String book_class;
	/**
	 * "txtbook" marks the bundled book; any other value names the book's own folder and its cover
	 * file under the data path.
	 */
	private String book_file;
	private int book_read;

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

	public String getBook_file() {
		return book_file;
	}

	public void setBook_file(String book_file) {
		this.book_file = book_file;
	}

	public int getBook_read() {
		return book_read;
	}

	public void setBook_read(int book_read) {
		this.book_read = book_read;
	}
}
