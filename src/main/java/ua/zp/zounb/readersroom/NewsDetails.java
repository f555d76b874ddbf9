/*
 * Shows one stored item. It reads vid and table name from the intent and fills header, text and
 * date from DBClient.getDetails. Each stored image path is decoded into one of two image views in
 * cursor order, and both views are hidden when none is bound.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class NewsDetails extends Activity {
	private ImageView[] imgViewArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);

		// Get parameters from intent
		Intent intent = getIntent();
		// vid is 0 when the extra is absent.
		int vid = intent.getIntExtra("vid", 0);
		String table = intent.getStringExtra("t_name");
		
		// Open sql client to get news details
		DBClient sqlClient = new DBClient(this);
		sqlClient.open();
		// The result is read by position: 0 header, 1 body text, 2 date.
		String[] result = sqlClient.getDetails(vid, table);

		// Set retrieved news details to fields
		TextView header = (TextView) findViewById(R.id.news_details_header);
		header.setText(result[0]);
		TextView text = (TextView) findViewById(R.id.news_details_text);
		text.setText(result[1]);
		TextView dateOf = (TextView) findViewById(R.id.news_details_date_of);
		dateOf.setText(result[2]);
		
		// Set images to layout
		imgViewArr = new ImageView[] { (ImageView) findViewById(R.id.news_img_1),
				(ImageView) findViewById(R.id.news_img_2) };
		Cursor imgAddress = sqlClient.getImages(vid);

		int index = 0;
		int cnt = 0;
		int i = 0;
		

		index = imgAddress.getColumnIndex("image_path");
		LinearLayout l = (LinearLayout) findViewById(R.id.news_images_container);
		// moveToFirst is false on an empty cursor, which sends control to the branch that hides
		// both views.
		if (imgAddress.moveToFirst()&&imgAddress.getCount()>0) {
			do {
				String imgPath = imgAddress.getString(index);
				File myImage = new File(imgPath);
				// A row with an empty path decodes to null and leaves its view blank.
				Bitmap myBitmap = BitmapFactory.decodeFile(myImage
						.getAbsolutePath());
				imgViewArr[cnt++].setImageBitmap(myBitmap);
			} while (imgAddress.moveToNext());
		} else {
			for (i = 0; i < imgViewArr.length; i++) {
				imgViewArr[i].setVisibility(View.GONE);
			}
		}
		// cnt counts the views that received a bitmap; none means both are hidden.
		if (cnt==0) {
			for (i = 0; i < imgViewArr.length; i++) {
				imgViewArr[i].setVisibility(View.GONE);
			}
		}
		// Closes the images cursor and this activity's own DBClient once all reads are done.
		imgAddress.close();
		sqlClient.close();
	}
}
