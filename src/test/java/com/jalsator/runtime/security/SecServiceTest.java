/*
 * Exercises the item store behind OMSecServiceHelper through generic-password items, which are
 * maps of kSec attributes that are added, matched, updated and deleted, with SecurityResult codes
 * for refusals. setUp starts the runtime the way the app does, so the helper has its service.
 * Tests cover data round trips, duplicate and unknown-key refusals, filled defaults, match limits,
 * access-group entitlements and storage that outlives a SecService instance.
 */
package com.jalsator.runtime.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalsator.runtime.AndroidHost;
import com.jalsator.runtime.OMApplication;
import com.jalsator.runtime.OMSecServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecServiceTest {
    private static final byte[] SECRET = { 1, 2, 3 };

    @Before
    public void bindTheServiceAsTheRuntimeDoes() {
        AndroidHost.install();
        final Application application = RuntimeEnvironment.getApplication();
        // Runs init with the test's class loader, then idles the main looper so work posted there,
        // such as the binding this setup is named for, has run before a test uses the helper.
        OMApplication.init(application, getClass().getClassLoader());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a map from alternating keys and values. Keys go through toString, a later duplicate
     * key overwrites an earlier one, and an odd count throws when the last key has no value.
     */
    private static Map<String, Object> attributes(Object... keysAndValues) {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
        }
        return map;
    }

    /** A generic password's attributes, or a query for them. */
    private static Map<String, Object> password(Object... keysAndValues) {
        final Map<String, Object> map = attributes(keysAndValues);
        // Put last, so a kSecClass given among the pairs is overwritten.
        map.put("kSecClass", "kSecClassGenericPassword");
        return map;
    }

    @Test
    public void addReadUpdateAndDeleteAPassword() {
        final Map<String, Object> query = password("kSecAttrAccount", "alice", "kSecReturnData", true);

        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(password("kSecAttrAccount", "alice", "kSecValueData", SECRET)));
        // With kSecReturnData true, a single match comes back as the stored bytes themselves.
        assertArrayEquals(SECRET, (byte[]) OMSecServiceHelper.copyMatching(query));
        assertEquals(SecurityResult.SUCCESS,
                OMSecServiceHelper.update(password("kSecAttrAccount", "alice"), attributes("kSecValueData", new byte[] { 9 })));
        assertArrayEquals(new byte[] { 9 }, (byte[]) OMSecServiceHelper.copyMatching(query));
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.delete(password("kSecAttrAccount", "alice")));
        // copyMatching answers a failure with the SecurityResult itself in place of data.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, OMSecServiceHelper.copyMatching(query));
    }

    @Test
    public void addRefusesDuplicatesMissingClassesAndUnknownKeysAndFillsRequiredDefaults() {
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(password("kSecAttrAccount", "bob")));
        assertEquals(SecurityResult.DUPLICATE_ITEM, OMSecServiceHelper.add(password("kSecAttrAccount", "bob")));
        // Without kSecClass the item is refused as a bad parameter, as is an unknown attribute
        // key.
        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.add(attributes("kSecAttrAccount", "carol")));
        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.add(password("kSecAttrColour", "red")));

        // Without kSecReturnData the match is the item's attribute map. bob was added without
        // kSecAttrService, yet a query naming it still finds him, so add stored a value for it.
        final Map<?, ?> item = (Map<?, ?>) OMSecServiceHelper.copyMatching(password("kSecAttrAccount", "bob", "kSecAttrService", ""));
        assertEquals("bob", item.get("kSecAttrAccount"));
    }

    @Test
    public void updateRefusesUnknownKeysAndChangesThatMakeDuplicates() {
        OMSecServiceHelper.add(password("kSecAttrAccount", "dave"));
        OMSecServiceHelper.add(password("kSecAttrAccount", "erin"));

        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.update(password("kSecAttrAccount", "dave"), attributes("kSecAttrColour", "red")));
        // Renaming dave's account to erin's would make two equal items, so the update is refused.
        assertEquals(SecurityResult.DUPLICATE_ITEM,
                OMSecServiceHelper.update(password("kSecAttrAccount", "dave"), attributes("kSecAttrAccount", "erin")));
        assertEquals(SecurityResult.ITEM_NOT_FOUND, OMSecServiceHelper.delete(password("kSecAttrAccount", "frank")));
    }

    @Test
    public void matchLimitAllReturnsEveryMatchWithItsData() {
        OMSecServiceHelper.add(password("kSecAttrAccount", "one", "kSecValueData", SECRET));
        OMSecServiceHelper.add(password("kSecAttrAccount", "two", "kSecValueData", SECRET));

        // With kSecMatchLimitAll the answer is a list of attribute maps, one per match, each
        // holding its data although kSecReturnData was not asked for.
        final List<?> all = (List<?>) OMSecServiceHelper.copyMatching(password("kSecMatchLimit", "kSecMatchLimitAll"));
        assertEquals(2, all.size());
        for (Object item : all) {
            assertArrayEquals(SECRET, (byte[]) ((Map<?, ?>) item).get("kSecValueData"));
        }
    }

    @Test
    public void accessGroupsMustBeEntitlements() {
        // elsewhere is not among the app's entitlements and is refused, while shared.keychain is
        // accepted.
        assertEquals(SecurityResult.MISSING_ENTITLEMENT,
                OMSecServiceHelper.add(password("kSecAttrAccount", "gail", "kSecAttrAccessGroup", "elsewhere")));
        assertEquals(SecurityResult.SUCCESS,
                OMSecServiceHelper.add(password("kSecAttrAccount", "gail", "kSecAttrAccessGroup", "shared.keychain")));

        assertEquals("shared.keychain",
                ((Map<?, ?>) OMSecServiceHelper.copyMatching(password("kSecAttrAccount", "gail"))).get("kSecAttrAccessGroup"));
        // A query for another group, here the package name, misses gail, whose item lives in
        // shared.keychain.
        assertEquals(SecurityResult.ITEM_NOT_FOUND,
                OMSecServiceHelper.copyMatching(password("kSecAttrAccount", "gail", "kSecAttrAccessGroup", RuntimeEnvironment.getApplication().getPackageName())));
    }

    @Test
    public void itemsOutliveTheServiceInstance() {
        OMSecServiceHelper.add(password("kSecAttrAccount", "hank", "kSecValueData", SECRET));

        final SecService another = AndroidHost.serve(SecService.class);
        // A second SecService, reached through its binder as a client would, reads the item stored
        // earlier, so items are not kept in the service instance.
        final ISecService service = ISecService.Stub.asInterface(another.onBind(new Intent()));
        assertArrayEquals(SECRET, (byte[]) service.copyMatching(password("kSecAttrAccount", "hank", "kSecReturnData", true)));
    }
}
