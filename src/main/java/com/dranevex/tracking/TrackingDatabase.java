/*
 * Stores tracking data in a local SQLite database with three tables: sessions, events and page
 * visits (the activity table). Every write goes through executeWrite, and each page insert or
 * update also refreshes the duration of the current session held by TrackingAgent.instance. The
 * readers collect rows older than a given timestamp and turn each one into a URL-style query
 * string keyed by its _ID, and the delete methods take those IDs back. Schema version 4 is
 * current, and onUpgrade adds the columns older files lack.
 */
package com.dranevex.tracking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dranevex.tracking.model.Event;
import com.dranevex.tracking.model.Page;
import com.dranevex.tracking.model.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDatabase extends SQLiteOpenHelper {

	public TrackingDatabase(Context context) {
		// Opens the file "ct.db" at schema version 4, so an existing file at version 1, 2 or 3
		// goes through onUpgrade first.
		this(context, "ct.db", null, 4);
	}

	public TrackingDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates the full version-4 schema, including para_map, idle_time and serial, so a fresh
		// install needs none of the ALTER steps in onUpgrade.
		String ddlSession = "create table session(_ID integer primary key autoincrement not null,"
				+ "session_id varchar(32) not null,"
				+ "start_time integer not null,duration integer not null,"
				+ "is_launch integer not null,idle_time integer not null,serial integer not null)";
		db.execSQL(ddlSession);
		String ddlEvent = "create table event(_ID integer primary key autoincrement not null,"
				+ "event_type varchar(32) not null,event_label varchar(32) not null,"
				+ "session_id varchar(32) not null,occur_time integer not null,para_map varchar(4096) default null)";
		db.execSQL(ddlEvent);
		String ddlActivity = "create table activity(_ID integer primary key autoincrement not null,"
				+ "start_time integer not null,duration integer not null,session_id varchar(32) not null,"
				+ "refer varchar(32) default null,name varchar(32) not null,para_map varchar(4096) default null)";
		db.execSQL(ddlActivity);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
		TrackingLog.debug("sql upgrade ov:" + ov);
		// Branches on the old version only, and each case adds exactly the columns that version
		// lacks: a version-2 file gets idle_time and serial, and a version-1 file also gets
		// activity.para_map. Any other old version drops all three tables, with their data, and
		// rebuilds them.
		switch (ov) {
		case 1:
			db.execSQL("ALTER TABLE activity ADD para_map varchar(4096) DEFAULT null");
			db.execSQL("ALTER TABLE session ADD idle_time integer DEFAULT '0'");
			db.execSQL("ALTER TABLE session ADD serial integer DEFAULT '0'");
			break;
		case 2:
			db.execSQL("ALTER TABLE session ADD idle_time integer DEFAULT '0'");
			db.execSQL("ALTER TABLE session ADD serial integer DEFAULT '0'");
			break;
		case 3:
			db.execSQL("ALTER TABLE session ADD serial integer DEFAULT '0'");
			break;
		default:
			db.execSQL("DROP TABLE IF EXISTS session");
			db.execSQL("DROP TABLE IF EXISTS event");
			db.execSQL("DROP TABLE IF EXISTS activity");
			onCreate(db);
			break;
		}
	}

	/**
	 * Sets the shared session's duration to now minus its start, e.g. start 10000 and now 25000
	 * give 15000, and writes it with updateSession. TrackingAgent.instance and its session must
	 * already be set.
	 */
	private void updateCurrentSession() {
		Session session = TrackingAgent.instance.session;
		session.duration = System.currentTimeMillis() - session.start_time;
		updateSession(session);
	}

	public void insertPage(Page page) {
		if (page == null) {
			return;
		}
		String encode;
		// A null parameter map is stored as an empty string, which getPageLoads treats the same as
		// no map.
		if (page.para_map != null) {
			encode = AgentUtils.encode(page.para_map);
		} else {
			encode = "";
		}
		executeWrite(
				"insert into activity(start_time,duration,session_id,refer,name,para_map) values(?,?,?,?,?,?)",
				page.start_time, page.duration, page.session_id, page.refer,
				page.name, encode);
		updateCurrentSession();
	}

	public void updatePage(Page page) {
		if (page == null) {
			return;
		}
		// Only the name of the given page is used: the stored row with that name and the latest
		// start_time is the one updated, and if no such row exists nothing is written.
		Page tmp = getPageByName(page.name);
		if (tmp == null) {
			return;
		}
		// Duration runs from that row's stored start to now, e.g. a start of 1000 and a current
		// time of 4500 store 3500.
		long duration = System.currentTimeMillis() - tmp.start_time;
		executeWrite("update activity set duration=? where _ID=?", duration,
				tmp.id);
		updateCurrentSession();
	}

	public Session getLatestSession() {
		SQLiteDatabase db = getReadableDatabase();
		// Returns the newest session by start_time, or null when the table is empty. _ID is not
		// read, so the returned session's id keeps its default.
		Cursor cursor = db
				.rawQuery(
						"select session_id,start_time,duration,is_launch,idle_time,serial from session order by start_time desc limit 1",
						null);
		if (cursor.moveToFirst()) {
			Session session = new Session();
			session.session_id = cursor.getString(0);
			session.start_time = cursor.getLong(1);
			session.duration = cursor.getLong(2);
			session.is_launch = 1 == cursor.getInt(3);
			session.idle_time = cursor.getLong(4);
			session.serial = cursor.getLong(5);
			cursor.close();
			return session;
		}
		cursor.close();
		return null;
	}

	public Page getPageByName(String name) {
		SQLiteDatabase db = getReadableDatabase();
		// Returns the latest visit of that page by start_time; refer and para_map are not loaded.
		Cursor cursor = db
				.rawQuery(
						"select _ID,start_time,duration,session_id,name from activity "
								+ "where name=? order by start_time desc limit 1",
						new String[] { name });
		if (cursor.moveToFirst()) {
			Page page = new Page();
			page.id = cursor.getLong(0);
			page.start_time = cursor.getLong(1);
			page.duration = cursor.getLong(2);
			page.session_id = cursor.getString(3);
			page.name = cursor.getString(4);
			cursor.close();
			return page;
		}
		cursor.close();
		return null;
	}

	public Map<Long, String> getPageLoads(long sessionStartTms) {
		Map<Long, String> pages = new HashMap<Long, String>();
		SQLiteDatabase db = getReadableDatabase();

		// The highest _ID in the whole table marks the most recently inserted page, which the loop
		// below skips even if it started before the cutoff.
		Cursor lastCursor = db.rawQuery("select max(_ID) from activity", null);
		long maxId = -1;
		if (lastCursor.moveToFirst()) {
			maxId = lastCursor.getLong(0);
		}
		lastCursor.close();

		// Reads at most 10 rows that started before the cutoff. No ORDER BY is given, so SQLite
		// decides which ten are returned.
		Cursor cursor = db
				.rawQuery(
						"select _ID,start_time,duration,session_id,refer,name,para_map from activity"
								+ " where start_time< ? limit 10",
						new String[] { String.valueOf(sessionStartTms) });
		while (cursor.moveToNext()) {
			if (cursor.getLong(0) == maxId) {
				continue;// 最后一条，即当前Page
			}
			// For _ID 7, each row becomes e.g.
			// "pageload?starttime=1000&duration=3500&sessionid=…&referrer=…&page=…&seq=7",
			// followed by one encoded key=value pair per entry of the stored JSON map.
			StringBuilder sb = new StringBuilder();
			String mType = "pageload";
			sb.append(mType);
			sb.append("?starttime=");
			sb.append(cursor.getLong(1));
			sb.append("&duration=");
			sb.append(cursor.getLong(2));
			sb.append("&sessionid=");
			sb.append(AgentUtils.encode(cursor.getString(3)));
			sb.append("&referrer=");
			sb.append(AgentUtils.encode(cursor.getString(4)));
			sb.append("&page=");
			sb.append(AgentUtils.encode(cursor.getString(5)));
			sb.append("&seq=");
			sb.append(cursor.getLong(0));
			String pm = cursor.getString(6);
			try {
				// A null or empty para_map adds nothing. A map that fails to parse is printed, and
				// the row is still kept with its base fields.
				if (!TextUtils.isEmpty(pm)) {
					JSONObject jo = new JSONObject(pm);
					Iterator<String> keys = jo.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = jo.optString(key);
						sb.append("&");
						sb.append(AgentUtils.encode(key));
						sb.append("=");
						sb.append(AgentUtils.encode(value));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Keyed by _ID, so the caller can pass the same map to deletePages.
			pages.put(cursor.getLong(0), sb.toString());
		}
		cursor.close();
		return pages;
	}

	public List<Session> getSessionsBefore(long sessionStartTms) {
		SQLiteDatabase db = getReadableDatabase();
		// Reads up to 10 sessions started before the cutoff, with no ORDER BY. serial is not
		// selected, so it stays at its default in the results.
		Cursor cursor = db
				.rawQuery(
						"select _ID,session_id,start_time,duration,is_launch,idle_time from session"
								+ " where start_time<? limit 10",
						new String[] { String.valueOf(sessionStartTms) });
		List<Session> sessions = new ArrayList<Session>();
		while (cursor.moveToNext()) {
			Session session = new Session();
			session.id = cursor.getLong(0);
			session.session_id = cursor.getString(1);
			session.start_time = cursor.getLong(2);
			session.duration = cursor.getLong(3);
			session.is_launch = cursor.getInt(4) == 1;
			session.idle_time = cursor.getLong(5);
			sessions.add(session);
		}
		cursor.close();
		return sessions;
	}

	public void deleteSessions(List<Session> sessions) {
		// The empty guard is needed because with no ids the substring below would cut off the
		// opening parenthesis and leave invalid SQL.
		if (sessions == null || sessions.size() == 0) {
			return;
		}
		// Builds an IN list of quoted session_ids, e.g. sessions "a" and "b" give "delete from
		// session where session_id in ('a','b')", and the substring drops the trailing comma.
		String sql = "delete from session where session_id in (";
		for (Session session : sessions) {
			sql += "'" + session.session_id + "',";
		}
		String target = sql.substring(0, sql.length() - 1) + ")";
		executeWrite(target);
	}

	public void insertSession(Session session) {
		if (session == null) {
			return;
		}
		// is_launch is stored as 1 or 0, matching the "== 1" checks in the readers.
		executeWrite(
				"insert into session(session_id,start_time,duration,is_launch,idle_time,serial) values(?,?,?,?,?,?)",
				session.session_id, session.start_time, session.duration,
				session.is_launch ? 1 : 0, session.idle_time, session.serial);
	}

	public void updateSession(Session session) {
		if (session == null) {
			return;
		}
		// Only duration and idle_time change; serial is written by updateSessionSerial instead.
		// Rows are matched by session_id, not _ID.
		executeWrite(
				"update session set duration=?,idle_time=? where session_id=?",
				session.duration, session.idle_time, session.session_id);
	}

	public void updateSessionSerial(Session session) {
		if (session == null) {
			return;
		}
		executeWrite("update session set serial=? where session_id=?",
				session.serial, session.session_id);
	}

	public void deleteEvents(Set<Long> ids) {
		if (ids == null || ids.size() == 0) {
			return;
		}
		// Builds the IN list the same way as deleteSessions but with unquoted numbers, e.g. {3, 5}
		// gives "delete from event where _ID in (3,5)", in the set's iteration order.
		String sql = "delete from event where _ID in (";
		for (Long id : ids) {
			sql += id + ",";
		}
		String target = sql.substring(0, sql.length() - 1) + ")";
		executeWrite(target);
	}

	public void deletePages(Map<Long, String> pages) {
		if (pages == null || pages.size() == 0) {
			return;
		}
		// Only the keys, the _ID values that getPageLoads returned, are used; the strings are
		// ignored.
		String sql = "delete from activity where _ID in (";
		for (long id : pages.keySet()) {
			sql += id + ",";
		}
		String target = sql.substring(0, sql.length() - 1) + ")";
		executeWrite(target);
	}

	public void insertEvent(Event event) {
		if (event == null) {
			return;
		}
		// Unlike in insertPage, a missing map stays SQL NULL here; getEventUrls treats null and
		// empty the same.
		String encode = null;
		if (event.para_map != null) {
			encode = AgentUtils.encode(event.para_map);
		}
		executeWrite(
				"insert into event(event_type,event_label,session_id,occur_time,para_map) values(?,?,?,?,?)",
				event.event_type, event.event_label, event.session_id,
				event.occur_time, encode);
	}

	public Map<Long, String> getEventUrls(long sessionStartTms) {
		SQLiteDatabase db = getReadableDatabase();
		// Reads up to 50 events that occurred before the cutoff, with no ORDER BY.
		Cursor cursor = db
				.rawQuery(
						"select _ID,event_type,event_label,session_id,occur_time,para_map "
								+ "from event where occur_time<? limit 50",
						new String[] { String.valueOf(sessionStartTms) });

		Map<Long, String> events = new HashMap<Long, String>();
		while (cursor.moveToNext()) {
			// The URL starts with the encoded event type, then seq (the _ID), an optional label,
			// sessionid and localts, e.g. "<type>?seq=12&label=…&sessionid=…&localts=5000".
			StringBuilder sb = new StringBuilder();
			sb.append(AgentUtils.encode(cursor.getString(1)));
			long id = cursor.getLong(0);
			sb.append("?seq=");
			sb.append(id);
			String eqval = cursor.getString(2);
			if (eqval != null) {
				sb.append("&label=");
				sb.append(AgentUtils.encode(eqval));
			}
			sb.append("&sessionid=");
			sb.append(AgentUtils.encode(cursor.getString(3)));
			sb.append("&localts=");
			sb.append(cursor.getLong(4));
			String pm = cursor.getString(5);
			try {
				if (!TextUtils.isEmpty(pm)) {
					JSONObject jo = new JSONObject(pm);
					// "&page=app" is added when the map has no "page" key or there is no map at
					// all. A map that fails to parse gets neither that nor any pairs.
					if (!jo.has("page")) {
						sb.append("&page=app");
					}

					Iterator<String> keys = jo.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = jo.optString(key);
						sb.append("&");
						sb.append(AgentUtils.encode(key));
						sb.append("=");
						sb.append(AgentUtils.encode(value));
					}
				} else {
					sb.append("&page=app");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			events.put(id, sb.toString());
		}
		cursor.close();
		return events;
	}

	/**
	 * Statements that carry their values inline, such as the delete methods, pass no arguments and
	 * use the one-argument execSQL. All others bind their values as ? parameters.
	 */
	private void executeWrite(String sql, Object... objects) {
		SQLiteDatabase dbwr = getWritableDatabase();
		if (objects == null || objects.length == 0) {
			dbwr.execSQL(sql);
		} else {
			dbwr.execSQL(sql, objects);
		}
	}
}
