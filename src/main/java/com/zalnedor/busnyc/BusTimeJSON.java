package com.zalnedor.busnyc;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the stop-monitoring JSON service for one stop and line. It parses the nested Siri
 * response and writes buses, onward stops and service alerts through AppData. All times are
 * seconds from midnight taken from the timestamps' clock fields.
 */
public class BusTimeJSON {

	private static final String URL = System.getProperty("busnyc.bustime.url", "https://bustime.mta.info/api/siri/stop-monitoring.json");
	private static final String KEY = "?key=YOUR_BUSTIME_API_KEY";
	private static final String QUERY_START = 
			"&OperatorRef=MTA&MonitoringRef=";
	private static final String BASE_QUERY = URL + KEY + QUERY_START;
	private static final String LINE_FILTER = "&LineRef=";
	private static final String AGENCY_MTANYCT = "MTA%20NYCT_";
	private static final String AGENCY_MTABC = "MTABC_";
	private static final String MAX_BUS = "&MaximumStopVisits=";
	private static final String GET_ONWARD_CALLS = "&StopMonitoringDetailLevel=calls";
	private static final long DAY_SECS = 86400;
	private static final String HTTP_FAIL = "Http request failed.";
	
	private static final Set<String> mtaBusCompanyLines = new HashSet<String>(
			Arrays.asList(
					"Q06","Q07","Q08","Q09","Q10","Q11","Q18","Q19","Q21","Q22","Q23",
					"Q25","Q29","Q33","Q34","Q35","Q37","Q38","Q39","Q40","Q41","Q47",
					"Q49","Q50","Q52","Q53","Q60","Q64","Q65","Q66","Q67","Q69","Q70",
					"Q72","B100","B103","BM1","BM2","BM3","BM4","BM5","BX23","BXM1",
					"BXM10","BXM11","BXM18","BXM2","BXM3","BXM4","BXM6","BXM7","BXM8",
					"BXM9","Q100","Q101","Q102","Q103","Q104","Q110","Q111","Q112","Q113",
					"QM1","QM10","QM11","QM12","QM15","QM16","QM17","QM18","QM2","QM20",
					"QM21","QM24","QM25","QM3","QM4","QM5","QM6","QM7","QM8"				
					));
	
// ************ Main public static methods ***************

