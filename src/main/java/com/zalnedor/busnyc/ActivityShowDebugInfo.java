/*
 * Lists the bus arrivals stored for one stop, showing each row's line and distance text, under the
 * stop name taken from the launching intent. onCreate queries the shared arrivals table for the
 * intent's stop ID and binds the cursor, which stays open until onDestroy. Tapping any row runs a
 * background task that only passes the stop ID through. When it completes, the cursor is requeried
 * and the list is redrawn from whatever the table then holds.
 */
package com.zalnedor.busnyc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityShowDebugInfo extends ListActivity implements DirectionFragment.OnDirectionSelectedListener  { 
	
	SimpleCursorAdapter adapter;
	Cursor mCursor;
	long stopId;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		setupActionBar();
		Intent intent = getIntent();
		// A missing stop ID defaults to 0, which then matches only rows stored with stop ID 0.
		stopId = intent.getLongExtra("com.zalnedor.busnyc.STOP_ID", 0);
		String stopName = intent.getStringExtra("com.zalnedor.busnyc.STOP_NAME");
    	setContentView(R.layout.activity_main);      	
		TextView stop_name = (TextView) findViewById(R.id.next_bus_header);
		stop_name.setText(stopName);
		Log.v(ActivityShowDebugInfo.class.getName(), "On Create() called.");
		
		mCursor = AppData.getInstance().getBusArrivalsByStop(stopId);
		
		
		//Create Cursor Adapter
		try{
			// If the constructor throws, adapter stays null and the list is given no adapter.
			adapter = new SimpleCursorAdapter(this,
					R.layout.card_stop, mCursor,
					new String[] { AppData.BUS_LINE, AppData.BUS_DIST_TEXT }, //Which columns to display
					new int[] { R.id.stop_name, R.id.bus_lines }, 0);
		} catch (IllegalStateException isee) {
			Log.e(ActivityShowDebugInfo.class.getName(),"Illegal State Exception when binding cursor: " + isee);
		}

		Log.v(ActivityShowDebugInfo.class.getName(), "Created LisAdapter");
		setListAdapter(adapter);
		
        ListView listView = getListView();
        // Every row triggers the same request; the position and row ID are not used.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {					

    		Log.v(ActivityMain.class.getName(), "Starting BusTime Request");					
    		new asyncBusRequest().execute(stopId);
                  
                }
            });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter reads from this cursor until the activity is destroyed, so it is closed only
		// here.
		mCursor.close();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb onward, so older versions skip the up button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}	

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
    	boolean isConsumed = false;
        switch (item.getItemId()){
    	case android.R.id.home:        	
    		NavUtils.navigateUpFromSameTask(this);
    		isConsumed = true;
			break;
        default:
        	isConsumed = super.onOptionsItemSelected(item);
        }
       	return isConsumed;
	}
	
	@Override
	public void onDirectionSelected() {		
	}	
	
	public class asyncBusRequest extends AsyncTask<Long, Void, Long> {
				
		@Override
		protected Long doInBackground(Long... stopIds) {
			// No work is done in the background. The ID is returned as is so that onPostExecute
			// runs on the UI thread.
			return stopIds[0];
		}
		
		protected void onPostExecute(Long stopId) {
			// Pass the result data back to the main activity
			Log.v(ActivityMain.class.getName(), "BusTime request completed");	
			// requery reruns the stop query on the same cursor, and notifyDataSetChanged makes the
			// list redraw from the new rows.
			mCursor.requery();
			BaseAdapter adapter = (BaseAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
		}										
	}   
}
