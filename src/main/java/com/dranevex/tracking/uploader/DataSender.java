/*
 * Reads upload settings from the app's meta-data once, at construction, and picks a schedule: a
 * repeating Timer, a delayed message to the agent's handler, or both, each of which posts a
 * numbered message to that handler. The public send methods pull rows older than a cutoff from the
 * shared session store and turn sessions, event URLs and page loads into one JSON array of query
 * strings. They add a common device block, gzip the result and POST it to the server's batch
 * endpoint. Rows are deleted from the store only after an HTTP 200, so anything not acknowledged
 * is picked up again by a later batch. Single events skip batching and go through EventUrlSender.
 */
package com.dranevex.tracking.uploader;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.dranevex.tracking.AgentUtils;
import com.dranevex.tracking.TrackingAgent;
import com.dranevex.tracking.TrackingDatabase;
import com.dranevex.tracking.TrackingLog;
import com.dranevex.tracking.model.DeviceInfo;
import com.dranevex.tracking.model.Event;
import com.dranevex.tracking.model.Session;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules and posts batches of stored tracking data according to the strategy in the app's meta-data.
 */
public class DataSender {

	/**
	 * Used only by sendEvent to deliver one event immediately, outside the batch path.
	 */
	private EventUrlSender eventSender = new EventUrlSender();
	/**
	 * A java.util.Timer starts its own background thread when created; the scheduled tasks only
	 * post handler messages and do no network work themselves.
	 */
	private Timer timer = new Timer();
	/**
	 * Read during field initialization, before the constructor body runs, so
	 * TrackingAgent.instance and its sessionStore must already exist when a DataSender is created.
	 */
	private TrackingDatabase store = TrackingAgent.instance.sessionStore;
	private boolean wifiOnly;
	/**
	 * Seconds before the first timer run; set only by readSenderDelay, range 0 to 180.
	 */
	private long senderDelay;
	/**
	 * Hours between interval uploads, 1 to 12; stays 0 unless the INTERVAL strategy called
	 * readInterval.
	 */
	private long interval;
	/**
	 * Milliseconds between APP_START timer runs, never below 10,000.
	 */
	private long senderPeriod;
	private int strategy;

	public DataSender(Context context) {
		Bundle bundle = AgentUtils.readMetaData(context);
		// Without the key, uploads are allowed on any network.
		if (bundle.containsKey("ct_wifi_only")) {
			wifiOnly = bundle.getBoolean("ct_wifi_only", false);
			TrackingLog.debug("Init sender with wifi only :" + wifiOnly);
		} else {
			wifiOnly = false;
		}

		if (bundle.containsKey("ct_sender_period")) {
			senderPeriod = bundle.getInt("ct_sender_period");
			TrackingLog.debug("Init sender with sender period: " + senderPeriod);
		} else {
			senderPeriod = 1000 * 60;
		}
		// The clamp applies to configured and default values alike: a configured 5000 becomes
		// 10,000 ms, while the 60,000 ms default passes unchanged.
		if (senderPeriod < 10 * 1000) {
			senderPeriod = 10 * 1000;
		}

		if (bundle.containsKey("ct_sender_strategy")) {
			String strategyStr = bundle.getString("ct_sender_strategy");
			TrackingLog.debug("Init sender with strategy :" + strategyStr);
			// Names are matched case-insensitively; a missing key or any other name falls back to
			// APP_START.
			if ("APP_START".equalsIgnoreCase(strategyStr)) {
				scheduleAppStart(bundle);
			} else if ("INTERVAL".equalsIgnoreCase(strategyStr)) {
				scheduleInterval(bundle);
			} else if ("ONCE_A_DAY".equalsIgnoreCase(strategyStr)) {
				scheduleOnceADay();
			} else {
				TrackingLog.warn("Init sender with strategy :" + strategyStr
						+ " is not supported, will use APP_START as default.");
				scheduleAppStart(bundle);
			}

		} else {
			TrackingLog.debug("Init sender with strategy : APP_START");
			scheduleAppStart(bundle);
		}
	}