	/**
	 * Stores the upcoming stops of the next bus with arrival times in the stops table
	 * @param stopId Stop id to query
	 * @param routeId Line id to query
	 */
	public static void getNextStops(Long stopId, String routeId) {
		// Delete previous content of stops table
		AppData.getInstance().deleteAllStops();
		Log.v(BusTimeJSON.class.getName(),"Starting getNextStops for: " + stopId + ", " + routeId);
		
		JSONObject StopMonitoringDelivery;
		try {
			// ********************* Call the API an parse the JSON
			JSONObject JsonData = stopMonitoringRequest(stopId,routeId,1,true);
			// Get function-relevant nodes in the returned JSON object tree
			JSONObject Siri = JsonData.getJSONObject("Siri");
			JSONObject ServiceDelivery = Siri.getJSONObject("ServiceDelivery");
			JSONArray delivery = ServiceDelivery.getJSONArray("StopMonitoringDelivery");
			StopMonitoringDelivery = delivery.getJSONObject(0);
		
			// ********************* Identify relevant bus and get its speed
			JSONArray MonitoredStopVisit = StopMonitoringDelivery.getJSONArray("MonitoredStopVisit");
			// The request asked for at most one visit, so only the first element is read.
			JSONObject MonitoredStopVisitItem = MonitoredStopVisit.getJSONObject(0);		// Only one element!

			JSONObject MonitoredVehicleJourney = MonitoredStopVisitItem.getJSONObject("MonitoredVehicleJourney");

			JSONObject OnwardCalls = MonitoredVehicleJourney.getJSONObject("OnwardCalls");
			
			JSONArray OnwardCall = OnwardCalls.getJSONArray("OnwardCall");
			
			long departureTimeSecs = getDepartureTime(MonitoredVehicleJourney);
			// The DB speed is looked up with the scheduled departure time, and it divides every
			// distance below.
			double tableSpeed = getSpeed(routeId, MonitoredVehicleJourney, departureTimeSecs);
						
			boolean afterCurrentStop = false;
			double busDistFromCurrentStop = 0;
			for (int i=0; i<OnwardCall.length(); i++) {
				JSONObject callItem = OnwardCall.getJSONObject(i);
				String stopName = callItem.getString("StopPointName");
				// The prefix is removed so the rest can be parsed as a numeric stop id.
				String callStopId = callItem.getString("StopPointRef").replace("MTA_","");
				JSONObject extensions = callItem.getJSONObject("Extensions");
				JSONObject distances = extensions.getJSONObject("Distances");
				
				double busDistFromCall = distances.getDouble("DistanceFromCall");
				
				// Time from the queried stop to this call at the DB speed. For example, a call
				// 1500 m from the bus with the queried stop at 300 m, at 5 m/s, is 240 s, giving
				// "+4 min". Before the queried stop is reached the reference distance is 0, but
				// those values are not stored.
				double secondsToStop = (busDistFromCall-busDistFromCurrentStop) / tableSpeed;
				String nextStopETAmins = "+" + convertSecsToMins(secondsToStop);
				
				// Write only future stops to stops table
				if (afterCurrentStop) {
					// Store current bus stop info
					ContentValues sv = new ContentValues();
					sv.put("stop_id", Long.valueOf(callStopId));
					sv.put("stop_name", stopName);
					sv.put("stop_seconds", (int) Math.round(secondsToStop));
					sv.put("stop_mins", nextStopETAmins);
					AppData.getInstance().insertStop(sv);
				}
				
				// The match is checked after the insert, so the queried stop itself is not stored
				// and only later calls are.
				if ( Long.valueOf(callStopId).longValue() == stopId.longValue() ) {
					afterCurrentStop = true;
					busDistFromCurrentStop = busDistFromCall;
				}
			}
			
		}
		
		catch (JSONException jsone) {
			Log.e(BusTimeJSON.class.getName(), "Returned JSON object did not include relevant data: " + jsone.toString());
		}		
		
	}
		
	// Read all service alerts and store them
		public static void getServiceAlerts(JSONObject ServiceDelivery) {
			try {
				JSONArray SituationExchangeDelivery = ServiceDelivery.getJSONArray("SituationExchangeDelivery");
				JSONObject serviceDeliveryItem = SituationExchangeDelivery.getJSONObject(0);
				JSONObject Situations = serviceDeliveryItem.getJSONObject("Situations");			
				JSONArray PtSituationElement = Situations.getJSONArray("PtSituationElement");
				
				for (int i=0; i<PtSituationElement.length(); i++) {
					JSONObject situationItem = PtSituationElement.getJSONObject(i);
					String serviceAlert = situationItem.getString("Description");
					String serviceAlertId = situationItem.getString("SituationNumber");
					Log.i(BusTimeJSON.class.getName(),"serviceAlert: " + serviceAlert);
					
					ContentValues cv = new ContentValues();
					cv.put("service_alert", serviceAlert);
					cv.put("service_alert_id", serviceAlertId);
					AppData.getInstance().insertServiceAlert(cv);
				}
			}
			catch (JSONException jsone) {
				Log.i(BusTimeJSON.class.getName(), "getServiceAlerts did not return service alert: " + jsone.toString());
			}
		    
		}
			
