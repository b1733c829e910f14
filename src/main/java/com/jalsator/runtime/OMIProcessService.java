/*
 * Binder interface for a process service with three calls. spawn sends a callback binder, a
 * runtime-loading flag, file descriptors and a byte payload, and returns an int;
 * indirectSpawnResult is a one-way call carrying a controller handle and a pid; killable returns a
 * boolean. Stub decodes incoming transactions in onTransact and dispatches them to the abstract
 * methods, while Proxy encodes the same arguments for a remote binder. In each Proxy method the
 * write order must match the read order of the matching onTransact case, or the arguments are
 * decoded wrongly.
 */
package com.jalsator.runtime;

/**
 * Binder interface of the process service.
 */
public interface OMIProcessService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.jalsator.runtime.OMIProcessService {

        /**
         * These transaction codes are shared by Stub and Proxy, so both sides must agree on these
         * offsets from FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_spawn              = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_indirectSpawnResult= (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_killable           = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Interface token written by every Proxy call, checked by enforceInterface in onTransact,
         * and used as the key for queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "com.jalsator.runtime.OMIProcessService";

        /**
         * attachInterface registers this object under DESCRIPTOR, so asInterface in the same
         * process returns it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link android.os.IBinder} object into an {@link OMIProcessService} interface,
         * generating a proxy if needed
         */
        static public com.jalsator.runtime.OMIProcessService asInterface(android.os.IBinder obj)
        {
            com.jalsator.runtime.OMIProcessService ret_obj = null;
            if(obj == null) {
                ret_obj = null;
            } else {
                // An in-process binder yields the Stub itself, so no parceling takes place; any
                // other binder is wrapped in a Proxy.
                android.os.IInterface local_obj = obj.queryLocalInterface(DESCRIPTOR);
                if(local_obj != null && local_obj instanceof com.jalsator.runtime.OMIProcessService)
                {
                    ret_obj = (com.jalsator.runtime.OMIProcessService)local_obj;
                }
                else
                {
                    ret_obj = new Proxy(obj);
                }
            }
            return ret_obj;
        }

        @java.lang.Override public android.os.IBinder asBinder()
        {
            return this;
        }

        @java.lang.Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            boolean retval = true;
            switch(code) {
                // Answers the Binder framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_spawn:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.jalsator.runtime.OMIProcessServiceCallback arg0;
                    // The callback binder may be null, in which case asInterface yields a null
                    // callback.
                    arg0 = com.jalsator.runtime.OMIProcessServiceCallback.Stub.asInterface(data.readStrongBinder());
                    boolean arg1;
                    // Booleans travel as ints, and any nonzero value means true.
                    arg1 = 0 != data.readInt();
                    android.os.ParcelFileDescriptor[] arg2;
                    arg2 = data.createTypedArray(android.os.ParcelFileDescriptor.CREATOR);
                    byte[] arg3;
                    arg3 = data.createByteArray();
                    int retval_spawn = spawn( arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(retval_spawn);
                    break;
                }
                case TRANSACTION_indirectSpawnResult:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0;
                    arg0 = data.readLong();
                    int arg1;
                    arg1 = data.readInt();
                    // Nothing is written to reply because the Proxy sends this call with
                    // FLAG_ONEWAY and no reply parcel.
                    indirectSpawnResult( arg0, arg1);
                    break;
                }
                case TRANSACTION_killable:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean retval_killable = killable();
                    reply.writeNoException();
                    reply.writeInt(retval_killable ? 1 : 0);
                    break;
                }
                default:
                    // Unknown codes fall back to Binder's default handling, which decides the
                    // return value.
                    retval = super.onTransact(code, data, reply, flags);
                    break;
            }
            return retval;
        }

        private static class Proxy implements com.jalsator.runtime.OMIProcessService {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @java.lang.Override public android.os.IBinder asBinder() 
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() 
            {
                return DESCRIPTOR;
            }

            @java.lang.Override public int spawn(com.jalsator.runtime.OMIProcessServiceCallback callback, boolean loadRuntime, android.os.ParcelFileDescriptor[] fds, byte[] data) throws android.os.RemoteException 
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub decodes back to
                    // null.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    _data.writeInt((loadRuntime)?(1):(0));
                    // A null fds array is encoded so that createTypedArray on the receiving side
                    // returns null.
                    _data.writeTypedArray(fds, 0);
                    _data.writeByteArray(data);
                    mRemote.transact(Stub.TRANSACTION_spawn, _data, reply, 0);
                    // readException rethrows any exception the remote side wrote, before the int
                    // result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, even when transact or readException
                    // throws.
                    reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @java.lang.Override public void indirectSpawnResult(long rmiController, int pid) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(rmiController);
                    data.writeInt(pid);
                    // FLAG_ONEWAY returns without waiting for the remote side, so no reply parcel
                    // is needed and remote failures are not reported back.
                    mRemote.transact(Stub.TRANSACTION_indirectSpawnResult, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @java.lang.Override public boolean killable() throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_killable, data, reply, 0);
                    reply.readException();
                    // The boolean comes back as an int, and any nonzero value means true.
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    public int spawn(com.jalsator.runtime.OMIProcessServiceCallback callback, boolean loadRuntime, android.os.ParcelFileDescriptor[] fds, byte[] data) throws android.os.RemoteException;


    public void indirectSpawnResult(long rmiController, int pid) throws android.os.RemoteException;


    public boolean killable() throws android.os.RemoteException;

}
