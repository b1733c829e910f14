package com.jalsator.runtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * OMClassLoader finds the jalsator runtime, either bundled in the app or in the shared runtime apk,
 * and loads its classes.  It also can load an updated runtime version if present.
 */
public class OMClassLoader {
  public static final String JALSATOR_OMAPPLICATION_CLASS = "com.jalsator.runtime.OMApplication";
  public static final String JALSATOR_RUNTIME_ID = "com.jalsator.runtime";

  // When set, a runtime package with the development version code ignores updates.
  private static final boolean CUSTOM_BUILDS_IGNORE_UPDATES = true;

  /*
   * A runtime package with this version code is a development build and never uses an update.
   */
  private static final int DEVELOPMENT_VERSION_CODE = 1;

  private static String sRuntimePath;

  // sInitialized makes the runtime path and class loader be set up only once per process.
  private static boolean sInitialized = false;

  public static ClassLoader sClassLoader;

  private Context mAppContext;
  private Context mRuntimeContext;

  public OMClassLoader(Context applicationContext) {
    mAppContext = applicationContext;

    // Prefer a runtime bundled in the app, falling back to the shared runtime apk.
    ClassLoader appClassLoader = mAppContext.getClassLoader();
    Class runtimeTest;
    try {
      // A runtime bundled in the app wins. The shared package is consulted only when this class is
      // missing.
      runtimeTest = appClassLoader.loadClass(JALSATOR_OMAPPLICATION_CLASS);
      if (runtimeTest != null) {
        Log.i("jalsator", "Using bundled runtime from app");
        mRuntimeContext = mAppContext;
      }
    } catch(ClassNotFoundException e) {
      Log.i("jalsator", "No bundled runtime found");
      try {
        // The shared package is loaded with CONTEXT_IGNORE_SECURITY, so it is accepted only when
        // its signature matches this app's.
        if (!isRuntimeSignedLikeApp()) {
          throw new PackageManager.NameNotFoundException(JALSATOR_RUNTIME_ID + " is not signed like this app");
        }
        mRuntimeContext = mAppContext.createPackageContext(JALSATOR_RUNTIME_ID,
            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        Log.i("jalsator", "Using jalsator runtime APK " + JALSATOR_RUNTIME_ID);
      } catch(PackageManager.NameNotFoundException e2) {
        Log.i("jalsator", "No shared runtime found");
      }
    }

    if (mRuntimeContext == null) {
      Log.e("jalsator",
            "Could not connect to " + JALSATOR_RUNTIME_ID + " or bundled runtime. Is the jalsator runtime APK installed?");
      throw new IllegalStateException("Could not connect to jalsator runtime apk");
    }

    // see sInitialized
    if (!sInitialized) {
      sInitialized = true;
      sRuntimePath = pathForPackageKey(JALSATOR_RUNTIME_ID);
      sClassLoader = runtimeClassLoader();
    }
  }

  private ClassLoader runtimeClassLoader() {
    if (sRuntimePath != null) {
        // sRuntimePath points to an updated runtime; load its classes.dex with a DexClassLoader.
        return new DexClassLoader(sRuntimePath + "/classes.dex",
                                  mAppContext.getDir("outdex", Context.MODE_PRIVATE).getAbsolutePath(),
                                  null,
                                  getClass().getClassLoader());
    } else {
      return mRuntimeContext.getClassLoader();
    }
  }

  public Class forName(String name) {
    Class clazz = null;
    // Accepts slash-separated names: "com/jalsator/runtime/OMApplication" becomes
    // "com.jalsator.runtime.OMApplication".
    name = name.replace('/', '.');
    try {
      clazz = sClassLoader.loadClass(name);
    } catch (ClassNotFoundException e) {
      Log.w("jalsator", "Couldn't find " + name +
            " (perhaps running on an older version of Android or the jalsator runtime apk?)");
    } catch (NoClassDefFoundError e) {
      Log.w("jalsator", "Couldn't resolve " + name +
            " (perhaps running on an older version of Android or the jalsator runtime apk?)");
    } catch (Exception e) {
      Log.w("jalsator", "Couldn't resolve " + name + ": " + e.getMessage(), e);
    }
    // Null when the class cannot be found or resolved. Callers must check it.
    return clazz;
  }

  public Context getOMContext() {
    return mRuntimeContext;
  }

  public String getRuntimePackageName() {
    return mRuntimeContext.getPackageName();
  }

  public String getRuntimePath() {
    return sRuntimePath;
  }

  /*
   * True when the installed runtime package is signed with this app's certificate, so that its
   * code may run inside this app.
   */
  private boolean isRuntimeSignedLikeApp() {
    return mAppContext.getPackageManager().checkSignatures(mAppContext.getPackageName(), JALSATOR_RUNTIME_ID)
        == PackageManager.SIGNATURE_MATCH;
  }

  /*
   * If packageName has an update in the runtime's updates directory, its path is returned.
   * If no update is present, the package is a development build, or the runtime package is not
   * signed like this app, null is returned.
   */
  public String pathForPackageKey(String packageName) {
    String packagePath = null;
    PackageManager manager = mAppContext.getPackageManager();
    try {
      PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);

      // packagePath is still null here, so a development build never uses an update.
      if (CUSTOM_BUILDS_IGNORE_UPDATES && packageInfo.versionCode == DEVELOPMENT_VERSION_CODE) {
        return packagePath;
      }
      // Updates are read from the runtime package's data directory, so only from a runtime that
      // is signed like this app.
      if (!isRuntimeSignedLikeApp()) {
        return packagePath;
      }

      // For example dataDir + "/updates/com.jalsator.runtime". The path counts only if that file
      // or directory exists.
      packagePath = mAppContext.getPackageManager()
          .getPackageInfo(JALSATOR_RUNTIME_ID, 0).applicationInfo.dataDir
          + "/updates/" + packageName;
      File file = new File(packagePath);
      if (!file.exists()) {
        packagePath = null;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Returns null, since packagePath is still null when either lookup fails.
      Log.e("jalsator", "Unable to find package: " + packageName);
    }
    return packagePath;
  }
}