	/**
	 * Stores the next arriving bus with the following arrival times in the bus table
	 * @param stopId Stop id to query
	 * @param stopDist Walking distance to the stop in meters
	 * @param routeId Line id to query
	 * @param expFlag Flag stored with the result
	 */
	public static void updateArrivalsNext(Long stopId, double stopDist, String routeId, String expFlag) {

		JSONObject StopMonitoringDelivery;
		JSONArray MonitoredStopVisit;
		String ResponseTimestamp;
		long nowSecs;
		ContentValues allResults = new ContentValues();
				
		try {
			// ********************* Call the API an parse the JSON
			JSONObject JsonData = stopMonitoringRequest(stopId,routeId,3,false);
			// Get function-relevant nodes in the returned JSON object tree
			JSONObject Siri = JsonData.getJSONObject("Siri");
			JSONObject ServiceDelivery = Siri.getJSONObject("ServiceDelivery");
			
			// Alerts are stored before the stop data is parsed, so they are kept even if a later
			// lookup throws.
			getServiceAlerts(ServiceDelivery);
			
			JSONArray delivery = ServiceDelivery.getJSONArray("StopMonitoringDelivery");
			
			StopMonitoringDelivery = delivery.getJSONObject(0);
			MonitoredStopVisit = StopMonitoringDelivery.getJSONArray("MonitoredStopVisit");

			ResponseTimestamp = ServiceDelivery.getString("ResponseTimestamp");
			nowSecs = convertTimeStringToSecs(ResponseTimestamp);
			
			// Generate a string separated by ', ' for each subsequent arrival
			String nextMins = "";

			// Process all content to return in this function
			for (int i=0; i<MonitoredStopVisit.length(); i++) {
				JSONObject MonitoredStopVisitItem = MonitoredStopVisit.getJSONObject(i);
				JSONObject MonitoredVehicleJourney = MonitoredStopVisitItem.getJSONObject("MonitoredVehicleJourney");
				String RecordedAtTime = MonitoredStopVisitItem.getString("RecordedAtTime");
				long recordedSecs = convertTimeStringToSecs(RecordedAtTime);
		
				// Get the details of the bus
				ContentValues bv = processMonitoredVehicleJourney(MonitoredVehicleJourney, nowSecs, recordedSecs);
				
				if (i==0) {
					// Walking time assuming 90 m per minute. For example, 450 m gives 5.0.
					bv.put("stop_mins", stopDist/AppData.WALKING_SPEED);
					
			        DecimalFormat df = new DecimalFormat("#,##0.0");
			        // Meters to miles. For example, 1609 m gives "1.0 mi".
			        String stopDistText = df.format(stopDist * AppData.METERS_TO_MILES) + " mi";
			        
					bv.put("stop_dist", stopDistText);
					bv.put("exp_flag", expFlag);
					// Replace allResults of the main bus with the altered bv
					allResults = bv;
				}
				else {
					// Later buses contribute whole minutes joined by ", ". For example, 420 s and
					// 900 s give "7, 15 min" on the first bus's row.
					if (nextMins == "") {
						nextMins +=  Math.round((Double) bv.get("bus_seconds") / 60);
					}
					else {
						nextMins += ", " + Math.round((Double) bv.get("bus_seconds") / 60);
					}
				}
			}
			
			// Modify the details of the main arriving bus
			if (nextMins != "") {
				nextMins += " min";
				allResults.put("next_header", "Next");
				allResults.put("next", nextMins);
			}
			
			// A row is inserted only when at least one visit came back. This method deletes
			// nothing beforehand.
			if (MonitoredStopVisit.length() > 0)
				AppData.getInstance().insertBus(allResults);
		}
		
		catch (JSONException jsone) {
			Log.e(BusTimeJSON.class.getName(), "Returned JSON object did not include relevant data: " + jsone.toString());
		}		
		
	}
		
