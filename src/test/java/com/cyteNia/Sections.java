package com.cyteNia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens a section as the app does, with its services, and works its screen. */
final class Sections {

	/**
	 * Served at /7.html for every section by prepare().
	 */
	static final String STATUS_PAGE = "<html><body>3,1,10,100,7,128,Owl - Hoot</body></html>";

	/**
	 * Controllers of the activities started since the last close(). The list is static, so close()
	 * must empty it or the next test would tear down activities again.
	 */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	/** The section's feed and status page are served, its services run, and its playlist shows. */
	static <T extends Activity> T open(Class<T> section) {
		prepare(section, 200);
		T activity = start(section);
		// Waits, for up to ten seconds, until the list has an adapter with exactly five rows. A
		// feed that gives another count makes the test time out.
		TestSupport.idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 5);
		return activity;
	}

	/** Serves the section's feed, with the status given, and its status page, and runs its services. */
	static void prepare(Class<? extends Activity> section, int feedStatus) {
		// Drops the services and queued start requests of an earlier test before new ones are made
		// bindable below.
		TestSupport.forgetServices();
		// The path follows the class's simple name, so a section class Jazz reads /Jazz/feed.xml.
		// feedStatus lets a test serve the same feed with an error status.
		TestSupport.serve("/" + section.getSimpleName() + "/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.getBytes(), feedStatus);
		TestSupport.serve("/7.html", "text/html", STATUS_PAGE.getBytes());
		// Every media source reports a 2000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Services are made bindable before the activity starts, so binds made while it is created
		// find them. AudioService also answers binds carrying its START action.
		TestSupport.bindable(AudioCacheService.class);
		TestSupport.bindable(AudioService.class, "com.cyteNia.audio.action.START");
	}

	/** A view of the track-info dialog, once it shows. */
	static View infoView(Activity activity, int id) {
		// Dialog 2 must exist and be showing before its views are looked up, or getDialogById
		// gives null.
		TestSupport.idleUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
		return shadowOf(activity).getDialogById(2).findViewById(id);
	}

	/** Starts an activity, to be closed with the test. */
	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	static <T extends Activity> T start(Class<T> type, Intent launch) {
		// setup() runs the activity through create, start and resume. The controller is recorded
		// so close() can end it.
		ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Closes the test's activities and services, which would otherwise hear the next test. */
	static void close() {
		for (ActivityController<? extends Activity> controller : opened) {
			controller.pause().stop().destroy();
		}
		opened.clear();
		// Services go after the activities, so the activities still find them while being
		// destroyed. Stopping the server frees its fixed port for the next test.
		TestSupport.forgetServices();
		TestSupport.stopServing();
	}

	static AudioService player() {
		return TestSupport.running(AudioService.class);
	}

	static AudioCacheService cache() {
		return TestSupport.running(AudioCacheService.class);
	}

	static RecyclerView list(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** The row of a track, laid out. */
	static View row(Activity activity, int index) {
		RecyclerView list = list(activity);
		// The list has no size until measured. Laying it out at 480 by 1600 creates its rows, and
		// findViewByPosition gives null for a row beyond that height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getLayoutManager().findViewByPosition(index);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static MenuItem menuItem(Activity activity, int id) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		return menu.findItem(id);
	}

	/** Chooses an options-menu item, as a tap on it does. */
	static void choose(Activity activity, int id) {
		activity.onOptionsItemSelected(menuItem(activity, id));
		// A condition that is always true makes idleUntil do exactly one pass: run the main
		// looper, then the services asked to start.
		TestSupport.idleUntil(() -> true);
	}

	/** Long-presses a track's row and chooses the context-menu item with the title. */
	static void chooseFromContextMenu(Activity activity, int index, int titleRes) {
		// The long press must be handled, or there is no menu to choose from.
		assertTrue(row(activity, index).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String title = activity.getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
				shadowOf(items).performItemClick(i);
				TestSupport.idleUntil(() -> true);
				return;
			}
		}
		fail("no context-menu item " + title);
	}

	/** The titles of a track's context menu. */
	static String contextMenuTitles(Activity activity, int index) {
		// An unhandled long press means no context menu and gives "". Otherwise each title is
		// followed by '|', so items A and B give "A|B|".
		if (!row(activity, index).performLongClick()) {
			return "";
		}
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.append(((MenuItem) items.getAdapter().getItem(i)).getTitle()).append('|');
		}
		ShadowDialog.getLatestDialog().dismiss();
		return titles.toString();
	}

	/** Whether the listener let the app change system settings. */
	static void allowSettings(boolean allowed) {
		Context context = RuntimeEnvironment.getApplication();
		// Sets the write_settings app op for this app's uid and package. MODE_ERRORED stands for
		// refusal.
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:write_settings", Process.myUid(),
				context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The prompt the section showed last. */
	static android.support.v7.app.AlertDialog prompt() {
		android.support.v7.app.AlertDialog prompt = null;
		// A later match overwrites an earlier one, so the last support AlertDialog shown wins.
		// Framework AlertDialogs, such as context menus, are skipped. The result is null if none
		// was shown.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.support.v7.app.AlertDialog) {
				prompt = (android.support.v7.app.AlertDialog) dialog;
			}
		}
		return prompt;
	}

	/** Taps a view and lets the app answer. */
	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		TestSupport.idleUntil(() -> true);
	}

	private Sections() {
	}
}
