/*
 * Routes add, copy-matching, delete and update calls to one shared ISecService. Each call waits on
 * sLock until set() supplies a non-null service, so calls made earlier block rather than fail.
 */
package com.jalsator.runtime;

import com.jalsator.runtime.security.ISecService;
import com.jalsator.runtime.security.SecurityResult;

import java.util.Map;

/**
 * A static wrapper around an ISecService reference.
 */
public class OMSecServiceHelper {
	private static ISecService sSecService;

	private static Object sLock = new Object();
	
	public static Object add(Map<String, Object> attrs)  {
		return getSecService().addItem(attrs);
	}

	public static Object copyMatching(Map<String, Object> attrs) {
		return getSecService().copyMatching(attrs);
	}

	public static SecurityResult delete(Map<String, Object> attrs) {
		return getSecService().delete(attrs);
	}

	// Blocks until a service has been set.
	private static ISecService getSecService() {
		synchronized (sLock) {
			while (sSecService == null) {
				try {
					// An interrupt is ignored and waiting resumes, so only set() with a non-null
					// service ends the wait.
					sLock.wait();
				} catch (InterruptedException e) {
				}
			}
			return sSecService;
		}
	}

	public static void set(ISecService secService) {
		synchronized (sLock) {
			// Passing null clears the service, and callers arriving afterwards block until another
			// one is set.
			sSecService = secService;
			if (sSecService != null) {
				sLock.notifyAll();
			}
		}
	}

	public static SecurityResult update(Map<String, Object> query, Map<String, Object> attrs) {
		return getSecService().update(query, attrs);
	}
}
