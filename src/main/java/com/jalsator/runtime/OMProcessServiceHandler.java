/*
 * Runs one native program per service process and reports back to the process that bound the
 * service. The hosting Service is kept from preOnCreate, and onBind hands out a binder whose spawn
 * turns the passed fds into raw ints, starts a thread that loads the application if needed and
 * runs nativeStart, then waits up to 20 seconds for creationResult. spawn returns this process's
 * pid only if that report says success within the wait; otherwise it returns -1. When nativeStart
 * returns, its exit code is cached and the remote callback's done is called, and onDestroy later
 * exits the process with that code.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Singleton; its constructor ties service lifecycle events, by name, to the private methods below,
 * and some events are only registered through bindIdleHandler.
 */
public class OMProcessServiceHandler extends OMRuntimeHandler {
    /**
     * Upper bound on how long spawn blocks for the creation report; past it spawn returns -1
     * though the started thread keeps running.
     */
    private static final int MAX_WAITING_TIME_SEC = 20;
    
    private static final String TAG = "jalsator/ProcessService/Service";
    /**
     * Set in preOnCreate; the spawn thread uses it as context and class loader source, so
     * preOnCreate must run before any spawn.
     */
    private Service mProcessService;
    private Thread mMainThread;
    /**
     * Callback of the current spawn, replaced by each accepted spawn; done on it tells the binding
     * side the program has ended.
     */
    private OMIProcessServiceCallback mMainProcessCallback;
    
    /**
     * Meaningful only once creationReported is true; until then it keeps the false set by spawn's
     * reset.
     */
    private boolean creationSuccess = false;
    // Set once native code reports the creation of the program that spawn() started last.
    private boolean creationReported = false;
    private Object lockObject = new Object();
    /**
     * Exit status for onDestroy; stays -1 unless nativeStart has returned.
     */
    private int mCachedExitCode = -1;    
    
