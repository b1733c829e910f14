/*
 * Checks how OMApplication chooses its native library folder. It uses the installed native library
 * directory when that holds the library, and otherwise a folder extracted from the app's main OBB
 * under files/obb/lib-1/<ABI>. It refuses OBB contents that lack a digest entry or that point
 * outside lib/. It also checks that environment variables come from the launch intent's extras.
 * setUp initialises OMApplication with the application and this class loader before each test; the
 * helpers empty the package's native library folder, write an OBB zip, and read failure messages
 * back from the log.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OMApplicationTest {
    private Application mApplication;

    @Before
    public void setUp() {
        AndroidHost.install();
        mApplication = RuntimeEnvironment.getApplication();
        OMApplication.init(mApplication, getClass().getClassLoader());
    }

    /** Installs the app with a native library folder that does not hold its library. */
    private void installWithoutLibraries() {
        // Pointing nativeLibraryDir at the cache folder, which holds no library, makes the lookup
        // fall back to the OBB path.
        shadowOf(mApplication.getPackageManager()).getInternalMutablePackageInfo(mApplication.getPackageName())
                .applicationInfo.nativeLibraryDir = mApplication.getCacheDir().getPath();
    }

    /** Writes the app's main OBB (version code 1) holding one entry. */
    private void writeObb(String entry) throws IOException {
        final String packageName = mApplication.getPackageName();
        // The path follows Android's OBB layout, <external
        // storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; version code 1 matches
        // the lib-1 extraction folder.
        final File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main.1." + packageName + ".obb");
        obb.getParentFile().mkdirs();
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry(entry));
        // The entry holds only the four ELF magic bytes; it is enough to be found and extracted,
        // not to be loaded.
        zip.write(new byte[] { 0x7f, 'E', 'L', 'F' });
        zip.close();
    }

    /**
     * Returns the throwable message of the newest "Problem processing" line under the jalsator
     * tag, because later matches overwrite earlier ones; returns null if no such line exists.
     */
    private static String lastProblem() {
        String problem = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalsator")) {
            if (item.msg.startsWith("Problem processing")) {
                problem = item.throwable.getMessage();
            }
        }
        return problem;
    }

    @Test
    public void libraryFolderIsTheNativeOneOrTheExtractedObbOne() {
        // The untouched install reports the folder named by the jalsator.nativeLibraryDir system
        // property.
        assertEquals(System.getProperty("jalsator.nativeLibraryDir"), OMApplication.getApplicationLibraryDirectory());

        installWithoutLibraries();
        // With no library and no OBB folder there is nothing to return.
        assertNull(OMApplication.getApplicationLibraryDirectory());
        // A folder already extracted for the device ABI is accepted as it is, with no OBB present.
        final File extracted = new File(mApplication.getFilesDir(), "obb/lib-1/" + Build.CPU_ABI);
        extracted.mkdirs();
        assertEquals(extracted.getPath(), OMApplication.getApplicationLibraryDirectory());
    }

    @Test
    public void obbLibrariesAreRefusedWithoutTheirDigestOrOutsideLib() throws IOException {
        installWithoutLibraries();
        final File extracted = new File(mApplication.getFilesDir(), "obb/lib-1");

        // A library in its proper place is still refused when the OBB has no main.sha1 digest; the
        // logged problem is that missing entry's name.
        writeObb("lib/" + Build.CPU_ABI + "/libmain.so");
        assertNull(OMApplication.getApplicationLibraryDirectory());
        assertEquals("main.sha1", lastProblem());
        // This second OBB replaces the first file, and its entry uses .. to climb out of lib/, so
        // it is refused by name.
        writeObb("lib/../../escape.so");
        assertNull(OMApplication.getApplicationLibraryDirectory());
        assertEquals("entry outside of library directory: lib/../../escape.so", lastProblem());
        // Neither refusal leaves an extraction folder behind.
        assertFalse(extracted.exists());
    }

    @Test
    public void environmentComesFromTheLaunchIntentsEnvExtras() {
        // In the case shown, only the envHome extra becomes a variable (HOME=/data); the language
        // extra does not.
        final Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("envHome", "HOME=/data").putExtra("language", "fr");
        OMApplication.loadApplication(mApplication, getClass().getClassLoader(), launch);
        assertArrayEquals(new String[] { "HOME=/data" }, OMApplication.getBundleEnvironmentVars());
    }
}
