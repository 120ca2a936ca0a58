/*
 * Shows the application's matches list with the rows and taps PeopleAdapter provides.
 */
package br.com.gartetor.goplay.adapter;

import android.content.Context;

import br.com.gartetor.goplay.model.People;

public class MatchesAdapter extends PeopleAdapter {

	public MatchesAdapter(Context context) {
		super(context);
	}

	@Override
	protected People people() {
		return app.matches;
	}
}
