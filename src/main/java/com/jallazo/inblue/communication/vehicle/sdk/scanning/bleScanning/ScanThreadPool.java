/*
 * Runs scan tasks on one shared thread pool, which the first post call creates and finish shuts
 * down; post is synchronized, so concurrent first calls still create only one pool.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScanThreadPool {
  
  private static final int KEEP_ALIVE_SECONDS = 10;
  private static int maxPoolSize;
  private static ScanThreadPool instance;
  BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
  private ThreadPoolExecutor executor;

  private ScanThreadPool() {

    final int availproc = Runtime.getRuntime().availableProcessors();

    maxPoolSize = availproc * 2;
    // With 4 processors, the pool keeps 4 core threads and allows up to 8; threads above the core
    // count stop after 10 idle seconds.
    executor = new ThreadPoolExecutor(availproc, maxPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue);
  }

  public static void finish() {
    instance.executor.shutdown();
  }

  public static synchronized void post(Runnable runnable) {

    if (instance == null) {
      instance = new ScanThreadPool();
    }
    instance.executor.execute(runnable);
  }
}
