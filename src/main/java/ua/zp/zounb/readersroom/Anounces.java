/*
 * Lists announcements stored in a local database table and refreshes them from a web service.
 * onCreate opens DBClient and queries the table. It then either reattaches a download task kept
 * across a configuration change or picks between the empty-state refresh button and the list. A
 * refresh, from the button or the menu, runs GetNewsTask: it downloads XML in the background,
 * parses each node into anouncesArray, writes the nodes to the table, requeries the shared cursor
 * and calls taskComplete to show the list. Context-menu deletes and the truncate menu remove rows
 * and return to the empty state once none remain.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Anounces extends Activity implements View.OnClickListener, IAsyncNotifier {

	/**
	 * Filled by parseXml and written to the database by loadDataToList; the refresh button's and
	 * the refresh menu item's handlers clear it before a new download.
	 */
	public ArrayList<NewsAnounce> anouncesArray = new ArrayList<NewsAnounce>();
	
	private AnonsAdapter myAdapter;
	
	public Cursor anouncesCursor;
	
	private ListView anouncesContainer;
	
	private static String ANOUNCES_TABLE = "anounces";
	
	final String ATTRIBUTE_NAME_TEXT = "title";
	final String ATTRIBUTE_NAME_DATE = "date_of";
	
	public SimpleCursorAdapter scAdapter;
	
	private ImageView getAnonsBtn;
	
	private DBClient sqlClient;
	
	private LinearLayout btnContainer;
	private LinearLayout listContainer;
	
	/**
	 * The task that is running or ran last. onRetainNonConfigurationInstance returns it, so a
	 * recreated activity can pick it up instead of starting another.
	 */
	private GetNewsTask gnt;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anounce);
        
        anouncesContainer = (ListView) findViewById(R.id.listOfAnounces);
        
        getAnonsBtn = (ImageView) findViewById(R.id.get_anons_btn);
        
        btnContainer = (LinearLayout) findViewById(R.id.refresh_anons_container);
        listContainer = (LinearLayout) findViewById(R.id.anons_list_container);
        getAnonsBtn.setOnClickListener(this);
        
        sqlClient = new DBClient(this);
        sqlClient.open();
        
        anouncesCursor = sqlClient.getAllNewsOrAnounces(ANOUNCES_TABLE);
        
        registerForContextMenu(anouncesContainer);
        
        // A retained task that has not finished is told to notify this activity, and its progress
        // dialog is shown again. Visibility is left alone here because taskComplete sets it when
        // the task ends.
        gnt = (GetNewsTask) getLastNonConfigurationInstance();
        if (gnt != null && gnt.getStatus() != AsyncTask.Status.FINISHED) {
        	gnt.setNotifier(Anounces.this);
        	gnt.createDialog();
        } else {
        	if (anouncesCursor.getCount() == 0){
        		setLayoutVisibility(false);
        	} else {
        		setLayoutVisibility(true);
        	}
        }
        
        // onStart and onResume read myAdapter, so it must be created here in onCreate.
        setCursorAdapter();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance(){
    	return gnt;
    }

	@Override
	public void taskComplete(boolean status) {
		// Requery refreshes the cursor the adapter holds so the stored rows appear; the status
		// argument is not read.
		myAdapter.getCursor().requery();
		setLayoutVisibility(true);
		
	}
	
	/**
	 * true hides the refresh-button container and shows the list; false does the reverse and also
	 * shows a prompt toast.
	 */
	private void setLayoutVisibility(boolean state) {
		if (state) {
			btnContainer.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		} else {
			btnContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
			Toast.makeText(this, "Нажмите \"Обновить\" для получения анонсов", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume() {
		
		// The prompt shows only when the table is empty and this instance has no task, either
		// created or retained.
		if (myAdapter.getCursor().getCount() == 0 && gnt == null) {
        	Toast.makeText(this, "Нажмите \"Обновить\" для получения анонсов", Toast.LENGTH_LONG).show();
        }
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		
		if (myAdapter.getCursor().getCount() == 0 && gnt == null) {
        	Toast.makeText(this, "Нажмите \"Обновить\" для получения анонсов", Toast.LENGTH_LONG).show();
        }
		
		super.onStart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.anons_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
			case R.id.refresh_anons:
				anouncesArray.clear();
				gnt = new GetNewsTask(Anounces.this);
				String link = "http://library.example/api/client?anounce=true";
				// A nonzero vid from the database is added as a query parameter, e.g. 57 appends
				// &vid=57; 0 adds nothing.
				int vid = sqlClient.getNewsOrAnounceVid(ANOUNCES_TABLE);
				if (vid != 0) {
					link += "&vid=" + String.valueOf(vid);
				}
				// An AsyncTask can execute only once, so each refresh builds a new task and
				// replaces gnt.
				gnt.execute(link);
				break;
			case R.id.truncate_anons:
				sqlClient.truncateTables(ANOUNCES_TABLE);
				// Requery makes the adapter see the emptied table before the layout switches to
				// the empty state.
				myAdapter.getCursor().requery();
				setLayoutVisibility(false);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.delete_anons_item, menu);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
			case R.id.delete_anons_item:
				AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				View itemToDel = acmi.targetView;
				// AnonsAdapter.bindView set this tag to the row's vid, so the row is deleted by
				// vid.
				int id = (Integer) itemToDel.getTag();
				sqlClient.deleteNewsOrAnons(id, ANOUNCES_TABLE);
				
				myAdapter.getCursor().requery();
				
				// Removing the last row switches the screen back to the refresh button.
				if(myAdapter.getCursor().getCount() == 0) {
					setLayoutVisibility(false);
				}
				
				break;
		}
		
		return super.onContextItemSelected(item);
	}

	public void setCursorAdapter(){
		String[] from = {"title", "date_of"};
		// AnonsAdapter overrides bindView without calling super, so these from/to pairs are not
		// what fills the views; the cursor must still contain the title and date_of columns.
		myAdapter = new AnonsAdapter(this, R.layout.anons_item, anouncesCursor, from, new int[] {R.id.anounces_item_header, R.id.anounces_item_date});
		anouncesContainer.setAdapter(myAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A rotation hands the task to the next instance, so only a finishing screen cancels it.
		if (gnt != null && isFinishing()) {
			gnt.cancel(true);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.get_anons_btn:
				anouncesArray.clear();
		    	gnt = new GetNewsTask(Anounces.this);
		    	String link = "http://library.example/api/client?anounce=true";
				int vid = sqlClient.getNewsOrAnounceVid(ANOUNCES_TABLE);
				if (vid != 0) {
					link += "&vid=" + String.valueOf(vid);
				}
				gnt.execute(link);
				break;
		}
	}
	
	/**
	 * An inner class that reads the activity's anouncesArray, sqlClient and myAdapter directly.
	 * Steps run in order: onPreExecute shows the dialog, doInBackground stores the response text,
	 * and onPostExecute parses and saves it on the UI thread.
	 */
	class GetNewsTask extends AsyncTask<String, Void, Void>{
		
		private String url = "";		
		
		private String response = "";
		
		private ProgressDialog dialog;
		
		private IAsyncNotifier notifier;
		
		GetNewsTask(IAsyncNotifier notifier){
			super();
			
			this.notifier = notifier;
		}
		
		public void setNotifier(IAsyncNotifier notifier) {
			this.notifier = notifier;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			createDialog();
		}
		
		public void createDialog() {
			// The notifier is the live activity, which after a rotation is not the one that
			// started the task.
			dialog = new ProgressDialog((Anounces) notifier);
	    	dialog.setMessage("Загрузка анонсов");
	    	dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(false);
	    	dialog.show();
		}

		/**
		 * Network errors are only printed. response keeps its earlier value, which is empty unless
		 * set before, and onPostExecute still runs.
		 */
		@Override
		protected Void doInBackground(String... params) {
			url = params[0];
			HttpGet link = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse resp;
			try {
				resp = client.execute(link);
				response = EntityUtils.toString(resp.getEntity(), "UTF-8");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * The dialog is dismissed on both paths, but the notifier is called only when parsing and
		 * saving succeed.
		 */
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			
			try {
				parseXml();
				loadDataToList();
				dialog.dismiss();
				notifier.taskComplete(true);
			} catch (Exception e) {
				// the dialog is not cancelable, so it must not stay open on failure
				dialog.dismiss();
			}
			
		}
		
		/**
		 * Walks parser events until END_DOCUMENT. A node start tag creates a NewsAnounce, child
		 * tags fill its fields only once a node has been seen, and a node end tag appends it to
		 * anouncesArray. nextText leaves the parser on the child's end tag, so the xpp.next() at
		 * the bottom moves past it.
		 */
		private void parseXml() throws XmlPullParserException, IOException{
			XmlPullParser xpp = prepareXpp();
			
			NewsAnounce nn = null;
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT){
				switch (xpp.getEventType()){
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();
						if (tagName.equals("node")){
							nn = new NewsAnounce();
						} else if (nn != null){
							if (tagName.equals("node_vid")){
								// Non-numeric text throws NumberFormatException, which
								// onPostExecute's catch handles.
								nn.vid = Integer.parseInt(xpp.nextText());
							} else if (tagName.equals("node_nid")){
								nn.nid = Integer.parseInt(xpp.nextText());
							} else if (tagName.equals("node_title")){
								nn.header = xpp.nextText();
							} else if (tagName.equals("node_body")){
								String bodyHtml = xpp.nextText();
								
								// The reluctant pattern replaces each tag with a space, e.g.
								// "<p>Hi</p>" becomes " Hi ". The listed entities are then
								// replaced one by one.
								String pattern = "<.*?>";
								String body = bodyHtml.replaceAll(pattern, " ");
								pattern = "&laquo;";
								body = body.replaceAll(pattern, "\"");
								pattern = "&raquo;";
								body = body.replaceAll(pattern, "\"");
								pattern = "&nbsp;";
								body = body.replaceAll(pattern, "");
								pattern = "&#39;";
								body = body.replaceAll(pattern, "'");
								pattern = "&ndash;";
								body = body.replaceAll(pattern, ":");
								pattern = "&quot;";
								body = body.replaceAll(pattern, "\"");
								
								nn.body = body;
								
							} else if (tagName.equals("node_html")){
								nn.html = xpp.nextText();
							} else if (tagName.equals("node_time")){
								// The value is in seconds and Date needs milliseconds, e.g. "1500"
								// gives Date(1500000).
								nn.date = new Date(Long.parseLong(xpp.nextText())*1000);
							}
						} 
						break;
					case XmlPullParser.END_TAG:
						if (xpp.getName().equals("node")){
							if (nn != null) {
								anouncesArray.add(nn);
							}
						}
						break;
				}
				xpp.next();
			}
		}
		
		XmlPullParser prepareXpp() throws XmlPullParserException{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(response ));
			
			return xpp;
		}
		
		private void loadDataToList(){
			int sz = anouncesArray.size();
			for (int i = 0; i < sz; i++){
				NewsAnounce nn = anouncesArray.get(i);
				// Each parsed announcement is inserted into the announcements table; the requery
				// below lets the list show the new rows.
				sqlClient.addNewsOrAnounces(nn.vid, nn.nid, nn.header, nn.body, nn.html, nn.date, ANOUNCES_TABLE);
			}
			
			myAdapter.getCursor().requery();
		}
		
	}
}