	/**
	 * Stores the next arriving bus with the walking distance in the bus table
	 * @param stopId Stop id to query
	 * @param stopDist Walking distance to the stop in meters
	 * @param routeId Line id to query
	 */
	public static void OLD_updateArrivals(Long stopId, double stopDist, String routeId) {
		// Delete previous content of bus table
		AppData.getInstance().delete(stopId);

		JSONObject StopMonitoringDelivery;
		JSONArray MonitoredStopVisit;
		String ResponseTimestamp;
		long nowSecs;
		
		try {
			// ********************* Call the API an parse the JSON
			JSONObject JsonData = stopMonitoringRequest(stopId,routeId,1,false);
			// Get function-relevant nodes in the returned JSON object tree
			JSONObject Siri = JsonData.getJSONObject("Siri");
			JSONObject ServiceDelivery = Siri.getJSONObject("ServiceDelivery");
			JSONArray delivery = ServiceDelivery.getJSONArray("StopMonitoringDelivery");
			StopMonitoringDelivery = delivery.getJSONObject(0);
			MonitoredStopVisit = StopMonitoringDelivery.getJSONArray("MonitoredStopVisit");

			ResponseTimestamp = ServiceDelivery.getString("ResponseTimestamp");
			nowSecs = convertTimeStringToSecs(ResponseTimestamp);
			
			for (int i=0; i<MonitoredStopVisit.length(); i++) {
				JSONObject MonitoredStopVisitItem = MonitoredStopVisit.getJSONObject(i);
				JSONObject MonitoredVehicleJourney = MonitoredStopVisitItem.getJSONObject("MonitoredVehicleJourney");
				String RecordedAtTime = MonitoredStopVisitItem.getString("RecordedAtTime");
				long recordedSecs = convertTimeStringToSecs(RecordedAtTime);
		
				// Get the details of the bus
				ContentValues bv = processMonitoredVehicleJourney(MonitoredVehicleJourney, nowSecs, recordedSecs);
				
				double stopMins = stopDist/AppData.WALKING_SPEED;
				String stopDistText = Math.round(stopMins) + " min" + " (" + Math.round(stopDist) + " m)";
				bv.put("stop_mins", stopMins);
				bv.put("stop_dist", stopDistText);
				AppData.getInstance().insertBus(bv);
			}
		}
		
		catch (JSONException jsone) {
			Log.e(BusTimeJSON.class.getName(), "Returned JSON object did not include relevant data: " + jsone.toString());
		}		
		
	}
		
	/**
	 * Stores all buses arriving at the stop in the bus table
	 * @param stopId Stop id to query
	 */
	public static void OLD_updateStopArrivals(Long stopId) {
		// Delete previous content of bus table
		AppData.getInstance().delete(stopId);

		JSONObject StopMonitoringDelivery;
		JSONArray MonitoredStopVisit;
		String ResponseTimestamp;
		long nowSecs;
		
		try {
			// ********************* Call the API an parse the JSON
			JSONObject JsonData = stopMonitoringRequest(stopId);
			// Get function-relevant nodes in the returned JSON object tree
			JSONObject Siri = JsonData.getJSONObject("Siri");
			JSONObject ServiceDelivery = Siri.getJSONObject("ServiceDelivery");
			JSONArray delivery = ServiceDelivery.getJSONArray("StopMonitoringDelivery");
			StopMonitoringDelivery = delivery.getJSONObject(0);
			MonitoredStopVisit = StopMonitoringDelivery.getJSONArray("MonitoredStopVisit");

			ResponseTimestamp = ServiceDelivery.getString("ResponseTimestamp");
			nowSecs = convertTimeStringToSecs(ResponseTimestamp);
			
			for (int i=0; i<MonitoredStopVisit.length(); i++) {
				JSONObject MonitoredStopVisitItem = MonitoredStopVisit.getJSONObject(i);
				JSONObject MonitoredVehicleJourney = MonitoredStopVisitItem.getJSONObject("MonitoredVehicleJourney");
				String RecordedAtTime = MonitoredStopVisitItem.getString("RecordedAtTime");
				long recordedSecs = convertTimeStringToSecs(RecordedAtTime);
		
				// Get the details of the bus
				ContentValues bv = processMonitoredVehicleJourney(MonitoredVehicleJourney, nowSecs, recordedSecs);
				
				AppData.getInstance().insertBus(bv);
			}
		}
		
		catch (JSONException jsone) {
			Log.e(BusTimeJSON.class.getName(), "Returned JSON object did not include relevant data: " + jsone.toString());
		}		
	}
	
