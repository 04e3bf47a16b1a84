/*
 * Sends one analytics event to FlurryAgent on its own thread, so the caller does not wait on the
 * call. The one-argument constructor leaves the parameters null.
 */
package com.syrelio.snap.thread;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryTrackEventThread extends Thread {

	String eventID;
	HashMap<String, String> parameters;
	
	public FlurryTrackEventThread(String eventID,HashMap<String, String> parameters){
		this.eventID = eventID;
		this.parameters = parameters;
	}
	public FlurryTrackEventThread(String eventID){
		this.eventID = eventID;
	}
	
	@Override
	public void run() {
		FlurryAgent.onEvent(eventID, parameters);
		
		
	}

}
