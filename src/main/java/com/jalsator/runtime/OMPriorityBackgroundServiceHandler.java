/*
 * Receives service events by name through onEvent: "onLowMemory" and "onDestroy" go to empty
 * hooks, any other name is logged, and every call returns null.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.util.Log;

public class OMPriorityBackgroundServiceHandler
{
	/**
	 * A private constructor, since all members are static.
	 */
	private OMPriorityBackgroundServiceHandler() {
		
	}
	
	private static void onDestroy() {
		// Android has terminated our service.
		
	}
	
	public static Object onEvent(Service serviceContext, String methodName, Object[] parameters) {
		if ("onLowMemory".equals(methodName))
			onLowMemory();
		else if ("onDestroy".equals(methodName)) {
			onDestroy();
		} else {
			Log.e("jalsator", "Unhandled event method " + methodName);
		}
	
		return null;
	}
	
	private static void onLowMemory() {
		// Android is running low on memory.
	}
}
