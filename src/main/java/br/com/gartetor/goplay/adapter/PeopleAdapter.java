/*
 * Subclasses pick the application list through people(), and getCount, getItem and getView each
 * call it anew. Rows reuse the platform's one-line TextView layout, and a tap hands the row's
 * Person to GoPlayActivity.
 */
package br.com.gartetor.goplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.gartetor.goplay.GoPlayActivity;
import br.com.gartetor.goplay.GoPlayApplication;
import br.com.gartetor.goplay.model.People;
import br.com.gartetor.goplay.model.Person;

/**
 * A row per player, showing the name; tapping it opens that player's profile. The list is read
 * afresh on every change, since the screens replace it.
 */
public abstract class PeopleAdapter extends BaseAdapter {

	protected final GoPlayApplication app;
	private final LayoutInflater inflater;

	public PeopleAdapter(Context context) {
		app = (GoPlayApplication) context.getApplicationContext();
		inflater = LayoutInflater.from(context);
	}

	protected abstract People people();

	@Override
	public int getCount() {
		// A list not loaded yet counts as empty, so the ListView draws no rows.
		return people() == null ? 0 : people().size();
	}

	@Override
	public Person getItem(int position) {
		return people().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its text and tap handler are reset.
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		final Person person = getItem(position);
		row.setText(person.getName());
		// A new listener is set on every bind, so a recycled row opens the person it now shows and
		// not the one it showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoPlayActivity.openPlayerProfile(person);
			}
		});
		return row;
	}
}
