/*
 * Stand-in for the MTA bus-time stop-monitoring service (SIRI JSON), which can't be reached
 * here. It lays out each line from the app's own src/main/assets/routing.csv and bstops.csv,
 * runs a simulated fleet (a trip leaves each line's first stop every HEADWAY seconds and drives
 * at the speed that speeds.csv gives for its departure) and answers, for one stop and line, the
 * buses that have not yet passed the stop, nearest first. Service alerts come from
 * stubs/bustime/alerts.csv. Listens on 127.0.0.1 only.
 *
 * Run from the project root: java stubs/bustime/BusTimeServer.java PORT
 * then start the app with -Dbusnyc.bustime.url=http://127.0.0.1:PORT/api/siri/stop-monitoring.json
 */
package bustime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BusTimeServer implements HttpHandler {
	public static final String PATH = "/api/siri/stop-monitoring.json";
	private static final ZoneId ZONE = ZoneId.of("America/New_York");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	private static final long HEADWAY = 480; // a trip leaves each first stop every 8 minutes
	private static final long REPORT_EVERY = 30; // buses report their place every 30 s
	private static final long LONGEST_TRIP = 3 * 3600;
	private static final String[] DAYS = { "Weekday", "Saturday", "Sunday" };

	/** Stop ids and their distance along the route, per "line direction_id", in travel order. */
	private final Map<String, List<String>> routeStops = new LinkedHashMap<>();
	private final Map<String, List<Double>> routeAlong = new HashMap<>();
	private final Map<String, String> stopNames = new HashMap<>();
	/** Speed in m/s by departure second of day, per "line direction_id day_id". */
	private final Map<String, TreeMap<Long, Double>> speeds = new HashMap<>();
	private final List<String[]> alerts = new ArrayList<>();

	public BusTimeServer() throws IOException {
		for (String row : Files.readAllLines(Paths.get("src/main/assets/bstops.csv"))) {
			String[] f = row.split(",");
			stopNames.put(f[0], f[1].replace("'", ""));
		}
		Map<String, Integer> directionIds = new HashMap<>();
		Map<String, double[]> last = new HashMap<>();
		for (String row : Files.readAllLines(Paths.get("src/main/assets/routing.csv"))) {
			String[] f = row.split(",", -1);
			Integer dir = directionIds.get(f[0] + "," + f[1]);
			if (dir == null) {
				dir = (int) directionIds.keySet().stream().filter(k -> k.startsWith(f[0] + ",")).count();
				directionIds.put(f[0] + "," + f[1], dir);
			}
			String key = f[0] + " " + dir;
			double[] here = { Double.parseDouble(f[8]), Double.parseDouble(f[9]) };
			double[] before = last.put(key, here);
			List<Double> along = routeAlong.computeIfAbsent(key, k -> new ArrayList<>());
			along.add(before == null ? 0 : along.get(along.size() - 1) + metres(before, here));
			routeStops.computeIfAbsent(key, k -> new ArrayList<>()).add(f[7]);
		}
		for (String row : Files.readAllLines(Paths.get("src/main/assets/speeds.csv"))) {
			String[] f = row.split(",");
			speeds.computeIfAbsent(f[0] + " " + f[1] + " " + f[2], k -> new TreeMap<>())
					.put(Long.parseLong(f[3]), Double.parseDouble(f[4]));
		}
		for (String row : Files.readAllLines(Paths.get("stubs/bustime/alerts.csv"))) {
			alerts.add(row.split(",", 3));
		}
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new BusTimeServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Bus-time stand-in at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Only MonitoringRef, LineRef, MaximumStopVisits and StopMonitoringDetailLevel are read,
		// so a key parameter is ignored in this stub, unlike MTA Bus Time, which requires a
		// developer API key on every request.
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String max = query.get("MaximumStopVisits");
		byte[] body = answer(query.getOrDefault("MonitoringRef", ""), query.getOrDefault("LineRef", ""),
				max == null ? Integer.MAX_VALUE : Integer.parseInt(max),
				"calls".equals(query.get("StopMonitoringDetailLevel"))).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The SIRI answer for one stop and one line ("MTA NYCT_M5"), at the current time. */
	String answer(String stopId, String lineRef, int maxVisits, boolean withCalls) {
		// Bus positions in this stub are worked out from the clock and the route and speed files
		// rather than reported by vehicles, so every bus in one answer gets the same
		// RecordedAtTime, the current time rounded down to 30 s, unlike MTA Bus Time, where each
		// vehicle has its own last report time.
		long now = Instant.now().getEpochSecond();
		long recorded = now - now % REPORT_EVERY;
		String line = lineRef.substring(lineRef.indexOf('_') + 1);
		List<double[]> visits = new ArrayList<>(); // direction id, departure, travelled, stop index, distance
		for (int dir = 0; routeStops.containsKey(line + " " + dir); dir++) {
			int stop = routeStops.get(line + " " + dir).indexOf(stopId);
			if (stop < 0) {
				continue;
			}
			double callAlong = routeAlong.get(line + " " + dir).get(stop);
			// The next trip waits at the first stop; earlier ones are on their way.
			for (long dep = (recorded / HEADWAY + 1) * HEADWAY; dep > recorded - LONGEST_TRIP; dep -= HEADWAY) {
				double travelled = Math.max(0, (recorded - dep) * speed(line, dir, dep));
				if (travelled <= callAlong) {
					visits.add(new double[] { dir, dep, travelled, stop, callAlong - travelled });
				}
			}
		}
		visits.sort(Comparator.comparingDouble(v -> v[4]));
		StringBuilder json = new StringBuilder("{\"Siri\":{\"ServiceDelivery\":{\"ResponseTimestamp\":")
				.append(str(time(now))).append(",\"StopMonitoringDelivery\":[{\"MonitoredStopVisit\":[");
		for (int i = 0; i < Math.min(maxVisits, visits.size()); i++) {
			double[] v = visits.get(i);
			json.append(i > 0 ? "," : "").append(visit(lineRef, line, (int) v[0], (long) v[1], v[2], (int) v[3],
					recorded, withCalls));
		}
		json.append("]}]");
		StringBuilder situations = new StringBuilder();
		for (String[] alert : alerts) {
			if ((" " + alert[0] + " ").contains(" " + line + " ")) {
				situations.append(situations.length() > 0 ? "," : "").append("{\"SituationNumber\":")
						.append(str(alert[1])).append(",\"Description\":").append(str(alert[2])).append("}");
			}
		}
		if (situations.length() > 0) {
			json.append(",\"SituationExchangeDelivery\":[{\"Situations\":{\"PtSituationElement\":[")
					.append(situations).append("]}}]");
		}
		return json.append("}}}").toString();
	}

	private String visit(String lineRef, String line, int dir, long dep, double travelled, int stop, long recorded,
			boolean withCalls) {
		String key = line + " " + dir;
		List<String> stops = routeStops.get(key);
		List<Double> along = routeAlong.get(key);
		double fromCall = along.get(stop) - travelled;
		int stopsAway = 0;
		for (int s = 0; s < stop; s++) {
			if (along.get(s) > travelled) {
				stopsAway++;
			}
		}
		String presentable = fromCall < 50 ? "at stop"
				: fromCall > 1609 ? String.format("%.1f miles away", fromCall / 1609.344)
				: stopsAway == 0 ? "approaching" : stopsAway + (stopsAway == 1 ? " stop away" : " stops away");
		String agency = lineRef.substring(0, lineRef.indexOf('_') + 1);
		// Each MonitoredVehicleJourney here carries no VehicleLocation or Bearing, unlike MTA Bus
		// Time, which reports each bus's coordinates.
		StringBuilder json = new StringBuilder("{\"RecordedAtTime\":").append(str(time(recorded)))
				.append(",\"MonitoredVehicleJourney\":{\"LineRef\":").append(str(lineRef))
				.append(",\"DirectionRef\":").append(str(String.valueOf(dir)))
				.append(",\"FramedVehicleJourneyRef\":{\"DatedVehicleJourneyRef\":")
				.append(str(agency + line + "-" + DAYS[day(dep)] + "-" + dep))
				.append("},\"OriginAimedDepartureTime\":").append(str(time(dep)))
				.append(",\"VehicleRef\":").append(str(agency + (1000 + (line.hashCode() & 0x3f) * 100 + dep / HEADWAY % 100)))
				.append(",\"MonitoredCall\":").append(call(stops.get(stop), fromCall, along.get(stop), presentable))
				.append(",\"OnwardCalls\":{");
		if (withCalls) {
			json.append("\"OnwardCall\":[");
			boolean first = true;
			for (int s = 0; s < stops.size(); s++) {
				if (along.get(s) >= travelled) {
					json.append(first ? "" : ",").append(call(stops.get(s), along.get(s) - travelled, along.get(s), null));
					first = false;
				}
			}
			json.append("]");
		}
		return json.append("}}}").toString();
	}

	/**
	 * Distances in this stub has no StopsFromCall field, unlike MTA Bus Time's extension; the stop
	 * count only shapes the PresentableDistance text.
	 */
	private String call(String stopId, double fromCall, double callAlong, String presentable) {
		return "{\"StopPointRef\":" + str("MTA_" + stopId) + ",\"StopPointName\":" + str(stopNames.get(stopId))
				+ ",\"Extensions\":{\"Distances\":{" + (presentable == null ? "" : "\"PresentableDistance\":"
				+ str(presentable) + ",") + "\"DistanceFromCall\":" + Math.round(fromCall * 10) / 10.0
				+ ",\"CallDistanceAlongRoute\":" + Math.round(callAlong * 10) / 10.0 + "}}}";
	}

	/** The speed of a trip by its departure: the latest band at or before it, else the day's last band, else 5. */
	private double speed(String line, int dir, long dep) {
		TreeMap<Long, Double> bands = speeds.get(line + " " + dir + " " + day(dep));
		if (bands == null) {
			return 5;
		}
		Map.Entry<Long, Double> band = bands.floorEntry((long) local(dep).toLocalTime().toSecondOfDay());
		return (band != null ? band : bands.lastEntry()).getValue();
	}

	private static int day(long epochSecond) {
		DayOfWeek day = local(epochSecond).getDayOfWeek();
		return day == DayOfWeek.SATURDAY ? 1 : day == DayOfWeek.SUNDAY ? 2 : 0;
	}

	private static ZonedDateTime local(long epochSecond) {
		return Instant.ofEpochSecond(epochSecond).atZone(ZONE);
	}

	private static String time(long epochSecond) {
		return local(epochSecond).format(TIME);
	}

	private static double metres(double[] from, double[] to) {
		double north = (to[0] - from[0]) * 111132;
		double east = (to[1] - from[1]) * 111320 * Math.cos(Math.toRadians(from[0]));
		return Math.sqrt(north * north + east * east);
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
