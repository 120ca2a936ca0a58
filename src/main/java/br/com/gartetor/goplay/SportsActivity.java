/*
 * Lists sports for multiple selection: a new SportAdapter, built with App.forEdit, is stored in
 * App.sportsAdapter and set on the ListView, so code that refreshes that shared field refreshes
 * this list.
 */
package br.com.gartetor.goplay;

import android.os.Bundle;
import android.widget.ListView;

import br.com.gartetor.goplay.adapter.SportAdapter;

public class SportsActivity extends GoPlayActivity {

	private ListView mListView;
 
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

    setContentView(R.layout.activity_sports);

    mListView = (ListView)findViewById(R.id.listSports);
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    App.sportsAdapter = new SportAdapter(this,App.forEdit);

    mListView.setAdapter(App.sportsAdapter);


	}

}
