/*
 * Builds a GET URL from the server URL and the event type, with query parameters merged from
 * app-wide parameters, device info and the event itself, and treats only HTTP 200 as success.
 * sendEvent drives the request, and buildUrl calls three helpers that fill one map in a fixed
 * order, so later entries replace earlier ones with the same key.
 */
package com.dranevex.tracking.uploader;

import com.dranevex.tracking.AgentUtils;
import com.dranevex.tracking.TrackingAgent;
import com.dranevex.tracking.TrackingLog;
import com.dranevex.tracking.model.DeviceInfo;
import com.dranevex.tracking.model.Event;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a single event to the server as a GET request; on failure the event is stored for a later batch.
 */
public class EventUrlSender {

	/**
	 * Returns true only on 200; a null event returns false without being stored.
	 */
	public boolean sendEvent(Event event) {
		if (event == null) {
			return false;
		}
		TrackingLog.info("send event data to server ...");

		HttpURLConnection conn = null;
		try {

			URL url = new URL(buildUrl(event));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			if (TrackingAgent.userId != null) {
				conn.setRequestProperty("User-Agent", TrackingAgent.userId);
			}
			// The request is sent here and its status read by getResponseCode; the finally block
			// releases the connection on every path.
			conn.connect();
			TrackingLog.verbose("request url: " + url);
			int returnCode = conn.getResponseCode();
			if (returnCode == HttpURLConnection.HTTP_OK) {
				TrackingLog.info("Server return success");
				return true;
			} else {
				TrackingLog.info("Server response code: " + returnCode);
				TrackingAgent.instance.sessionStore.insertEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TrackingLog.info("Server return success: false");
			TrackingAgent.instance.sessionStore.insertEvent(event);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return false;
	}

	private String buildUrl(Event event) throws UnsupportedEncodingException {

		String baseUrl = TrackingAgent.instance.serverUrl + event.event_type;
		// Guarantees a "?" before the parameters without doubling one that event_type already ends
		// with.
		if (!baseUrl.endsWith("?")) {
			baseUrl += "?";
		}

		// Fill order matters: the device localts (send time) is overwritten by the event's
		// occur_time, and the event's para_map can replace any app-wide or device key.
		Map<String, String> params = new HashMap<String, String>();
		addGlobalParams(params);
		addDeviceParams(params);
		addEventParams(params, event);

		StringBuilder sb = new StringBuilder();
		// HashMap gives no fixed parameter order. Device parameters are always added, so the
		// builder is never empty and removing the trailing "&" is always valid.
		for (String key : params.keySet()) {
			sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"))
					.append("&");
		}
		sb.deleteCharAt(sb.length() - 1);
		return baseUrl + sb.toString();
	}

	private void addGlobalParams(Map<String, String> params) {
		Map<String, String> globalParams = TrackingAgent.instance.appParams;
		if (globalParams != null) {
			params.putAll(globalParams);
		}
	}

	private void addDeviceParams(Map<String, String> params) {
		params.put("channelid", TrackingAgent.instance.channelId);
		params.put("localts", String.valueOf(System.currentTimeMillis()));
		DeviceInfo device = TrackingAgent.instance.deviceInfo;
		params.put("screenresolution", AgentUtils.encode(device.screenresolution));
		params.put("appversion", AgentUtils.encode(device.appversion));
		params.put("appbuild", String.valueOf(device.appbuild));
		// network and networkclass skip AgentUtils.encode; every value is still URL-encoded in
		// buildUrl.
		params.put("network", device.network_type);
		params.put("networkclass", device.network_class);
		params.put("wifissid", AgentUtils.encode(device.wifissid));
		params.put("os", AgentUtils.encode(device.os));
		params.put("brand", AgentUtils.encode(device.brand));
		params.put("modelname", AgentUtils.encode(device.modelname));
		params.put("friendlyname", AgentUtils.encode(device.friendlyname));
		params.put("carrier", AgentUtils.encode(device.carrier));
		params.put("scim", AgentUtils.encode(device.sim));
		params.put("imel", AgentUtils.encode(device.imei));
		params.put("phonetype", AgentUtils.encode(device.phone_type));
	}

	private void addEventParams(Map<String, String> params, Event event) {
		params.put("page", event.page);
		params.put("sessionid", event.session_id);
		// label is added only when present, while page and sessionid are always put.
		if (event.event_label != null) {
			params.put("label", event.event_label);
		}
		params.put("localts", String.valueOf(event.occur_time));
		if (event.para_map != null) {
			params.putAll(event.para_map);
		}
	}
}
