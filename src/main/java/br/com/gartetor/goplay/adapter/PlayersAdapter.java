/*
 * Shows the application's users list with the rows and taps PeopleAdapter provides.
 */
package br.com.gartetor.goplay.adapter;

import android.content.Context;

import br.com.gartetor.goplay.model.People;

public class PlayersAdapter extends PeopleAdapter {

	public PlayersAdapter(Context context) {
		super(context);
	}

	@Override
	protected People people() {
		return app.users;
	}
}
