/*
 * Shows library search results a page of 30 at a time and lets the user open a book's details or
 * return to the caller. Search criteria arrive as intent extras. The nested AsyncTask posts them
 * with the next page's bounds as a form, parses the XML reply into Book objects appended to
 * booksList, and moves startIndex, endIndex and totalCount on the activity directly. BoxAdapter is
 * rebuilt over the window after each load or page turn, and updateList first copies id and status
 * changes from it back into booksList. The task is handed across configuration changes, and the
 * list and window are saved in the instance-state bundle.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OrderBox extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, IAsyncNotifier {
		
	private ListView ordersList;
	private BoxAdapter adapter;
	private ImageButton forwardBtn;
	private ImageButton backwardBtn;
	private Button toBasket;
	/**
	 * Every book loaded so far, in the order the server sent them; it only grows, and the page
	 * window indexes into it.
	 */
	private ArrayList<Book> booksList = new ArrayList<Book>();
	
	private DBClient sqlClient;
	private int dType;
	private String author;
	private String bookName;
	private int bookPosition;
	private int year;
	private String keyWord;
	/**
	 * Total matches taken from the server's ammount element; forward paging stops once endIndex
	 * reaches it.
	 */
	private int totalCount;
	/**
	 * Page size, used both to shift the window and to size each load.
	 */
	private static int defaultIncrement = 30;
	
	/**
	 * Window bounds into booksList handed to BoxAdapter; endIndex 0 means nothing has been loaded
	 * yet, which makeRequest turns into an end_index of 30.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	
	 final int BOOK_DETAILS = 1;
	 Book b;
	 WebLoader myTask;
	 
	 /**
	  * Does nothing; the details dialog's OK button dismisses the dialog by default.
	  */
	 DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
	};	
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_box);
		   
        forwardBtn = (ImageButton)findViewById(R.id.forwardBtn);
        backwardBtn = (ImageButton)findViewById(R.id.backwardBtn);
        ordersList = (ListView)findViewById(R.id.ordersList);
        toBasket = (Button)findViewById(R.id.toBasketBtn);
        
        forwardBtn.setOnClickListener(this);
        backwardBtn.setOnClickListener(this);
        ordersList.setOnItemClickListener(this);
        toBasket.setOnClickListener(this);
        // A task that survived a configuration change comes back here; it is null on a fresh
        // start.
        myTask = (WebLoader)getLastNonConfigurationInstance();
        
		// Reattach the running task so its completion reaches this instance, and show a new
		// progress dialog bound to it. A retained task that has already finished takes neither
		// branch, leaving all state to the bundle below.
		if(myTask!=null && myTask.getStatus() == AsyncTask.Status.RUNNING ){
			myTask.setNotifier(this, this);
			myTask.showDialog();
		}
		else if (myTask==null){
			Intent intent = getIntent();
		    author = intent.getStringExtra("author");
		    bookName = intent.getStringExtra("book_name");
		    dType = intent.getIntExtra("doctype", 0);
		    // -1 when no year was given; it is still sent to the server as "-1".
		    year = intent.getIntExtra("year",-1);
		    keyWord = intent.getStringExtra("keyword");
		    
			try {	
				myTask = new WebLoader(this, this);      	
				myTask.execute();
			} catch (Exception e) {
			}
		}
		
		// On a first launch savedInstanceState is null, so the first call throws and the catch
		// keeps the intent values. After a rotation the bundle overwrites them, including the
		// books already loaded and the window.
		try{
			author = savedInstanceState.getString("author");
		    bookName = savedInstanceState.getString("book_name");
		    dType = savedInstanceState.getInt("doctype",0);
		    year = savedInstanceState.getInt("year",-1);
		    keyWord = savedInstanceState.getString("keyword");
		    booksList = (ArrayList<Book>)savedInstanceState.getSerializable("book_list");
		    startIndex = savedInstanceState.getInt("start_index");
		    endIndex = savedInstanceState.getInt("end_index");
		    totalCount = savedInstanceState.getInt("total_count");    
		    // Read before onRestoreInstanceState, whose super call rebuilds the details dialog.
		    bookPosition = savedInstanceState.getInt("book_position");
		}catch(Exception e){			
		}
		
		// Built even while a load is running, so the list shows the current booksList contents,
		// possibly empty, until taskComplete rebuilds it.
		setListAdapter();
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		author = savedInstanceState.getString("author");
	    bookName = savedInstanceState.getString("book_name");
	    dType = savedInstanceState.getInt("doctype",0);
	    year = savedInstanceState.getInt("year",-1);
	    keyWord = savedInstanceState.getString("keyword");
	    booksList = (ArrayList<Book>)savedInstanceState.getSerializable("book_list");
	    startIndex = savedInstanceState.getInt("start_index");
	    endIndex = savedInstanceState.getInt("end_index");
	    totalCount = savedInstanceState.getInt("total_count");		
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("author",author);
		outState.putString("book_name", bookName);
		outState.putInt("doctype", dType);
		outState.putInt("year",year);
		outState.putString("keyword", keyWord);
		outState.putSerializable("book_list", booksList);
		outState.putInt("start_index", startIndex);
		outState.putInt("end_index", endIndex);
		outState.putInt("total_count", totalCount);		
		outState.putInt("book_position", bookPosition);
	}
    
    @Override
	public Object onRetainNonConfigurationInstance() {
		// Lets the running WebLoader outlive the configuration change instead of a second request
		// being started.
		return myTask;
	}
    
    @Override
    public void taskComplete(boolean status){
    	setListAdapter();
    	if(booksList.size()==0)
			Toast.makeText(OrderBox.this, "По запросу ничего не найдено", Toast.LENGTH_SHORT).show();
    }
    
	public void setListAdapter()
	{
		// The last page may hold fewer books than the window is wide.
		adapter = new BoxAdapter(this, booksList, startIndex, Math.min(endIndex, booksList.size()));
		ordersList.setAdapter(adapter);
	}
	
	public void updateList(){
		// BoxAdapter keeps its own copies of the window's books, and bookIndexes maps each copy
		// back to its position in booksList; on the second page, local entry 0 maps to index 30.
		// This must run before the adapter is replaced, or id and status changes on the current
		// page are lost.
		for(int i = 0; i<adapter.localBooks.size(); i++)
		{				
		   Book b = adapter.localBooks.get(i);
		   booksList.get(adapter.bookIndexes.get(i)).setId(b.getId());
		   booksList.get(adapter.bookIndexes.get(i)).setStatus(b.getStatus());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.forwardBtn:
				if(booksList.size() == 0)
					Toast.makeText(OrderBox.this, "По запросу ничего не найдено", Toast.LENGTH_SHORT).show();
				else
				if(endIndex < totalCount)
				{
					updateList();
					
					if(endIndex < booksList.size())
					{
						startIndex +=  defaultIncrement;
						endIndex +=  defaultIncrement;
						setListAdapter();
					}
					else{
						myTask = new WebLoader(this, this);
						myTask.execute();
					}
				}
				break;
			case R.id.backwardBtn:
				if(booksList.size() == 0)
					Toast.makeText(OrderBox.this, "По запросу ничего не найдено", Toast.LENGTH_SHORT).show();
				else
				{
					// Going back never fetches, because earlier pages are already held in
					// booksList.
					if(startIndex != 0)
					{
						updateList();						
						startIndex -= defaultIncrement;
						endIndex -= defaultIncrement;
						setListAdapter();
					}					
				}
				break;
			case R.id.toBasketBtn:
					// The result intent carries no extras; the caller gets only RESULT_OK.
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				break;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.orders_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		int id = item.getItemId();
		if(id  == R.id.move_to_basket){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * Holds the activity through setNotifier so a recreated instance can take over. doInBackground
	 * reads the search fields, and onPostExecute writes booksList, totalCount and the window
	 * on whichever activity is attached.
	 */
	class WebLoader extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private String xmlResponse = "";
		private IAsyncNotifier notifier;
		private OrderBox obActivity;
		WebLoader(IAsyncNotifier notifier, OrderBox obActivity) {
			this.notifier = notifier;
			this.obActivity = obActivity;				
						        
		}				
		public void showDialog(){
			dialog = new ProgressDialog(obActivity);
			dialog.setMessage("Загрузка");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}
		public void setNotifier(IAsyncNotifier notifier, OrderBox obActivity) {
			this.notifier = notifier;
			this.obActivity = obActivity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, which keeps the user from paging again while a load
			// runs.
			showDialog();
		}
		@Override
		protected Void doInBackground(Void... params) {		
			
			// Only the request runs here; the activity's books and window change in onPostExecute,
			// on the UI thread.
			makeRequest();			
		return null;
		}		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Errors in both steps are swallowed. A failed request leaves xmlResponse empty, and a
			// parse error keeps whatever books were added before it.
            try {
            	parseXml();
			} catch (Exception e) {
			}   
            
            // Move the visible page window forward after loading, when the load brought books
            if(obActivity.booksList.size() > obActivity.endIndex) {
                if((obActivity.startIndex == 0 && obActivity.endIndex == defaultIncrement)||obActivity.startIndex != 0)
                	obActivity.startIndex = obActivity.startIndex + defaultIncrement;
                // First load: start 0 and end 0, so start stays 0 and end becomes 30, or totalCount if
                // that is below 30, e.g. 12. Second load: start 0 and end 30 trigger the shift, giving
                // 30..60; later loads add 30 to both. A failed request or parse leaves the window as it
                // was.
                if(obActivity.totalCount < defaultIncrement)
                	obActivity.endIndex = obActivity.endIndex + obActivity.totalCount;
                else
                	obActivity.endIndex = obActivity.endIndex + defaultIncrement;
            }
			// Dismisses the dialog that showDialog created for the currently attached activity,
			// then notifies that activity.
			dialog.dismiss();	   
			notifier.taskComplete(true);
		}				
		/**
		 * Posts the search fields plus the next page's bounds as a UTF-8 form and keeps the whole
		 * response body as a string for parseXml.
		 */
		public void makeRequest() {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://library.example/api/client.php");
			try {
				List<NameValuePair> requestData = new ArrayList<NameValuePair>();
				requestData.add(new BasicNameValuePair("books", "true"));
				requestData.add(new BasicNameValuePair("author", obActivity.author));
				requestData.add(new BasicNameValuePair("book_name",
						obActivity.bookName));
				requestData.add(new BasicNameValuePair("year", String
						.valueOf(obActivity.year)));
				requestData.add(new BasicNameValuePair("keyword", obActivity.keyWord));
				requestData.add(new BasicNameValuePair("doctype", String
						.valueOf(obActivity.dType)));
				// The page after the window is asked for, as the window moves only after the load.
				requestData.add(new BasicNameValuePair("start_index",String.valueOf(obActivity.endIndex)));
				
				// Before the first load endIndex is 0, so a full page of 30 is requested.
				if(obActivity.endIndex == 0)
					requestData.add(new BasicNameValuePair("end_index",String.valueOf(defaultIncrement)));
				else
					requestData.add(new BasicNameValuePair("end_index",String.valueOf(obActivity.endIndex + defaultIncrement)));
				
				post.setEntity(new UrlEncodedFormEntity(requestData, "utf-8"));
				HttpResponse response = client.execute(post);
				xmlResponse = EntityUtils.toString(response
						.getEntity(), "UTF-8");					
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Called from the background thread, so the toast has to be posted to the UI thread
				OrderBox.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OrderBox.this, "Ошибка подключения к серверу",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		/**
		 * The parser reads the reply already held in memory as a string.
		 */
		XmlPullParser prepareXpp() throws XmlPullParserException {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlResponse));
			return xpp;
		}
		/**
		 * Walks the events once. Field values are held in locals across books, so a book lacking a
		 * tag keeps the previous book's value. A Book is appended at each closing book tag.
		 */
		private void parseXml() throws XmlPullParserException, IOException {

			XmlPullParser xpp = prepareXpp();

			String formatNum = "";
			String cipher = "";
			String authorMark = "";
			String name = "";
			String author = "";
			String publPlace = "";
			String publisher = "";
			String year = "";
			String pages = "";
			String doctp = "";

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG: {
					String tagName = xpp.getName();
					// Container tags are skipped without calling nextText, which throws on an
					// element that holds child tags. Their end tags are then reached by the loop.
					if (tagName.equals("books") || tagName.equals("book") ||tagName.equals("total_count"))
						break;

					// nextText leaves the parser on this element's end tag. The xpp.next at the
					// bottom of the loop moves past it, so that end tag never reaches the END_TAG
					// case.
					String tagContent = xpp.nextText();

					if (tagName.equals("format_num")) {
						if (tagContent.length() == 0)
							formatNum = "";
						else
							formatNum = tagContent;
					}

					else if (tagName.equals("cipher")) {
						if (tagContent.length() == 0)
							cipher = "";
						else
							cipher = tagContent;
					}

					else if (tagName.equals("author_mark")) {
						if (tagContent.length() == 0)
							authorMark = "";
						else
							authorMark = tagContent;
					}

					else if (tagName.equals("book_name")) {
						if (tagContent.length() == 0)
							name = "";
						else
							name = tagContent;
					}

					else if (tagName.equals("author")) {
						if (tagContent.length() == 0)
							author = "";
						else
							author = tagContent;
					}

					else if (tagName.equals("publ_place")) {
						if (tagContent.length() == 0)
							;
						publPlace = tagContent;
					}

					else if (tagName.equals("publisher")) {
						if (tagContent.length() == 0)
							publisher = "";
						else
							publisher = tagContent;
					}

					else if (tagName.equals("year")) {
						if (tagContent.length() == 0)
							year = "";
						else
							year = tagContent;
					}
					else if (tagName.equals("pages")) {
						if (tagContent.length() == 0)
							pages = "";
						else
							pages = tagContent;
					}
					else if (tagName.equals("doctype")) {
						if (tagContent.length() == 0)
							;
						doctp = tagContent;
					}
					else if (tagName.equals("num_rows")) {
					}
					
					// A non-numeric value throws here, which ends the parse through the catch in
					// doInBackground.
					if(tagName.equals("ammount"))
						obActivity.totalCount = Integer.valueOf(tagContent); 
					
				}
					break;
				case XmlPullParser.END_TAG: {
					if (xpp.getName().equals("book")) {
						obActivity.booksList.add(new Book(formatNum, cipher,
								authorMark, name, author, publPlace,
								publisher, year, pages, doctp));
					}

				}
					break;
				}
				xpp.next();
			}
		}
	}
	
	 @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 CheckBox cb = (CheckBox)view.findViewById(R.id.basketChk);		 
		 // The book's index comes from the checkbox tag set by BoxAdapter, not from the row
		 // position. The dialog callbacks below read it.
		 bookPosition = (Integer)cb.getTag();
		 showDialog(BOOK_DETAILS);
		}
	 
	 @Override
	    protected Dialog onCreateDialog(int id) {
	      Dialog dialog=null;
	      if (id == BOOK_DETAILS) {
	        // AlertDialog
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle("Информация о документе");	 
	        adb.setIcon(android.R.drawable.ic_dialog_info);
	        String msg = "";
			
				Book b = adapter.getBook(bookPosition);
				msg += b.author + " " + b.name + " / " + b.author + " - " + b.publPlace + " " + b.publisher + ". " + b.year + ". - " + b.pages;
				
			adb.setMessage(msg);
	        adb.setPositiveButton("OK", myClickListener);
	        dialog = adb.create();
	      }
	      else{
	    	  dialog = super.onCreateDialog(id);
	      }
	      return dialog;
	    }
	 @Override
	    protected void onPrepareDialog(int id, Dialog dialog) {
	      super.onPrepareDialog(id, dialog);
	      if (id == BOOK_DETAILS) {
	    	String msg = "";
			
			Book b = adapter.getBook(bookPosition);
			msg += b.author + " " + b.name + " / " + b.author + ". - " + b.publPlace + " " + b.publisher + ". " + b.year + ". - " + b.pages;
	        ((AlertDialog)dialog).setMessage(msg);
	      }
	    }
	 @Override
		protected void onDestroy() {
			super.onDestroy();
		}


}
