/*
 * Search form for the electronic catalogue. It collects title, author, document type, year and
 * keyword, checks that a title or an author was given, and passes the criteria as extras to
 * OrderBox, started for a result. The activity runs inside a ReadersRoom tab host, taken in
 * onCreate; when OrderBox returns RESULT_OK with data, onActivityResult switches that host to tab
 * TAB_INDEX. An empty search shows a managed error dialog instead.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ECataloguePre extends Activity implements View.OnClickListener {

    private final static int DIALOG_ERR = 1;
    /**
     * Codes sent in the "doctype" extra; onClick maps the chosen spinner entry to these numbers.
     */
    private static final int DOCTYPE_ALL = 0;
    private static final int DOCTYPE_BOOK = 1;
    private static final int DOCTYPE_JOURNAL = 15;
    private static final int DOCTYPE_COMPFILE = 21;
    /**
     * CHANGE_TAB is the request code checked in onActivityResult, and TAB_INDEX is the tab
     * selected afterwards.
     */
    private static int CHANGE_TAB = 1;
    private static int TAB_INDEX = 4;
    private TextView bookBox, authorBox, keywordText, yearText;
    private Spinner docTypesSpin;
    private Button searchBtn, clearBtn;
    private String[] docTypes = {"Книга", "Статья периодики", "Компьютерный файл", "Не важно"};
    private ArrayList<Doctype> doctypesList;
    public TabHost tH;
    private String author, bookName;
    private int docType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e_catalogue_pre);

        docTypesSpin = (Spinner) findViewById(R.id.docTypes);
        searchBtn = (Button) findViewById(R.id.searchBtn);
        clearBtn = (Button) findViewById(R.id.clearBtn);
        searchBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        bookBox = (TextView) findViewById(R.id.bookBox);
        authorBox = (TextView) findViewById(R.id.authorBox);
        keywordText = (TextView) findViewById(R.id.keywordField);
        yearText = (TextView) findViewById(R.id.yearBox);
        doctypesList = new ArrayList<Doctype>();
        // The order of these calls fixes the spinner positions 0 to 3, and the clear button relies
        // on position 1.
        doctypesList.add(new Doctype("Книга", R.drawable.bookic));
        doctypesList.add(new Doctype("Статья периодики", R.drawable.newspaper));
        doctypesList.add(new Doctype("Компьютерный файл", R.drawable.diskette));
        doctypesList.add(new Doctype("Не важно", R.drawable.others));
        SpinnerAdapter myAdapter = new SpinnerAdapter(this,
                android.R.layout.simple_spinner_item, doctypesList);
        docTypesSpin.setAdapter(myAdapter);
        // getParent must be a ReadersRoom; otherwise the cast throws and the activity fails to
        // start.
        ReadersRoom rr = (ReadersRoom) this.getParent();
        tH = rr.tabHost;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtn: {
                // Both fields are blank after trimming, so a keyword or year alone cannot start a
                // search.
                if (bookBox.getText().toString().trim().length() == 0 &&
                        authorBox.getText().toString().trim().length() == 0) {
                    try {
                        // showDialog builds the dialog through onCreateDialog on first use and
                        // reuses it afterwards.
                        showDialog(DIALOG_ERR);
                    } catch (Exception e) {
                        Log.d("myLogs", (e.getMessage()));
                    }
                } else {
                    String author = authorBox.getText().toString().trim();
                    String bookName = bookBox.getText().toString().trim();
                    Doctype dt = (Doctype) docTypesSpin.getSelectedItem();
                    String doctype = dt.getName();
                    int dType = DOCTYPE_ALL;
                    // The displayed name picks the code: the third entry, for example, gives
                    // DOCTYPE_COMPFILE. No match leaves DOCTYPE_ALL.
                    if (doctype.equals("Книга")) dType = DOCTYPE_BOOK;
                    else if (doctype.equals("Статья периодики")) dType = DOCTYPE_JOURNAL;
                    else if (doctype.equals("Компьютерный файл")) dType = DOCTYPE_COMPFILE;
                    else if (doctype.equals("Не важно")) dType = DOCTYPE_ALL;
                    // -1 marks an absent year. A year that is not a number, such as "19a" or one too
                    // large for an int, is reported and nothing is searched.
                    int year = -1;
                    if (yearText.getText().toString().trim().length() != 0) {
                        try {
                            year = Integer.valueOf(yearText.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, "Неверно указан год", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    String keyword = keywordText.getText().toString().trim();
                    Intent intent = new Intent(this, OrderBox.class);
                    intent.putExtra("author", author);
                    intent.putExtra("book_name", bookName);
                    intent.putExtra("doctype", dType);
                    intent.putExtra("year", year);
                    intent.putExtra("keyword", keyword);
                    startActivityForResult(intent, CHANGE_TAB);
                }
            }
            break;
            case R.id.clearBtn:
                bookBox.setText("");
                authorBox.setText("");
                keywordText.setText("");
                yearText.setText("");
                // Resets to position 1, the second entry added to doctypesList, not to the fourth
                // entry.
                docTypesSpin.setSelection(1);
                break;
        }
    }


    /**
     * Does nothing; an AlertDialog button closes the dialog by itself, so OK only dismisses it.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_ERR) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.error);
            adb.setMessage(R.string.er_msg);
            adb.setIcon(android.R.drawable.ic_dialog_alert);

            adb.setPositiveButton(R.string.ok, myClickListener);
            dialog = adb.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A data intent is required, so RESULT_OK without data leaves the tab unchanged.
        if (data != null) {
            if (requestCode == CHANGE_TAB) {
                if (resultCode == RESULT_OK) {
                    tH.setCurrentTab(TAB_INDEX);
                    tH.refreshDrawableState();
                }
            }
        }
    }
}