	// Function which converts the JSONArray with important elements of relevant bus into contentvalues
	private static ContentValues processMonitoredVehicleJourney(JSONObject MonitoredVehicleJourney, long nowSecs, long recordedSecs) throws JSONException {
		
		final double genAvgBusSpeed = 2.8; 	// Speed of average urban public bus en route in m/s
	
		// *********** Analyze the distance and ETA of bus *********************
		JSONObject MonitoredCall = MonitoredVehicleJourney.getJSONObject("MonitoredCall");
		JSONObject Distances = MonitoredCall.getJSONObject("Extensions").getJSONObject("Distances");
		String stopId = MonitoredCall.getString("StopPointRef").replace("MTA_", "");
		String stopName = MonitoredCall.getString("StopPointName");

		// Line refs are the agency prefix followed by the actual bus line (e.g. B42); strip the prefix
		String routeId = MonitoredVehicleJourney.getString("LineRef").replace("MTA NYCT_", "");
		routeId = routeId.replace("MTABC_", "");
		String vehicleRef = MonitoredVehicleJourney.getString("VehicleRef");
		
		// Human-readable distance of the bus from the stop
		String PresentableDistance = Distances.getString("PresentableDistance");
		
		// Depart time is the fixed scheduled departure time from the first stop of the current trip
		long departedSecs = getDepartureTime(MonitoredVehicleJourney);
		// Age of the position report relative to the response time, in seconds.
		long busLocAgeSecs = nowSecs - recordedSecs;
		
		// Handle the rollover at midnight for departures after 12:00 (= 43200)
		// E.g. bus at 00:20, departed at 23:20, recordedSecs-departedSecs = -1h
		// Also, bus is at 12:01, departed at 23:59 23:59:00-12:01 = +11h 58min
		if( departedSecs-recordedSecs > 43200 ) { departedSecs = departedSecs - DAY_SECS; }
			
		// Elapsed time since departure from starting stop is now in seconds
		long onRouteSecs = recordedSecs - departedSecs;

		// Handle the rollover at midnight for departures after 12:00
		if (onRouteSecs < -40000) { onRouteSecs = onRouteSecs + DAY_SECS; }
		Log.v(BusTimeJSON.class.getName(),"Time in seconds since bus started route: " + onRouteSecs);
	
		// DistanceFromCall is the distance (in meters) of the bus from the bus stop
		double distanceFromCall = Distances.getDouble("DistanceFromCall");
		// CallDistanceAlongRoute is the distance (in meters) along the route of the bus stop from the origin
		double callDistanceAlongRoute = Distances.getDouble("CallDistanceAlongRoute");
		// Travelled distance is the distance in meters along the route of the bus from its starting position
		double travelledDistance = callDistanceAlongRoute - distanceFromCall;
		Log.v(BusTimeJSON.class.getName(),"Travelled distance " + travelledDistance);
		double minutesToArrival;
		// If over 100 meters traveled after bus stop 1, calculate based on a) travelled distance and time at average speed to reach BusStop
		if (travelledDistance > 100 && onRouteSecs > 60) {
			
			double avgBusSpeed = travelledDistance / onRouteSecs;
			Log.v(BusTimeJSON.class.getName(),"Average bus speed in m/s: " + avgBusSpeed);
			minutesToArrival = distanceFromCall / avgBusSpeed / 60;
			
		}

		// Below, if less than 100 meters driven, calculate based on:
		// b) distance along the route at average speed + delay between scheduled departure time and recorded (if any)
		else {
			// Time in seconds where the bus had not started its trip according to original schedule (e.g. 8:50 departure scheduled and 8:48 recorded)
			minutesToArrival = (callDistanceAlongRoute / genAvgBusSpeed + Math.max(departedSecs - recordedSecs,0)) / 60;
		}	
		
		String tripComment = "";
		// Assumed upcoming average speed from the local transit DB
		double table_speed = getSpeed(routeId,MonitoredVehicleJourney,departedSecs);
		
		// Arrival time based on the reported bus position, reduced by the age of that position
		double ETAsec = Math.max( distanceFromCall / table_speed - busLocAgeSecs, 0.0);
		
		// A negative time on route with the bus near its origin means it is still finishing the
		// previous trip. The schedule-based estimate then acts as a floor for the GPS estimate.
		if ( (onRouteSecs < 0) && (travelledDistance < 50) ) {
			// Time to drive the full distance from the origin, plus any wait until the scheduled
			// departure counted from the response time. For example, 1800 m at 6 m/s plus 120 s
			// before departure gives 420 s.
			double scheduledETAsec = (callDistanceAlongRoute / table_speed) + Math.max( (departedSecs - nowSecs), 0 );
			// Take the larger estimate of the time from GPS and the scheduled estimate
			ETAsec = Math.max(ETAsec, scheduledETAsec);
			tripComment = "Serving previous trip";
			// "(delayed)" is added only when the GPS estimate exceeded the schedule estimate.
			if (ETAsec > scheduledETAsec) 
				tripComment += " (delayed)";
		}
				
		// onRouteSecs / 60 is long division, so this holds whole minutes only.
		double minutesDeparted = onRouteSecs / 60;
		
		String eta = Long.toString(Math.round(ETAsec/60)) + " min";
				
		String departureTime = convertSecsToTime(departedSecs);
		
		String developerInfo = Long.toString(Math.round(ETAsec/60)) + " min, \n" + tripComment + " \n" + 
				"busLocAgeSecs: " + Long.toString(busLocAgeSecs) + " \n" + 
				Long.toString(Math.round(minutesToArrival)) + " min, " + PresentableDistance + ", deMins: " + 
				Long.toString(Math.round(minutesDeparted)) + ", distT: " + 
				Long.toString(Math.round(travelledDistance)) + " depTime: " + 
				departureTime;
		
		String direction = TransitDB.getInstance().getDirection(stopId,routeId);
		
		String buslineHTML = colorBusLineByDirection(routeId,direction);

        String etaComment = enhanceEtaComment(PresentableDistance, ETAsec, distanceFromCall, table_speed);
        
		ContentValues bv = new ContentValues();
		bv.put("stop_id", stopId);
		bv.put("stop_name", stopName);
		bv.put("bus_id", vehicleRef);
		bv.put("bus_line", routeId);
		bv.put("bus_line_html", buslineHTML);
		bv.put("direction", direction);
		bv.put("eta", eta);
		bv.put("eta_comment", etaComment);
		bv.put("bus_seconds", ETAsec);
		bv.put("bus_disttext", developerInfo);
		
		Log.v(BusTimeJSON.class.getName(),"Completed processing MonitoredVehicleJourney.");
		
		return bv;
	}

