package com.TorvoRix.music;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content through the setContentView() hook, titles
 * the toolbar, hands the toolbar's colour to onToolbarSwatchReady and loads the ad slot once the
 * screen has been laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells which theme the app runs with.
	 */
	public static class ThemeHelper {

		/**
		 * True when the name of the app's theme contains the given word, ignoring case.
		 */
		public static boolean hasTheme(final Context context, final String name) {
			final int themeId = context.getApplicationInfo().theme;
			final String themeName = themeId != 0 ? context.getResources().getResourceEntryName(themeId) : "";
			return themeName.toLowerCase().contains(name.toLowerCase());
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else if (isDetailActivity() || isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Hands the toolbar's colour on once the subclass has built its views.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is set up.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(final int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Called once the toolbar's colour is known; templateColor -1 means no explicit colour.
	 */
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int templateColor) {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * The class names, below the package, of the screens that lead to this one.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the status bar takes the theme's dark primary colour.
	 */
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	/**
	 * Called once after the first layout, when the ad slot can be filled.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends the subclass's menu creation; with inflateCommon the screen's common menu would be added
	 * too, and this app has none.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean inflateCommon) {
		return super.onCreateOptionsMenu(menu);
	}
}
