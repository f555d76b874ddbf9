/*
 * One document type of the catalogue search: the name shown in the spinner and its icon.
 */
package ua.zp.zounb.readersroom;

public class Doctype {
	private String name;
	private int icon;

	public Doctype(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}
}
