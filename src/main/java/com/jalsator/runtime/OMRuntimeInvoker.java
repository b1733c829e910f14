/*
 * Bridges to a handler class by reflection: the constructor loads the class through OMClassLoader,
 * calls its static getInstance() and looks up onEvent(Object, String, Object[]), and invoke then
 * calls that method on the instance with the stored source.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class OMRuntimeInvoker {
	private Object source;
	private Object handler;
	private Method onEventMethod;

	/**
	 * Loads handlerClassName through OMClassLoader and obtains its singleton through a static
	 * no-argument getInstance().
	 */
	public OMRuntimeInvoker(String handlerClassName, Context context, Object source)
	{
		try {
			this.source = source;
			Class<?> cls = new OMClassLoader(context).forName(handlerClassName);
			Method getInstanceMethod = cls.getMethod("getInstance");
			handler = getInstanceMethod.invoke(null);
			onEventMethod = cls.getMethod("onEvent", Object.class, String.class, Object[].class);
		}
		catch (Exception e) {
			Log.e("jalsator", "Couldn't setup link to " + handlerClassName, e);
			// With no method found, every later invoke returns null without calling anything.
			onEventMethod = null;
		}
	}

	public Object invoke(String event, Object... args) {
		Object ret = null;
		if (onEventMethod != null) {
			try {
				// The varargs array is passed as the single Object[] argument, and an exception
				// from the call is logged, leaving null as the result.
				ret = onEventMethod.invoke(handler, source, event, args);
			} catch (Exception e) {
				Log.e("jalsator", "Couldn't call " + event, e);
			}
		}
		return ret;
	}
}
