/*
 * Turns process lifecycle changes into messages on the MinervaHandler queue. onStart posts
 * MSG_TYPE_FORGROUND and onStop posts MSG_TYPE_BACKGROUND, both with no extras. The other
 * callbacks only log. MinervaManager.init attaches one shared instance to the process lifecycle,
 * so these are process-wide events, not per-activity ones.
 */
package com.miledor.minerva.client.android;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.miledor.minerva.client.android.mainhandler.MinervaHandler;
import com.miledor.minerva.client.android.mainhandler.MinervaMsgQueue;
import com.miledor.minerva.client.android.util.Logger;

public class AppLifecycleListener implements DefaultLifecycleObserver {
	
	private static final String TAG = "AppLifecycleListener";

	@Override
	public void onCreate(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "DefaultLifecycleObserver onCreate");		
	}

	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "DefaultLifecycleObserver onDestroy");
	}

	@Override
	public void onPause(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "DefaultLifecycleObserver onPause");	
	}

	@Override
	public void onResume(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "DefaultLifecycleObserver onResume");
	}
	
	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		// On the process lifecycle this fires when the app comes to the foreground, and again
		// right away if the observer is added while the process is already started.
		Logger.debug(TAG, "DefaultLifecycleObserver onStart (to foreground !)");
		// MinervaHandler must be usable here, because the message goes straight onto its queue
		// with no null check.
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_FORGROUND, null));		
	}

	/**
	 * ProcessLifecycleOwner delivers this with a delay after the last activity stops, so a quick
	 * configuration change does not post MSG_TYPE_BACKGROUND.
	 */
	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "DefaultLifecycleObserver onStop (to background !)");
		MinervaMsgQueue msgQ = MinervaHandler.getInstance().getMessageQueue();
		msgQ.sendMessage(msgQ.createMessage(MinervaMsgQueue.MSG_TYPE_BACKGROUND, null));
	}
}
