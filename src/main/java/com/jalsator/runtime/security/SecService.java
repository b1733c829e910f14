/*
 * Runs a bound service that keeps keychain items in a SQLite table and answers add, copy, update
 * and delete calls through a binder stub. Each stub method calls a private worker that throws
 * SecException on failure, and the stub returns that exception's SecurityResult as a value. The
 * workers pick the class's attribute list from kSecClass, check the keys, and resolve the caller's
 * entitlements by binder uid through PackageCredentials. A package broadcast receiver keeps
 * PackageCredentials told of installs, removals and replacements. Items match by equal attribute
 * values within the caller's entitled access groups, and two items of one group with equal
 * required attributes count as duplicates.
 */
package com.jalsator.runtime.security;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalsator.runtime.security.types.SecException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keychain service that OMApplication binds: items of the classes of SecClassAttribute, kept
 * per access group, a group being an entitlement that PackageCredentials signs for the caller.
 */
public class SecService extends Service {
    private static final String TAG = "jalsator/SecService";
    private static final String DATABASE_NAME = "jalsator_keychain.db";

    /**
     * Keys are the enum constants' names, so these strings are the map keys that callers send.
     */
    private static final String CLASS = SecKeyConstant.kSecClass.name();
    private static final String ACCESS_GROUP = SecKeyConstant.kSecAttrAccessGroup.name();
    private static final String CREATION_DATE = SecKeyConstant.kSecAttrCreationDate.name();
    private static final String MODIFICATION_DATE = SecKeyConstant.kSecAttrModificationDate.name();
    private static final String VALUE_DATA = SecKeyConstant.kSecValueData.name();
    private static final String RETURN_DATA = SecKeyConstant.kSecReturnData.name();
    private static final String MATCH_LIMIT = SecKeyConstant.kSecMatchLimit.name();

    /** Keys of a query that say what to return; they are not item attributes. */
    private static final List<String> QUERY_KEYS = Arrays.asList(CLASS, RETURN_DATA,
            SecKeyConstant.kSecReturnAttributes.name(), MATCH_LIMIT);

