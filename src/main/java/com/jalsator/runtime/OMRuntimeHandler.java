/*
 * Dispatches named events to handlers that subclasses register: bindHandler and bindIdleHandler
 * store a handler under a name, onEvent looks up the event name and runs that handler with the
 * caller's source and arguments, and unbindHandler removes the name. An unknown name logs an error
 * and yields null.
 */
package com.jalsator.runtime;

import android.util.Log;

import java.util.HashMap;

public abstract class OMRuntimeHandler {
	protected interface EventHandler {
		public Object onEvent(Object source, Object[] args);
	}

	/**
	 * Shared handler that accepts any event and returns null, so a name bound to it dispatches
	 * quietly instead of logging an unknown-handler error.
	 */
	private static EventHandler sIdleHandler = new EventHandler() {
		@Override
		public Object onEvent(Object source, Object[] args) {
			return null;
		}
	};
	
	/**
	 * Not synchronized, so binding and dispatch must not run concurrently.
	 */
	private HashMap<String, EventHandler> mHandlerMap = new HashMap<String, EventHandler>();

	protected void bindHandler(String name, EventHandler handler) {
		Log.d("jalsator", "Bind runtime handler: " + name);
		// Binding a name that is already present replaces its handler.
		mHandlerMap.put(name, handler);
	}

	protected void bindIdleHandler(String name) {
		Log.d("jalsator", "Bind runtime handler: null");
		mHandlerMap.put(name, sIdleHandler);
	}

	public Object onEvent(Object source, String event, Object[] args) {
		EventHandler eventHandler = mHandlerMap.get(event);
		Object result = null;
		if (eventHandler == null) {
			Log.e("jalsator", "Unknown event handler " + event);
		}
		else {
			result = eventHandler.onEvent(source, args);
		}

		return result;
	}

	protected void unbindHandler(String name) {
		Log.d("jalsator", "Unbind runtime handler: " + name);
		mHandlerMap.remove(name);
	}
}