	// Appends the layover wait to the ETA comment when the ETA exceeds the pure driving time
	private static String enhanceEtaComment(String comment, double etaSecs, double distanceFromCall, double speed) {
		// Wait beyond pure driving time. Only more than 20 s of it is shown as a layover, and the
		// distance text is shortened to make room.
		double waitSecs = etaSecs - (distanceFromCall / speed);
		if( waitSecs > 20.0) {
			String waitComment = " + " + convertSecsToMins(waitSecs) + " layover";
			comment = comment.replace("miles", "mi");
			comment = comment.replace("away", "");
			comment += waitComment;
		}
		return comment;
	}
	
	private static String colorBusLineByDirection(String busline, String direction) {
		// Color bus line by the first letter of its direction
		String hexColor = "";
		// The direction must be non-empty. A first letter other than U, D, E or W leaves the color
		// empty.
		String dirL = direction.substring(0, 1);
		if (dirL.equals("U")) { hexColor = "#33B5E5";	}
		if (dirL.equals("D")) { hexColor = "#FF4444";	}
		if (dirL.equals("E")) { hexColor = "#99CC00";	}
		if (dirL.equals("W")) { hexColor = "#FF8833";	}
		
		return "<font color=" + hexColor + ">" + busline + "</font>";
	}

	/**
	 * 
	 * @param MonitoredVehicleJourney
	 * @return Scheduled departure time of the trip from its first stop, in seconds from midnight, or -1 if unknown
	 */
	private static long getDepartureTime(JSONObject MonitoredVehicleJourney) {
		long l = -1;
		String OriginAimedDepartureTime;
		try {
			OriginAimedDepartureTime = MonitoredVehicleJourney.getString("OriginAimedDepartureTime");
		} catch (JSONException e) {
			Log.d(BusTimeJSON.class.getName(), "MonitoredVehicleJourney JSON does not contain OriginAimedDepartureTime");
			// -1 marks an unknown departure time, and callers use it as a time value.
			return l;
		}
		// Format: "2014-01-30T06:32:00.000-05:00"

		String[] dts = OriginAimedDepartureTime.split("[T:.]");
		// ["2014-01-30", "06", "32", "00", "000-05", "00"]
		if (dts.length < 4 ){
			Log.e(BusTimeJSON.class.getName(), "In function getDepartureTime, could not resolve departure time: " +  OriginAimedDepartureTime);
		} else {
			// Hour, minute and second of the departure. For example, 06:32:00 gives 23520. The
			// date and the UTC offset are ignored.
			l = Long.parseLong(dts[1]) * 3600 + Long.parseLong(dts[2]) * 60 + Long.parseLong(dts[3]);					

		}
		return l;
	}
	
