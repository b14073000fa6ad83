/*
 * Runs a queue of Eyes Selenium test runners on a fixed number of worker threads and waits for all
 * of them to finish. `run` also saves the grid concurrency in static state, which `getGridRunner`
 * reads when it creates each VisualGridRunner. Workers share the queue and take tests from it
 * under one lock.
 */
package Utils;

import Core.ApplitoolsSeleniumTestRunner;
import Core.EyesConfigurator;

import com.applitools.eyes.visualgrid.services.RunnerOptions;
import com.applitools.eyes.visualgrid.services.VisualGridRunner;

import java.rmi.UnexpectedException;
import java.util.LinkedList;
import java.util.Queue;

public class ParallelRunsHandler {
	private final Queue<ApplitoolsSeleniumTestRunner> queue;
	private final Object syncObject = new Object();
	private final static int MAX_THREADS = 500;
	private static int NUM_OF_THREADS;
	private static int UFG_CONCURRENCY;

	public static VisualGridRunner getGridRunner() {
		// UFG_CONCURRENCY is 0 until run has assigned it.
		VisualGridRunner newVisualGridRunner = new VisualGridRunner(new RunnerOptions().testConcurrency(UFG_CONCURRENCY));
		if (EyesConfigurator.getGlobalProxySettings() != null) {
			newVisualGridRunner.setProxy(EyesConfigurator.getGlobalProxySettings());
		}
		// The runner never closes batches itself; BatchesHandler.closeAllBatches closes them
		// explicitly.
		newVisualGridRunner.setDontCloseBatches(true);
		return newVisualGridRunner;
	}
	
	
	public ParallelRunsHandler(Queue<ApplitoolsSeleniumTestRunner> queue) {
		this.queue = queue;
	}

	public void run(int numberOfThreads, Integer ufgConcurrency) throws InterruptedException, UnexpectedException {
		NUM_OF_THREADS = numberOfThreads;
		
		// A null concurrency defaults to the thread count; for example, 8 threads with null gives
		// a concurrency of 8.
		if (ufgConcurrency == null) {
			ufgConcurrency = numberOfThreads;
		}
		
		UFG_CONCURRENCY = ufgConcurrency;
		
		LinkedList<Thread> threads = new LinkedList<Thread>();
		// Accepted counts are 1 through 499. Only as many threads as there are queued tests start,
		// so 8 threads with 3 tests start 3, and an empty queue starts none.
		if (numberOfThreads > 0 && numberOfThreads < MAX_THREADS) {
			int optimalNumberOfThreads = Math.min(numberOfThreads, this.queue.size());
			for (int i = 0; (i < optimalNumberOfThreads); i++) {
				Thread thread = new Thread(new ThreadPoolRunnable());

				threads.add(thread);
				thread.start();
			}
		}

		else {
			throw new IllegalArgumentException("Number of threads must be between 1 to " + MAX_THREADS);
		}
		
		for (Thread thread : threads) {
			// Joining every thread makes run return only after the whole queue is drained.
			thread.join();
		}
	}

	private class ThreadPoolRunnable implements Runnable {
		public void run() {
			while (true) {
				ApplitoolsSeleniumTestRunner runnable = null;
				// The check and poll happen together under syncObject, so two workers cannot both
				// see one remaining test and take it.
				synchronized (syncObject) {
					if (queue.isEmpty()) {
						break;
					}
					runnable = queue.poll();
				}
				try {
					runnable.run();
				} catch (Exception e) {
					e.printStackTrace(); // the other queued tests still run
					continue;
				}
				
			}
		}
	}
	
}
