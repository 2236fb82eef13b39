/*
 * Runs tracking work one message at a time on the looper it is given, and the what code picks the
 * action. Codes 0 and 1 send or store an Event, 2 and 3 insert or update a Page, 4 to 6 start
 * uploads through the DataSender, and 7 saves the current session's serial. setController and
 * setDatabase must be called before any message that needs them arrives. Each action catches every
 * exception and prints it, so a failed step never leaves handleMessage.
 */
package com.dranevex.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranevex.tracking.model.Event;
import com.dranevex.tracking.model.Page;
import com.dranevex.tracking.uploader.DataSender;

public class TrackingHandler extends Handler {
	private DataSender controller;

	private TrackingDatabase database;

	public TrackingHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes outside 0 to 7 do nothing beyond the base Handler call.
		switch (msg.what) {
		case 0:
			processEvent(msg);
			break;
		case 1:
			saveEvent(msg);
			break;
		case 2:
			savePage(msg);
			break;
		case 3:
			updatePage(msg);
			break;
		case 4:
			startSession();
			break;
		case 5:
			resumeSession();
			break;
		case 6:
			pauseSession();
			break;
		case 7:
			saveSessionSerial();
			break;
		}
		super.handleMessage(msg);
	}

	private void saveSessionSerial() {
		try {
			// Writes the serial of the session shared through TrackingAgent.instance.
			database.updateSessionSerial(TrackingAgent.instance.session);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pauseSession() {
		try {
			// Code 6 triggers the daily upload, code 5 the interval upload, and code 4 a full
			// upload.
			controller.sendDailyData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resumeSession() {
		try {
			controller.sendIntervalData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startSession() {
		try {
			controller.sendAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updatePage(Message msg) {
		try {
			// msg.obj must be a Page here; any other type only shows up as a printed
			// ClassCastException.
			Page page = (Page) msg.obj;
			database.updatePage(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void savePage(Message msg) {
		try {
			Page page = (Page) msg.obj;
			database.insertPage(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveEvent(Message msg) {
		try {
			Event event = (Event) msg.obj;
			database.insertEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries to send at once; when that fails the sender itself stores the event in the database
	 * (storing it here as well would upload it twice).
	 */
	private void processEvent(Message msg) {
		try {
			Event event = ((Event) msg.obj);
			controller.sendEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setController(DataSender controller) {
		this.controller = controller;
	}

	public void setDatabase(TrackingDatabase database) {
		this.database = database;
	}

}
