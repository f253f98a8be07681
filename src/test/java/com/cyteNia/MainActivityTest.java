/*
 * Checks the launcher under Robolectric: its list holds the four sections in order, and tapping a
 * row starts that row's section activity.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void theLauncherListsTheSectionsAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list is found as the first child of the content frame, so this holds only while the
		// launcher sets a ListView as its whole content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Morning Sounds", list.getAdapter().getItem(0));
		assertEquals("Night Sounds", list.getAdapter().getItem(3));
		// Position 2 is the third section; the launch is not run but caught as the next started
		// activity.
		shadowOf(list).performItemClick(2);
		assertEquals(Audio602318.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
