/*
 * Defines a Binder IPC contract of four calls that take attribute maps, with a Stub that serves it
 * and a Proxy that calls it from another process. asInterface returns the local Stub when the
 * binder lives in the same process and a Proxy otherwise. The Proxy writes the interface token and
 * the map arguments into a Parcel and sends them under a fixed transaction code. The Stub's
 * onTransact reads them back in the same order, calls the subclass's method, and replies with an
 * int header and a payload chosen by the result's type, which the Proxy decodes.
 */
package com.jalsator.runtime.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.jalsator.runtime.OMApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * addItem and copyMatching return an Object that is either a SecurityResult carrying a status code
 * or data (a Map, a List or a byte array), so callers must check the type before casting; update
 * and delete return only a SecurityResult.
 */
public interface ISecService extends IInterface {
    public Object addItem(Map<String, Object> attrs);

    public Object copyMatching(Map<String, Object> attributes);

    public SecurityResult delete(Map<String, Object> attributes);

    public SecurityResult update(Map<String, Object> searchAttributes, Map<String, Object> attributesToUpdate);

    /**
     * Subclasses supply the four methods and the Stub turns incoming transactions into calls on
     * them, so one implementation serves both in-process and remote callers.
     */
    abstract static class Stub extends Binder implements ISecService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both ends must use this exact string; asInterface also uses it to look up
         * a local implementation.
         */
        private static final String DESCRIPTOR = "com.jalsator.runtime.security.ISecService";
        // error result header
        private static final int HEADER_ERROR = 0;
        // multi-result header
        private static final int HEADER_MULTI_RESULT = 2;
        // single-result header
        private static final int HEADER_SINGLE_RESULT = 1;
        // raw data result header
        private static final int HEADER_DATA_RESULT = 3;
        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one; the Proxy and the Stub switch on
         * these same constants, so changing one value changes which method a given code reaches on
         * both sides.
         */
        static final int TRANSACTION_ADD_ITEM = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_COPY_MATCHING = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_UPDATE = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_DELETE = IBinder.FIRST_CALL_TRANSACTION + 3;
        
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, which is what lets
            // queryLocalInterface in asInterface find it.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an com.jalsator.runtime.security.ISecService
         * interface, generating a proxy if needed.
         */
        public static ISecService asInterface(IBinder obj) {
            // A null binder maps to a null interface rather than to a Proxy wrapping nothing.
            if (obj == null) {
                return null;
            }
            // A same-process binder yields the Stub itself, so calls skip parceling and the
            // caller's maps reach the implementation directly; only a remote binder gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISecService) {
                return (ISecService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            
            // Stays true for every code handled in this switch; only the default branch can change
            // it, to whatever Binder's own handling returns.
            boolean result = true;
            
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard interface query with the descriptor; no interface token
                    // is read for this code.
                    reply.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_ADD_ITEM:
                {
                    // Throws SecurityException if the caller's token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    
                    final Map<String, Object> attributes = new HashMap<String, Object>();
                    // The runtime class loader lets Parcelable or Serializable values of runtime
                    // classes inside the map be recreated; the map is filled in place.
                    data.readMap(attributes, OMApplication.getRuntimeClassLoader());
                    
                    // The getClass call below needs a non-null result, so implementations must
                    // return a value for every request.
                    final Object addResult = addItem(attributes);
                    
                    // An exact class test rather than instanceof: only an object whose runtime
                    // class is SecurityResult itself takes the error branch, and its code int is
                    // the whole payload.
                    if (addResult.getClass() == SecurityResult.class)
                    {
                        reply.writeInt(Stub.HEADER_ERROR);
                        reply.writeInt(((SecurityResult) addResult).code);
                    }
                    else if (addResult instanceof Map<?, ?>)
                    {
                        reply.writeInt(Stub.HEADER_SINGLE_RESULT);
                        reply.writeMap((Map<?, ?>) addResult);
                    }
                    else if (addResult instanceof List<?>)
                    {
                        reply.writeInt(Stub.HEADER_MULTI_RESULT);
                        reply.writeList((List<?>) addResult);
                    }
                    else if (addResult instanceof byte[])
                    {
                        reply.writeInt(Stub.HEADER_DATA_RESULT);
                        // The explicit length lets the Proxy allocate an array of exactly that
                        // size, as readByteArray(byte[]) expects; writeByteArray then writes its
                        // own length before the bytes, so a 16-byte value gives header 3, then 16,
                        // 16 and the bytes.
                        reply.writeInt(((byte[]) addResult).length);
                        reply.writeByteArray(((byte[]) addResult));
                    }
                    else
                    {
                        // we have a reply of a type not accounted for, so
                        // write out an internal component error
                        reply.writeInt(Stub.HEADER_ERROR);
                        reply.writeInt(SecurityResult.INTERNAL_COMPONENT.code);
                    }
                    break;
                }
                case TRANSACTION_COPY_MATCHING:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    final Map<String, Object> attributes = new HashMap<String, Object>();
                    data.readMap(attributes, OMApplication.getRuntimeClassLoader());
                    
                    final Object copyResult = copyMatching(attributes);
                    
                    // Same type dispatch as for addItem, so both calls share one reply format and
                    // the Proxy decodes them with the same switch.
                    if (copyResult.getClass() == SecurityResult.class)
                    {
                        reply.writeInt(Stub.HEADER_ERROR);
                        reply.writeInt(((SecurityResult) copyResult).code);
                    }
                    else if (copyResult instanceof Map<?, ?>)
                    {
                        reply.writeInt(Stub.HEADER_SINGLE_RESULT);
                        reply.writeMap((Map<?, ?>) copyResult);
                    }
                    else if (copyResult instanceof List<?>)
                    {
                        reply.writeInt(Stub.HEADER_MULTI_RESULT);
                        reply.writeList((List<?>) copyResult);
                    }
                    else if (copyResult instanceof byte[])
                    {
                        reply.writeInt(Stub.HEADER_DATA_RESULT);
                        reply.writeInt(((byte[]) copyResult).length);
                        reply.writeByteArray(((byte[]) copyResult));
                    }
                    else
                    {
                        // we have a reply of a type not accounted for, so
                        // write out an internal component error
                        reply.writeInt(Stub.HEADER_ERROR);
                        reply.writeInt(SecurityResult.INTERNAL_COMPONENT.code);
                    }
                    break;
                }
                case TRANSACTION_UPDATE:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    final Map<String, Object> searchAttributes = new HashMap<String, Object>();
                    final Map<String, Object> attributesToUpdate = new HashMap<String, Object>();
                    
                    // Search criteria come first and the new values second; this order must match
                    // the two writeMap calls in Proxy.update.
                    data.readMap(searchAttributes, OMApplication.getRuntimeClassLoader());
                    data.readMap(attributesToUpdate, OMApplication.getRuntimeClassLoader());
                    
                    final SecurityResult updateResult = update(searchAttributes, attributesToUpdate);
                    // Update always replies with the ERROR header; here it only marks a bare
                    // status code, whatever that code is, and Proxy.update rejects any other
                    // header.
                    reply.writeInt(Stub.HEADER_ERROR);
                    reply.writeInt(updateResult.code);
                    break;
                }
                case TRANSACTION_DELETE:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final Map<String, Object> attributes = new HashMap<String, Object>();
                    data.readMap(attributes, OMApplication.getRuntimeClassLoader());
                    
