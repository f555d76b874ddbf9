/*
 * Holds one parsed news node until it is written to the database.
 */
package ua.zp.zounb.readersroom;

import java.util.Date;

public class NewsAnounce {
	public int nid;
	public int vid;
	public String header;
	public String body;
	public String html;
	public Date date;
}
