/*
 * Runs a service that returns a plain Binder when bound and answers start requests with
 * START_NOT_STICKY. onDestroy and onLowMemory are passed by name, after the superclass call, to
 * the static onEvent method of a handler class loaded through OMClassLoader.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class OMPriorityBackgroundService extends Service
{
	private final static String sHandlerClassName = "com.jalsator.runtime.OMPriorityBackgroundServiceHandler";
		
	private final IBinder mBinder = new Binder();
	
	/**
	 * The handler class is loaded and onEvent(Service, String, Object[]) is looked up on every
	 * call; the call returns onEvent's result, or null when the method is missing or throws.
	 */
	private Object invoke(String methodName, Object... parameters) {
		OMClassLoader loader = new OMClassLoader(this);
		Object result = null;
		Class serviceHandler = null;
		Method method = null;
		serviceHandler = loader.forName(sHandlerClassName);
		
		try {
			method = serviceHandler.getMethod("onEvent", new Class[] { android.app.Service.class, String.class, Object[].class } );
		} catch (NoSuchMethodException e) {
			Log.e("jalsator", "Couldn't find onEvent(Service, String, Object[]) in " + serviceHandler);
			return result;
		}
		
		try {
			result = method.invoke(null, new Object[] { this, methodName, parameters });
		} catch (Exception e) {
			Log.e("jalsator", "Couldn't call " + methodName, e);
		}
		return result;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		invoke("onDestroy", new Object[0]);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		invoke("onLowMemory", new Object[0]);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}
}