                    final SecurityResult deleteResult = delete(attributes);
                    // Like update, delete replies with the ERROR header and the status code in
                    // every case.
                    reply.writeInt(Stub.HEADER_ERROR);
                    reply.writeInt(deleteResult.code);
                    break;
                }
                default:
                    // Codes not handled here go to Binder's default handling, whose return value
                    // becomes this method's result.
                    result = super.onTransact(code, data, reply, flags);    
            }
            return result;
        }
        /**
         * Client side used when the Stub lives in another process; each method takes two pooled
         * Parcels, makes one blocking transact with flags 0, and reports failures as
         * SecurityResult values instead of throwing.
         */
        private static class Proxy implements ISecService {
            private static final String TAG = "jalsator/ISecService";
            /**
             * The remote Stub's binder, also handed out by asBinder so the proxy can be passed on.
             */
            private final IBinder mRemote;
            
            public Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }
            
            @Override
            public Object addItem(Map<String, Object> attrs) {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                
                // Must precede the arguments, because the Stub's enforceInterface reads the token
                // first.
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeMap(attrs);
                
                try
                {
                    mRemote.transact(Stub.TRANSACTION_ADD_ITEM, data, reply, 0);
                    
                    // The first int is the header written by the Stub; the rest of the reply is
                    // read according to it.
                    final int replyType = reply.readInt();
                    
                    switch (replyType)
                    {
                    case Stub.HEADER_DATA_RESULT:
                        // Reading the explicit length first gives an array of exactly the size
                        // readByteArray(byte[]) expects.
                        final int dataSize = reply.readInt();
                        final byte[] rawData = new byte[dataSize];
                        reply.readByteArray(rawData);
                        return rawData;
                    case Stub.HEADER_ERROR:
                        // An error reply yields a SecurityResult in place of data, rebuilt from
                        // its code by fromCode.
                        return SecurityResult.fromCode(reply.readInt());
                    case Stub.HEADER_MULTI_RESULT:
                        final List<Map<String, Object>> multiResults = new ArrayList<Map<String, Object>>();
                        // The list and map are rebuilt with the runtime class loader, the same one
                        // the Stub uses for requests.
                        reply.readList(multiResults, OMApplication.getRuntimeClassLoader());
                        return multiResults;
                    case Stub.HEADER_SINGLE_RESULT:
                        final Map<String, Object> singleResult = new HashMap<String, Object>();
                        reply.readMap(singleResult, OMApplication.getRuntimeClassLoader());
                        return singleResult;
                    default:
                        // return an internal component error for unknown results
                        return SecurityResult.INTERNAL_COMPONENT;
                    }
                }
                catch (RemoteException ex)
                {
                    // A failed transact, such as one to a dead remote process, is reported as
                    // SecurityResult.IO rather than thrown.
                    return SecurityResult.IO;
                }
                finally
                {
                    // Returns both Parcels to the pool on every path, including the early returns
                    // in the switch; they must not be used afterwards.
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Same encoding and decoding as addItem; only the transaction code differs.
             */
            @Override
            public Object copyMatching(Map<String, Object> attributes) {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeMap(attributes);
                
                try
                {
                    mRemote.transact(Stub.TRANSACTION_COPY_MATCHING, data, reply, 0);
                    
                    final int replyType = reply.readInt();
                    
                    switch (replyType)
                    {
                    case Stub.HEADER_DATA_RESULT:
                        final int dataSize = reply.readInt();
                        final byte[] rawData = new byte[dataSize];
                        reply.readByteArray(rawData);
                        return rawData;
                    case Stub.HEADER_ERROR:
                        return SecurityResult.fromCode(reply.readInt());
                    case Stub.HEADER_MULTI_RESULT:
                        final List<Map<String, Object>> multiResults = new ArrayList<Map<String, Object>>();
                        reply.readList(multiResults, OMApplication.getRuntimeClassLoader());
                        return multiResults;
                    case Stub.HEADER_SINGLE_RESULT:
                        final Map<String, Object> singleResult = new HashMap<String, Object>();
                        reply.readMap(singleResult, OMApplication.getRuntimeClassLoader());
                        return singleResult;
                    default:
                        // return an internal component error for unknown results
                        return SecurityResult.INTERNAL_COMPONENT;
                    }
                }
                catch (RemoteException ex)
                {
                    return SecurityResult.IO;
                }
                finally
                {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public SecurityResult update(
                    Map<String, Object> searchAttributes,
                    Map<String, Object> attributesToUpdate) {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                
                data.writeInterfaceToken(DESCRIPTOR);
                // The Stub reads the search criteria first, so this write order is part of the
                // protocol.
                data.writeMap(searchAttributes);
                data.writeMap(attributesToUpdate);

                try
                {
                    mRemote.transact(Stub.TRANSACTION_UPDATE, data, reply, 0);
                    final int replyType = reply.readInt();
                    // Any other header means the reply isn't a bare status code, so its payload is
                    // not read and INTERNAL_COMPONENT is returned.
                    if (replyType != Stub.HEADER_ERROR)
                    {
                        Log.w(TAG, "TRANSACTION_UPDATE didn't receiver an expected ERROR header");
                        return SecurityResult.INTERNAL_COMPONENT;
                    }
                    return SecurityResult.fromCode(reply.readInt());
                }
                catch (RemoteException ex)
                {
                    return SecurityResult.IO;
                }
                finally
                {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public SecurityResult delete(
                    Map<String, Object> attributes) {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeMap(attributes);

                try
                {
                    mRemote.transact(Stub.TRANSACTION_DELETE, data, reply, 0);
                    final int replyType = reply.readInt();
                    // Unlike update, an unexpected header is only logged and the next int is still
                    // read as the status code.
                    if (replyType != Stub.HEADER_ERROR)
                    {
                        Log.w(TAG, "on update() header was not ERROR");
                    }
                    return SecurityResult.fromCode(reply.readInt());
                }
                catch (RemoteException ex)
                {
                    return SecurityResult.IO;
                }
                finally
                {
                    data.recycle();
                    reply.recycle();
                }
            }
            
        }
    }
}
