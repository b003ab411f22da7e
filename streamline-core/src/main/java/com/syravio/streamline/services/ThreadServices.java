/*
 * Holds one process-wide scheduled thread pool and one Timer in static fields. init creates both,
 * getStpe creates them lazily under the class lock, and stop cancels the timer and shuts the pool
 * down at once. The scheduleSingleTask methods use the timer directly, so init or getStpe must run
 * before them. Otherwise the timer is still null.
 */
package com.syravio.streamline.services;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadServices {

    public static final int DEFAULT_THREAD_POOL_SIZE=50;

    private static ScheduledThreadPoolExecutor stpe;
    private static Timer timer;

    public static void init(){
        init(DEFAULT_THREAD_POOL_SIZE);
    }

    public static void init(int corePoolSize){
        stpe=new ScheduledThreadPoolExecutor(corePoolSize);
        timer=new Timer();
    }

    public static void stop(){
        try{
            timer.cancel();
        }catch (Exception ignored){}
        stpe.shutdownNow();

    }




    public static synchronized ScheduledThreadPoolExecutor getStpe() {
        if(stpe==null)
            init(DEFAULT_THREAD_POOL_SIZE);
        return stpe;
    }

    public static void scheduleSingleTask(TimerTask task,Date time){
        timer.schedule(task,time);
    }
    public static void scheduleSingleTask(TimerTask task,long delay){
        timer.schedule(task,delay);
    }

    /**
     * Sleeps for the given milliseconds by waiting on a latch that nothing releases. Returns -1 if
     * interrupted and 0 otherwise.
     */
    public static int await(long millisec){
        CountDownLatch latch=new CountDownLatch(1);
        try {
            latch.await(millisec,TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }

        return 0;
    }
}
