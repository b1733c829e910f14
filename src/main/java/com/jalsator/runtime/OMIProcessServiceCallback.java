/*
 * Binder interface that a process service uses to call back its client. indirectSpawn carries a
 * controller handle, an int result, a segfault flag, file descriptors and a message, while done
 * carries no arguments. Both Proxy methods send FLAG_ONEWAY, so the caller does not block and gets
 * no reply. Stub.onTransact reads the arguments in the order Proxy writes them and dispatches them
 * to the abstract methods, and asInterface returns the local Stub for an in-process binder and a
 * Proxy otherwise.
 */
package com.jalsator.runtime;

public interface OMIProcessServiceCallback extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.jalsator.runtime.OMIProcessServiceCallback {
        /**
         * Written by each Proxy call and checked by enforceInterface before any argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.jalsator.runtime.OMIProcessServiceCallback";
        /**
         * Both codes must match between Stub and Proxy; they are offsets from
         * FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_indirectSpawn =               (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_done =   (android.os.IBinder.FIRST_CALL_TRANSACTION +1);

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link android.os.IBinder} object into an {@link OMIProcessServiceCallback} interface,
         * generating a proxy if needed.
         */
        static public com.jalsator.runtime.OMIProcessServiceCallback asInterface(android.os.IBinder obj)
        {
            com.jalsator.runtime.OMIProcessServiceCallback ret_obj = null;
            if(obj == null) {
                ret_obj = null;
            } else {
                // A binder from the same process resolves to the Stub itself, and any other binder
                // is wrapped in a Proxy.
                android.os.IInterface local_obj = obj.queryLocalInterface(DESCRIPTOR);
                if(local_obj != null && local_obj instanceof com.jalsator.runtime.OMIProcessServiceCallback) {
                    ret_obj = (com.jalsator.runtime.OMIProcessServiceCallback)local_obj;
                } else {
                    ret_obj = new Proxy(obj);
                }
            }
            return ret_obj;
        }

        @java.lang.Override public android.os.IBinder asBinder()
        {
            return this;
        }

        @java.lang.Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            boolean retval = true;
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_indirectSpawn:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0;
                    arg0 = data.readLong();
                    int arg1;
                    arg1 = data.readInt();
                    boolean arg2;
                    // The segfault flag arrives as an int, and any nonzero value means true.
                    arg2 = 0 != data.readInt();
                    android.os.ParcelFileDescriptor[] arg3;
                    arg3 = data.createTypedArray(android.os.ParcelFileDescriptor.CREATOR);
                    byte[] arg4;
                    arg4 = data.createByteArray();
                    // No reply is written because the caller sends this call one-way.
                    indirectSpawn( arg0, arg1, arg2, arg3, arg4);
                    break;
                }
                case TRANSACTION_done:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Like indirectSpawn, this is one-way, so it has no reply or exception to
                    // write.
                    done();
                    break;
                }
                default:
                    // Unknown codes fall back to Binder's default handling.
                    retval = super.onTransact(code, data, reply, flags
                    );
                    break;
            }
            return retval;
        }

        private static class Proxy implements com.jalsator.runtime.OMIProcessServiceCallback
        {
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

            @java.lang.Override public void indirectSpawn(long rmiController, int result, boolean segfaulted, android.os.ParcelFileDescriptor[] sockets, byte[] message) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(rmiController);
                    data.writeInt(result);
                    // Booleans are sent as 1 or 0 to match the Stub's nonzero test.
                    data.writeInt((segfaulted)?(1):(0));
                    data.writeTypedArray(sockets, 0);
                    data.writeByteArray(message);
                    // FLAG_ONEWAY with a null reply makes this call return without waiting, so
                    // exceptions thrown by the receiver are not reported here.
                    mRemote.transact(Stub.TRANSACTION_indirectSpawn, data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @java.lang.Override public void done() throws android.os.RemoteException
            {
                android.os.Parcel args = android.os.Parcel.obtain();
                try {
                    args.writeInterfaceToken(DESCRIPTOR);
                    // This is also sent one-way, so the caller gets no confirmation that done was
                    // handled.
                    mRemote.transact(Stub.TRANSACTION_done, args, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    args.recycle();
                }
            }
        }
    }

    public void indirectSpawn(long rmiController, int result, boolean segfaulted, android.os.ParcelFileDescriptor[] handles,
                              byte[] message) throws android.os.RemoteException;

    public void done() throws android.os.RemoteException;

}