    /**
     * Handed out by onBind; its methods are invoked by the binding process through the interface.
     */
    private final OMIProcessService.Stub mBinder = new OMIProcessService.Stub() {
        public int spawn(OMIProcessServiceCallback callback,
                final boolean loadRuntime,
                ParcelFileDescriptor[] fds,
                final byte[] data) {
            // Only one program per service; a second spawn while the first runs returns -1 at once:
            // it starts nothing, detaches no fd and leaves the running program's callback.
            if(mMainThread != null && mMainThread.isAlive()) {
                Log.wtf(TAG, "Recursive spawn happens on ProcessService!!!!");
                return -1;
            }
            mMainProcessCallback = callback;
            
            // Each fd is detached so the native program owns the raw descriptor and the
            // ParcelFileDescriptor no longer closes it; a null slot becomes -1 so positions stay
            // aligned, e.g. {pfdA, null, pfdB} becomes {a, -1, b}.
            final int[] nativeFd = new int[fds.length];
            for (int i = 0; i < fds.length; i++) {
                if (fds[i] == null) {
                    nativeFd[i] = -1;
                } else {
                    nativeFd[i] = fds[i].detachFd();
                }
            }

            // Reset before the thread starts, so a report left from an earlier spawn cannot end
            // this wait, and a report arriving before the wait begins is still seen.
            synchronized (lockObject) {
                creationSuccess = false;
                creationReported = false;
            }
            mMainThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The application is loaded once per process, on this thread; loadRuntime only
                    // chooses between the default load and DISABLE_RUNTIME.
                    if (!OMApplication.isApplicationLoaded()) {
                        if (loadRuntime) {
                            OMApplication.loadApplication(
                                    mProcessService,
                                    mProcessService.getClass().getClassLoader(),
                                    null);
                        } else {
                            OMApplication.loadApplication(
                                    mProcessService,
                                    mProcessService.getClass().getClassLoader(),
                                    null,
                                    OMApplication.ApplicationLoadingOption.DISABLE_RUNTIME);
                        }
                    }
                    Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    // Blocks for the whole life of the program; the creation report is expected
                    // through creationResult while it runs.
                    mCachedExitCode = OMProcessServiceHandler.nativeStart(nativeFd, data);
                    // A failed done means the binding side can no longer be reached, so the
                    // process kills itself rather than stay running unowned.
                    try {
                        mMainProcessCallback.done();
                    } catch (RemoteException e) {
                        Log.d(TAG, "killing self...");
                        Process.killProcess(Process.myPid());
                    }
                }
            });
            mMainThread.start();
            // The binder call blocks here until native code reports or 20 seconds pass.
            waitUninterruptibly(MAX_WAITING_TIME_SEC, TimeUnit.SECONDS);
            // False both on a failed report and on a timeout, so both cases return -1.
            if (creationSuccess) {
                return Process.myPid();
            }
            return -1;
        }
        
        @Override
        public void indirectSpawnResult(long nativeHandler, int pid) {
            throw new UnsupportedOperationException("The spawn for child process (ProcessService) is not supported yet.");
        }
        @Override
        public boolean killable() {
            // True when nothing was spawned, the program has returned, or preOnDestroy has
            // interrupted its thread.
            return mMainThread == null || !mMainThread.isAlive() || mMainThread.isInterrupted();
        }
   };
   
    /**
     * Private so that getInstance is the only way in; each binding below routes the named event's
     * caller and parameters to one method.
     */
    private OMProcessServiceHandler() {
        bindHandler("onStartCommand", 
            new EventHandler() {
                @Override
                public Object onEvent(Object caller, Object[] params) {
                    return onStartCommand((Service)caller, (Intent)params[0], (Integer)params[1], (Integer)params[2]);
                }
            });

        bindHandler("onBind", 
            new EventHandler() {
                @Override
                public Object onEvent(Object caller, Object[] params) {
                    return onBind((Service)caller, (Intent)params[0]);
                }
            });
        
        bindIdleHandler("onUnbind");
        
        bindHandler("onUnbind", 
            new EventHandler() {
                @Override
                public Object onEvent(Object caller, Object[] params) {
                    return onUnbind((Service)caller, (Intent)params[0]);
                }
            });

        // Must be bound so mProcessService is set before onBind can hand out the binder.
        bindHandler("preOnCreate", 
                new EventHandler() {
                    @Override
                    public Object onEvent(Object caller, Object[] params) {
                        preOnCreate((Service)caller);
                        return null;
                    }
            });
        bindIdleHandler("onCreate");
        
        bindHandler("onDestroy", 
                new EventHandler() {
                    @Override
                    public Object onEvent(Object caller, Object[] params) {
                        onDestroy((Service)caller);
                        return null;
                    }
            });
        bindIdleHandler("onLowMemory");      
        bindIdleHandler("onTrimMemory");
        bindHandler("preOnDestroy",
                new EventHandler() {
                    @Override
                    public Object onEvent(Object caller, Object[] params) {
                        preOnDestroy((Service)caller);
                        return null;
                    }
            });        
    }
    
    /**
     * Returns the program's exit code once it ends.
     */
    private static native int nativeStart(int[] fds, byte[] data);
    
    /**
     * The instance is built on the first getInstance call, with class initialization keeping
     * concurrent first calls to one instance.
     */
    private static class LazyHolder {
        private static final OMProcessServiceHandler INSTANCE = new OMProcessServiceHandler();
    }
    
    /**
     * Wakes the thread waiting in spawn(); notifyAll under the same lock pairs with the timed wait
     * below, which also sees a result reported before it began.
     */
    private void _creationResult(boolean creationResult) {
        synchronized (lockObject) {
            creationSuccess = creationResult;
            creationReported = true;
            lockObject.notifyAll();
        }
    }
    
    /**
     * Static entry that routes a creation report to the singleton, waking a pending spawn.
     */
    public static void creationResult(boolean creationResult) {
        getInstance()._creationResult(creationResult);   	
    } 
    public static OMProcessServiceHandler getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    private Object onBind(Service caller, Intent i) {
        return mBinder;
    }

    /**
     * Ends the whole process with the cached code, which is -1 if the program never returned.
     */
    private void onDestroy(Service caller) {
        Log.d(TAG, "killing self...");
        System.exit(mCachedExitCode);
    }

    private Object onStartCommand(Service caller, Intent intent, int flag, int startId) {
        // The system will not recreate this service after killing it.
        return Service.START_NOT_STICKY;
    }
   
    private Object onUnbind(Service caller, Intent i) {
        // False tells the system not to call onRebind when a client binds again.
        return Boolean.FALSE;
    }
    
    private void preOnCreate(Service caller) {
        mProcessService = caller;
    }
    
    /**
     * Interrupting the live thread makes killable report true before the service stops itself.
     */
    private void preOnDestroy(Service caller) {
        if (mMainThread != null && mMainThread.isAlive()) {
            mMainThread.interrupt();
        }
        caller.stopSelf();
    }  
    
    // Waits until the creation result is reported or the timeout passes, through spurious
    // wake-ups and interrupts.
    private void waitUninterruptibly(long timeout, TimeUnit timeUnit) {
        synchronized (lockObject) {
            // The deadline is fixed once so each wait is shorter: 20 s is 20,000,000,000 ns, and
            // after a wake-up at 5 s the next wait is about 15 s.
            long remainingNanos = timeUnit.toNanos(timeout);
            long end = System.nanoTime() + remainingNanos;

            while (!creationReported && remainingNanos > 0L) {
                try {
                    // An interrupt is swallowed; the loop rechecks the flag and the time left.
                    TimeUnit.NANOSECONDS.timedWait(lockObject, remainingNanos);
                } catch (InterruptedException e) {
                }
                remainingNanos = end - System.nanoTime();
            }
        }
    }   
}