	/**
	 * 
	 * @param routeId
	 * @param MonitoredVehicleJourney
	 * @param departedSecs
	 * @return Bus speed from the local transit DB
	 * @throws JSONException 
	 */
	private static double getSpeed(String routeId, JSONObject MonitoredVehicleJourney, long departedSecs) throws JSONException {
		// Process daytime for Bus with bus line (e.g. B44-SBS) and direction (0/1)
		String directionId = MonitoredVehicleJourney.getString("DirectionRef");
		String dayOfWeekId = getDayOfWeekId(MonitoredVehicleJourney);
		return TransitDB.getInstance().getBusSpeed(routeId, directionId, dayOfWeekId, departedSecs);
	}

	/**
	 * @param MonitoredVehicleJourney
	 * @return  0: Weekday; 1: Saturday; 2: Sunday
	 * @throws JSONException
	 */
	private static String getDayOfWeekId(JSONObject MonitoredVehicleJourney) throws JSONException {
		String DatedVehicleJourneyRef = MonitoredVehicleJourney.getJSONObject("FramedVehicleJourneyRef").getString("DatedVehicleJourneyRef");
		String d;
		// The day type is read from words inside the journey reference. Anything unrecognized
		// counts as a weekday.
		if ( DatedVehicleJourneyRef.contains("Weekday") ) {
			d = "0";
		}
		else {
			if (DatedVehicleJourneyRef.contains("Saturday")) {		// Saturday
				d = "1";
			}
			else {
				if (DatedVehicleJourneyRef.contains("Sunday")) {	// Sunday
					d = "2";
			}
			else {
				Log.e(BusTimeJSON.class.getName(), "Could not idenfity day of week from service_id. Assumed weekday.");
				d = "0";
			}
			}
		}
		return d;
	}
	
