/*
 * Checks the entitlements PackageCredentials derives for the app: its package name and its first
 * sec_groups group, each followed by a dash and 40 lowercase hex digits that depend on the
 * package's signatures. Each check builds fresh credentials through entitlements(), so equal
 * results across calls show the value does not depend on one instance.
 */
package com.jalsator.runtime.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.facebook.Mentions.R;
import com.jalsator.runtime.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageCredentialsTest {
    private Application mApplication;
    private String mPackage;

    @Before
    public void setUp() {
        AndroidHost.install();
        mApplication = RuntimeEnvironment.getApplication();
        mPackage = mApplication.getPackageName();
    }

    private String[] entitlements() throws Exception {
        final PackageCredentials credentials = new PackageCredentials(mApplication);
        credentials.initialize();
        return credentials.getEntitlements(mPackage);
    }

    @Test
    public void entitlementsAreThePackageAndItsGroupsSignedWithAKeptKey() throws Exception {
        final String[] entitlements = entitlements();
        final String group = mApplication.getResources().getStringArray(R.array.sec_groups)[0];

        assertEquals(2, entitlements.length);
        // Dots are escaped so the package and group names match literally in the regex.
        assertTrue(entitlements[0], entitlements[0].matches(mPackage.replace(".", "\\.") + "-[0-9a-f]{40}"));
        assertTrue(entitlements[1], entitlements[1].matches(group.replace(".", "\\.") + "-[0-9a-f]{40}"));
        assertArrayEquals(entitlements, entitlements());
    }

    @Test
    public void otherSignaturesSignOtherwiseAndUnknownPackagesHaveNone() throws Exception {
        final String[] entitlements = entitlements();
        // Replacing the signatures in the shadow package manager's own record makes the next
        // lookup see the new certificate.
        shadowOf(mApplication.getPackageManager()).getInternalMutablePackageInfo(mPackage).signatures =
                new Signature[] { new Signature("another certificate".getBytes()) };

        assertFalse(entitlements[0].equals(entitlements()[0]));
        final PackageCredentials credentials = new PackageCredentials(mApplication);
        // A package the package manager does not know gets null, not an empty array.
        assertNull(credentials.getEntitlements("com.example.unknown"));
    }
}
