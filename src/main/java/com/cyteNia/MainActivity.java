/*
 * Shows one list row per section title and starts the section activity at the same position when a
 * row is tapped.
 */
package com.cyteNia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections by title and opens the one tapped.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Kept parallel to TITLES: row i opens SECTIONS[i], so both arrays need the same length and
	 * order.
	 */
	static final Class<?>[] SECTIONS = { Audio600745.class, Audio602317.class, Audio602318.class, Audio602319.class };
	private static final int[] TITLES = { R.string.Audio600745_activity_title, R.string.Audio602317_activity_title,
			R.string.Audio602318_activity_title, R.string.Audio602319_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles are looked up in resources on each create, so they follow the current locale.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SECTIONS[position]));
	}
}
