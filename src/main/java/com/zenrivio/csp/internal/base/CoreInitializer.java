/*
 * Runs the one-time startup of the core behind a process-wide singleton. initialize() takes a fair
 * lock and, if startup has not yet succeeded, calls initializeCore, which runs CspSetup.initialize
 * and then queues the silent network enrollment on WorkerExecutor. The AtomicBoolean records
 * success, so later calls return true at once and isInitialized can be read without the lock.
 */
package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to setup CspCore modules and perform its initialization in a thread safe way.
 */
public class CoreInitializer {


    private static final String logTag = "e";
    private static volatile CoreInitializer instance = null;


    private ReentrantLock lock = new ReentrantLock(true);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private Context appContext;


    /**
     * Keeps only the application context, so the singleton does not hold on to an activity.
     */
    private CoreInitializer(Context context) {
        appContext = context.getApplicationContext();
    }



    /**
     * Double-checked creation on the volatile field; the context from the first call is kept and
     * contexts passed later are ignored.
     */
    public static CoreInitializer getInstance(Context context){
        if(instance == null){
            synchronized (CoreInitializer.class){
                if(instance == null){
                    instance = new CoreInitializer(context);
                }
            }
        }

        return instance;
    }


    private synchronized boolean initializeCore() {
        LogHub.debug(logTag, "InitializeCore()");
        // initialize csp-core modules
        boolean coreSetupStatus = CspSetup.initialize(appContext);

        // Runs after setup whatever its status; the enrollment happens later on a worker thread,
        // so its outcome does not change the value returned here.
        performSilentEnrollment();

        return coreSetupStatus;
    }

    private void performSilentEnrollment() {
        WorkerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LogHub.info(logTag, "Perform Silent Enrollment");
                CspCore.getInstance(appContext).sendWhenOnline(DeviceUtils2.getNetworkDetails(appContext));
            }
        });
    }



    public boolean initialize(){

        lock.lock();

        try{

            if (initialized.get()) {
                return true;
            }

            // If initializeCore throws, the catch ignores the exception, the flag stays false and
            // false is returned, so a later call tries again.
            initialized.set(initializeCore());

        }catch (Exception ex){

        }
        finally {
            lock.unlock();
        }

        return initialized.get();
    }


    public boolean isInitialized(){
        return initialized.get();
    }
}
