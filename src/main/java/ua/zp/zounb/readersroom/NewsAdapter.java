/*
 * Binds news rows from the cursor to list items and loads a thumbnail for each row off the UI
 * thread. bindView tags the row and its forward button with the row's vid, then starts an
 * ImageScaler. The ImageScaler looks up the stored image paths for that vid through the adapter's
 * own DBClient, decodes one downsampled, and scales it to the size of the rss drawable, falling
 * back to that drawable. Clicking the forward button opens NewsDetails for the tagged vid.
 */
package ua.zp.zounb.readersroom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class NewsAdapter extends SimpleCursorAdapter implements View.OnClickListener {
	private static final String DATE_COLUMN = "date_of";
	private static final String TITLE_COLUMN = "title";
	private static final String VID_COLUMN = "vid";
	private int itemLayout;
	private DBClient sqlClient;
	private Context ctx;
	/**
	 * Shared by all ImageScaler tasks; only inSampleSize is ever set, always to 8.
	 */
	final BitmapFactory.Options options = new BitmapFactory.Options();
	private ImageView img;
	private Bitmap origin;
	/**
	 * Thumbnail target size, taken from the rss drawable in the constructor.
	 */
	private int width;
	private int height;
	private ArrayList<ImageScaler> scalerList;
	
	public NewsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.itemLayout = layout;

		sqlClient = new DBClient(context);
		sqlClient.open();

		scalerList = new ArrayList<ImageScaler>();
		
		ctx = context;
		origin = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.rss);
		width = origin.getWidth();
		height = origin.getHeight();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(itemLayout, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The vid becomes the row tag that News.onContextItemSelected reads back to delete the
		// item.
		int id = cursor.getInt(cursor.getColumnIndex(VID_COLUMN));
		view.setTag(id);
		String title = cursor.getString(cursor.getColumnIndex(TITLE_COLUMN));
		String dateOf = cursor.getString(cursor.getColumnIndex(DATE_COLUMN));
		ViewHolder v = new ViewHolder();
		v.title = (TextView) view.findViewById(R.id.news_item_header);
		v.dateOf = (TextView) view.findViewById(R.id.news_item_date);
		v.newsImage = (ImageView) view.findViewById(R.id.news_img);
		v.newsId = id;
		// A recycled row's image view takes the vid of its latest bind; an earlier scaler checks it.
		v.newsImage.setTag(id);
		v.title.setText(title);
		v.dateOf.setText(dateOf);
		ImageScaler myScaler = new ImageScaler();
		myScaler.execute(v);
		ImageView fBtn = (ImageView) view.findViewById(R.id.newsForwardBtn);
		fBtn.setTag(id);
		fBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.newsForwardBtn) {
			int id = (Integer) v.getTag();
			Intent intent = new Intent(ctx, NewsDetails.class);
			intent.putExtra("vid", id);
			// Table name handed to NewsDetails, which passes it to DBClient.getDetails.
			intent.putExtra("t_name", "news");
			ctx.startActivity(intent);
		}
	}

	static class ViewHolder {
		TextView title;
		TextView dateOf;
		ImageView newsImage;
		int newsId;
	}

	private class ImageScaler extends
			AsyncTask<ViewHolder, Void, Bitmap> {
		private ViewHolder v;
		private Bitmap origin;
		private Bitmap myBitmap;

		@Override
		protected Bitmap doInBackground(ViewHolder... args) {
			v = args[0];
			return getBitmap(v.newsId);
		}

		@Override
		protected void onPostExecute(Bitmap resizedBitmap) {
			if (v.newsImage.getTag().equals(v.newsId))
				v.newsImage.setImageBitmap(resizedBitmap);
		}

		/**
		 * Uses the first stored path, or the second when the first is empty, as when the first
		 * download failed and the second succeeded. inSampleSize 8 decodes at one eighth of each
		 * dimension before scaling to width by height; any exception, such as a null path or an
		 * undecodable file, falls back to the rss drawable.
		 */
		private Bitmap getBitmap(int id) {
			Bitmap bitmap = null;
			Cursor imagesCur = sqlClient.getImages(id);
			int columnIndex = imagesCur.getColumnIndex("image_path");
			if (imagesCur.getCount() != 0) {
				try {
					imagesCur.moveToFirst();
					String imgPath = imagesCur.getString(columnIndex);
					if (imgPath.length() == 0) {
						imagesCur.moveToNext();
						imgPath = imagesCur.getString(columnIndex);
					}
					File myImage = new File(imgPath);
					options.inSampleSize = 8;
					myBitmap = BitmapFactory.decodeFile(
							myImage.getAbsolutePath(), options);
					bitmap = Bitmap.createScaledBitmap(myBitmap, width, height,
							false);
				} catch (Exception e) {
					bitmap = BitmapFactory.decodeResource(ctx.getResources(),
							R.drawable.rss);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(ctx.getResources(),
						R.drawable.rss);
			}
			imagesCur.close();
			return bitmap;
		}

	}

}
