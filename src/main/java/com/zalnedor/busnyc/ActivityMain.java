/*
 * Drives the main screen: it finds the device position through a Google Play services location
 * client, lists nearby stops from TransitDB in the activity's own list, and shows bus arrival
 * estimates in a second list whose height is animated after each load. The two loaders share state
 * through the AppData singleton. The stops loader reads the stored latitude and longitude. The
 * arrivals loader reads the selected stop id, direction and direction load status, clears
 * AppData's cache and refills it through BusTimeJSON. Stop clicks, direction changes, filter
 * changes, location connection and the Refresher schedule all end in forceLoad calls on these
 * loaders. On first run an AsyncTask fills the database and records its version in preferences,
 * and onResume shows startup dialogs that depend on preference flags.
 */
package com.zalnedor.busnyc;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

/**
 * The activity is its own listener for the location client, the direction picker, both loaders and
 * the filter spinner in the action bar, so every callback can reach the loaders and views
 * directly.
 */
public class ActivityMain extends ListActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		DirectionFragment.OnDirectionSelectedListener, 
		LoaderManager.LoaderCallbacks<Cursor>, 
		AdapterView.OnItemSelectedListener {

	/**
	 * The same request code goes to the Play services error dialog and to
	 * startResolutionForResult; onActivityResult handles no codes, so results of either come back
	 * and are dropped.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Loader ids; onCreateLoader, onLoadFinished and every forceLoad call choose the stops or
	 * arrivals loader by these values, so the two must stay distinct.
	 */
	private static final int LOADER_STOPS = 0;
	private static final int LOADER_BUS_ARRIVALS = 1;	
	
	public static final String EXTRA_STOP_ID = "com.zalnedor.busnyc.STOP_ID";
	public static final String EXTRA_STOP_NAME = "com.zalnedor.busnyc.STOP_NAME";
	public static final String DISP_STOPS= "com.zalnedor.busnyc.DISPSTOPS";

	/**
	 * Holds the activity itself once onCreate runs, so the anonymous listeners and loaders can
	 * start activities, show toasts and check connectivity.
	 */
	Context mContext;
	
	LocationClient mLocationClient;
	/**
	 * Last fix read from the location client in onResume or onConnected; only its latitude and
	 * longitude are copied into AppData, which is where the loaders read them.
	 */
	Location mCurrentLocation;
	
	/**
	 * Built from the loader manager and the arrivals loader id; scheduleRefresh starts it in
	 * onResume, cancelRefreshSchedule stops it in onPause, and startSpin and stopSpin bracket a
	 * direction reload.
	 */
	Refresher mRefresher;
	
	HtmlCursorAdapter mAdapterStops;
	/**
	 * The cursor last swapped into the stops adapter, kept so the click listener can move to the
	 * clicked row; set in onLoadFinished and cleared in onLoaderReset.
	 */
	Cursor mCursorStops;
	
	HtmlCursorAdapterTwoStyle mAdapterBusArrivals;
	ListView mListViewBusArrivals;
	
	/**
	 * Display height in pixels, used to cap the animated arrivals list at roughly a third of the
	 * screen (height divided by 2.9).
	 */
	private int screenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(ActivityMain.class.getName(), "onCreate() called.");
		setContentView(R.layout.activity_main);
			
		// Make sure appdata has reference to app context.
		AppData.getInstance().setAppContext(getApplicationContext());
		
		mContext = this;
						
		// The refresher must exist before onResume and onCreateOptionsMenu run, since both call
		// it.
		mRefresher = new Refresher(mContext, getLoaderManager(), LOADER_BUS_ARRIVALS);
		
		// Create LocationClient
		mLocationClient = new LocationClient(this, this, this);
		
		// Get screen details
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		
		// Start TransitDB in background thread if necessary
		// If database has been newly installed we will need to inform user
		// Here we also track if database installation activity is running. 
		int currentDbVersion = this.getPreferences(this.MODE_PRIVATE).getInt("current_db_version", 0);
		// A version below 2 means populateDatabase has not yet succeeded, because onPostExecute
		// stores 2 only on success; a fresh install reads the default 0.
		if (currentDbVersion < TransitDB.DATABASE_VERSION) {
			Log.w(ActivityMain.class.getName(), "Database incomplete. Starting to populate...");
			// The running task is tracked in AppData so a recreated activity reuses it instead of
			// starting a second population; it only re-shows the progress dialog on the new
			// fragment manager.
			if (!AppData.getInstance().isAsyncPopulateDatabaseRunning()) {
				AsyncPopulateDatabase asyncPopulateDatabase = new AsyncPopulateDatabase();
				asyncPopulateDatabase.execute();
				AppData.getInstance().trackAsyncPopulateDatabase(asyncPopulateDatabase);
			}
			else {
				// Active populatedatabase task found! We re-show progress dialog
				AppData.getInstance().getAsyncPopulateDatabase().showProgressDialog(getFragmentManager());
			}
		}
		
		// Check whether app version is more up to date than last used time 
		// If so, show What's new dialog. 
		int appVersion = 0;
		// If the package lookup fails, appVersion stays 0, so the comparison below is false and no
		// dialog is shown.
		try {
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(ActivityMain.class.getName(), "Could not retrieve version code.");
		}
		// The stored app_version defaults to 0, so on the very first launch the comparison is
		// true; the dialog is skipped then because intro_read is still false, but the version is
		// still saved.
		int lastUsedVersion = this.getPreferences(this.MODE_PRIVATE).getInt("app_version", 0);
		if (lastUsedVersion < appVersion) {
			// Show what's new unless intro has not yet been read
			if (getPreferences(MODE_PRIVATE).getBoolean("intro_read", false)) {
				AppDialog whatsNew = AppDialog.newInstance(AppDialog.WHATNEW);
				whatsNew.show(getFragmentManager(), "whatnew");
			}
			// Saved whether or not the dialog was shown, so it appears at most once per version
			// change.
			SharedPreferences preferences = this.getPreferences(this.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("app_version", appVersion); // value to store
			editor.apply();    
		}
		
		// Set up Listview for bus arrivals
		mListViewBusArrivals = (ListView) findViewById(R.id.result_list);
		// Populate empty list adapter with content from database
		mAdapterBusArrivals = new HtmlCursorAdapterTwoStyle(
				this, 
				R.layout.card_bus_next, 
				R.layout.card_alert,
				null, // View is initially empty
				new String[] {"stop_name", "stop_dist", "bus_line_html", "direction", "eta", "eta_comment", "next_header", "next", "exp_flag", "alert_header", "service_alert"},
                new int[] {R.id.stop0, R.id.stop_dist, R.id.busline, R.id.direction, R.id.eta0, R.id.eta_comment, R.id.next_header, R.id.next_mins, R.id.busline_exp_flag, R.id.alert_header, R.id.alert_text},
                0);
		mListViewBusArrivals.setAdapter(mAdapterBusArrivals);
		TextView busArrivalEmptyTV = (TextView) findViewById(R.id.empty_message);
		mListViewBusArrivals.setEmptyView( busArrivalEmptyTV );
		// With a selected stop or a chosen direction the arrivals loader will produce rows, so the
		// empty view shows a refreshing message in grey instead of its default text.
		if (AppData.getInstance().getStopId() > 0 || !AppData.getInstance().getDirection().equals(AppData.NO_DIRECTION)) {
			busArrivalEmptyTV.setText("Refreshing bus arrival estimates...");
			busArrivalEmptyTV.setTextColor(getResources().getColor(R.color.grey));
		}
		// Register callback for item clicked.
		mListViewBusArrivals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		        
				// Get the cursor, positioned to the corresponding row in the result set
				Cursor resultCursor = mAdapterBusArrivals.getCursor();
				// Cursor rows line up with list positions because the arrivals list uses this
				// adapter directly, with no header views.
				resultCursor.moveToPosition(position);
				// Alert rows carry a null bus_line, the same test the adapter uses to choose the
				// alert layout.
				String selectedRouteId = resultCursor.getString( resultCursor.getColumnIndex("bus_line") );
				
				// If user tap route is not an alert, start ActivityShowBusRoute to show this bus route
				if (selectedRouteId != null) {
					// AppData is trimmed to the tapped route before ActivityShowBusRoute starts;
					// the next arrivals load clears and rebuilds the whole cache anyway.
					AppData.getInstance().deleteAllBusesExcept(selectedRouteId);
					Intent intent = new Intent(mContext, ActivityShowBusRoute.class);
					startActivity(intent);
				}
				// If it was clicked on alert with a service alert id, open in browser
				else {
					// An alert whose id is "0" leaves the tap without effect; any other id opens
					// the browser.
					if (!resultCursor.getString( resultCursor.getColumnIndex("service_alert_id") ).equals("0")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mta.info"));
						startActivity(intent);
					}
				}
			}
		});

		// Create an empty adapter we will use to display the stops
		mAdapterStops = new HtmlCursorAdapter(
				this,
				R.layout.card_stop,
				null,
                new String[] {"stop_name", "lines", "stop_dist", "exp_flag"},
                new int[] {R.id.stop_name, R.id.bus_lines, R.id.stop_distance, R.id.exp_flag},
                0);
		// The stops adapter feeds the ListActivity's own list, reached through getListView; the
		// arrivals list is a separate view found by id.
		setListAdapter(mAdapterStops);
		
		// Set callback whenever a stop was clicked. Non-static anonymous inner class to have access to enclosing activity methods.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		        
				Log.i(ActivityMain.class.getName(), "Clicked on item: " + position);
				// Rows exist only after onLoadFinished has stored mCursorStops, so the click
				// position indexes that same cursor.
				mCursorStops.moveToPosition(position);
				
				long selectedStopId = mCursorStops.getLong( mCursorStops.getColumnIndex("stop_id") );
				//Store stop id to AppData for access by any actvity
				AppData.getInstance().setStopId(selectedStopId);
				String stopName = mCursorStops.getString( mCursorStops.getColumnIndex("stop_name") );
				Log.v(ActivityMain.class.getName(), "Starting BusTime Request");			
				TextView next_bus = (TextView) findViewById(R.id.next_bus_header);
				String busArrivalHeader = "Next Bus at " + stopName;
				next_bus.setText(busArrivalHeader);
				// The header is also kept in AppData so onCreate can restore it when the activity
				// is recreated.
				AppData.getInstance().setBusArrivalHeader(busArrivalHeader);
				
				// Reuses the arrivals loader made by initLoader; forceLoad reruns
				// loadInBackground, which now sees the new stop id and asks TransitDB for the
				// lines at that stop.
				getLoaderManager().getLoader(LOADER_BUS_ARRIVALS).forceLoad();
			}
		});
		
		TextView next_bus = (TextView) findViewById(R.id.next_bus_header);
		next_bus.setText( AppData.getInstance().getBusArrivalHeader() );
				
		// Initialize Loaders
		getLoaderManager().initLoader(LOADER_STOPS, null, this);
		// initLoader creates each loader once through onCreateLoader; every later getLoader call
		// in callbacks and listeners depends on these calls having run, since getLoader returns
		// null for an unknown id.
		getLoaderManager().initLoader(LOADER_BUS_ARRIVALS, null, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(ActivityMain.class.getName(), "onDestroy() called.");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(ActivityMain.class.getName(), "onStart() called.");
		// Connects only when Play services is available; otherwise servicesConnected has already
		// shown an error dialog and AppData keeps whatever location it held.
		if (servicesConnected()) {
			mLocationClient.connect();
		}
	}
	
	@Override
	protected void onStop() {
		Log.v(ActivityMain.class.getName(), "onStop() called.");
		// Disconnect the client.
		mLocationClient.disconnect();
		
		// The disconnect pairs with the connect in onStart, so location updates run only while the
		// activity is visible.
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(ActivityMain.class.getName(), "onResume() called.");
				
		// Get last location
		if (mLocationClient.isConnected()) {
			mCurrentLocation = mLocationClient.getLastLocation();
			// With no fix yet, AppData keeps the location it held.
			if (mCurrentLocation != null) {
				AppData.getInstance().setLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			}
		}
	
		// Schedule repeating refresher 
		mRefresher.scheduleRefresh(0, AppData.UPDATE_FREQUENCY);
		
		// Force Stops Loader to load if we have gps coordinates for location
		getLoaderManager().getLoader(LOADER_STOPS).forceLoad();
		
		// Check if user has internet connection
		if (!BusTimeJSON.isConnectedToInternet(mContext)) {
			// Checked on every resume, so the dialog comes back each time the activity returns
			// while offline.
			AppDialog mNoInternetConnectionDialog = AppDialog.newInstance(AppDialog.NO_INTERNET);
			mNoInternetConnectionDialog.show(getFragmentManager(), "INTERNET");
		}
		
		// Check if user has confirmed that he has read users guide (used intro.)
		if (! getPreferences(MODE_PRIVATE).getBoolean("intro_read", false)) {
			// Both this dialog and the one below reappear on every resume until their preference
			// flags become true; this class never sets intro_read or eulav1_read itself.
			Log.w(ActivityMain.class.getName(), "User has not yet confirmed he has read intro.");
			AppDialog mWelcome = AppDialog.newInstance(AppDialog.WELCOME);
			mWelcome.show(getFragmentManager(), "welcome");
		}
		// Check if user has confirmed eula for this version of the app, otherwise show it!
		if (!getPreferences(MODE_PRIVATE).getBoolean("eulav1_read", false)) {
			AppDialog mEula = AppDialog.newInstance(AppDialog.EULA);
			mEula.show(getFragmentManager(), "EULA");
		}
					
		}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v(ActivityMain.class.getName(), "onPause() called.");

		// Cancel scheduled BusArrivals refresh
		mRefresher.cancelRefreshSchedule();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		        
        // Update menu to reflect whether we are currently refreshing
        Log.v(ActivityMain.class.getName(), "Attaching refersher to menu.");
        // The refresher receives the newly inflated menu each time the menu is created.
        mRefresher.attachToMenu(menu);
        
        // Set up spinner for bus type filter options
        Spinner spinner = (Spinner) menu.findItem(R.id.menu_select_bus_type).getActionView();
        // Restores the position that onItemSelected saved, defaulting to 0; the listener is
        // attached only after the selection is set.
        spinner.setSelection(getPreferences(MODE_PRIVATE).getInt("bus_filter", 0));
        spinner.setOnItemSelectedListener(this);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case R.id.menu_info:
        	AppDialog mAbout = AppDialog.newInstance(AppDialog.INFO);
			mAbout.show(getFragmentManager(), "Info");
				return true;        
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onDirectionSelected() {
    	
		// Update header for bus arrivals to indicate direction has changed. Do the same for Nearby stops.
		String direction = AppData.getInstance().getDirection();
		String busArrivalHeader;
		// Set header for next buses pane
		if (!direction.equals(AppData.NO_DIRECTION)) {
			TextView tv = (TextView) findViewById(R.id.next_bus_header);
			// Any direction other than "1" is shown in both headers; "1" stands for no direction,
			// and the else branch restores the default headers and the blue instruction text.
			busArrivalHeader = "Next Bus going " + direction;
			tv.setText( busArrivalHeader );
			TextView stopsHeader = (TextView) findViewById(R.id.stops_header);
			stopsHeader.setText("Nearby Stops - " + direction);
		}
		else {
			TextView tv = (TextView) findViewById(R.id.next_bus_header);
			busArrivalHeader = "Next Bus";
			tv.setText( busArrivalHeader );
			// Reset header for Nearby
			((TextView) findViewById(R.id.stops_header) ).setText("Nearby Stops");
			// Reset empty view text for next buses
			TextView busArrivalEmptyTV = (TextView) findViewById(R.id.empty_message);
			busArrivalEmptyTV.setText( R.string.instruction );
			busArrivalEmptyTV.setTextColor(getResources().getColor(R.color.blue));
		}
		// After the header is stored, the stop id and direction load status are both reset to 0.
		// The next arrivals load then takes the getNearbyLines path with the direction, fetches at
		// most four lines, and onLoadFinished starts the full load.
		AppData.getInstance().setBusArrivalHeader(busArrivalHeader);
		
		// Reset stop Id. Necessary to fetch buses that direction for any stop
		AppData.getInstance().setStopId(0);
		// Reset direction load status. Will allow buses to be refreshed for all stops.
		AppData.getInstance().setDirectionLoadStatus(0);
		
		// To give feedback to user that we are refreshing, show user spinning symbol
    	mRefresher.startSpin();	

    	// Refresh loaders
		getLoaderManager().getLoader(LOADER_STOPS).forceLoad();
		// The spinner started above stops in onLoadFinished only once the direction load status is
		// non-zero, that is after the second arrivals load.
		getLoaderManager().getLoader(LOADER_BUS_ARRIVALS).forceLoad();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// No activity results are handled
    	switch(requestCode) {
    	// Results from the Play services resolution arrive here with
    	// CONNECTION_FAILURE_RESOLUTION_REQUEST and are ignored; the next onStart simply tries to
    	// connect again.
    	default:
    		return;
    	}
    	
    }
	
	/**
	 * Returns true only for SUCCESS. Otherwise it shows an AppDialog built around the Play
	 * services error dialog, when one exists, and returns false so onStart skips connect.
	 */
	private boolean servicesConnected() {
		// Check that google play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		// If google play services is available
		if (resultCode == ConnectionResult.SUCCESS) {
			Log.d(ActivityMain.class.getName(), "Google Play services is available.");
			return true;
		}
		else {
			// Get the error dialog from google play services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			// If we have error dialog to display
			if (errorDialog != null) {
				AppDialog mErrorDialog = AppDialog.newInstance(AppDialog.GIVEN_DIALOG);
				mErrorDialog.show(getFragmentManager(), errorDialog);
			}
			return false;
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Display the connection status
		Log.i(ActivityMain.class.getName(), "LocationClient connected.");
		
		// Get current location
		mCurrentLocation = mLocationClient.getLastLocation();
		// A device with no fix yet has no last location; AppData and the stops stay as they are.
		if (mCurrentLocation == null) return;
		
		// Stored in AppData because both loaders run on background threads and read the location
		// from there, not from this activity.
		AppData.getInstance().setLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
					
		// Reloads the stops as soon as a location is available, since a load made before this
		// point returned null.
		getLoaderManager().getLoader(LOADER_STOPS).forceLoad();
	}

	@Override
	public void onDisconnected() {
		// Display the connection status
		Log.i(ActivityMain.class.getName(), "LocationClient disconnected.");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		// A failure with no resolution is only ignored, so the location is simply never set.
		if (connectionResult.hasResolution()) {
			try {
				
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
				
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// An unknown id leaves loader null, and null is returned.
		AsyncCursorLoader loader = null;
		switch (id) {
		// We load a cursor for all nearby stops
		case LOADER_STOPS:
			Log.v(ActivityMain.class.getName(), "Initializing Stops Loader.");
			
			// Each anonymous AsyncCursorLoader overrides only loadInBackground and reads its
			// inputs from AppData at run time, so every forceLoad sees the current stop, direction
			// and location.
			loader = new AsyncCursorLoader(this) {
			
				@Override
				public Cursor loadInBackground() {					
					// First check if we have a location
					if (AppData.getInstance().getLat() == 0) return null;
					
					// Get all nearby stops
					// A latitude of 0 stands for no location yet and yields null, which
					// onLoadFinished swaps in as an empty list; otherwise TransitDB is queried
					// with the stored coordinates and a limit argument of 100.
					return TransitDB.getInstance().getNearbyStops(AppData.getInstance().getLat(), AppData.getInstance().getLng(), AppData.NUMBER_OF_STOPS_SHOWN);
				}
			};
			break;
			
		case LOADER_BUS_ARRIVALS:
			Log.v(ActivityMain.class.getName(), "Initializing Bus Arrivals Loader.");
			loader = new AsyncCursorLoader(this) {
				@Override
				public Cursor loadInBackground() {
					String direction;
					double mLat;
					double mLng;
					long selectedStopId;
					Cursor cursorBus;
					// The deleteAll call below empties AppData's arrival cache first, so every
					// load, alerts included, rebuilds the rows from scratch.
					Cursor cursorRange;
					
					// Clear cache
					AppData.getInstance().deleteAll();
					
					// Get coordinates and selected stop (if applicable) from AppData
					mLat = AppData.getInstance().getLat();
					mLng = AppData.getInstance().getLng();
					selectedStopId = AppData.getInstance().getStopId();
					direction = AppData.getInstance().getDirection();
					
					// If a stop has been selected, get the lines serving it
					if (selectedStopId > 0) {
						// With a stop chosen, the direction is ignored and only the lines at that
						// stop are fetched.
						cursorRange = TransitDB.getInstance().getStopLines(mLat, mLng, selectedStopId);
					}
					// Else no stop has been selected yet
					else {
						// Or direction has not been selected yet. We do not populate listview in this case.
						if (direction.equals(AppData.NO_DIRECTION)) {
							// No stop and no direction give a null result, so the list stays empty
							// behind its empty view.
							return null;
						}
						// This will populate list with buses going that direction within specified range
						else {
							// Otherwise the query lists lines heading the chosen direction near
							// the stored location.
							cursorRange = TransitDB.getInstance().getNearbyLines(mLat, mLng, AppData.SEARCH_RANGE, direction);
						}
					}
					
					// If no bus lines found nearby according to our search criteria, add an alert
					if (! cursorRange.moveToFirst()) {
						// The alert is read back through getBusArrivals, so the list shows one
						// alert row instead of arrivals and no web request is made.
						Log.w(ActivityMain.class.getName(), "Did not find any nearby bus lines.");
						String alertText = "Could not find any MTA New York City buses heading " + direction
												+ " within " + AppData.getInstance().getSearchRangeInMiles() + ". Most "
												+ "likely you are outside the covered New York City area.";
						AppData.getInstance().insertAlert("No nearby bus lines found", alertText, "0");
						cursorRange.close();
						cursorBus = AppData.getInstance().getBusArrivals();
						return cursorBus;						
					}
					
					// If mobile or wifi connection is not available, we skip webrequest
					if (! BusTimeJSON.isConnectedToInternet(mContext)) {
						// Offline, the load returns null even though lines were found, so no
						// requests are attempted.
						cursorRange.close();
						return null;
					}

					// Fetch bus arrival estimates for nearby bus lines
					int icount = 0;
					// The first pass after a reset (direction load status 0) stops after four
					// lines; once onLoadFinished sets the status to 1, the second half of the
					// condition holds and every line is fetched. With ten nearby lines, for
					// example, the first load calls updateArrivalsNext four times and the second
					// ten times, starting again from the first row because the cache was cleared.
					while ( !cursorRange.isAfterLast() && (icount < AppData.BUS_LINE_LIMIT || AppData.getInstance().getDirectionLoadStatus() > 0) ) {							
						String expFlag;
						long stopId;
						double distance;
						String routeId = cursorRange.getString(cursorRange.getColumnIndex("route_id"));
						
						// Get stop id and distance for this busline
						stopId = cursorRange.getLong( cursorRange.getColumnIndex("stop_id") );
						distance = cursorRange.getDouble( cursorRange.getColumnIndex("stop_dist") );
						
						// Express flag of the line, with quotes removed
						expFlag = cursorRange.getString( cursorRange.getColumnIndex("exp_flag") ).replace("\"", "");
						
						Log.v(ActivityMain.class.getName(), "Updating arrivals for routeId: " + routeId + " stopId: " + stopId);
						// Runs on the loader's background thread, so the network calls made here
						// do not block the UI.
						BusTimeJSON.updateArrivalsNext(stopId, distance, routeId, expFlag);
						cursorRange.moveToNext();
						icount++;
					}
					cursorRange.close();
					
					// Check if no vehicles were found
					cursorBus = AppData.getInstance().getBusArrivals();
						// Zero rows after the loop become a single alert whose text depends on
						// whether a stop was selected.
						if (cursorBus.getCount() <= 0) {
							String alertText = "Could not find any buses currently ";
							
							if (selectedStopId > 0) alertText += "serving the selected stop. ";
							else alertText += "heading " + direction + ". ";
							
							alertText += "Check mta.info for information on bus service in your area.";
							
							AppData.getInstance().insertAlert("No buses en route", alertText, "1");
							cursorBus.close();
							cursorBus = AppData.getInstance().getBusArrivals();
						}
					
					return cursorBus;
				}
			};
			break;
		default:
			loader = null;
			break;
		}
		return loader;
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor resCursor) {
		Log.v(ActivityMain.class.getName(), "OnLoadFinished called.");
		
		if (loader.getId() == LOADER_STOPS) {
			// Finished retrieving cursor for stops; it replaces, and closes, the adapter's old one.
			mCursorStops = resCursor;
			mAdapterStops.changeCursor(mCursorStops);
		}
		
		if (loader.getId() == LOADER_BUS_ARRIVALS) {
			Log.v(ActivityMain.class.getName(), "Bus arrival loader finished.");
			
			// Get current height of listview
			int fromHeight = mListViewBusArrivals.getHeight();
			
			// Check if listview has empty view... 
			if (fromHeight == 0) {
				// When the list is empty its empty view is shown in its place and the list reports
				// height 0, so the empty message's height becomes the starting point.
				fromHeight = findViewById(R.id.empty_message).getHeight();
			}
			
			// Pinning the list to the old height before swapping keeps it from jumping to the new
			// content size before the animation runs.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mListViewBusArrivals.getLayoutParams();

			// Start the animation from the current height
			lp.height = fromHeight;
			
			// Apply layout parameter
			mListViewBusArrivals.setLayoutParams(lp);
			
			mAdapterBusArrivals.changeCursor(resCursor);
			
			// Measure height of views in listview
			int toHeight = fromHeight;
			// The target height is the first row's measured height times the row count, capped at
			// screenHeight/2.9. On a 1920 px screen with 200 px rows, five rows give min(662,
			// 1000) = 662 and two rows give 400; with no rows the height stays where it was.
			if (mAdapterBusArrivals.getCount() > 0) {
				View v = mAdapterBusArrivals.getView(0, null, mListViewBusArrivals);
				v.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				int viewHeight = v.getMeasuredHeight();
				toHeight = (int) Math.min(Math.round(screenHeight/2.9) , Math.round(mAdapterBusArrivals.getCount() * viewHeight) );
			}
			
	        // The list animates from the old height to the target height over 300 ms on an
	        // accelerating curve.
	        final Animation animation = new SlideUpAnimation(mListViewBusArrivals, fromHeight, toHeight);
	        animation.setInterpolator(new AccelerateInterpolator());

	        animation.setDuration(300);
	        mListViewBusArrivals.setAnimation(animation);
	        mListViewBusArrivals.startAnimation(animation);
	        
			// Initialize direction load after UI listview has been populate. 
			// If this was after "all" load, we have initialized direction load
			// If direction load status was 0, we need to change this to 1 and spawn another BusArrivalLoader
			// Note: This loader will never spawn more than 1 other loader.
			if (AppData.getInstance().getDirectionLoadStatus() == 0) {
				AppData.getInstance().setDirectionLoadStatus(1);
				getLoaderManager().getLoader(LOADER_BUS_ARRIVALS).forceLoad();
			}
			else {
				// If direction load has finished, we mark the end of animation to user
				mRefresher.stopSpin();
			}
		}
	}	
		
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Called when a loader is reset
		// Once done, we need to detach the cursor
		mAdapterStops.swapCursor(null);
		mCursorStops = null;
	}

	/**
	 * Binds columns as SimpleCursorAdapter does, but parses each text value as HTML so database
	 * strings can carry markup.
	 */
	private class HtmlCursorAdapter extends SimpleCursorAdapter {
		
		public HtmlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}
		
		@Override
		public void setViewText(TextView v, String text) {
			// Render text as HTML
			v.setText(Html.fromHtml(text),TextView.BufferType.SPANNABLE);
		}
	}
	
	/**
	 * Arrivals adapter with two row layouts: rows that have a bus_line use the main card and rows
	 * without one use the alert card.
	 */
	private class HtmlCursorAdapterTwoStyle extends SimpleCursorAdapter {
		
	/**
	 * getItemViewType returns these values, and they must stay below getViewTypeCount (2) because
	 * ListView uses them to index its pools of recycled views.
	 */
	private static final int MAIN_ROW = 0;
	private static final int ALERT_ROW = 1;
	private final int mainRowLayout;
	private final int alertRowLayout;

		
		public HtmlCursorAdapterTwoStyle(Context context, int mainRowLayout, int alertRowLayout, Cursor c, String[] from, int[] to, int flags) {
			super(context, mainRowLayout, c, from, to, flags);
			this.mainRowLayout = mainRowLayout;
			this.alertRowLayout = alertRowLayout;
		}
		
		@Override
		public int getItemViewType (int position)
		{
			// Get the cursor, positioned to the corresponding row in the result set
	        Cursor cursor = getCursor();
	        cursor.moveToPosition(position);
	        
			// Determine it is an alert or not
	        String busLine = cursor.getString(cursor.getColumnIndex("bus_line") );
			
			// A null bus_line marks an alert row, the same rule the arrivals click listener
			// applies.
			if(busLine != null) return MAIN_ROW;
			else return ALERT_ROW;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        final LayoutInflater inflater = LayoutInflater.from(context);

	        View v;
	        // Choosing the layout per row means a recycled view is only rebound to a row of the
	        // same type, so alert cards never receive arrival fields.
	        if (getItemViewType(cursor.getPosition()) == MAIN_ROW ) {
	            v = inflater.inflate(mainRowLayout, parent, false);
	        }
	        else {
	            v = inflater.inflate(alertRowLayout, parent, false);
	        }
	        return v;
	    }
		
		@Override
		public void setViewText(TextView v, String text) {
			// Render text as HTML
			v.setText(Html.fromHtml(text),TextView.BufferType.SPANNABLE);
		}
	}
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {

		// pos is the spinner index; it goes to AppData for the data queries and into preferences
		// so onCreateOptionsMenu can restore the spinner later.
		AppData.getInstance().setBusFilter(pos);

		// Store bus filter (pos) to preferences
		SharedPreferences preferences = this.getPreferences(this.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("bus_filter", pos); // value to store
		editor.apply();    

		// Both lists reload so they reflect the new filter.
		getLoaderManager().getLoader(LOADER_STOPS).forceLoad();
		getLoaderManager().getLoader(LOADER_BUS_ARRIVALS).forceLoad();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback, not in use
	}
	
	// Asynchronous task to populate database if necessary
	public class AsyncPopulateDatabase extends AsyncTask<Void, Integer, Boolean> {
		 
		/**
		 * Each showProgressDialog call replaces this field, so onPostExecute dismisses only the
		 * most recently shown dialog, such as the one a recreated activity re-showed.
		 */
		private AppDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
		    // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
		    // for the whole population.
		    Log.i("In asyncPopulateDatabase", "Initializing database...");
 		    // Create and show progress bar
		    showProgressDialog(getFragmentManager());
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
		    // Runs on a worker thread; the boolean it returns decides in onPostExecute whether the
		    // database version is recorded.
		    return TransitDB.getInstance().populateDatabase();

		    }
		
		 @Override
		 protected void onPostExecute(Boolean result) {
			// Dismiss progress dialog if still active
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Version 2 is saved only on success, so after a failure the check in onCreate starts
			// population again on the next launch.
			if (result) {
				Log.i("In asyncPopulateDatabase", "Database initialization successful.");
 			    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = preferences.edit();
			    editor.putInt("current_db_version", TransitDB.DATABASE_VERSION); // value to store
			    editor.apply();
			}
			else {
				Toast.makeText(mContext, "Database initialization failed. Try restarting.", Toast.LENGTH_LONG).show();
			}
		 }
		 
		 /**
		  * Public so onCreate can re-show the dialog of an already running task on a new fragment
		  * manager.
		  */
		 public void showProgressDialog(FragmentManager fragmentManager) {
			 progressDialog = AppDialog.newInstance(AppDialog.PROGRESS);
      	 	progressDialog.show(fragmentManager, "progress");
		 }
		 
		}
}
