/*
 * Adapts a list of Book objects to rows that show author, title and a checkbox, and keeps the
 * orders table in step with the checkboxes through its own DBClient, opened by either constructor.
 * Checking a row inserts an order and stores the returned id in the Book; unchecking deletes that
 * row and resets the id to -1. The first constructor displays the caller's list object itself; the
 * second copies a slice of a larger list. The owner closes the database connection through
 * closeConnection.
 */
package ua.zp.zounb.readersroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class BoxAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	
	private Context context;
	private DBClient sqlClient;
	public ArrayList<Book> localBooks = new ArrayList<Book>();
	private ArrayList<Book> booksList = new ArrayList<Book>();
	private int startIndex, endIndex;
	public ArrayList<Integer> bookIndexes;
	private LayoutInflater lInflater;
	
    BoxAdapter(Context context, ArrayList<Book> localBooks) {
      this.context = context;
  	  this.localBooks = localBooks;
      
      lInflater = (LayoutInflater) this.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
  	  sqlClient = new DBClient(this.context);
  	  sqlClient.open();
    }
    
    BoxAdapter(Context context, ArrayList<Book> allBooks, int startIndex, int endIndex) {
    	this.context = context;
    	this.booksList = allBooks;
    	this.startIndex = startIndex;
    	this.endIndex = endIndex;
        
        lInflater = (LayoutInflater) this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	sqlClient = new DBClient(this.context);
    	sqlClient.open();
    	
    	this.localBooks = new ArrayList<Book>();
    	this.bookIndexes = new ArrayList<Integer>();
    	// Copies positions startIndex through endIndex-1, so endIndex must not exceed
    	// allBooks.size(); for example, 10 and 20 give ten books, with bookIndexes holding 10 to
    	// 19.
    	for (int i = this.startIndex; i < this.endIndex; i++) {
    		this.localBooks.add(this.booksList.get(i));
    		this.bookIndexes.add(i);
    	}
    }
    
    @Override
    public int getCount() {
      return localBooks.size();
    }

    @Override
    public Object getItem(int pos) {
      return localBooks.get(pos);
    }

    @Override
    public long getItemId(int pos) {
      return pos;
    }
    
  	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = lInflater.inflate(R.layout.book_item, parent, false);
      }

      Book b = getBook(position);
      
      ((TextView) view.findViewById(R.id.authorName)).setText(b.author);
      ((TextView) view.findViewById(R.id.bookName)).setText(b.name);
      
      CheckBox chBox = (CheckBox) view.findViewById(R.id.basketChk);
      // The tag carries the row position that onCheckedChanged uses to find the Book; it is set
      // before setChecked, so a callback fired by setChecked resolves to this row's book.
      chBox.setOnCheckedChangeListener(this);
      chBox.setTag(position);
      chBox.setChecked(b.getStatus());
      return view;
    }
  	
  	public Book getBook(int position) {
      return ((Book) getItem(position));
    }
  	
  	@Override
  	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  			getBook((Integer) buttonView.getTag()).setStatus(isChecked);
      if (isChecked){
        // orderId != -1 means that the book has been added successfully
        int orderId = (int) sqlClient.addOrder(getBook((Integer)(buttonView.getTag())));
      	// addOrder's result is cast to int, and -1 means the insert failed, so the book's id stays
      	// unchanged.
      	if (orderId != -1)
      		getBook((Integer) buttonView.getTag()).setId(orderId);
      } else {
      	// Only a book with a stored id is deleted, so unchecking a book that was never stored
      	// changes only its flag.
      	if (getBook((Integer) buttonView.getTag()).getId() != -1) {
      		sqlClient.deleteOrder(getBook((Integer) buttonView.getTag()).getId());
      		getBook((Integer) buttonView.getTag()).setId(-1);
      	}
      }
  	}
  	
  	public void closeConnection() {
  		sqlClient.close();
  	}
}
