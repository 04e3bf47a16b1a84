/*
 * Bound service that runs a status fetch for a client and reports the result back through the
 * client's Messenger. A client calls RemoteInterface.getStatus with a Messenger, which is stored
 * under TASK_GET_STATUS before a GetStatusAsynctask is started with mCallback. When the task
 * finishes or fails, the callback sends a Message whose what is UPDATE_DONE or UPDATE_ERROR and
 * whose obj is the task id, then drops that listener.
 */
package com.syrelio.snap.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.syrelio.snap.asynctask.GetStatusAsynctask;

import java.util.HashMap;

public class SnapService extends Service {
	private static final String TAG = "SnapService";
	public static final int UPDATE_DONE = 1;
	public static final int UPDATE_ERROR = 2;
	
	public static final long TASK_GET_STATUS = -1;
	public static final long TASK_GET_NOTIFICATION = -2;
	
	private RemoteInterface serviceInterface = new RemoteInterface(); 
	/**
	 * Holds one messenger per task id, so a second getStatus call before the first task ends
	 * replaces the first caller's messenger.
	 */
	private HashMap<Long, Messenger> mListeners = new HashMap<Long, Messenger>();
	
	private final TaskCallback mCallback = new TaskCallback() {
		
		@Override
		public void onTaskFinish(long id) {
			notifyCallback(id, UPDATE_DONE);
			unregisterMessenger(id);		
		}

		@Override
		public void onTaskError(long id, Exception e) {
			notifyCallback(id, UPDATE_ERROR);
			unregisterMessenger(id);	
		}
	};
	
	public IBinder onBind(Intent intent) {
		return serviceInterface;
	}
	
	private void registerMessenger (long taskId, Messenger messenger) {
		// A null messenger is not stored, so the task still runs but notifyCallback finds no one
		// to send to.
		if (messenger != null) {
			mListeners.put(taskId, messenger);
		}
	}
	
	private void unregisterMessenger (long taskId) {
		mListeners.remove(taskId);
	}
	
	private void notifyCallback(long taskId, int status) {
		Message msg = new Message();
		msg.obj = taskId;
		msg.what = status;
		
		Messenger messenger = mListeners.get (taskId);
		if (messenger != null) {
			try {
				messenger.send(msg);
			}
			catch (RemoteException e) {
				Log.d(TAG, "Tried to notify listener for task " + taskId
						+ ", but couldn't", e);
			}
		}
	}
	
	private void getStatusOfMyIssues (Messenger messenger) {
		registerMessenger(TASK_GET_STATUS, messenger);
		new GetStatusAsynctask(this, mCallback).execute();
	}
	
	/**
	 * Returned directly from onBind, so clients cast the IBinder to this class, as
	 * SnapServiceConnection does.
	 */
	public class RemoteInterface extends Binder {
		public void getStatus (Messenger messenger) {
			getStatusOfMyIssues(messenger);
		}
	}
	
	public interface TaskCallback {
		public void onTaskFinish (long id);
		public void onTaskError (long id, Exception e);
	}
}
