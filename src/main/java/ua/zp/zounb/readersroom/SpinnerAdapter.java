/*
 * Shows each document type in the catalogue spinner as its icon followed by its name, both in the
 * closed spinner and in its drop-down list.
 */
package ua.zp.zounb.readersroom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<Doctype> {

	public SpinnerAdapter(Context context, int layout, ArrayList<Doctype> doctypes) {
		super(context, layout, doctypes);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showDoctype(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showDoctype(super.getDropDownView(position, convertView, parent), position);
	}

	private View showDoctype(View view, int position) {
		Doctype dt = getItem(position);
		TextView text = (TextView) view;
		text.setText(dt.getName());
		text.setCompoundDrawablesWithIntrinsicBounds(dt.getIcon(), 0, 0, 0);
		text.setCompoundDrawablePadding(8);
		return view;
	}
}
