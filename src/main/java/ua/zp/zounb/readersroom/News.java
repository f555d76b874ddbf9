/*
 * Shows the news stored in the local database and refreshes it from the site's API in the
 * background. The refresh button or menu item builds a request URL and starts GetNewsTask. The
 * task downloads the XML, parses each node into a NewsAnounce, saves up to two linked images per
 * node into the app's images folder, and writes the rows and image paths through the shared
 * DBClient. When it finishes it calls taskComplete through IAsyncNotifier, which requeries the
 * adapter's cursor and shows the list. A running task is handed across configuration changes, so
 * its progress dialog is recreated on the new activity.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class News extends Activity implements View.OnClickListener, IAsyncNotifier {
	/**
	 * Table name passed to every DBClient call here; it must match the "news" literal that
	 * NewsAdapter sends to NewsDetails.
	 */
	private static String NEWS_TABLE = "news";
	/**
	 * Filled by parseXml on the background thread and read by loadDataToList; the click and menu
	 * handlers clear it before starting a new task.
	 */
	public ArrayList<NewsAnounce> newsArray = new ArrayList<NewsAnounce>();
	/**
	 * Holds one list of local image paths per node_body parsed; loadDataToList reads entry i for
	 * newsArray item i, so both lists must grow in step.
	 */
	ArrayList<ArrayList<String>> allImages;
	NewsAdapter myAdapter;
	/**
	 * All rows of the news table, loaded once in onCreate and wrapped by the adapter; later
	 * changes requery this cursor instead of loading a new one.
	 */
	public Cursor newsCursor;
	/**
	 * Column names bound to row views in setCursorAdapter; they must exist in newsCursor.
	 */
	final String ATTRIBUTE_NAME_TEXT = "title";
	final String ATTRIBUTE_NAME_DATE = "date_of";
	// Adapter
	public SimpleCursorAdapter scAdapter;
	// Button operation with news
	private ImageView getNewsBtn;
	// List for render all news
	private ListView newsContainer;
	// All news layout
	private LinearLayout newsListContainer;
	// Layot holding REFRESH button
	private LinearLayout refreshContianer;
	// SQL hepler
	private DBClient sqlClient;
	// Links to news site and site API
	private final String SITENAME = "http://www.library.example";
	private String linkWithParams;
	// Background task loading the news
	private GetNewsTask gnt;
	/**
	 * Directory holding downloaded images; truncating the news deletes every file in it.
	 */
	private File imagesFolder;
	/**
	 * Absolute folder path; downloadImages saves files here and returns path + "/" + name, so the
	 * image paths written to the database are absolute.
	 */
	private String path;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);

		allImages = new ArrayList<ArrayList<String>>();

		getNewsBtn = (ImageView) findViewById(R.id.get_news);
		getNewsBtn.setOnClickListener(this);

		newsContainer = (ListView) findViewById(R.id.listOfNews);
		refreshContianer = (LinearLayout) findViewById(R.id.refresh_btn_container);
		newsListContainer = (LinearLayout) findViewById(R.id.news_list_contanier);

		registerForContextMenu(newsContainer);

		sqlClient = new DBClient(this);
		sqlClient.open();

		newsCursor = sqlClient.getAllNewsOrAnounces(NEWS_TABLE);

		// getFilesDir returns an existing directory, so mkdir only has to create the last level.
		path = this.getApplicationContext().getFilesDir() + "/imagesFolder";
		imagesFolder = new File(path);
		if (!imagesFolder.exists()) {
			imagesFolder.mkdir();
		}

		// A task retained by onRetainNonConfigurationInstance before a rotation comes back here,
		// or null on a fresh start.
		gnt = (GetNewsTask) getLastNonConfigurationInstance();

		// A still running task is pointed at this new activity and gets a new dialog; visibility
		// is then left to taskComplete, otherwise it depends on whether the table has rows.
		if (gnt != null && gnt.getStatus() != AsyncTask.Status.FINISHED) {
			gnt.setNotifier(this);
			gnt.createDialog();
		} else {
			if (newsCursor.getCount() == 0) {
				setLayoutVisibility(false);
			} else {
				setLayoutVisibility(true);
			}
		}

		// Runs after every branch, so myAdapter exists before onStart and onResume read its
		// cursor.
		setCursorAdapter();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current task, possibly null or finished, to the next instance of this
		// activity.
		return gnt;
	}

	/**
	 * Runs on the UI thread from onPostExecute; the status is ignored and the list is shown even
	 * when the download failed and nothing was saved.
	 */
	public void taskComplete(boolean status) {
		myAdapter.getCursor().requery();
		setLayoutVisibility(true);
	}

	@Override
	protected void onResume() {
		// Prompts only when the list is empty and this instance has neither started nor received a
		// task.
		if (myAdapter.getCursor().getCount() == 0&&gnt == null) {
			Toast.makeText(this, "Нажмите \"Обновить\" для получения новостей",
					Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		if (myAdapter.getCursor().getCount() == 0&&gnt == null) {
			Toast.makeText(this, "Нажмите \"Обновить\" для получения новостей",
					Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}

	/**
	 * true shows the list and hides the refresh button and its container; false does the opposite
	 * and also shows the refresh prompt.
	 */
	private void setLayoutVisibility(boolean state) {
		if (state) {
			getNewsBtn.setVisibility(View.GONE);
			refreshContianer.setVisibility(View.GONE);
			newsContainer.setVisibility(View.VISIBLE);
			newsListContainer.setVisibility(View.VISIBLE);
		} else {
			getNewsBtn.setVisibility(View.VISIBLE);
			refreshContianer.setVisibility(View.VISIBLE);
			newsContainer.setVisibility(View.GONE);
			newsListContainer.setVisibility(View.GONE);
			Toast.makeText(this, "Нажмите \"Обновить\" для получения новостей",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * NewsAdapter.bindView fills each row itself without calling super, so the from/to mapping
	 * here is only handed to the base class.
	 */
	public void setCursorAdapter() {
		String[] from = new String[] { ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_DATE };
		myAdapter = new NewsAdapter(News.this, R.layout.news_item, newsCursor,
				from, new int[] { R.id.news_item_header, R.id.anounces_item_date });
		newsContainer.setAdapter(myAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Menu constructor
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.truncate_news_menu:
			// Truncates the table, deletes all saved image files, requeries to an empty list and
			// returns to the refresh screen.
			sqlClient.truncateTables(NEWS_TABLE);
			String[] children = imagesFolder.list();
			for (int i = 0; i < children.length; i++) {
				new File(imagesFolder, children[i]).delete();
			}
			myAdapter.getCursor().requery();
			setLayoutVisibility(false);
			break;
		case R.id.refresh_news_menu:
			// Refresh news
			newsArray.clear();
			// A new task is built for each refresh because an AsyncTask instance can run only
			// once.
			gnt = new GetNewsTask(this);
			linkWithParams = SITENAME + "/api/client?news=true";
			// A non-zero vid from the database is sent along; for vid 42 the URL ends in
			// "?news=true&vid=42", and for 0 the parameter is left out.
			int vid = sqlClient.getNewsOrAnounceVid(NEWS_TABLE);
			if (vid != 0) {
				linkWithParams += "&vid=" + String.valueOf(vid);
			}
			gnt.execute(linkWithParams);
			Log.d("myLogs", linkWithParams);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_news_item_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.del_news_item:
			// The row view's tag was set to its vid by NewsAdapter.bindView; that vid keys both
			// the news row and its images.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			View caller = acmi.targetView;
			int id = (Integer) caller.getTag();
			sqlClient.deleteNewsOrAnons(id, NEWS_TABLE);
			myAdapter.getCursor().requery();
			// Image paths are looked up by vid after the news row is deleted, and each file is
			// then removed.
			Cursor c = sqlClient.getImages(id);
			if (c.moveToFirst()) {
				int index = c.getColumnIndex("image_path");
				do {
					String path = c.getString(index);
					File f = new File(path);
					f.delete();
				} while (c.moveToNext());
			}
			c.close();
			// Deleting the last row switches back to the refresh screen.
			if (myAdapter.getCursor().getCount()==0) {
				setLayoutVisibility(false);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	// Click buttons
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_news:
			// Get all news
			newsArray.clear();
			// Same request building as the refresh menu item.
			gnt = new GetNewsTask(this);
			linkWithParams = SITENAME + "/api/client?news=true";
			int vid = sqlClient.getNewsOrAnounceVid(NEWS_TABLE);
			if (vid != 0) {
				linkWithParams += "&vid=" + String.valueOf(vid);
			}
			gnt.execute(linkWithParams);
			break;
		}
	}

	/**
	 * Inner class, so it reads and writes the activity's newsArray, allImages, sqlClient and path
	 * directly; download, parsing, image saving and database writes all run on the background
	 * thread, and only the dialog and the notifier call run on the UI thread.
	 */
	class GetNewsTask extends AsyncTask<String, Void, Void> {
		public ProgressDialog dialog;
		/**
		 * Replaced through setNotifier after a rotation, so completion reaches the live activity.
		 */
		private IAsyncNotifier notifier;
		private String url = "";
		private String response = "";

		public GetNewsTask(IAsyncNotifier n) {
			notifier = n;
		}

		public void setNotifier(IAsyncNotifier n) {
			notifier = n;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDialog();
		}

		/**
		 * Builds a non-cancelable dialog bound to the current News instance; called from
		 * onPreExecute and again from onCreate after a rotation.
		 */
		public void createDialog() {
			dialog = new ProgressDialog((News) notifier);
			dialog.setMessage("Загрузка новостей");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Any exception from the request, parsing or saving is swallowed here, so
			// onPostExecute still runs and taskComplete is still called; a parse failure skips
			// loadDataToList, so nothing is saved.
			url = arg0[0];
			HttpGet link = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse resp;
			try {
				resp = client.execute(link);
				response = EntityUtils.toString(resp.getEntity(), "UTF-8");
				if (!isCancelled()) {
					parseXml();
					loadDataToList();
				}
			} catch (Exception e) {
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			notifier.taskComplete(true);
		}

		// Parse list of news from appeared XML document
		private void parseXml() throws XmlPullParserException, IOException {
			// A "node" start tag opens a new NewsAnounce, child tags fill it only once a node
			// exists, and the node end tag appends it; for example
			// <node><node_vid>5</node_vid></node> yields one item with vid 5.
			XmlPullParser xpp = prepareXpp();
			NewsAnounce nn = null;
			ArrayList<String> imagesURL = new ArrayList<String>();
			// Only allImages is cleared here; newsArray is cleared by the caller before the task
			// starts.
			allImages.clear();
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT
					&& !isCancelled()) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if (tagName.equals("node")) {
						nn = new NewsAnounce();
					} else if (nn != null) {
						if (tagName.equals("node_vid")) {
							// A non-numeric value throws NumberFormatException, which ends the
							// whole parse.
							nn.vid = Integer.parseInt(xpp.nextText());
						} else if (tagName.equals("node_nid")) {
							nn.nid = Integer.parseInt(xpp.nextText());
						} else if (tagName.equals("node_title")) {
							nn.header = xpp.nextText();
						} else if (tagName.equals("node_body")) {
							// Collect linked images and download at most two of them
							String body = xpp.nextText();
							// One URL list is reused for every node, so it is cleared first.
							imagesURL.clear();
							ArrayList<String> imagesLocal = new ArrayList<String>();
							Document doc = Jsoup.parse(body);
							Elements links = doc.select("a[href]");
							int size = links.size();
							for (Element element : links) {
								// Each href is prefixed with SITENAME, so links are treated as
								// site-relative paths such as "/files/a.jpg".
								imagesURL.add(SITENAME + element.attr("href"));
							}
							if (size != 0) {
								for (int i = 0; i < size; i++) {
									imagesLocal.add(downloadImages(imagesURL
											.get(i)));
									// Stops after index 1, so for five links only the first two
									// are downloaded.
									if (i==1) {
										break;
									}
								}
							}
							// One entry is added per node_body, even when it is empty.
							allImages.add(imagesLocal);
							// Remove tags
							String pattern = "<.*?>";
							// The non-greedy pattern replaces each tag with a space, so
							// "<p>Hi</p>" becomes " Hi ".
							body = body.replaceAll(pattern, " ");
							// Replace similar
							pattern = "&laquo;";
							// Entities are replaced only after tags are removed; none of these
							// patterns contain regex metacharacters, so they match literally.
							body = body.replaceAll(pattern, "\"");
							pattern = "&quot;";
							body = body.replaceAll(pattern, "\"");
							pattern = "&rsquo;";
							body = body.replaceAll(pattern, "'");
							pattern = "&raquo;";
							body = body.replaceAll(pattern, "\"");
							pattern = "&nbsp;";
							body = body.replaceAll(pattern, "");
							pattern = "&#39;";
							body = body.replaceAll(pattern, "'");
							pattern = "&ndash;";
							body = body.replaceAll(pattern, ":");

							nn.body = body;
						} else if (tagName.equals("node_html")) {
							nn.html = xpp.nextText();
						} else if (tagName.equals("node_time")) {
							// node_time is taken as seconds and multiplied by 1000 for Date
							// milliseconds; 1000 becomes 1,000,000 ms.
							nn.date = new Date(Long.parseLong(xpp.nextText())
									* 1000);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if (xpp.getName().equals("node") && nn != null) {
						newsArray.add(nn);
					}
					break;
				}
				xpp.next();
			}
		}

		/**
		 * Returns the absolute local path on success, null if the task was cancelled, and "" if
		 * any step throws. The file name is the last URL segment, so two URLs ending in the same
		 * name overwrite one file.
		 */
		private String downloadImages(String imageURL) {
			String savedPath = "";
			try {
				if (!isCancelled()) {
					URL url = new URL(imageURL);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// decodeStream returns null for data it cannot decode, and compress then
					// throws, which leaves the result as "".
					Bitmap myBitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
					String[] splitted = imageURL.split("/");
					String imageName = splitted[splitted.length - 1];
					File savedImage = new File(path, imageName);
					FileOutputStream outStream = new FileOutputStream(
							savedImage);
					// Every image is re-encoded as PNG whatever its source format; the quality
					// value is ignored for PNG.
					myBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
					savedPath = path + "/" + imageName;
				} else {
					savedPath = null;
				}
			} catch (Exception e) {
			}
			return savedPath;
		}

		// Prepare parser for iterate over xml file
		XmlPullParser prepareXpp() throws XmlPullParserException {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Tag names are read with getName, which under namespace awareness is the local name
			// without a prefix.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(response));
			return xpp;
		}

		// Save all news and their image paths to the database
		private void loadDataToList() {
			// Inserts each parsed item, then its image paths keyed by vid; allImages.get(i)
			// assumes every item had exactly one node_body.
			int sz = newsArray.size();
			for (int i = 0; i < sz; i++) {
				NewsAnounce nn = newsArray.get(i);
				sqlClient.addNewsOrAnounces(nn.vid, nn.nid, nn.header, nn.body,
						nn.html, nn.date, NEWS_TABLE);
				List<String> imagesPaths = allImages.get(i);
				int imgListSize = imagesPaths.size();
				if (imgListSize != 0) {
					for (int j = 0; j < imgListSize; j++) {
						// Paths from failed downloads ("" or null) are stored as well;
						// NewsAdapter.getBitmap skips an empty first path.
						sqlClient.addImage(
								imagesPaths.get(j), nn.vid);
					}
				}
			}
		}
	}
}