    /**
     * Both are set in onCreate, before any bind or package broadcast can reach them.
     */
    private PackageCredentials mCredentials;
    private ItemStore mStore;

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry a package: URI, whose scheme-specific part is the package
            // name.
            final String packageName = intent.getData().getSchemeSpecificPart();
            final String action = intent.getAction();
            // Each action is forwarded so the credentials follow installed packages; any other
            // action is ignored.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                mCredentials.onPackageAdded(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                mCredentials.onPackageRemoved(packageName);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                mCredentials.onPackageReplaced(packageName);
            }
        }
    };

    /**
     * Failures never cross the binder as exceptions: each method answers with the SecurityResult,
     * and addItem and copyMatching return Object so copy can also return data, a map or a list.
     */
    private final ISecService.Stub mBinder = new ISecService.Stub() {
        @Override
        public Object addItem(Map<String, Object> attrs) {
            try {
                return add(attrs);
            } catch (SecException e) {
                return e.getResult();
            }
        }

        @Override
        public Object copyMatching(Map<String, Object> attributes) {
            try {
                return copy(attributes);
            } catch (SecException e) {
                return e.getResult();
            }
        }

        @Override
        public SecurityResult delete(Map<String, Object> attributes) {
            try {
                return remove(attributes);
            } catch (SecException e) {
                return e.getResult();
            }
        }

        @Override
        public SecurityResult update(Map<String, Object> searchAttributes, Map<String, Object> attributesToUpdate) {
            try {
                return change(searchAttributes, attributesToUpdate);
            } catch (SecException e) {
                return e.getResult();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mCredentials = new PackageCredentials(this);
        try {
            // A failed initialize is only logged, and the service still starts.
            mCredentials.initialize();
        } catch (SecException e) {
            Log.e(TAG, "Failed to initialize the package credentials", e);
        }
        mStore = new ItemStore(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package: data, and a filter without that data scheme would not
        // match them, so the receiver would never run.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mPackageReceiver);
        mStore.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub, so all clients share one store and one credentials
        // object.
        return mBinder;
    }

    // the calls

    private SecurityResult add(Map<String, Object> attrs) throws SecException {
        // A missing or unknown kSecClass fails here with PARAM before anything else is checked.
        final SecClassAttribute[] classAttributes = classAttributes(attrs);
        // Query keys are allowed so kSecClass passes; every other key must be an attribute of the
        // class.
        checkKeys(attrs, classAttributes, true);

        // Copied so the caller's map is untouched; stripping query keys keeps kSecClass out of the
        // stored map, since the item_class column holds it.
        final Map<String, Object> attributes = new HashMap<String, Object>(attrs);
        attributes.keySet().removeAll(QUERY_KEYS);
        // Without a given group, the caller's package name is used, then signed and checked like a
        // given one.
        if (!attributes.containsKey(ACCESS_GROUP)) {
            attributes.put(ACCESS_GROUP, callerPackage());
        }
        // A missing required attribute takes the class default; with no default the add fails with
        // PARAM before anything is stored.
        for (SecClassAttribute attribute : classAttributes) {
            if (attribute.required && !attributes.containsKey(attribute.constant.name())) {
                if (attribute.defaultValue == null) {
                    throw new SecException("Missing " + attribute.constant, SecurityResult.PARAM);
                }
                attributes.put(attribute.constant.name(), attribute.defaultValue);
            }
        }
        // Set after the checks, so both dates are the same instant and any caller-supplied dates
        // are overwritten.
        final Date now = new Date();
        attributes.put(CREATION_DATE, now);
        attributes.put(MODIFICATION_DATE, now);

        final String itemClass = (String) attrs.get(CLASS);
        // With an access group present, accessGroups returns its single signed form or throws
        // MISSING_ENTITLEMENT; id -1 marks an item not yet stored.
        final Item item = new Item(-1, accessGroups(attributes, entitlements())[0], attributes);
        // Only items of the same class and that one group are compared, so equal items in another
        // group are no duplicate.
        for (Item existing : mStore.items(itemClass, new String[] { item.group })) {
            if (alike(item, existing, classAttributes)) {
                return SecurityResult.DUPLICATE_ITEM;
            }
        }
        // The row id comes from the table's autoincrement key; the -1 is never written.
        mStore.insert(itemClass, item);
        return SecurityResult.SUCCESS;
    }

    private Object copy(Map<String, Object> query) throws SecException {
        // matches throws ITEM_NOT_FOUND on no match, so found is never empty below.
        final List<Item> found = matches(query, classAttributes(query), entitlements());

        // With kSecMatchLimitAll the caller gets every match's attribute map in _id order, and
        // kSecReturnData is ignored.
        if (SecKeyConstant.kSecMatchLimitAll.name().equals(query.get(MATCH_LIMIT))) {
            final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
            for (Item item : found) {
                all.add(item.attributes);
            }
            return all;
        }
        // Otherwise only the match with the lowest _id is used.
        final Map<String, Object> first = found.get(0).attributes;
        // kSecReturnData must equal Boolean.TRUE to return the kSecValueData value; anything else
        // returns the whole attribute map.
        return Boolean.TRUE.equals(query.get(RETURN_DATA)) ? first.get(VALUE_DATA) : first;
    }

    private SecurityResult change(Map<String, Object> query, Map<String, Object> changes) throws SecException {
        final SecClassAttribute[] classAttributes = classAttributes(query);
        final String[] entitlements = entitlements();
        final List<Item> found = matches(query, classAttributes, entitlements);
        // Checked with isQuery false, so changes may not carry kSecClass or other query keys; as
        // this runs after matches, a query with no match answers ITEM_NOT_FOUND even for bad
        // changes.
        checkKeys(changes, classAttributes, false);

        // every item of the class that the caller can see, with the changes applied to the matches
        final String itemClass = (String) query.get(CLASS);
        // Keyed by row id; putting a changed item under its id replaces the stored copy, so the
        // duplicate check sees the state the update would leave.
        final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
        for (Item item : mStore.items(itemClass, entitlements)) {
            items.put(item.id, item);
        }
        final Date now = new Date();
        for (Item item : found) {
            item.attributes.putAll(changes);
            item.attributes.put(MODIFICATION_DATE, now);
            // A changed kSecAttrAccessGroup is signed and checked again, so an item moves only to
            // a group the caller is entitled to.
            item.group = accessGroups(item.attributes, entitlements)[0];
            items.put(item.id, item);
        }
        // Changed items are compared with every other visible item, changed ones included, so two
        // matches set to one value of a required attribute collide.
        for (Item item : found) {
            for (Item other : items.values()) {
                if (other.id != item.id && alike(item, other, classAttributes)) {
                    return SecurityResult.DUPLICATE_ITEM;
                }
            }
        }
        // Rows are written only after every duplicate check passes, so DUPLICATE_ITEM leaves the
        // table unchanged.
        for (Item item : found) {
            mStore.update(item);
        }
        return SecurityResult.SUCCESS;
    }

    private SecurityResult remove(Map<String, Object> query) throws SecException {
        // No match answers ITEM_NOT_FOUND from matches rather than SUCCESS; otherwise each match's
        // row is deleted by id.
        for (Item item : matches(query, classAttributes(query), entitlements())) {
            mStore.delete(item.id);
        }
        return SecurityResult.SUCCESS;
    }

    // the rules

    private String callerPackage() {
        return getPackageManager().getNameForUid(Binder.getCallingUid());
    }

    private String[] entitlements() throws SecException {
        // Null means no entitlements are known for this uid, which fails the call with
        // MISSING_ENTITLEMENT.
        final String[] entitlements = mCredentials.getEntitlements(Binder.getCallingUid());
        if (entitlements == null) {
            throw new SecException("No entitlements for " + callerPackage(), SecurityResult.MISSING_ENTITLEMENT);
        }
        return entitlements;
    }

    /**
     * The signed groups that the attributes name: the access group given, which must be one of
     * the caller's entitlements, or else all of them.
     */
    private String[] accessGroups(Map<String, Object> attributes, String[] entitlements) throws SecException {
        // E.g. a query without kSecAttrAccessGroup searches every entitled group, while one naming
        // a group searches only its signed form.
        final Object group = attributes.get(ACCESS_GROUP);
        if (group == null) {
            return entitlements;
        }
        // Entitlements hold signed group strings, so the given group is signed for the calling
        // package before it is looked up among them.
        final String signed = mCredentials.signGroupString(callerPackage(), group.toString());
        if (!Arrays.asList(entitlements).contains(signed)) {
            throw new SecException("Access group " + group + " is not entitled", SecurityResult.MISSING_ENTITLEMENT);
        }
        return new String[] { signed };
    }

    /** The attribute list of the map's kSecClass. */
    private static SecClassAttribute[] classAttributes(Map<String, Object> attrs) throws SecException {
        // A missing or non-string class never equals a constant's name, so it reaches the PARAM
        // exception.
        final Object itemClass = attrs.get(CLASS);
        if (SecKeyConstant.kSecClassGenericPassword.name().equals(itemClass)) {
            return SecClassAttribute.GENERIC_PASSWORD_ATTRIBUTES;
        } else if (SecKeyConstant.kSecClassInternetPassword.name().equals(itemClass)) {
            return SecClassAttribute.INTERNET_PASSWORD_ATTRIBUTES;
        } else if (SecKeyConstant.kSecClassCertificate.name().equals(itemClass)) {
            return SecClassAttribute.CERT_ATTRIBUTES;
        }
        throw new SecException("Unknown item class " + itemClass, SecurityResult.PARAM);
    }

    /** Every key must be an attribute of the class, or (for a query) say what to return. */
    private static void checkKeys(Map<String, Object> attrs, SecClassAttribute[] classAttributes, boolean isQuery)
            throws SecException {
        // A key fails only when it is neither an allowed query key nor a class attribute; an empty
        // map passes.
        for (String key : attrs.keySet()) {
            if (!(isQuery && QUERY_KEYS.contains(key)) && !holds(classAttributes, key)) {
                throw new SecException("Unknown attribute " + key, SecurityResult.PARAM);
            }
        }
    }

    private static boolean holds(SecClassAttribute[] classAttributes, String key) {
        for (SecClassAttribute attribute : classAttributes) {
            if (attribute.constant.name().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The items of the query's class and group(s) whose attributes equal every one it gives. */
    private List<Item> matches(Map<String, Object> query, SecClassAttribute[] classAttributes, String[] entitlements)
            throws SecException {
        // Keys are checked before any row is read, so an unknown key gives PARAM even when no item
        // exists.
        checkKeys(query, classAttributes, true);
        final String[] groups = accessGroups(query, entitlements);
        final List<Item> found = new ArrayList<Item>();
        // Class and groups are filtered in SQL; the other attributes are compared here, after each
        // row's map is read back.
        for (Item item : mStore.items((String) query.get(CLASS), groups)) {
            boolean matching = true;
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                if (!QUERY_KEYS.contains(entry.getKey())) {
                    // Query keys are skipped; a key given with null matches only items that lack
                    // it or hold null.
                    matching &= sameValue(entry.getValue(), item.attributes.get(entry.getKey()));
                }
            }
            if (matching) {
                found.add(item);
            }
        }
        if (found.isEmpty()) {
            throw new SecException("No matching item", SecurityResult.ITEM_NOT_FOUND);
        }
        return found;
    }

    /** Two items of one group are alike when the class's required attributes are equal. */
    private static boolean alike(Item item, Item other, SecClassAttribute[] classAttributes) {
        // Items of different groups are never alike, whatever their attributes.
        if (!item.group.equals(other.group)) {
            return false;
        }
        for (SecClassAttribute attribute : classAttributes) {
            final String key = attribute.constant.name();
            // Only required attributes count, so items differing only in an attribute that is not
            // required are alike.
            if (attribute.required && !sameValue(item.attributes.get(key), other.attributes.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object value, Object other) {
        // Arrays are compared by content, since equals on arrays compares identity; this lets
        // kSecValueData bytes match.
        if (value instanceof byte[] && other instanceof byte[]) {
            return Arrays.equals((byte[]) value, (byte[]) other);
        }
        // Null equals only null, and a missing key reads as null.
        return value == null ? other == null : value.equals(other);
    }

    // the item store

    private static final class Item {
        /**
         * The table's _id, or -1 before the item is stored.
         */
        final long id;
        /**
         * Not final, as change moves an item when its access group changes.
         */
        String group;
        final HashMap<String, Object> attributes;

        Item(long id, String group, Map<String, Object> attributes) {
            this.id = id;
            this.group = group;
            // Copied, so edits to the item never reach the map it was made from.
            this.attributes = new HashMap<String, Object>(attributes);
        }
    }

    /**
     * One row an item: its class, its signed access group and its serialized attribute map.
     */
    private static final class ItemStore extends SQLiteOpenHelper {
        private static final String TABLE = "items";

        ItemStore(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The attributes are one serialized map per row, so only class and group can be
            // filtered in SQL.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_class TEXT NOT NULL,"
                    + " access_group TEXT NOT NULL, attributes BLOB NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        List<Item> items(String itemClass, String[] groups) throws SecException {
            // E.g. groups a and b give item_class = ? AND access_group IN (?, ?) with arguments
            // {class, a, b}; values go only in arguments.
            final StringBuilder where = new StringBuilder("item_class = ? AND access_group IN (");
            final String[] args = new String[groups.length + 1];
            args[0] = itemClass;
            for (int i = 0; i < groups.length; i++) {
                where.append(i == 0 ? "?" : ", ?");
                args[i + 1] = groups[i];
            }
            where.append(')');

            final List<Item> items = new ArrayList<Item>();
            try {
                // Ordered by _id, the order that copy's first match and change's map rely on.
                final Cursor cursor = getReadableDatabase().query(TABLE,
                        new String[] { "_id", "access_group", "attributes" }, where.toString(), args, null, null, "_id");
                try {
                    while (cursor.moveToNext()) {
                        items.add(new Item(cursor.getLong(0), cursor.getString(1), readAttributes(cursor.getBlob(2))));
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLException | IOException | ClassNotFoundException e) {
                // A database, read or class-loading failure on any row ends the call with IO, and
                // no partial list is returned.
                throw new SecException("Failed to read items: " + e, SecurityResult.IO);
            }
            return items;
        }

        void insert(String itemClass, Item item) throws SecException {
            final ContentValues values = values(item);
            values.put("item_class", itemClass);
            try {
                // insertOrThrow raises SQLException on failure, reported here as IO.
                getWritableDatabase().insertOrThrow(TABLE, null, values);
            } catch (SQLException e) {
                throw new SecException("Failed to add the item: " + e, SecurityResult.IO);
            }
        }

        void update(Item item) throws SecException {
            try {
                // Rewrites group and attributes of the row with this id; the class column stays as
                // it is.
                getWritableDatabase().update(TABLE, values(item), "_id = ?", new String[] { Long.toString(item.id) });
            } catch (SQLException e) {
                throw new SecException("Failed to update the item: " + e, SecurityResult.IO);
            }
        }

        void delete(long id) throws SecException {
            try {
                getWritableDatabase().delete(TABLE, "_id = ?", new String[] { Long.toString(id) });
            } catch (SQLException e) {
                throw new SecException("Failed to delete the item: " + e, SecurityResult.IO);
            }
        }

        /**
         * Every attribute value must be serializable; otherwise writeObject throws an IOException
         * and the call fails with IO.
         */
        private static ContentValues values(Item item) throws SecException {
            final ContentValues values = new ContentValues();
            values.put("access_group", item.group);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(item.attributes);
                // Closing flushes the object stream into the buffer before its bytes are taken.
                out.close();
                values.put("attributes", bytes.toByteArray());
            } catch (IOException e) {
                throw new SecException("Failed to write the attributes: " + e, SecurityResult.IO);
            }
            return values;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> readAttributes(byte[] bytes) throws IOException, ClassNotFoundException {
            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return (Map<String, Object>) in.readObject();
            } finally {
                in.close();
            }
        }
    }
}