	private static String convertSecsToTime(long secs) {
		long h = secs / 3600;
		// Minutes are not zero-padded, so 29100 s gives "8:5".
		long m = (secs -3600 * h) / 60;
		return String.valueOf(h) + ":" + String.valueOf(m);
	}

	/**
	 * Returns a string in mins
	 * @param secs
	 * @return min string incl. ' min'
	 */
	private static String convertSecsToMins(double secs) {
		// Rounds to whole minutes. For example, 89 s gives "1 min".
		return String.valueOf(Math.round(secs / 60)) + " min"; 
	}
	
	private static long convertTimeStringToSecs(String TimeString) {		
    	// Expects HH:MM:SS after the 'T'. Only the first two characters of the seconds field are
    	// kept, which drops the fraction and the offset. For example, "...T14:05:09.123-05:00"
    	// gives 50709.
    	String timeTokens[] = TimeString.split("[T:]");
    	return Long.parseLong(timeTokens[1]) * 3600 +
                	Long.parseLong(timeTokens[2]) * 60 + 
                	Long.parseLong(timeTokens[3].substring(0,2));
	}
	
	private static JSONObject stopMonitoringRequest(long stopId, String routeId, long maxBus, boolean withOnwardCalls) {
		String agency = AGENCY_MTANYCT;
		// Lines in this set need the other agency prefix in LineRef. Lookup is exact and
		// case-sensitive.
		if (mtaBusCompanyLines.contains(routeId)) {
			agency = AGENCY_MTABC;
		}
		
		// Replace '+' in line with %2B character for API
		String busTimeRequest = BASE_QUERY + stopId + LINE_FILTER + agency + routeId.replace("+", "%2B") + MAX_BUS + maxBus;
		
		// Add on calls filter if necessary
		if (withOnwardCalls) { busTimeRequest += GET_ONWARD_CALLS; }
		
		// Log the request without the API key
		Log.v(BusTimeJSON.class.getName(),"Http request: " + busTimeRequest.replace(KEY, "?key=***"));

		return getJSON(busTimeRequest);
	}

	private static JSONObject stopMonitoringRequest(long stopId) {
		// Without a line filter or a visit limit, every line at the stop is returned.
		String busTimeRequest = BASE_QUERY + stopId;

		return getJSON(busTimeRequest);
	}

	private static JSONObject getJSON(String JSONrequest) {
		JSONObject JSON = null;
		
		try {
			// The HTTP_FAIL text is not JSON, so a failed request ends up in the catch below.
			JSON = new JSONObject(getHttpResult(JSONrequest));
		} catch (JSONException jsone) {
			Log.e(BusTimeJSON.class.getName(), "Http request did not return valid JSON object: " + jsone.toString());
			// Empty object, so that callers fail with a JSONException instead of a null reference
			JSON = new JSONObject();
		}
		return JSON;
	}
	
	private static String getHttpResult( String httpRequest ) {
		
		String httpResult = "";

		// A new client is created on every request. The call blocks until the response has been
		// read.
		HttpClient httpclient = new DefaultHttpClient();
		
		try {
		
			HttpResponse response = httpclient.execute(new HttpGet(httpRequest));
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream httpContent = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpContent));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, which JSON parsing does not need.
					httpResult += line;
				}
				reader.close();
			}
			else {
				Log.e(BusTimeJSON.class.getName(), "Http request not succesful. Status Code: " + statusCode);
				httpResult = HTTP_FAIL;
			}
		}
		catch (IOException e) {
			Log.e(BusTimeJSON.class.getName(), "Http request failed: " + e.toString());
			httpResult = HTTP_FAIL;
		}
		finally {
			// Releases the client's connection, whether or not its answer was read to the end.
			httpclient.getConnectionManager().shutdown();
		}

		return httpResult;
	}
	
    public static boolean isConnectedToInternet (Context context) {

    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    // True as soon as any network reports CONNECTED. The result does not show
                    // whether the service is reachable.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
