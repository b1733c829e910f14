/*
 * Sends every broadcast to a static onReceive on a registry class, which is resolved through a new
 * OMClassLoader built for each broadcast. If that method is missing, it logs and returns without
 * setting a result. If the call throws, it logs and still reports RESULT_OK.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class OMBroadcastReceiver extends BroadcastReceiver {

	private static final String sHandlerClassName = "com.jalsator.runtime.OMBroadcastReceiverRegistry";
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		OMClassLoader cl = new OMClassLoader(context);
		Class<?> receiverHandlerRegistryClass = cl.forName(sHandlerClassName);
		Method onReceiveMethod = null;
		try {
			onReceiveMethod = receiverHandlerRegistryClass.getMethod("onReceive", BroadcastReceiver.class, Context.class, Intent.class, Object[].class);
		} catch (NoSuchMethodException e) {
			Log.e("jalsator", "Couldn't find onReceive(BroadcastReceiver, Context, Intent, Object[]) in "+receiverHandlerRegistryClass);
			return;
		}

		try {
			// The null target only works because onReceive is static. The trailing null fills the
			// Object[] parameter.
			onReceiveMethod.invoke(null, this, context, intent, null);
		} catch (Exception e) {
			Log.e("jalsator", "Couldn't call onReceive(BroadcastReceiver, Context, Intent, Object[])", e);
		}
		
		this.setResult(Activity.RESULT_OK, null, null);
	}
	
}
