package com.zalnedor.busnyc;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads a cursor on a background thread. Subclasses supply only loadInBackground; every start
 * and every forceLoad runs it again and delivers the result to the loader callbacks.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader<Cursor> {

	public AsyncCursorLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
}
