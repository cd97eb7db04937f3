/*
 * Shows one bus's route from the current stop onward: a header with the bus's line, direction and
 * arrival estimate, and a list of the stops after it with their estimated times. onCreate takes
 * the route and stop from the last row of the shared arrivals table, fills the header and starts
 * the next-stop loader. When that loader finishes it starts the refresh loader, and each finished
 * load replaces the list cursor and rebinds the header. The Refresher is scheduled in onResume and
 * cancelled in onPause, and its spinner starts when the menu is built and stops on each finished
 * load. Both loaders read mRouteId and mStopId on a background thread, so onCreate sets them
 * before any loader starts.
 */
package com.zalnedor.busnyc;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ActivityShowBusRoute extends ListActivity 
	implements LoaderManager.LoaderCallbacks<Cursor> {
	
	//Private Globals
	private static final int NEXT_STOP_LOADER_ID = 0;
	private static final int REFRESH_BUSTIME_LOADER_ID = 1;
	
	//Globals
	String mRouteId;
	/**
	 * Route and stop from the last arrival row read in onCreate; the loaders' background work uses
	 * them for every fetch.
	 */
	Long mStopId;	
	Context mContext;
	/**
	 * Latest cursor delivered by a loader, the same one given to the adapter; it is null when a
	 * load ran offline.
	 */
	Cursor mCursor;
	CursorAdapter mAdapter;
	/**
	 * Given the refresh loader's ID; it drives the periodic refresh and the spinning refresh
	 * action in the menu.
	 */
	Refresher mRefresher;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		Log.v(ActivityShowBusRoute.class.getName(), "onCreate() called.");
		setContentView(R.layout.activity_show_bus);
		mContext = this;
		mRefresher = new Refresher(mContext,getLoaderManager(),REFRESH_BUSTIME_LOADER_ID);
        ActionBar actionBar = getActionBar();                          	    
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The three columns are bound to the three view IDs in order, and the last row uses the
        // footer layout instead of the card. The cursor starts null and is supplied by the
        // loaders.
        mAdapter = new SimpleCursorAdapterDifferentLastRow(this,
				R.layout.card_next_stops, R.layout.last_stop_footer, null,
				new String[] { AppData.STOP_NAME, AppData.STOP_MINS,	AppData.ETA },
				new int[] { R.id.onward_stop, R.id.onward_stop_eta_min, R.id.onward_stop_eta }, 0);
		setListAdapter(mAdapter);		
		
		//Get bus route and stop id from database to determine / display data for next bus stops
		Cursor busCursor = AppData.getInstance().getBusArrivals();
		// Rows are ordered by STOP_MINS and SQLite sorts NULLs first, so the last row has the
		// largest minutes value and rows without one, such as alert rows, come before it. An empty
		// table means there is no bus to show, so the activity returns to its parent.
		if (busCursor.moveToLast()) {
			mRouteId = busCursor.getString(busCursor.getColumnIndex(AppData.BUS_LINE));
			mStopId = busCursor.getLong(busCursor.getColumnIndex(AppData.STOP_ID));
			Log.v(ActivityShowBusRoute.class.getName(), "Set bus line and stop id to " + mRouteId + ", " + mStopId);	
			//Insert header row from bus arrivals table
			bindToBusHeader(busCursor);			
            // initLoader reuses a loader that already has this ID, so recreating the activity does
            // not start a second fetch.
            getLoaderManager().initLoader(NEXT_STOP_LOADER_ID, null,this);                       
		} else {
			NavUtils.navigateUpFromSameTask(this);
		}
		// Closed on both branches; bindToBusHeader has already copied the values it needs into the
		// views.
		busCursor.close();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
        // Only warns; the refresh is still scheduled, and while offline the loaders return a null
        // cursor.
        if (!(BusTimeJSON.isConnectedToInternet(mContext))){
        	AppDialog networkAlert = AppDialog.newInstance(AppDialog.NO_INTERNET);
    	    networkAlert.show(getFragmentManager(), "INTERNET");
        }		
		// Scheduled on every resume and cancelled in onPause, so refreshes run only while this
		// screen is in the foreground.
		mRefresher.scheduleRefresh(0,AppData.UPDATE_FREQUENCY);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		mRefresher.cancelRefreshSchedule();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.w(ActivityShowBusRoute.class.getName(),"onCreateOptionsMenu called.");		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.show_bus_route, menu);
		// The spinner started here keeps turning until the next load finishes and onLoadFinished
		// stops it.
		mRefresher.attachToMenu(menu);
		mRefresher.startSpin();
		return true;
	}		
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
    	boolean isConsumed = false;
        switch (item.getItemId()){
        case android.R.id.home:        	
        	NavUtils.navigateUpFromSameTask(this);
        	isConsumed = true;
        	break; 	           
		// Consumed without any action in this method.
		case R.id.action_refresh:
			isConsumed = true;
			break;			
		case R.id.menu_info:
			AppDialog infoDialog = AppDialog.newInstance(AppDialog.INFO);
			infoDialog.show(getFragmentManager(), "Info");
			isConsumed = true;
			break;			
        default:
        	isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
	}

	/**
	 * Builds the loader for either ID. Both do their network and database work in loadInBackground
	 * and hand back the stop-table cursor, or null when offline. Any other ID yields a null
	 * loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		AsyncCursorLoader loader = null;
		switch(id){
		case NEXT_STOP_LOADER_ID:
    		Log.v(ActivityShowBusRoute.class.getName(), "Creating Loader for next stops");
    		loader = new AsyncCursorLoader(this) {
    			@Override
    	    	public Cursor loadInBackground() {
    				Cursor loaderCursor = null;
    				if (!(BusTimeJSON.isConnectedToInternet(mContext))){
    					//No connection: return a null cursor
    				} else {
    					// Fetches the stops for this route from the current stop, then stamps each
    					// one with an ETA based on the bus's seconds to this stop.
    					BusTimeJSON.getNextStops(mStopId,mRouteId);
    					AppData.getInstance().updateNextStopsETA(); //Populates ETAs
    					loaderCursor = AppData.getInstance().getNextStops();
    				}
    				return loaderCursor;
    			}
    		};	    		
	    	break;
		case REFRESH_BUSTIME_LOADER_ID:
    		Log.v(ActivityShowBusRoute.class.getName(), "Creating Loader to update bus arrival estimate");
    		loader = new AsyncCursorLoader(this) {
    			@Override
    	    	public Cursor loadInBackground() {
    				Cursor loaderCursor = null;
    				if (!(BusTimeJSON.isConnectedToInternet(mContext))){
    					//No connection: return a null cursor
    				} else {     					
    					// Clears every arrival row before refetching, so the header query in
    					// onLoadFinished sees only rows written by this fetch.
    					AppData.getInstance().deleteAll();				
    					BusTimeJSON.updateArrivalsNext(mStopId,0, mRouteId,"");
    					AppData.getInstance().updateNextStopsETA(); //Populates ETAs
    					loaderCursor = AppData.getInstance().getNextStops();
    				}
    				return loaderCursor;
    			}
    		}; 
	    	break;
		}		
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, Cursor returnCursor) {
		// Any finished load ends the spinner started in onCreateOptionsMenu.
		mRefresher.stopSpin();
		switch(loader.getId()){
		case NEXT_STOP_LOADER_ID:
			Log.v(ActivityShowBusRoute.class.getName(), "nextStopLoader finished");
			mCursor = returnCursor;
			// changeCursor closes the previous cursor; a null result empties the list.
			mAdapter.changeCursor(mCursor);
			// The refresh loader is created only after the first stop list is shown. Later calls
			// with the same ID reuse it.
			getLoaderManager().initLoader(REFRESH_BUSTIME_LOADER_ID, null, this);		
			//Falls through to also refresh the header
		case REFRESH_BUSTIME_LOADER_ID:
			Log.v(ActivityShowBusRoute.class.getName(), "Bus arrival time loader finished");
			mCursor = returnCursor;
			mAdapter.changeCursor(mCursor);
			// The header is rebound only when a row exists, so an empty arrivals table leaves the
			// old header on screen.
			Cursor busCursor = AppData.getInstance().getBusArrivals();
			if (busCursor.moveToLast())
				bindToBusHeader(busCursor);
			busCursor.close();
			break;
		}		
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(ActivityShowBusRoute.class.getName(), "onwardCallLoader reset has been called");
		// swapCursor, unlike changeCursor, does not close the old cursor; the loader that produced
		// it is being reset.
		mAdapter.swapCursor(null);
		mCursor = null;		
	}
	
	/**
	 * Copies header values from the row the cursor is on into the header views, with columns[c]
	 * going to toIds[c], so both arrays must keep the same length and order. The caller must
	 * position the cursor on a row first.
	 */
	private void bindToBusHeader(Cursor cursor){
		int toIds[] = {R.id.busline,R.id.direction,R.id.eta0,R.id.eta_comment,R.id.stop0,R.id.next_header,R.id.next_mins};
		String[] columns = {AppData.BUS_LINE_HTML, AppData.BUS_DIRECTION, AppData.ETA, AppData.ETA_COMMENT, AppData.STOP_NAME, AppData.NEXT_HEADER, AppData.NEXT};		
		//Add custom mappings for textViews
		for (int c = 0; c < columns.length;c++){
			TextView tv = (TextView) findViewById(toIds[c]);
			tv.setText(cursor.getString(cursor.getColumnIndex(columns[c])));
		}
		
		// The loop set the line as raw markup; here it is replaced with the text rendered by
		// Html.fromHtml.
		TextView tv = (TextView) findViewById(R.id.busline);
		String busHtml = cursor.getString(cursor.getColumnIndex(AppData.BUS_LINE_HTML));
		tv.setText(Html.fromHtml(busHtml));
		
		TextView tv1 = (TextView) findViewById(R.id.stop_eta);
		// The current stop's ETA comes from a separate query of the arrivals table, not from the
		// cursor passed in.
		tv1.setText(AppData.getInstance().getCurrentStopETA()); 

	}	
	
	//Allows two different row layouts in list
    private class SimpleCursorAdapterDifferentLastRow extends SimpleCursorAdapter {
        private static final int MAIN_ROW = 0;
        private static final int LAST_ROW = 1;
        private final int mainRowLayout;
        private final int lastRowLayout;
        public SimpleCursorAdapterDifferentLastRow(Context context, int layout, int lastRowLayout, Cursor c, String[] from, int[] to, int flags) {
             super(context, layout, c, from, to, flags);
             this.mainRowLayout = layout;
             this.lastRowLayout = lastRowLayout;
        }
       // Pick the layout based on wheter its the last item or not
       @Override
       public int getItemViewType(int position) { 
           // Only the final position gets the footer type. Example: 5 rows give types 0, 0, 0, 0,
           // 1, and with a single row, position 0 is the footer.
           return (position < getCount()-1)?MAIN_ROW:LAST_ROW; 
       }
       @Override
           public int getViewTypeCount() { 
            // Count == 2 as there is the MAIN_ROW and the LAST_ROW types
            return 2; 
       }
    // Here we do nothing except to return the layout corresponding to the
    // row type
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
             LayoutInflater li = LayoutInflater.from(context);
             // CursorAdapter moves the cursor to the row being built before calling newView, so
             // its position picks the layout. Declaring two view types keeps ListView from reusing
             // a footer view for a card row.
             int rowType = getItemViewType(cursor.getPosition());
             return (rowType==MAIN_ROW)?li.inflate(mainRowLayout,parent,false):li.inflate(lastRowLayout,parent,false);
        }
   }	
}
