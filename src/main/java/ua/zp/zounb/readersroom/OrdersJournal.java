/*
 * Lists the stored order journal through a SimpleCursorAdapter over DBClient.getAllJournal,
 * showing each row's order_num and message columns, and lets the user clear the journal. The query
 * and adapter are rebuilt in onCreate, onStart and onResume; the last two close the previous cursor
 * and client first. The clear button is hidden whenever the cursor is empty and shown again once
 * it has rows.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class OrdersJournal extends Activity implements View.OnClickListener{

	private ListView ordersList;
	private Button truncateJournal;
	
	private SimpleCursorAdapter scAdapter;
	
	private DBClient sqlClient;
	/**
	 * The current journal cursor, replaced on each rebuild. onStart and onResume read it before
	 * replacing it, so onCreate must set it first.
	 */
	private Cursor c;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_journal);
		
		ordersList = (ListView)findViewById(R.id.journal_list);
		truncateJournal = (Button)findViewById(R.id.truncate_journal_btn);
		truncateJournal.setOnClickListener(this);
		
		String[] from = {"order_num", "message"};
		
		sqlClient = new DBClient(this);
		sqlClient.open();
		
		c = sqlClient.getAllJournal();
		scAdapter = new SimpleCursorAdapter(this, R.layout.orders_journal_item, c, from, new int[] {R.id.order_num, R.id.order_message});
		ordersList.setAdapter(scAdapter);	
		
		if(c.getCount() == 0)
			hideButton(true);
		
		
	}
	@Override
	protected void onResume() {
		// Checks the cursor left by onStart before querying again.
		if(c.getCount() == 0)
			Toast.makeText(OrdersJournal.this, "Журнал заказов пуст", Toast.LENGTH_SHORT).show();
		super.onResume();
		String[] from = {"order_num", "message"};
		
		// The previous query's cursor and client are closed before new ones are opened.
		c.close();
		sqlClient.close();
		sqlClient = new DBClient(this);
		sqlClient.open();
		
		c = sqlClient.getAllJournal();
		scAdapter = new SimpleCursorAdapter(this, R.layout.orders_journal_item, c, from, new int[] {R.id.order_num, R.id.order_message});
		ordersList.setAdapter(scAdapter);
		if(c.getCount() == 0)
			hideButton(true);
		else
			hideButton(false);
	}
	@Override
	protected void onStart() {
		if(c.getCount() == 0)
			Toast.makeText(OrdersJournal.this, "Журнал заказов пуст", Toast.LENGTH_SHORT).show();
		super.onStart();
				
		String[] from = {"order_num", "message"};
		
		c.close();
		sqlClient.close();
		sqlClient = new DBClient(this);
		sqlClient.open();
		
		c = sqlClient.getAllJournal();
		scAdapter = new SimpleCursorAdapter(this, R.layout.orders_journal_item, c, from, new int[] {R.id.order_num, R.id.order_message});
		ordersList.setAdapter(scAdapter);
		if(c.getCount() == 0)
			hideButton(true);
		else
			hideButton(false);
	}
	
	@Override
	protected void onDestroy() {
		c.close();
		sqlClient.close();
		super.onDestroy();
	}
	
	/**
	 * true hides the clear button and reports the empty journal; false shows the button again.
	 */
	private void hideButton(boolean state){
		if(!state){
			truncateJournal.setVisibility(View.VISIBLE);
		}
		else{
			truncateJournal.setVisibility(View.GONE);
			Toast.makeText(OrdersJournal.this, "Журнал заказов пуст", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.truncate_journal_btn:
				Log.d("myLogs", "isClicked");
				sqlClient.truncateJournal();
				// Re-runs the cursor's query so the list empties without a new adapter.
				c.requery();
				// Hidden without a check, because the journal was just cleared.
				hideButton(true);
		}
		
	}
	

}
