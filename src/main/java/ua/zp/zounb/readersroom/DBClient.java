/*
 * Wraps one SQLite database with five tables: news and announcements with the same columns, book
 * orders, images linked to news, and an order message journal. A caller must call open before any
 * query, because every method uses baseMain; open also creates the schema on first use, and close
 * releases it. News and announcements are chosen by a table name from the caller and are addressed
 * by vid, whose current maximum getNewsOrAnounceVid reports. The statements write table names in
 * lower case while the schema uses upper case, which SQLite accepts because table names are
 * case-insensitive.
 */
package ua.zp.zounb.readersroom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

class DBClient {

    private final static String DATABASE_NAME = "readers_room";
    private final static int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE_NEWS = "CREATE TABLE NEWS (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " vid INTEGER, nid INTEGER, title TEXT, body TEXT, html TEXT, date_of TEXT)";
    private static final String CREATE_TABLE_ANOUNCES = "CREATE TABLE ANOUNCES (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " vid INTEGER, nid INTEGER, title TEXT, body TEXT, html TEXT, date_of TEXT)";
    private static final String CREATE_TABLE_ORDERS = "CREATE TABLE ORDERS (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "format_num TEXT, cipher TEXT, author_mark TEXT, name TEXT, author TEXT, publ_place TEXT, " +
            "publisher TEXT,  year TEXT, pages TEXT, doctype TEXT)";
    private static final String CREATE_TABLE_IMAGES = "CREATE TABLE IMAGES (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "image_path text, news_id INTEGER)";
    private static final String CREATE_TABLE_ORDERS_JOURNAL = "CREATE TABLE ORDERS_JOURNAL (_id INTEGER PRIMARY KEY " +
            "AUTOINCREMENT, order_num INTEGER, message TEXT)";

    private SQLiteDatabase baseMain;
    private DBHelper dbHelper;
    private Context mCtx;

    public DBClient(Context ctx) {
        mCtx = ctx;
    }


    /**
     * Each call creates a new helper; getWritableDatabase runs DBHelper.onCreate only when the
     * database does not exist yet.
     */
    public void open() {
        dbHelper = new DBHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
        baseMain = dbHelper.getWritableDatabase();
    }


    public void close() {
        // Closing the helper closes the database it opened; a close before open does nothing
        // because dbHelper is still null.
        if (dbHelper != null) dbHelper.close();
    }


    public Cursor getAllNewsOrAnounces(String table) {
        // The table name is concatenated into the SQL, so it must be "news" or "anounces" in any
        // case. id is aliased to _id because CursorAdapter requires a column with that name, and
        // rows come highest vid first.
        return baseMain.rawQuery("SELECT id as _id, vid, nid,title, body, html, date_of FROM " + table + " ORDER BY vid DESC", null);
    }

    public long addNewsOrAnounces(int vid, int nid, String header, String body, String html, Date date, String table) {
        ContentValues cv = new ContentValues();
        cv.put("vid", vid);
        cv.put("nid", nid);
        cv.put("title", header);
        cv.put("body", body);
        cv.put("html", html);
        // toLocaleString formats with the device locale, so date_of is display text that cannot be
        // sorted; ordering relies on vid.
        cv.put("date_of", date.toLocaleString());
        // insert returns the new row id, or -1 when the insert fails.
        return baseMain.insert(table, null, cv);
    }

    public long addOrder(Book b) {
        // Only a Book whose getId() is -1 is inserted. Any other id returns -1 without touching
        // the table, the same value insert uses for failure.
        if (b.getId() != -1) return -1;
        ContentValues cv = new ContentValues();
        cv.put("format_num", b.formatNum);
        cv.put("cipher", b.cipher);
        cv.put("author_mark", b.authorMark);
        cv.put("name", b.name);
        cv.put("author", b.author);
        cv.put("publ_place", b.publPlace);
        cv.put("publisher", b.publisher);
        cv.put("year", b.year);
        cv.put("pages", b.pages);
        cv.put("doctype", b.doctype);
        // insertOrThrow raises SQLException on failure instead of returning -1.
        return baseMain.insertOrThrow("orders", null, cv);

    }


    public void deleteOrder(int id) {
        // The id is bound as a parameter, so at most the one row with that primary key is removed.
        baseMain.delete("orders", "id = ?", new String[]{String.valueOf(id)});
    }

    public void truncateOrders() {
        // A null where clause removes every row; AUTOINCREMENT keeps new ids from reusing deleted
        // ones.
        baseMain.delete("orders", null, null);
    }


    public int getNewsOrAnounceVid(String table) {
        int vid = 0;
        String func = "MAX(vid) as vid";
        // An aggregate query always yields one row, so moveToFirst succeeds even on an empty
        // table, where MAX(vid) is NULL. The 0 default covers only a cursor with no rows.
        Cursor c = baseMain.query(table, new String[]{func}, null, null, null, null, null);
        if (c.moveToFirst()) vid = c.getInt(c.getColumnIndex("vid"));
        c.close();
        return vid;
    }

    public void truncateTables(String tName) {
        baseMain.delete(tName, null, null);
        // The comparison is case-sensitive: "news" also clears images, but "NEWS" deletes only
        // news rows. Announcements never touch images.
        if (tName.equals("news")) baseMain.delete("images", null, null);
    }


    public Cursor getImages(int newsId) {
        String query = "SELECT image_path FROM IMAGES WHERE news_id=?";
        Cursor c = baseMain.rawQuery(query, new String[]{String.valueOf(newsId)});
        return c;
    }


    public void deleteNewsOrAnons(int id, String table) {
        // Matches on vid, not on the id primary key, so every row with that vid is removed.
        baseMain.delete(table, "vid=" + id, null);
    }


    public long addImage(String path, int newsId) {
        ContentValues cv = new ContentValues();
        cv.put("image_path", path);
        cv.put("news_id", newsId);
        return baseMain.insert("images", null, cv);
    }


    public String[] getDetails(int vid, String table) {
        String query = "SELECT title, body, date_of FROM " + table + " WHERE vid=?";
        Cursor c = baseMain.rawQuery(query, new String[]{String.valueOf(vid)});
        String[] res = new String[3];
        // If no row has that vid, all three entries stay null.
        if (c.moveToFirst()) {
            res[0] = c.getString(c.getColumnIndex("title"));
            res[1] = c.getString(c.getColumnIndex("body"));
            res[2] = c.getString(c.getColumnIndex("date_of"));
        }
        c.close();
        return res;
    }


    public ArrayList<Book> getOrders() {
        Cursor c = baseMain.rawQuery("SELECT * FROM orders", null);
        ArrayList<Book> booksList = new ArrayList<Book>();

        if (c.moveToFirst()) {
            do {
                Book b = new Book(c.getString(c.getColumnIndex("format_num")), c.getString(c.getColumnIndex("cipher")),
                        c.getString(c.getColumnIndex("author_mark")), c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("author")), c.getString(c.getColumnIndex("publ_place")),
                        c.getString(c.getColumnIndex("publisher")), c.getString(c.getColumnIndex("year")),
                        c.getString(c.getColumnIndex("pages")), c.getString(c.getColumnIndex("doctype")));
                // The row id is set after construction so each Book carries it, and status true is
                // set on every Book read here.
                b.setId(c.getInt(c.getColumnIndex("id")));
                b.setStatus(true);
                booksList.add(b);
            } while (c.moveToNext());
        }
        c.close();
        return booksList;
    }

    public void addMsgToJournal(int orderNum, String message) {
        ContentValues cv = new ContentValues();
        cv.put("order_num", orderNum);
        cv.put("message", message);
        baseMain.insert("orders_journal", null, cv);
    }

    public Cursor getAllJournal() {
        return baseMain.rawQuery("SELECT * FROM ORDERS_JOURNAL", null);
    }

    public void truncateJournal() {
        baseMain.delete("orders_journal", null, null);
    }


    /**
     * True when at least one journal row has that order_num.
     */
    public boolean checkOrderNumber(int orderNum) {
        Cursor c = baseMain.rawQuery("SELECT _id FROM orders_journal WHERE order_num = ?",
                new String[]{String.valueOf(orderNum)});
        boolean found = c.getCount() != 0;
        c.close();
        return found;
    }


    /**
     * Creates all five tables in onCreate; onUpgrade leaves existing tables as they are.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_NEWS);
            db.execSQL(CREATE_TABLE_ANOUNCES);
            db.execSQL(CREATE_TABLE_ORDERS);
            db.execSQL(CREATE_TABLE_IMAGES);
            db.execSQL(CREATE_TABLE_ORDERS_JOURNAL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
