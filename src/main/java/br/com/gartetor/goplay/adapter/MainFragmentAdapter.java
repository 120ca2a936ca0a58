package br.com.gartetor.goplay.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;

import br.com.gartetor.goplay.GoPlayApplication;

/**
 * The main screen's two tabs: the players near the user and the players matched with them.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

	private static final String[] TITLES = {"Players", "Matches"};

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putInt("position", position);
		Fragment page = new Page();
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}

	/**
	 * Lists App.usersAdapter on the first tab and App.matchesAdapter on the second.
	 */
	public static class Page extends ListFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			GoPlayApplication app = (GoPlayApplication) getActivity().getApplication();
			setListAdapter(getArguments().getInt("position") == 0 ? app.usersAdapter : app.matchesAdapter);
		}
	}
}
