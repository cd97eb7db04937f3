package com.zalnedor.busnyc;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives data refreshes of one loader, from the menu button or a timer, and spins the refresh icon
 * while loading.
 */
public class Refresher {
	private Context mContext;
	private LoaderManager mLoaderManager;
	private int mLoaderId;
	private Animation rotate;
	private MenuItem refreshMenuItem;
	private View refreshView;
	private Timer timer;

	public Refresher(Context context, LoaderManager loaderManager, int loaderId) {
		mContext = context;
		mLoaderManager = loaderManager;
		mLoaderId = loaderId;
		this.rotate = AnimationUtils.loadAnimation(mContext,
				R.anim.refresh_rotate);
	}

	/* Attach to refresh button on menu and assign OnClick action to initiate
	 * refresh with UI feedback. */
	public void attachToMenu(Menu menu) {
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		refreshMenuItem.setActionView(R.layout.refresh_icon);
		refreshView = refreshMenuItem.getActionView();
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRefresh();
			}
		});
	}

	/* Starts rotation of the refresh icon. */
	public void startSpin() {
		Log.w(ActivityShowBusRoute.class.getName(),
				"Starting Refresh Button rotation");
		// The animation repeats until stopSpin sets the repeat count to zero; the current cycle
		// then finishes instead of stopping abruptly.
		this.rotate.setRepeatCount(Animation.INFINITE);

		// Assign general rotation animation to the refresh_icon view.
		if (refreshView != null) {
			refreshView.startAnimation(rotate);
		} else {
			Log.e(ActivityShowBusRoute.class.getName(),
					"RefreshView does not exist.");
		}
	}

	/* Ends the refresh icon rotation. */
	public void stopSpin() {
		Log.w(ActivityShowBusRoute.class.getName(),
				"Ending Refresh Button rotation");
		this.rotate.setRepeatCount(0);
	}

	/* Set recurring Timer task that refreshes the data on the UI thread
	 * after the given delay and then at the given period. */
	public void scheduleRefresh(long delay, long period) {
		// Each call creates a new Timer and replaces the field, so only the latest one can be
		// cancelled through cancelRefreshSchedule.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// The context must be an Activity; TimerTask runs on a background thread, so the
				// refresh is posted to the UI thread.
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						startRefresh();
					}
				});
			}
		}, delay, period);
	}
	
	public void cancelRefreshSchedule() {
		// Throws a NullPointerException if scheduleRefresh was never called.
		timer.cancel();
	}

	/* If a loader currently exists, directly initiate a refresh of its data.
	 * Accompanies this with a rotating animation of the refresh icon when a
	 * direction or stop is selected. */
	private void startRefresh() {
		Loader<Cursor> mLoader = mLoaderManager.getLoader(mLoaderId);
		if (mLoader != null) {
			// The icon spins only when a direction ("1" means none) or a stop is selected, but the
			// loader reloads either way.
			if (!AppData.getInstance().getDirection().equals(AppData.NO_DIRECTION)
					|| AppData.getInstance().getStopId() > 0) {
				startSpin();
			}
			mLoader.forceLoad();
		}
	}
}