	/**
	 * Each stored session becomes two query strings, a start and an end record sharing sessionid,
	 * islaunch and seq. The end's localts is start_time + duration, e.g. start 1,000 and duration
	 * 500 give 1,500.
	 */
	private static void addSessionEvents(JSONArray array, Session session) {
		array.put("session?page=app" + "&sessionid=" + AgentUtils.encode(session.session_id) + "&localts="
				+ session.start_time + "&islaunch=" + (session.is_launch ? "1" : "0") + "&seq=" + session.id
				+ "&idletime=" + session.idle_time);

		array.put("sessionend?page=app" + "&sessionid=" + AgentUtils.encode(session.session_id) + "&localts="
				+ (session.start_time + session.duration) + "&duration=" + session.duration + "&islaunch="
				+ (session.is_launch ? "1" : "0") + "&seq=" + session.id);
	}

	/**
	 * Only posts message 6 once after 5 s; no Timer is scheduled and ct_sender_delay is not read.
	 */
	private void scheduleOnceADay() {
		// strategy 1: once a day
		setStrategy(1);
		// start the very first scheduler after 5 seconds
		Message msg = TrackingAgent.instance.handler.obtainMessage(6);
		TrackingAgent.instance.handler.sendMessageDelayed(msg, 5 * 1000);
	}

