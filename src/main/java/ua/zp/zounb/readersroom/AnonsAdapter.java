/*
 * Shows each row of an announcements cursor as a list item with its title and date, and opens
 * NewsDetails when the item's forward arrow is tapped. newView inflates the layout passed to the
 * constructor without attaching it to the parent. bindView stores the row's vid as the tag of both
 * the item view and the arrow. onClick reads the vid back from the arrow's tag and passes it, with
 * the table name, to the details screen.
 */
package ua.zp.zounb.readersroom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class AnonsAdapter extends SimpleCursorAdapter implements View.OnClickListener {
	
	private static final String DATE_COLUMN = "date_of";
	private static final String TITLE_COLUMN = "title";
	private static final String VID_COLUMN = "vid";
	
	private Context ctx;
	
	private int itemLayout;
	
	private DBClient sqlClient;

	public AnonsAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		ctx = context;
		itemLayout = layout;
		
		sqlClient = new DBClient(context);
		sqlClient.open();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(itemLayout, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndex(VID_COLUMN));
		// The activity's context-menu delete reads this tag from the row view, so it must hold the
		// vid.
		view.setTag(id);
		String title = cursor.getString(cursor.getColumnIndex(TITLE_COLUMN));
		String dateOf = cursor.getString(cursor.getColumnIndex(DATE_COLUMN));
		
		TextView titleText = (TextView) view.findViewById(R.id.anounces_item_header);
		TextView dateText = (TextView) view.findViewById(R.id.anounces_item_date);
		
		titleText.setText(title);
		dateText.setText(dateOf);
		
		ImageView fBtn = (ImageView) view.findViewById(R.id.anonsForwardBtn);
		fBtn.setTag(id);
		// One listener, the adapter itself, serves every row; the row is known only through the
		// tag set just above.
		fBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.anonsForwardBtn){
			// The tag was boxed from an int in bindView, so this cast unboxes the vid.
			int id = (Integer)v.getTag();
			Intent intent = new Intent(ctx, NewsDetails.class);
			intent.putExtra("vid", id);
			intent.putExtra("t_name", "anounces");
			ctx.startActivity(intent);
		}
		
	}

}
