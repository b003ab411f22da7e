/*
 * Periodically prunes a shared HTTP connection pool: each run closes expired connections and those
 * idle over 30 seconds, then reschedules itself on the ThreadServices executor.
 */
package com.syravio.streamline.web;

import com.syravio.streamline.services.ThreadServices;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class IdleConnectionMonitorThread implements Runnable{

	private ThreadSafeClientConnManager cm;
	private volatile boolean working = true;
	
	public IdleConnectionMonitorThread(ThreadSafeClientConnManager cm)
	{
		this.cm=cm;
	}

	@Override
	public void run() {
		// Once shutdown() clears the volatile flag, the next run skips both cleanup and
		// rescheduling, ending the cycle.
		if(working)
		{
		cm.closeExpiredConnections();
		cm.closeIdleConnections(30, TimeUnit.SECONDS);
		ThreadServices.getStpe().schedule(this, 5000, TimeUnit.MILLISECONDS);
		}
	}
	
	public void shutdown(){
		working = false;
	}
}
