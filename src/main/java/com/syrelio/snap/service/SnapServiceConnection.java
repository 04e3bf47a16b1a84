/*
 * Binds an activity to SnapService and keeps the returned RemoteInterface while bound.
 * connectService starts the bind, onServiceConnected stores the binder and then calls the subclass
 * hook, and disconnecting or losing the connection clears it. connectService and disconnectService
 * must be called on the same Activity, because unbinding uses this connection object.
 */
package com.syrelio.snap.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syrelio.snap.service.SnapService.RemoteInterface;

/**
 * Subclasses act in onConnectionEstablished. getInterface returns null while not connected.
 */
public abstract class SnapServiceConnection implements ServiceConnection {
	private RemoteInterface sInterface;

	public void connectService (Activity activity) {
		activity.bindService(new Intent(activity, SnapService.class), this, Context.BIND_AUTO_CREATE);
	}
	
	public void disconnectService (Activity activity) {
		activity.unbindService(this);
		// unbindService does not trigger onServiceDisconnected, so the field is cleared here as
		// well.
		sInterface = null;
	}
	
	public boolean isConnected () {
		return sInterface != null;
	}
	
	public RemoteInterface getInterface () {
		return sInterface;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		sInterface = (RemoteInterface) service;
		onConnectionEstablished ();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		sInterface = null;
	}
	
	protected abstract void onConnectionEstablished();
}
