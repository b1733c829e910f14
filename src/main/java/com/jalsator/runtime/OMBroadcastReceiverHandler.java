package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Subclasses receive broadcasts after registering under the receiver class name. Calling
 * unregisterInstance with the same name and instance stops delivery.
 */
public abstract class OMBroadcastReceiverHandler
{
	
	/**
	 * Called when the originating BroadcastReceiver is receiving an Intent broadcast.
	 *
	 * @param originatingReceiver The receiver that got the broadcast.
	 * @param context The Context in which the receiver is running.
	 * @param intent The Intent being received.
	 */
	abstract public void onReceive(BroadcastReceiver originatingReceiver, Context context, Intent intent);
	
	
	/**
	 * Registers this handler in the registry under the given class name.
	 */
	public void registerInstance(String clazzName)
	{
		OMBroadcastReceiverRegistry.registerInstance(clazzName, this);
	}
	
	/**
	 * Removes this handler from the registry under the given class name.
	 */
	public void unregisterInstance(String clazzName)
	{
		OMBroadcastReceiverRegistry.unregisterInstance(clazzName, this);
	}
	
}
