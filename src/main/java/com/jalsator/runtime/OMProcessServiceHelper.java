/*
 * Manages a pool of numbered service slots, 0 up to a limit read from application metadata, each
 * hosting at most one spawned program. start takes a free slot, chooses bind flags from the
 * priority, duplicates the native fds into ParcelFileDescriptors and binds the component
 * JALSATOR_PROCESSSERVICE_ID plus the slot number. When the service connects, the connection posts
 * itself to a dedicated handler thread, which calls the remote spawn, records the returned pid and
 * reports it to native code through nativeOnProcessCreate, -1 on any failure. A slot comes back to
 * the pool through free, reached from stop(pid), the remote done callback, a disconnect, a failed
 * bind or a failed spawn. Removal from mServices gates free, so its teardown runs at most once per
 * connection.
 */
package com.jalsator.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OMProcessServiceHelper {
    /**
     * The constructor throws when fewer slots are configured.
     */
    private static final int MIN_NUM_PROCESS_SERVICES = 3;
    /**
     * Metadata key for the slot count; Bundle.getInt gives 0 when it is absent, which then fails
     * the minimum check.
     */
    private static final String NUM_PROCESS_SERVICES = "com.jalsator.runtime.NUM_PROCESS_SERVICES";
    private static final String TAG = "jalsator/ProcessService/APP";
    
    public static final String JALSATOR_PROCESSSERVICE_ID =
            "com.jalsator.runtime.OMProcessService";
    
    private int mLimitOfProcessService;
    /**
     * Filled only after spawn returns a pid other than -1; stop(pid) finds connections through it.
     */
    private Map<Integer, ProcessServiceConnection> mPidServiceMap;
    /**
     * FIFO of free slot numbers, so a freed slot goes to the back: with 3 slots, taking 0 and
     * freeing it leaves 1, 2, 0.
     */
    private Queue<Integer> mFreeServiceSlots;
    /**
     * A connection stays here from start until its first free.
     */
    private Set<ProcessServiceConnection> mServices;
    
    private static boolean sInitialized = false;
    /**
     * Spawn calls run on this handler's own thread, since each can block for up to 20 seconds and
     * onServiceConnected arrives on the application's main thread.
     */
    private ProcessServiceConnectionHandler mHandler;

    private OMProcessServiceHelper() {
        mPidServiceMap = new ConcurrentHashMap<Integer, ProcessServiceConnection>();
        mFreeServiceSlots = new ConcurrentLinkedQueue<Integer>();
        mServices = Collections.newSetFromMap(new ConcurrentHashMap<ProcessServiceConnection, Boolean>());

        // Both failures below propagate out of getInstance and every static method that uses it.
        ApplicationInfo appInfo = OMApplication.getApplicationInfo();
        if (appInfo == null) {
            throw new RuntimeException("Could not initialize OMProcessService");
        }

        mLimitOfProcessService = 
                appInfo.metaData.getInt(NUM_PROCESS_SERVICES);

        if (mLimitOfProcessService < MIN_NUM_PROCESS_SERVICES) {
            throw new RuntimeException(
                    "At least " + MIN_NUM_PROCESS_SERVICES + " ProcessService(s) are needed for jalsator runtime." );
        }

        // Slot numbers are 0 to limit-1, e.g. a limit of 3 gives slots 0, 1 and 2.
        for (int i = 0; i < mLimitOfProcessService; i++) {
            mFreeServiceSlots.add(i);
        }
        
        HandlerThread ht = new HandlerThread("ProcessServiceConnectionHandler", Process.THREAD_PRIORITY_MORE_FAVORABLE);
        ht.start();
        mHandler = new ProcessServiceConnectionHandler(ht.getLooper());
        
        sInitialized = true;
    }
    
    private static class LazyHolder {
        private static final OMProcessServiceHelper INSTANCE = new OMProcessServiceHelper();
    }
    
    // TEST ONLY
    public static native void TEST();
        
    /**
     * No result is returned to native code from here; the pid, or -1, arrives later through
     * nativeOnProcessCreate.
     */
    private ProcessServiceConnection _start(long nativeHandler,
            int priority,
            boolean loadRuntime,
            int[] fds,
            byte[] data) {
        ProcessServiceConnection pc;
        int serviceNumber;
        // The empty check and remove must act as one step, or two concurrent starts could both
        // pass the check with one slot left.
        synchronized (OMProcessServiceHelper.class) {
            if (mFreeServiceSlots.isEmpty()) {
                Log.e(TAG, "No available ProcessService");
                nativeOnProcessCreate(nativeHandler, -1);
                return null;
            } 
            serviceNumber = mFreeServiceSlots.remove();
            // Priority only selects extra flags: 1 gives BIND_AUTO_CREATE|BIND_WAIVE_PRIORITY, -1
            // gives BIND_AUTO_CREATE|BIND_IMPORTANT, 0 gives BIND_AUTO_CREATE alone.
            int bindFlag = Context.BIND_AUTO_CREATE;
            if (priority > 0) {
                bindFlag |= Context.BIND_WAIVE_PRIORITY;
            } else if (priority < 0) {
                bindFlag |= Context.BIND_IMPORTANT;
            }
            pc = new ProcessServiceConnection(
                    nativeHandler,
                    bindFlag,
                    serviceNumber,
                    new ConnectionArgs(loadRuntime,
                            parcelFileDescriptors(fds),
                            data));
        }
        if (pc != null) {
            // Added before bind so that a free from a failed bind finds the connection and returns
            // the slot.
            mServices.add(pc);
            pc.bind();
        }
        return pc;
    }
    
    private void free(int pid) {
        // An unknown pid, including -1, is only logged.
        ProcessServiceConnection psConnection = mPidServiceMap.get(pid);
        if (psConnection == null) {
            Log.w(TAG, "Trying to stop a non-existing ProcessService");
        } else {
            free(psConnection);
        }
    }
    
    /**
     * Releases every resource of a connection, once however many callers free it; native code
     * hears of destruction only when a pid was ever assigned.
     */
    private void free(ProcessServiceConnection psConnection) {
        if (!mServices.remove(psConnection)) {
            return;
        }
        // Only a pid above 0 was put in mPidServiceMap, so native code hears of destruction only
        // for a process whose creation it was told succeeded.
        if (psConnection.pid() > 0) {
            mPidServiceMap.remove(psConnection.pid());
            nativeOnProcessDestroy(psConnection.mNativeHandler);
        }
        if (psConnection.isBound()) {
            psConnection.unbind();
        }
        // After a successful spawn these were closed already in handleMessage; on every other path
        // this releases this process's copies.
        closeFileDescriptors(psConnection.mConnectionArgs.mFds);
        // The slot is returned last, after unbinding, so a new start cannot bind it while the old
        // binding still stands.
        mFreeServiceSlots.add(psConnection.mServiceNumber);
    }
    
    public static OMProcessServiceHelper getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    /**
     * Builds the singleton on first call, so it can throw the constructor's exceptions.
     */
    public static int getLimitOfProcessService() {
        return getInstance().mLimitOfProcessService;
    }

    private static native void nativeOnProcessCreate(long handler, int pid);
    private static native void nativeOnProcessDestroy(long handler);
    
    private static ParcelFileDescriptor[] parcelFileDescriptors(int[] fds) {
        ParcelFileDescriptor[] pfds = new ParcelFileDescriptor[fds.length];
        for (int i = 0; i < fds.length; i++) {
            try {
                // fromFd duplicates the descriptor, so the caller's int fds stay the caller's; a
                // failed conversion leaves null, which the service side turns into -1.
                pfds[i] = ParcelFileDescriptor.fromFd(fds[i]);
            } catch (IOException e) {
                Log.w("Failed to convert native fd to ParcelFileDescriptor", e);
                pfds[i] = null;
            }
        }
        return pfds;
    }

    /**
     * Closes this process's copies of the fds; the service has its own, or detached them.
     */
    private static void closeFileDescriptors(ParcelFileDescriptor[] pfds) {
        for (ParcelFileDescriptor pfd : pfds) {
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Failed to close ParcelFileDescriptor", e);
            }
        }
    }
    
    /**
     * start a ProcessService to run a new process
     * this method binds a free ProcessService and spawns the new process in it.
     *  
     * @param nativeHandler passed back to native code together with the result of the creation of process
     * @param priority if priority > 0, ProcessService is bound with BIND_WAIVE_PRIORITY; 
     *        if priority < 0, ProcessService is bound with BIND_IMPORTANT; 
     * @param loadRuntime whether the runtime is loaded when the ProcessService loads the application
     * @param fds native fds to be passed to the ProcessService
     * @param data data to be passed to the ProcessService
     */
    public static void start(long nativeHandler,
            int priority,
            boolean loadRuntime,
            int[] fds,
            byte[] data) {
        // Throws if the application is not loaded; a null fds array becomes empty so the wrapping
        // and closing loops need no null check.
        Log.d(TAG, "OMProcessServiceHelper.start");
        if (!OMApplication.isApplicationLoaded()) {
            throw new IllegalStateException("Calling OMRuntimeServiceHelper.startService before loading application.");
        }
        if (fds == null) {
            fds = new int[0]; 
        }

        getInstance()._start(nativeHandler, priority, loadRuntime, fds, data);
    }
    
    /**
     * stop the process in the ProcessService by pid
     * @param pid id of the process to be killed which should be hosted in one of ProcessService
     */
    public static void stop(int pid){
        // Frees the slot hosting pid, unbinding its service and telling native code the process is
        // destroyed.
        getInstance().free(pid);
    }
    
    /**
     * Runs the native spawn test when the POSIX_SPAWN_TEST environment variable is set.
     */
    public static void testOnNeed() {
        if (System.getenv("POSIX_SPAWN_TEST") != null) {
            OMProcessServiceHelper.TEST();
        }
    }
    
    /**
     * Holds the spawn arguments from start until the handler thread calls spawn; the fds are
     * closed through these same references.
     */
    private static class ConnectionArgs {
        public final boolean mLoadRuntime;
        public final ParcelFileDescriptor[] mFds;
        public final byte[] mData;
        
        public ConnectionArgs(boolean loadRuntime,
                ParcelFileDescriptor[] fds,
                byte[] data) {
            mLoadRuntime = loadRuntime;
            mFds = fds;
            mData = data;
        }
    }
    
    /**
     * One binding of one slot, from bind until free; mPid stays -1 until spawn returns a pid.
     */
    private class ProcessServiceConnection implements ServiceConnection {
        private OMIProcessService mProcessService;
        private boolean mBound = false;
        private int mPid = -1;

        public final long mNativeHandler;
        private int mBindFlag;
        public final int mServiceNumber;
        private ConnectionArgs mConnectionArgs;
        
        public ProcessServiceConnection(long nativeHandler,
                int bindFlag,
                int serviceNumber,
                ConnectionArgs connectionArgs) {
            mNativeHandler = nativeHandler;
            mBindFlag = bindFlag; 
            mServiceNumber = serviceNumber;
            mConnectionArgs = connectionArgs;
        }
        
        /**
         * A true result only means the bind request was accepted; the spawn happens later, in
         * onServiceConnected and the handler.
         */
        public boolean bind() {
            if (mBound) {
                return true;
            } else {
                Log.d(TAG, "bind ProcessService id: " + mServiceNumber);
                Context applicationContext = OMApplication.getApplicationContext();

                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(new ComponentName(
                        OMApplication.getApplicationPackageName(),
                        JALSATOR_PROCESSSERVICE_ID + mServiceNumber));

                mBound = applicationContext.bindService(serviceIntent, this, mBindFlag);
                // On a refused bind the slot is freed at once and native code is told creation
                // failed; pid is still -1, so no destroy report follows.
                if (!mBound) {
                    //bind error
                    OMProcessServiceHelper.getInstance().free(this);
                    OMProcessServiceHelper.nativeOnProcessCreate(mNativeHandler, -1);
                }
                return mBound;                
            }           
        }
        
        public boolean isBound() {
            return mBound;
        }
        
        /**
         * Runs on the main thread, so the blocking spawn is handed to the handler thread with this
         * connection as the message object.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mProcessService = OMIProcessService.Stub.asInterface(service);
            Message m = mHandler.obtainMessage(0, this);
            mHandler.sendMessage(m);
        }

        /**
         * Called when the service's process goes away; free reports destruction if a pid was
         * assigned and returns the slot.
         */
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mProcessService = null;
            OMProcessServiceHelper.getInstance().free(this);
        }

        public int pid() {
            return mPid;
        }

        public void unbind() {
            if (mBound) {
                OMApplication.getApplicationContext().unbindService(this);
                mBound = false;
            }
        }
        
        /**
         * Given to the service with spawn; done maps back to this connection through mPid when the
         * program ends.
         */
        private OMIProcessServiceCallback.Stub mCallbackBinder = new OMIProcessServiceCallback.Stub() {

            @Override
            public void done() {
                OMProcessServiceHelper.stop(mPid);
            }

            @Override
            public void indirectSpawn(long nativeHandler, int priority, boolean loadRuntime,
                    ParcelFileDescriptor[] fds, byte[] data) {
                throw new UnsupportedOperationException("The spawn for child process (ProcessService) is not supported yet.");
            }
            
        };
    }
    
    private class ProcessServiceConnectionHandler extends Handler {
        public ProcessServiceConnectionHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message m) {
            // Runs on the handler thread, one message per connected service.
            ProcessServiceConnection pc = (ProcessServiceConnection) m.obj; 
            // Preset to -1 so a thrown spawn is logged and treated as failure in finally.
            pc.mPid = -1;
            try {
                // Blocks while the service waits, up to 20 seconds, for the program's creation
                // report.
                pc.mPid = pc.mProcessService.spawn(pc.mCallbackBinder, 
                        pc.mConnectionArgs.mLoadRuntime,
                        pc.mConnectionArgs.mFds,
                        pc.mConnectionArgs.mData);
                Log.d(TAG, "spawn returns pid " + pc.mPid);
            } catch (Exception e) {
                Log.e(TAG, "Failed to setup connection.", e);
            } finally {
                // On -1 the slot is freed; otherwise this process's fd copies are closed, as the
                // service has its own copies, and the pid is recorded for stop.
                if (pc.mPid == -1) {
                    OMProcessServiceHelper.getInstance().free(pc);
                } else {
                    closeFileDescriptors(pc.mConnectionArgs.mFds);
                    OMProcessServiceHelper.getInstance().mPidServiceMap.put(pc.mPid, pc);
                }
                // Native code is told the outcome on every path, the pid or -1.
                nativeOnProcessCreate(pc.mNativeHandler, pc.mPid);
            }
        }
    }
}
