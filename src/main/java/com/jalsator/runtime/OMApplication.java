package com.jalsator.runtime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.jalsator.runtime.security.ISecService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OMApplication {
	// ApplicationLoadingOption determines whether the runtime library is loaded when the application
	// starts
	public enum ApplicationLoadingOption {
		ENABLE_RUNTIME, DISABLE_RUNTIME
	};

	private static final boolean DEBUG = false;
	private static final String MINIMUM_LIBRARY_WITHOUT_RUNTIME = "System_jalsator";
	private static final String META_DATA_LIBRARY_KEY = "com.jalsator.app.library";
	private static final String META_DATA_EXTRA_LIBRARIES_KEY = "com.jalsator.app.library.extra";
	private static final String sSecServiceClassName = "com.jalsator.runtime.security.SecService";

	private static boolean sInitialized = false;
	private static boolean sLoaded = false;

	private static Context sAppContext;
	private static String sAppPackageName;
	private static Handler sMainThreadHandler;
	private static PackageManager sPackageManager;
	private static Intent sLaunchIntent;
	// Cached application library name, read from the metadata on first use
	private static String sApplicationLibraryName;
	// Runtime loading variables
	private static Object sClassLoader;
	private static Method sClassLoaderForNameMethod;
	private static Method sClassLoaderPathForPackageKeyMethod;
	private static String sRuntimePath;
	private static String sRuntimePackageName;
	private static ClassLoader sDexClassLoader;
	// whether we should use the faulty library
	private static boolean sUseFaultyLib;

	private static volatile ISecService sSecService;

	private OMApplication() {
		// prevent instantiation
	}

	/**
	 * be called when a new Intent is handled (via the intent-filter).
	 * 
	 * @param intent
	 *            The handled intent.
	 * @param isLaunchIntent
	 *            Whether this was the initial intent that launched this
	 *            application.
	 */
	private static native void _handleIntent(Intent intent, boolean isLaunchIntent);

	// get the path to the apk file containing the specified package
	private static String apkPathForPackage(String packageKey) {
		String path = null;
		try {
			ApplicationInfo info = sPackageManager.getApplicationInfo(packageKey, 0);
			path = info.sourceDir;
		} catch (NameNotFoundException e) {
		}
		return path;
	}

	// get a list of the extra libraries to load
	private static String[] extraLibraries() {
		String[] extras = null;
		try {
			String extrasList;
			extrasList = getMetaData().getString(META_DATA_EXTRA_LIBRARIES_KEY);
			if (extrasList != null) {
				extras = extrasList.split(";");
			} else {
				extras = new String[] {};
			}
		} catch (NameNotFoundException e) {
			Log.e("jalsator", "Unable to find package.", e);
			extras = new String[] {};
		}
		return extras;
	}

	private static native void faultyLoad(String libDir, String apkPath, String lib, boolean skip);

	/**
	 * @brief Get a class reference for a runtime class.
	 * @return A runtime class reference for the specified class name.
	 */
	public static Class forName(String className) {
		Class result = null;
		try {
			result = (Class) sClassLoaderForNameMethod.invoke(sClassLoader, className);
		} catch (Exception e) {
		}
		return result;
	}

	private static int getApkVersion() {
		int version = -1;
		try {
			PackageInfo info = sAppContext.getPackageManager().getPackageInfo(sAppContext.getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			/* can't happen since this is our own application */
		}
		return version;
	}

	/**
	 * @return A reference to the most recently resumed Activity in this
	 *         application.
	 */
	public static Activity getApplicationActivity() {
		return OMActivityLifecycleHandler.getActivity();
	}

	/**
	 * @brief Gets a Java Class object for a class name.
	 * 
	 * The class is resolved through the class loader that loaded the runtime
	 * class loader.
	 * 
	 * @param className
	 *            The name of the class
	 * @return A Class object, or null if the class was not found
	 */
	public static Class getApplicationClass(String className) {
		Class result = null;
		try {
			result = Class.forName(className, true, sClassLoader.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			Log.e("jalsator", className + " not found. Was the app compiled against an old SDK?");
		}
		return result;
	}

	/**
	 *
	 * @return The Context for the current application context.
	 */
	public static Context getApplicationContext() {
		return sAppContext;
	}

	public static ApplicationInfo getApplicationInfo() {
		ApplicationInfo info = null;
		try {
			info = sPackageManager.getApplicationInfo(sAppPackageName, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
		}
		return info;
	}

	public static String getApplicationLibraryDirectory() {
		String path = null;
		try {
			ApplicationInfo info = sPackageManager.getApplicationInfo(sAppPackageName, PackageManager.GET_META_DATA);
			path = info.nativeLibraryDir;

			// When the installed native library directory does not hold the application library,
			// the extracted OBB library directory is tried for the primary ABI and then the
			// secondary one.
			if (!testNativeLibraryDir(path)) {
				// If getObbLibDir returns null, new File(null, abi) resolves relative to the
				// working directory.
				for (String abi : new String[] { Build.CPU_ABI, Build.CPU_ABI2 }) {
					File standardLibDir = new File(getObbLibDir(), abi);

					if (standardLibDir.exists()) {
						return standardLibDir.toString();
					}
				}

				// Null tells callers that neither the installed directory nor an OBB directory
				// holds the libraries.
				path = null;
			}
		} catch (NameNotFoundException e) {
			Log.e("jalsator", "Unable to find package: " + sAppPackageName);
			path = null;
		}
		return path;
	}

	public static String getApplicationLibraryName() {
		// The name is cached after the first successful read, and a null metadata value is not
		// cached, so it is read again on later calls.
		if (null != sApplicationLibraryName) {
			return sApplicationLibraryName;
		}

		try {
			sPackageManager.getApplicationInfo(sAppPackageName, PackageManager.GET_META_DATA);
			Bundle bundle = getMetaData();

			if (bundle == null) {
				throw new RuntimeException("Missing metadata.");
			}

			sApplicationLibraryName = bundle.getString(META_DATA_LIBRARY_KEY);
			return sApplicationLibraryName;
		} catch (Exception ex) {
			// Every failure, including missing metadata, comes back as an unchecked
			// RuntimeException, so callers cannot continue without a library name.
			throw new RuntimeException("Unable to determine application library.", ex);
		}
	}

	public static String getApplicationLibraryPath() {
		return getApplicationLibraryDirectory() + "/" + getApplicationLibraryName();
	}

	public static String getApplicationPackageName() {
		return sAppPackageName;
	}

	public static String[] getBundleEnvironmentVars() {
		String[] vars = null;
		if (sLaunchIntent != null) {
			Bundle extras = sLaunchIntent.getExtras();
			if (extras != null) {
				Vector<String> vec = new Vector<String>();
				Set<String> keys = extras.keySet();
				for (String s : keys) {
					// Only string values of extras whose keys start with "env" are collected, in
					// the Bundle's key order. The result is null when there is no launch intent or
					// it has no extras.
					if (s.startsWith("env")) {
						String val = extras.getString(s);
						if (val != null) {
							vec.add(val);
						}
					}
				}

				vars = vec.toArray(new String[vec.size()]);
			}
		}

		return vars;
	}

	/**
	 * @return The intent that was used to launch this application.
	 */
	public static Intent getLaunchIntent() {
		return sLaunchIntent;
	}

	private static File getMainObbPath() {
		final String packageName = sAppContext.getPackageName();
		// The expansion file is looked up as main.<versionCode>.<package>.obb under external
		// storage, e.g. "main.12.com.example.obb" for version 12.
		final String mainFileName = "main." + getApkVersion() + "." + packageName + ".obb";
		return new File(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName), mainFileName);
	}

	/**
	 *
	 * @return The application's main thread handler.
	 */
	public static Handler getMainThreadHandler() {
		return sMainThreadHandler;
	}

	private static Bundle getMetaData() throws NameNotFoundException {
		ApplicationInfo info = getApplicationInfo();
		Bundle result = null;
		if (info != null && info.metaData != null) {
			result = info.metaData;
		} else {
			// if we can't get meta-data from the package fall back to the activity.
			ComponentName activityName = new ComponentName(sAppPackageName, "com.jalsator.runtime.OMActivity");

			ActivityInfo activityInfo = sPackageManager.getActivityInfo(activityName, PackageManager.GET_META_DATA);

			if (activityInfo != null && activityInfo.metaData != null) {
				result = activityInfo.metaData;
			}
		}
		return result;
	}

	private static File getObbLibDir() {
		final File internalStorageDir = sAppContext.getFilesDir();
		final File obbDir = new File(internalStorageDir, "obb");
		// The directory name includes the APK versionCode, so an app update extracts the libraries
		// afresh instead of reusing those from an older version.
		final String genericDirName = "lib-" + getApkVersion();
		File libDir = new File(obbDir, genericDirName);

		if (libDir.exists()) {
			return libDir;
		}

		final File mainObbFile = getMainObbPath();

		if (!mainObbFile.exists()) {
			Log.e("jalsator", mainObbFile.toString() + " does not exist");
			return null;
		}

		// Closing the zip stream closes the digest and file streams under it.
		ZipInputStream zin = null;
		try {
			final File newLibDir = new File(obbDir, genericDirName + ".tmp");
			final FileInputStream in = new FileInputStream(mainObbFile);
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			final DigestInputStream din = new DigestInputStream(new BufferedInputStream(in), md);
			zin = new ZipInputStream(din);
			ZipEntry ze = null;
			final byte[] buf = new byte[4096];
			int numBytesToWrite;

			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}

				final String fullPath = ze.getName();

				if (!fullPath.startsWith("lib/")) {
					Log.w("jalsator", "skipping non-library file: " + fullPath);
					continue;
				}

				final String path = fullPath.substring(4);
				final File file = new File(newLibDir, path);

				if (!file.getCanonicalPath().startsWith(newLibDir.getCanonicalPath() + File.separator)) {
					// Zip entry names can contain "..", so any entry whose canonical path falls
					// outside the temporary library directory aborts the extraction.
					throw new IOException("entry outside of library directory: " + fullPath);
				}

				file.getParentFile().mkdirs();
				final FileOutputStream out = new FileOutputStream(file);

				try {
					while ((numBytesToWrite = zin.read(buf)) != -1) {
						out.write(buf, 0, numBytesToWrite);
					}
				} finally {
					out.close();
				}
			}
			// The digest covers every byte that passes through the stream, so the zip central
			// directory after the last entry must be drained too, or the SHA-1 would cover only
			// part of the file.
			while (din.read(buf) > 0) {
				// Reading the rest of the file or we can't consider the SHA1
				// digest valid
			}

			din.close();
			zin.close();

			final byte[] actualDigest = md.digest();
			final InputStream shaStream = sAppContext.getAssets().open("main.sha1");
			final ByteArrayOutputStream expectedDigestStream = new ByteArrayOutputStream();
			int shaByte = 0, shaValue = 0, state = 0, digit;

			// The hex reader stops at the first byte that is not a hex digit, so a trailing
			// newline ends parsing. An odd trailing digit is dropped, because a byte is written
			// only when its second digit arrives, e.g. "a3" becomes 0xA3.
			while ((shaByte = shaStream.read()) != -1 && ((digit = Character.digit(shaByte, 16)) != -1)) {
				switch (state) {
					case 0:
						shaValue = digit << 4;
						state = 1;
						break;
					case 1:
						shaValue |= digit;
						expectedDigestStream.write(shaValue);
						shaValue = 0;
						state = 0;
						break;
				}
			}

			shaStream.close();

			final byte[] expectedDigest = expectedDigestStream.toByteArray();

			// If the digest does not match, the temporary directory is left in place and libDir is
			// not created, so the next call extracts again.
			if (!MessageDigest.isEqual(actualDigest, expectedDigest)) {
				throw new Exception("digests are not equal");
			}

			// Extraction goes into a ".tmp" sibling first and is renamed only once the digest
			// checks out, so the existence of "lib-<versionCode>" marks a verified extraction.
			newLibDir.renameTo(libDir);
		} catch (Exception ex) {
			libDir = null;
			Log.e("jalsator", "Problem processing " + mainObbFile, ex);
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
				}
			}
		}

		return libDir;
	}

	/**
	 * Returns the runtime's dex ClassLoader.
	 */
	public static ClassLoader getRuntimeClassLoader() {
		return sDexClassLoader;
	}

	public static String getRuntimePackageName() {
		return sRuntimePackageName;
	}

	public static String getRuntimePath() {
		return sRuntimePath;
	}

	/**
	 * be called when the {@link OMActivity}'s activity-intent is changed (i.e.
	 * going from one link activity to another via intent).
	 * 
	 * @param intent
	 *            The newly handled intent.
	 */
	public static void handleIntent(Intent intent) {
		// The launch flag uses Intent.equals, which is reference identity, so only the exact
		// stored launch Intent counts.
		_handleIntent(intent, intent.equals(sLaunchIntent));
	}

	/**
	 * @brief Initializes the OMApplication class.
	 * 
	 * Sets up the application context, the runtime class loader and the
	 * binding to the security service.
	 * 
	 * @param context
	 *            Used to obtain the application context.
	 * @param loader
	 *            The class loader used to find the runtime class loader.
	 */
	public static void init(Context context, ClassLoader loader) {
		// Initialization runs once per process, and sInitialized is set before any step runs, so a
		// failure partway through is never retried.
		synchronized (OMApplication.class) {

			if (sInitialized) {
				return;
			}

			sInitialized = true;
			sAppContext = context.getApplicationContext();
			sPackageManager = sAppContext.getPackageManager();

			sAppPackageName = sAppContext.getPackageName();
			sMainThreadHandler = new Handler(Looper.getMainLooper());

			// Reflection failures are only logged, leaving the class loader fields null, and later
			// calls through them return null from forName and pathForPackageKey.
			try {
				Class classLoaderClass = Class.forName("com.jalsator.runtime.OMClassLoader", true, loader);

				Constructor<?> classLoaderConstructor = classLoaderClass.getConstructor(new Class[] { Context.class });

				sClassLoader = classLoaderConstructor.newInstance(new Object[] { sAppContext });

				sClassLoaderForNameMethod = classLoaderClass.getMethod("forName", String.class);
				sClassLoaderPathForPackageKeyMethod = classLoaderClass.getMethod("pathForPackageKey", String.class);
				sRuntimePath = (String) classLoaderClass.getMethod("getRuntimePath").invoke(sClassLoader);
				sRuntimePackageName = (String) classLoaderClass.getMethod("getRuntimePackageName").invoke(sClassLoader);
				Field sClassLoaderField = classLoaderClass.getField("sClassLoader");
				sDexClassLoader = (ClassLoader) sClassLoaderField.get(null);
			} catch (Exception e) {
				Log.e("jalsator", "Could not get required class loader methods / values", e);
			}

			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(sAppPackageName, sSecServiceClassName));

			// The service in the app's own package is tried first, then the one in the runtime
			// package. If neither binding succeeds, init throws while sInitialized is already
			// true.
			if (!sAppContext.bindService(intent, sServiceConnection, Context.BIND_AUTO_CREATE)) {
				intent.setComponent(new ComponentName("com.jalsator.runtime", sSecServiceClassName));
				Log.d("jalsator", "falling back to runtime sec service");

				if (!sAppContext.bindService(intent, sServiceConnection, Context.BIND_AUTO_CREATE)) {
					throw new IllegalStateException("failed to bind to jalsator security service");
				}
			}
		}
	}

	/**
	 * @return True if an application is loaded.
	 */
	public static boolean isApplicationLoaded() {
		return sLoaded;
	}

	public static String libraryPathForPackage(String packageKey, String classLoaderPath) {
		String path = null;

		if (classLoaderPath != null) {
			// CPU_ABI is tried first, then CPU_ABI2, under the class loader path. If neither
			// directory exists, the result is null.
			path = classLoaderPath + "/lib/" + Build.CPU_ABI;
			// TODO: Handle multiple ABI_LISTs instead?.
			if (!new File(path).exists()) {
				path = classLoaderPath + "/lib/" + Build.CPU_ABI2;

				if (!new File(path).exists()) {
					path = null;
				}
			}

		} else if (packageKey.equals(sAppPackageName)) {
			path = getApplicationLibraryDirectory();
		} else {
			try {
				ApplicationInfo info = sPackageManager.getApplicationInfo(packageKey, 0);
				path = info.nativeLibraryDir;
			} catch (NameNotFoundException e) {
				Log.e("jalsator", "Unable to find package: " + packageKey);
			}
		}

		return path;
	}

	/**
	 * @brief Loads an application within the current runtime.
	 * 
	 * @param context
	 * @param intent
	 */
	public static void loadApplication(Context context, ClassLoader loader, Intent intent) {
		synchronized (OMApplication.class) {
			loadApplication(context, loader, intent, ApplicationLoadingOption.ENABLE_RUNTIME);
		}
	}

	/**
	 * @brief Loads an application within the current runtime.
	 * 
	 * @param context
	 *            The context used to initialize the application.
	 * @param intent
	 *            The intent used to launch the application.
	 * @param option
	 *            Whether to load all runtime libraries, or only those up to the
	 *            minimum jalsator library.
	 */
	public static void loadApplication(final Context context, final ClassLoader loader, final Intent intent, final ApplicationLoadingOption option) {
		synchronized (OMApplication.class) {
			// sLoaded is set before loading starts, so an exception during library loading still
			// leaves the application marked as loaded.
			if (!sLoaded) {
				sLoaded = true;
				sLaunchIntent = intent;
				init(context, loader);

				// With DISABLE_RUNTIME, loading stops right after the library named System_jalsator
				// is loaded.
				if (option == ApplicationLoadingOption.ENABLE_RUNTIME) {
					loadRuntimeLibraryWithDependencies(sAppContext, getRuntimePath(), null);
				} else {
					loadRuntimeLibraryWithDependencies(sAppContext, getRuntimePath(), MINIMUM_LIBRARY_WITHOUT_RUNTIME);
				}
			}
		}
	}

	private static void loadLibrary(String libDir, String apkPath, String name, long startTimeMillis) {
		String full_name = System.mapLibraryName(name);
		faultyLoad(libDir, apkPath, full_name, sUseFaultyLib);
	}

	/**
	 * load a runtime library and it's dependencies.
	 * 
	 * @param context
	 *            An application context.
	 * @param runtimePath
	 *            The runtime location.
	 * @param lastLibrary
	 *            If non-null this is the last library to be loaded, the loading
	 *            will be stopped when this library is seen.
	 */
	private static void loadRuntimeLibraryWithDependencies(Context context, String runtimePath, String lastLibrary) {
		long t0 = System.currentTimeMillis();
		String runtimeLibPath = libraryPathForPackage(sRuntimePackageName, runtimePath);
		String runtimeApkPath = apkPathForPackage(sRuntimePackageName);
		String[] libs = runtimeLibraries(runtimePath);
		String[] extras = extraLibraries();
		String appClassLoaderPath = pathForPackageKey(sAppPackageName);
		String appApkPath = apkPathForPackage(sAppPackageName);
		String appLibPath = libraryPathForPackage(sAppPackageName, appClassLoaderPath);

		File faultyLibFile = new File(new File(runtimeLibPath), System.mapLibraryName("FaultyLib"));

		// The FaultyLib library is optional. Its presence alone decides the flag passed to every
		// later faultyLoad call.
		if (!faultyLibFile.exists()) {
			Log.d("jalsator", "Disabling faulty.lib because " + faultyLibFile.getPath() + " is missing");
			sUseFaultyLib = false;
		} else {
			System.load(faultyLibFile.getPath());
			sUseFaultyLib = true;
		}

		// load libunwind
		final String unwindLibName = System.mapLibraryName("unwind_jalsator");
		String unwindLibPath = runtimeLibPath + "/" + unwindLibName;
		System.load(unwindLibPath);

		// load bootstrap library
		String bootstrapName = System.mapLibraryName("bootstrap");
		String bootstrapPath = runtimeLibPath + "/" + bootstrapName;
		System.load(bootstrapPath);

		// When the runtime library list cannot be read, the app's extra libraries are skipped as
		// well.
		if (libs != null) {
			// Runtime libraries load in the listed order. Once lastLibrary is reached, the loop
			// stops, but the extra libraries still load afterwards unless one of them matches too.
			for (String lib : libs) {
				loadLibrary(runtimeLibPath, runtimeApkPath, lib, t0);
				if (lib.equals(lastLibrary)) {
					break;
				}
			}

			// load the libraries from the application
			for (String lib : extras) {
				loadLibrary(appLibPath, appApkPath, lib, t0);
				if (lib.equals(lastLibrary)) {
					break;
				}
			}

		} else {
			Log.e("jalsator", "Unable to get the 'libraries' resource.");
		}
	}

	// get the class loader path for the specified package
	public static String pathForPackageKey(String packageKey) {
		String path = null;
		try {
			path = (String) sClassLoaderPathForPackageKeyMethod.invoke(sClassLoader, packageKey);
		} catch (Exception e) {
		}
		return path;
	}

	/**
	 * @brief Runs the specified runnable on the application's main thread.
	 * 
	 * If the current thread is already the main thread the task is
	 * immediately executed on the current thread. Otherwise, the task is
	 * queued on the application's main thread.
	 * 
	 * @param runnable
	 *            The task to run on the main thread.
	 */
	public static void runOnMainThread(Runnable runnable) {
		// If we're already on the main thread, just call the runnable
		// immediately. Otherwise, enqueue it to run on the main thread as soon
		// as possible.
		if (sMainThreadHandler.getLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			sMainThreadHandler.post(runnable);
		}
	}

	// get a list of the runtime libraries to load
	private static String[] runtimeLibraries(String runtimePath) {
		String[] libraries = null;
		if (runtimePath != null) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(runtimePath + "/assets/libraries.txt"));
				try {
					String line = reader.readLine();
					// Only the first line of libraries.txt is used, split on whitespace. An empty
					// file gives no line, and so no list.
					if (line != null) {
						libraries = line.split("\\s+");
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				Log.e("jalsator", "IOException", e);
			}
		} else {
			try {
				Resources resources = sPackageManager.getResourcesForApplication(sRuntimePackageName);
				int id = resources.getIdentifier("libraries", "array", sRuntimePackageName);
				libraries = resources.getStringArray(id);
			} catch (NameNotFoundException e) {
				Log.e("jalsator", "Unable to find package: " + sRuntimePackageName);
			}
		}
		return libraries;
	}

	/**
	 * @brief Sets up the current activity's screen to use an OMSurfaceView based rendering context.
	 */
	public static void takeSurface() {
		final Activity activity = OMActivityLifecycleHandler.getActivity();
		if (activity == null) {
			Log.e("jalsator", "takeSurface() called without an activity. Ignoring");
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OMSurfaceView periwinkleView = new OMSurfaceView(activity);
					activity.setContentView(periwinkleView);
					// clear the window background
					activity.getWindow().setBackgroundDrawable(null);
				}
			});
		}
	}

	// checks whether the application library exists in the given directory
	private static boolean testNativeLibraryDir(String nativeLibraryDir) {
		final String expectedPath = new File(nativeLibraryDir, getApplicationLibraryName()).toString();
		final File file = new File(expectedPath);
		return file.exists();
	}

	private static ServiceConnection sServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ISecService serviceInterface = ISecService.Stub.asInterface(service);

			// asInterface returns null only for a null binder.
			if (null == serviceInterface) {
				throw new IllegalStateException("can't aquire security service connection");
			}

			OMSecServiceHelper.set(serviceInterface);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sSecService = null;
			OMSecServiceHelper.set(null);
		}
	};
}
