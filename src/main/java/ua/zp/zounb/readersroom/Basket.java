/*
 * Lists the books held in the local orders table, empties that table on request, and sends the
 * books as an order, clearing the table once the server accepts it. onStart builds the layout,
 * opens a DBClient, loads the orders and hands that same list to a BoxAdapter. Sending opens a
 * dialog that collects a name, a visit date and, when Checker finds no SIM card, contact text;
 * sendXml wraps these and the stored books in XML for the inner Sender task. Sender posts it in
 * the background and reports success through taskComplete, and a running Sender is handed to the
 * recreated Activity across configuration changes.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Basket extends Activity implements View.OnClickListener, IAsyncNotifier  {
	// IAsyncNotifier interface
	@Override
	public void taskComplete(boolean result) {
		// Sender calls this only with true, after a reply that parsed as an order number; the
		// table, the shared list and the list view are then emptied and the empty-cart image is
		// shown.
		if (result) {
			sqlClient.truncateOrders();
			booksList.clear();
			adapter.notifyDataSetChanged();
			showBackround(true);
		}
	}

	/**
	 * Set each time setFeedbackVisibility runs; when true the contact text is required and is sent
	 * as phone_num, otherwise the number comes from the telephony service.
	 */
	private boolean noSim;
	private LinearLayout view;
	private TextView nameBox;
	private Button sendBtn;
	private DatePicker dPicker;
	private ListView basketList;
	/**
	 * Replaced in onStart by the result of getOrders(); BoxAdapter holds this same list object, so
	 * clear() here also empties the adapter's rows.
	 */
	private ArrayList<Book> booksList = new ArrayList<Book>();
	private Button sendOrder;
	private Button truncateBtn;
	private ImageView cartImg;
	private LinearLayout buttonsContainer;
	private Sender sender;
	private DBClient sqlClient;
	private BoxAdapter adapter;
	private Dialog dialog;
	/**
	 * onCreateDialog ignores the id it receives and always builds the order dialog.
	 */
	final int ORDER_DIALOG = 1;
	private String name;
	private String visitDate = "";
	private CloudMessager cm;
	private String devId;

	private int orderNum;
	private TextView feedbackHeader;
	private TextView feedbackText;
	private String feedback;
	
	private static final String MESSAGE = "\u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0437\u0430 \u0432\u0430\u0448\u0443 \u0437\u0430\u044f\u0432\u043a\u0443. \u0412 \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0412\u0430\u0448 \u0437\u0430\u043a\u0430\u0437 \u0431\u0443\u0434\u0435\u0442 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Sender retained through onRetainNonConfigurationInstance survives a restart; if it is
		// still running it is re-pointed at this Activity and its progress dialog is rebuilt here,
		// so its callbacks reach the new instance.
		sender = (Sender)getLastNonConfigurationInstance();
		if ((sender != null) && (sender.getStatus() == AsyncTask.Status.RUNNING)) {
			sender.setNotifier(this, this);
			sender.showDialog();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
       return sender;
    }
	
	private void setFeedbackVisibility() {
		if (Checker.checkSimCard(this)) {
			noSim = false;
			feedbackHeader.setVisibility(View.GONE);
			feedbackText.setVisibility(View.GONE);
		} else {
			noSim = true;
		}
	}
	
	/**
	 * true means the cart is empty: the image shows, the buttons and list hide and a toast
	 * appears; false shows the list and buttons instead.
	 */
	private void showBackround(boolean status) {
		if (!status){
			cartImg.setVisibility(View.GONE);
			buttonsContainer.setVisibility(View.VISIBLE);
			basketList.setVisibility(View.VISIBLE);
		} else {
			cartImg.setVisibility(View.VISIBLE);
			buttonsContainer.setVisibility(View.GONE);
			basketList.setVisibility(View.GONE);
			Toast.makeText(this, "\u041a\u043e\u0440\u0437\u0438\u043d\u0430 \u043f\u0443\u0441\u0442\u0430", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.sendOrder: {
				// Both buttons do nothing when the cart is empty.
				if (booksList.size() != 0){
					showDialog(ORDER_DIALOG);
				}
				break;
			}
			
			case R.id.truncateBtn: {
				if (booksList.size() != 0){
					sqlClient.truncateOrders();
					booksList.clear();
					adapter.notifyDataSetChanged();
					showBackround(true);
				}
				
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		// onResume follows onStart, so adapter is the one just built there.
		if (adapter.getCount() == 0) {
			Toast.makeText(this, "\u041a\u043e\u0440\u0437\u0438\u043d\u0430 \u043f\u0443\u0441\u0442\u0430", Toast.LENGTH_LONG).show();
		}
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0437\u0430\u043a\u0430\u0437");			
		
		// Dialogs opened through showDialog are created once and then reused, so these view fields
		// and noSim are fixed when the dialog is first shown.
		view  = (LinearLayout) getLayoutInflater().inflate(R.layout.basket_dialog, null);
		adb.setView(view);
		sendBtn = (Button)view.findViewById(R.id.sendBtn);
		nameBox = (TextView)view.findViewById(R.id.nameBox);
		dPicker = (DatePicker)view.findViewById(R.id.datePicker1);
		feedbackHeader = (TextView)view.findViewById(R.id.feedback_header);
		feedbackText = (TextView)view.findViewById(R.id.feedback_text);
		setFeedbackVisibility();
		// Build.VERSION.SDK is a string; setCalendarViewShown exists from API 11, so older devices
		// skip the call.
		if (Integer.valueOf(Build.VERSION.SDK) > 10)
			dPicker.setCalendarViewShown(false);
	
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.sendBtn: {
						// A blank name, or blank contact text when noSim is set, shows a toast and
						// returns, leaving the dialog open for correction.
						if (nameBox.getText().toString().trim().length() == 0){
							Toast.makeText(Basket.this, "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0438\u043c\u044f", Toast.LENGTH_SHORT).show();
							return;
						}
						
						if (noSim) {
							if (feedbackText.getText().toString().trim().length() == 0){
								Toast.makeText(Basket.this, "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						name = nameBox.getText().toString().trim();
						// contact data is only entered (and sent) when there is no SIM card
						if (noSim)
							feedback = feedbackText.getText().toString().trim();
						
						// DatePicker months are 0-based, so day 5 with month index 2 yields "5-3-"
						// followed by the year.
						visitDate = String.valueOf(dPicker.getDayOfMonth());
						visitDate += "-";
						visitDate += String.valueOf(dPicker.getMonth() + 1);
						visitDate += "-";
						visitDate += String.valueOf(dPicker.getYear());

					    dialog.dismiss();
					    
					    sendXml();
					    
						break;
					}
				}
			}
		};
		sendBtn.setOnClickListener(click);
		dialog = adb.create();
		return dialog;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// getDeviceId returns an empty string when registration must run first, because that runs
		// asynchronously; devId keeps whatever value is returned now.
		cm = new CloudMessager(this);
		devId = cm.getDeviceId();
		setContentView(R.layout.basket);
		try {
			basketList = (ListView)findViewById(R.id.basketList);
			// The previous start's connections are closed before new ones are opened.
			if (sqlClient != null) sqlClient.close();
			if (adapter != null) adapter.closeConnection();
			sqlClient = new DBClient(this);
			// connect to sqlite DB
			sqlClient.open();
			// get books from cart table
			booksList = sqlClient.getOrders();
			// assign books to list
			adapter = new BoxAdapter(this, booksList);
			basketList.setAdapter(adapter);
			
			sendOrder = (Button)findViewById(R.id.sendOrder);
			truncateBtn = (Button)findViewById(R.id.truncateBtn);
			truncateBtn.setOnClickListener(this);
			sendOrder.setOnClickListener(this);
			cartImg = (ImageView) findViewById(R.id.cartImg);
			buttonsContainer = (LinearLayout) findViewById(R.id.basket_btns_cont);
			// The list and buttons are shown only when the cart has rows.
			if (adapter.getCount() != 0)
				showBackround(false);
		} catch (Exception e){
			// Any failure while building the screen is only logged, so later handlers work with
			// whatever fields were set before it.
			Log.d("myLogs", e.getMessage());
		}
	}
	
	/**
	 * String.valueOf turns a null field into the text "null", so a missing value is sent as that
	 * word instead of throwing.
	 */
	private static String xmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	private void sendXml() {
		int cnt = 0;
		StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<xml>" + "<books>");
        for (Book b : booksList){
        	// Only books that BoxAdapter stored with an order id are sent; cnt counts them for the
        	// check below.
        	if (b.getId() != -1) {
				sb.append("<book>");
				sb.append("<format_num>" + xmlText(b.formatNum) + "</format_num>");
				sb.append("<cipher>" + xmlText(b.cipher) + "</cipher>");
				sb.append("<author_mark>" + xmlText(b.authorMark) + "</author_mark>");
				sb.append("<name>" + xmlText(b.name) + "</name>");
				sb.append("<author>" + xmlText(b.author) + "</author>");
				sb.append("<publ_place>" + xmlText(b.publPlace) + "</publ_place>");
				sb.append("<publisher>" + xmlText(b.publisher) + "</publisher>");
				sb.append("<year>" + xmlText(b.year) + "</year>");
				sb.append("<pages>" + xmlText(b.pages) + "</pages>");
				sb.append("<doctype>" + xmlText(b.doctype) + "</doctype>");
				sb.append("</book>");
				cnt++;
        	}
        }
        
    	sb.append("<order_info>");
    	// name and feedback are encoded directly; visitDate holds only digits and dashes.
    	sb.append("<order_name>" + TextUtils.htmlEncode(name) + "</order_name>");
    	sb.append("<date>" + visitDate + "</date>");
    	sb.append("<device_id>" + devId + "</device_id>");
    	// With a SIM the number comes from TelephonyManager.getLine1Number(); without one, the
    	// contact text from the dialog is sent in its place.
    	if (!noSim) {
    		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    		sb.append("<phone_num>" + xmlText(mTelephonyMgr.getLine1Number()) + "</phone_num>");
    	} else {
    		sb.append("<phone_num>" + TextUtils.htmlEncode(feedback) + "</phone_num>");
    	}
    	sb.append("</order_info>");
        sb.append("</books>" + "</xml>");
        
        // With no sendable book nothing is posted, and the cart is cleared locally just as after a
        // successful send.
        if (cnt != 0) {
	    	// Kept in the field so that onRetainNonConfigurationInstance can pass it to a
	    	// recreated Activity.
	    	sender = new Sender(this, this);
			sender.execute(sb.toString());
        } else {
        	sqlClient.truncateOrders();
        	booksList.clear();
        	adapter.notifyDataSetChanged();
        	showBackround(true);
        }
	}
	
	/**
	 * Posts the order XML, keeps the outcome text in result, and shows a progress dialog while
	 * running; setNotifier swaps in a new Activity after a restart.
	 */
	class Sender extends AsyncTask<String, Void, Void> {
		private String result = "";
		private String xml;
		private ProgressDialog dialog;
		private HttpPost post;
		private HttpClient client;
		private HttpResponse response;
		private HttpEntity entity;
		private IAsyncNotifier notifier;
		private Basket myBasket;
		
		Sender(IAsyncNotifier n, Basket b) {
			notifier = n;
			myBasket = b;
		}
				
		public void setNotifier(IAsyncNotifier n, Basket b) {
			notifier = n;
			myBasket = b;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}
		
		public void showDialog() {
   			// Built on myBasket, which setNotifier replaces after a restart; it cannot be
   			// cancelled, so it stays until onPostExecute dismisses it.
   			dialog = new ProgressDialog(myBasket);
			dialog.setTitle("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			xml = params[0];
			client = new DefaultHttpClient();
			post = new HttpPost("http://www.readers-room.example/api/client.php");			
			post.addHeader("Accept", "text/xml");
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			
			// The whole XML goes as a single form field named xmlData, url-encoded as UTF-8.
			list.add(new BasicNameValuePair("xmlData", xml));
			
			try {
				post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
				response = client.execute(post);
				entity = response.getEntity();
			    String reply = EntityUtils.toString(entity, HTTP.UTF_8);
			    
			    // A reply of "-1" is a failure, and any other reply is read as the order number;
			    // for example, "42" stores MESSAGE in the journal under 42. A non-numeric reply
			    // makes Integer.valueOf throw, so the catch sets the error text and nothing is
			    // journaled.
			    if (!reply.equals("-1")) {
			    	result = "\u0412\u0430\u0448 \u0437\u0430\u043a\u0430\u0437 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d";
			    	orderNum = Integer.valueOf(reply);
			    	Log.d("myLogs", "ORDER NUM - " + String.valueOf(orderNum));
			    	myBasket.sqlClient.addMsgToJournal(orderNum, MESSAGE);
			    } else
			    	result = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
			} catch (Exception e) {
				result = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Success is detected by matching the text set in doInBackground on a reply other than
			// -1; only then is the cart cleared, while the toast always shows the outcome.
			if (this.result.equals("\u0412\u0430\u0448 \u0437\u0430\u043a\u0430\u0437 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d"))
				notifier.taskComplete(true);
			Toast.makeText(Basket.this, this.result, Toast.LENGTH_SHORT).show();
			
		}
    }
}
