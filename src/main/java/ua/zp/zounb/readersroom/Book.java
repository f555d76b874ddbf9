/*
 * Holds one catalog record's ten text fields, taken in order by the constructor, plus an order row
 * id and a checked flag. The id stays -1 until BoxAdapter stores the book as an order, and Basket
 * sends only books whose id differs from -1.
 */
package ua.zp.zounb.readersroom;

import java.io.Serializable;

public class Book implements Serializable {
	
	private int id = -1;
	public String formatNum;
	public String cipher;
	public String authorMark;
	public String name;
	public String author;
	public String publPlace;
	public String publisher;
	public String year;
	public String pages;
	public String doctype;
	private boolean inOrder;
	
	Book(String f, String ci, String mi, String na, String au, String pp, 
			String pu, String y, String pag, String doc) {
		formatNum = f;
		cipher = ci;
		authorMark = mi;
		name = na;
		author = au;
		publPlace = pp;
		publisher = pu;
		year = y;
		pages = pag;
		doctype = doc;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setStatus(boolean status) {
		inOrder = status;
	}
	
	public boolean getStatus() {
		return inOrder;
	}
}
