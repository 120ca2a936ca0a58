package br.com.gartetor.goplay.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import br.com.gartetor.goplay.GoPlayApplication;
import br.com.gartetor.goplay.model.WSSportResult;

/**
 * A check box per sport of App.sports; when editable, a change sets the sport's checked flag, so
 * the next save sends it. The box sits in a plain row, which is not Checkable, so a list in
 * CHOICE_MODE_MULTIPLE leaves the box showing the sport's flag.
 */
public class SportAdapter extends BaseAdapter {

	private final Context context;
	private final GoPlayApplication app;
	private final boolean editable;

	public SportAdapter(Context context, boolean editable) {
		this.context = context;
		this.app = (GoPlayApplication) context.getApplicationContext();
		this.editable = editable;
	}

	@Override
	public int getCount() {
		return app.sports == null ? 0 : app.sports.size();
	}

	@Override
	public WSSportResult.Sports getItem(int position) {
		return app.sports.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new FrameLayout(context);
			((FrameLayout) convertView).addView(new CheckBox(context));
		}
		CheckBox box = (CheckBox) ((FrameLayout) convertView).getChildAt(0);
		final WSSportResult.Sports sport = getItem(position);
		box.setOnCheckedChangeListener(null);
		box.setText(sport.getName());
		box.setChecked(sport.getChecked());
		box.setEnabled(editable);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				sport.setChecked(checked);
			}
		});
		return convertView;
	}
}
