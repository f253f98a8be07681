package com.cyteNia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of every section: it lays the section out through its setContentView() hook, makes
 * the layout's toolbar the action bar that carries the options menu, and leads Up back to the
 * parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Decides whether Up may lead from an activity to its parent: the activity names a parent that
	 * this app declares.
	 */
	static class NavigationRules {

		/**
		 * Up is allowed as soon as one named class resolves in this package; a
		 * NameNotFoundException moves on to the next name. An empty array, or an activity that is
		 * not an AndromoActivity, gives false.
		 */
		boolean isParentReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// not a parent of this app
					}
				}
			}
			return false;
		}
	}

	/** Lays the section out; onCreate calls it before anything else. */
	protected abstract void setContentView();

	/**
	 * Defaults to false, so the Up arrow stays hidden unless a subclass overrides this.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Empty by default. onOptionsItemSelected reads element 0, so a subclass that reports a
	 * reachable parent must return at least one name.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Called with the colours of the toolbar's picture once they are known; -1 for none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called when an ad that waited may be loaded. */
	public void onDelayedAdLoad() {
	}

	/** What the activity hands its next instance across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Forwards the framework hook to the custom one, so subclasses override a single method.
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// findViewById can only find the toolbar after setContentView(). A layout without one, or
		// a subclass that disables the toolbar, keeps the default action bar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setActionBar(toolbar);
			// setActionBar has just installed the toolbar, so getActionBar() returns it here.
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Adds the menu items every section shares, of which there are none, and shows the menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP returns to the parent instance already in the task instead of stacking a
			// new one, and finish() then removes this activity.
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