	private void scheduleInterval(Bundle bundle) {
		// strategy 2: interval
		setStrategy(2);
		// Both reads must come before the period computation and the timer call, which use
		// senderDelay and interval.
		readSenderDelay(bundle);
		readInterval(bundle);
		// Hours to milliseconds: an interval of 3 gives 10,800,000 ms.
		final long period = interval * 60 * 60 * 1000;
		// start the very first scheduler after 5 seconds
		Message msg = TrackingAgent.instance.handler.obtainMessage(5);
		TrackingAgent.instance.handler.sendMessageDelayed(msg, 5 * 1000);

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = TrackingAgent.instance.handler.obtainMessage(5);
				TrackingAgent.instance.handler.sendMessage(msg);
			}
		}, senderDelay * 1000, period);
	}

	private void scheduleAppStart(Bundle bundle) {
		// strategy 0: app start
		setStrategy(0);
		// Must run before the schedule call below, which reads senderDelay; a delay of 30 starts
		// the first run at 30,000 ms, then one every senderPeriod ms.
		readSenderDelay(bundle);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = TrackingAgent.instance.handler.obtainMessage(4);
				TrackingAgent.instance.handler.sendMessage(msg);
			}
		}, senderDelay * 1000, senderPeriod);
	}

	/**
	 * Stores the hour count clamped to 1..12: 0 or a negative value becomes 1, 24 becomes 12, and
	 * a missing key gives 1.
	 */
	private void readInterval(Bundle bundle) {
		if (bundle.containsKey("ct_sender_interval")) {
			int delay = bundle.getInt("ct_sender_interval", 1);
			if (delay <= 0) {
				delay = 1;
			}
			if (delay > 12) {
				delay = 12;
			}
			interval = delay;
			TrackingLog.debug("Init sender with interval : " + interval);
		} else {
			interval = 1;
			TrackingLog.debug("Init sender with default interval : " + interval);
		}
	}

	/**
	 * Seconds, clamped to 0..180; a missing key gives 5, the same default getInt uses here.
	 */
	private void readSenderDelay(Bundle bundle) {
		if (bundle.containsKey("ct_sender_delay")) {
			int delay = bundle.getInt("ct_sender_delay", 5);
			if (delay < 0) {
				delay = 0;
			}
			if (delay > 180) {
				delay = 180;
			}
			TrackingLog.debug("Init sender with sender delay :" + delay);
			senderDelay = delay;
		} else {
			senderDelay = 5;
			TrackingLog.debug("Init sender with default sender delay :" + senderDelay);
		}
	}

	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}

	public boolean sendEvent(Event event) {
		return eventSender.sendEvent(event);
	}

	/**
	 * Keys from appParams are appended unencoded; only their values go through encode. Any
	 * exception is swallowed and "common" is left out of the batch.
	 */
	private void addCommonInfo(JSONObject obj) {
		try {
			StringBuilder sb = new StringBuilder();

			// localts here is the time the batch is built, not the time of any stored row.
			sb.append("channelid=").append(AgentUtils.encode(TrackingAgent.instance.channelId))
					.append("&localts=").append(System.currentTimeMillis());
			DeviceInfo device = TrackingAgent.instance.deviceInfo;
			// appbuild is appended as is; every other device value passes through
			// AgentUtils.encode.
			sb.append("&screenresolution=").append(AgentUtils.encode(device.screenresolution)).append("&appversion=")
					.append(AgentUtils.encode(device.appversion)).append("&appbuild=").append(device.appbuild)
					.append("&network=").append(AgentUtils.encode(device.network_type)).append("&networkclass=")
					.append(AgentUtils.encode(device.network_class)).append("&wifissid=")
					.append(AgentUtils.encode(device.wifissid)).append("&os=").append(AgentUtils.encode(device.os))
					.append("&brand=").append(AgentUtils.encode(device.brand)).append("&modelname=")
					.append(AgentUtils.encode(device.modelname)).append("&friendlyname=")
					.append(AgentUtils.encode(device.friendlyname)).append("&carrier=")
					.append(AgentUtils.encode(device.carrier)).append("&scim=").append(AgentUtils.encode(device.sim))
					.append("&imel=").append(AgentUtils.encode(device.imei)).append("&phonetype=")
					.append(AgentUtils.encode(device.phone_type));
			Map<String, String> parameters = TrackingAgent.instance.appParams;
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					sb.append("&").append(key).append("=").append(AgentUtils.encode(parameters.get(key)));
				}
			}

			// Stored as a single query string under "common", not as nested JSON fields.
			obj.put("common", sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With wifiOnly false the device is never consulted; otherwise the current Wi-Fi state decides
	 * on each call.
	 */
	private boolean isUploadAllowed() {
		if (!wifiOnly) {
			return true;
		}
		if (TrackingAgent.instance.deviceInfo.isWifiConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A cutoff just after now selects everything stored so far (the queries take rows before it).
	 */
	public void sendAll() {
		sendBatch(System.currentTimeMillis() + 1);
	}

	public void sendIntervalData() {
		// interval is in hours, so 1 gives a cutoff 3,600,000 ms in the past. If the INTERVAL
		// strategy never ran, interval is 0 and the cutoff is now.
		long delta = interval * 60 * 60 * 1000;
		resendIfPending(delta);
	}

	/**
	 * Sends data older than the given age, then schedules another run if such data is still stored.
	 */
	public void resendIfPending(long delta) {
		long last_sending_time = System.currentTimeMillis() - delta;
		sendBatch(last_sending_time);
		// After the batch attempt, rows still older than the cutoff mean the upload was blocked,
		// failed or found nothing to delete; this array is thrown away and only the returned sizes
		// are used.
		JSONArray array = new JSONArray();
		// The || operator short-circuits, so later stores are queried only while nothing pending
		// has been found. The open session is filtered out by collectSessions and never triggers a
		// reschedule.
		boolean needReschedule = collectAppEvents(array, last_sending_time).size() > 0;
		needReschedule = needReschedule || collectEvents(array, last_sending_time).size() > 0;
		needReschedule = needReschedule || collectSessions(array, last_sending_time).size() > 0;
		// This repeats every 5 s for as long as old rows remain and uploads do not succeed.
		if (needReschedule) {
			Message msg = TrackingAgent.instance.handler.obtainMessage(5);
			TrackingAgent.instance.handler.sendMessageDelayed(msg, 5 * 1000);
		}
	}

	public void sendDailyData() {
		// 86,400,000 ms is 24 hours, so only data older than a day is sent.
		resendIfPending(86400000);
	}

	public void sendBatch(long last_sending_time) {

		// Returns before touching the store, so nothing is read or deleted while uploads are
		// disallowed.
		if (!isUploadAllowed()) {
			TrackingLog.info("wifi not connected, post data to sever delay.");
			return;
		}

		try {
			JSONArray array = new JSONArray();

			// All three collectors append to the same array in this order: sessions (two entries
			// each), event URLs, page loads. Each returns the rows it used, so exactly those can
			// be deleted.
			List<Session> sessions = collectSessions(array, last_sending_time);
			Map<Long, String> events = collectEvents(array, last_sending_time);
			Map<Long, String> pages = collectAppEvents(array, last_sending_time);

			// The request is skipped entirely when nothing qualifies.
			if (array.length() == 0) {
				TrackingLog.debug("no data to send now.");
				return;
			}
			JSONObject jsonObject = new JSONObject();
			addCommonInfo(jsonObject);
			jsonObject.put("trackings", array);
			// imel is sent at top level as well as inside the common string.
			jsonObject.put("imel", TrackingAgent.instance.deviceInfo.imei);
			boolean ok = postBatch(jsonObject);
			// Deleting only after a 200 keeps unacknowledged rows for the next batch; an exception
			// thrown before the deletes leaves the store untouched.
			if (ok) {
				store.deleteSessions(sessions);
				store.deleteEvents(events.keySet());
				store.deletePages(pages);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean postBatch(JSONObject jsonObject) {
		HttpURLConnection httpClient = null;
		try {
			// "batch" is appended directly, with no slash inserted between it and serverUrl.
			URL url = new URL(TrackingAgent.instance.serverUrl + "batch");
			httpClient = (HttpURLConnection) url.openConnection();
			httpClient.setRequestMethod("POST");
			httpClient.setDoInput(true);
			httpClient.setDoOutput(true);
			httpClient.setConnectTimeout(20000);
			httpClient.setReadTimeout(60000);
			// userId, when set, replaces the default User-Agent header.
			if (TrackingAgent.userId != null) {
				httpClient.setRequestProperty("User-Agent", TrackingAgent.userId);
			}
			httpClient.setRequestProperty("Accept", "application/json");
			httpClient.setRequestProperty("Content-type", "application/json");
			httpClient.setRequestProperty("Content-Encoding", "gzip");

			TrackingLog.info("post data to server");

			// The whole body is compressed in memory first to match the Content-Encoding header;
			// closing the GZIP stream writes its trailer, so toByteArray must come after close.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(jsonObject.toString().getBytes("UTF-8"));
			gos.flush();
			gos.close();
			byte[] compressedContent = baos.toByteArray();
			// getOutputStream opens the connection, so the later connect() has no further effect;
			// getResponseCode then completes the request and reads the status.
			OutputStream outputStream = httpClient.getOutputStream();
			outputStream.write(compressedContent);
			outputStream.flush();
			outputStream.close();

			httpClient.connect();

			int returnCode = httpClient.getResponseCode();
			// Any status other than 200, including other 2xx codes, counts as failure.
			if (returnCode == HttpURLConnection.HTTP_OK) {
				TrackingLog.info("Server return success");
				return true;
			} else {
				TrackingLog.info("Server response code: " + returnCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.disconnect();
			}
		}

		// Reached on non-200 responses and on any exception, including timeouts (20 s to connect,
		// 60 s to read).
		return false;
	}

	private List<Session> collectSessions(JSONArray array, long last_sending_time) {
		List<Session> sessions = store.getSessionsBefore(last_sending_time);
		// The current session is removed in place, with i stepped back after each removal so the
		// next element is not skipped; an open session is therefore neither sent nor deleted.
		for (int i = 0; i < sessions.size(); i++) {
			if (TrackingAgent.instance.session.session_id.equalsIgnoreCase(sessions.get(i).session_id)) {
				sessions.remove(i);
				i--;
			}
		}

		for (Session session : sessions) {
			if (session.session_id.equalsIgnoreCase(TrackingAgent.instance.session.session_id)) {
				continue;
			}
			addSessionEvents(array, session);
		}
		// The returned list holds exactly the sessions written to the array, which sendBatch later
		// deletes.
		return sessions;
	}

	/**
	 * Only the map values, the stored query strings, are sent; the keys are kept for deleteEvents.
	 */
	private Map<Long, String> collectEvents(JSONArray array, long last_sending_time) {
		Map<Long, String> events = store.getEventUrls(last_sending_time);
		for (String url : events.values()) {
			array.put(url);
		}
		return events;
	}

	/**
	 * Works like collectEvents but for page loads; the whole map is passed to deletePages.
	 */
	private Map<Long, String> collectAppEvents(JSONArray array, long last_sending_time) {
		Map<Long, String> events = store.getPageLoads(last_sending_time);

		for (String url : events.values()) {
			array.put(url);
		}
		return events;
	}
}
