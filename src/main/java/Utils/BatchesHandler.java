/*
 * Keeps one shared set of Eyes batches and runners, keyed by batch name, so that tests with the
 * same batch name reuse the same BatchInfo, VisualGridRunner and ClassicRunner. It also gathers
 * batch closure configs. `closeAllBatches` sends a close command for each config and then asks
 * every classic runner for its results. Most methods synchronize on the single instance, so
 * parallel test threads can look up or create entries without making duplicates.
 */
package Utils;

import com.applitools.eyes.BatchInfo;
import com.applitools.eyes.selenium.ClassicRunner;
import com.applitools.eyes.visualgrid.services.VisualGridRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BatchesHandler {
	private static BatchesHandler batchesHandler = null;
	private HashMap<String, BatchInfo> batches = new HashMap<>();
	private HashMap<String, VisualGridRunner> batchesGridRunner= new HashMap<>();
	private HashMap<String, ClassicRunner> batchesClassicRunner = new HashMap<>();
	private HashSet<BatchClosureConig> batchesToClose = new HashSet<>();

	
	public static synchronized BatchesHandler getInstance() {
		if (batchesHandler == null) {
			batchesHandler = new BatchesHandler();
		}
		return batchesHandler;
	}
	
	public BatchesHandler() {
		batches = new HashMap<>();
		batchesGridRunner= new HashMap<>();
	}
	
	/**
	 * The first request for a name creates the BatchInfo; later requests with the same name return
	 * that same object.
	 */
	public synchronized BatchInfo getBatch(BatchConfiguration batchConfiguration) {
		BatchInfo batchInfo = null;
		
		if (!this.batches.containsKey(batchConfiguration.getBatchName())) {
			batchInfo = new BatchInfo(batchConfiguration.getBatchName());
			this.batches.put(batchConfiguration.getBatchName(), batchInfo);
		}
		else {
			batchInfo = this.batches.get(batchConfiguration.getBatchName());
		}
		
		// This only ever sets the flag to true, so once one configuration asks for notification,
		// the shared batch keeps it.
		if (batchConfiguration.getIsNotifyOnClose()) {
			batchInfo.setNotifyOnCompletion(true);
		}
		
		return batchInfo;
	}
	
	public synchronized VisualGridRunner getBatchGridRunner(BatchConfiguration batchConfiguration) {
		VisualGridRunner runner = null;
		
		if (!this.batchesGridRunner.containsKey(batchConfiguration.getBatchName())) {
			// Grid runners come from ParallelRunsHandler.getGridRunner, which reads the
			// concurrency saved by its run method, so run should set it before the first grid
			// runner is created.
			runner = ParallelRunsHandler.getGridRunner();
			this.batchesGridRunner.put(batchConfiguration.getBatchName(), runner);
		}
		else {
			runner = this.batchesGridRunner.get(batchConfiguration.getBatchName());
		}
		
		return runner;
	}
	
	public synchronized void closeAllBatches() throws IOException {
		// Close commands go out first, once per distinct batch URI, because the set de-duplicates
		// by apiBatchUri.
		for (BatchClosureConig batchToClose : this.batchesToClose) {
			CurlHandler.sendCloseBatchCommand(batchToClose);
		}
		
		for (ClassicRunner runner : this.batchesClassicRunner.values()) {
			// The false argument asks the runner to return its results without throwing when tests
			// have diffs or failures.
			runner.getAllTestResults(false);
		}
	}

	public synchronized ClassicRunner getBatchClassicRunner(BatchConfiguration batchConfiguration) {
		ClassicRunner runner = null;
		
		if (!this.batchesClassicRunner.containsKey(batchConfiguration.getBatchName())) {
			runner = new ClassicRunner();
			this.batchesClassicRunner.put(batchConfiguration.getBatchName(), runner);
		}
		else {
			runner = this.batchesClassicRunner.get(batchConfiguration.getBatchName());
		}
		
		return runner;
	}
	
	public static void setDontCloseBatchEnvVariable(boolean dontClose) {
		// This copies the current environment, then overrides one key before handing the full map
		// to EnvironmentVariablesHandler. A failure there is printed and not rethrown.
		Map<String, String> envV = new HashMap<>(System.getenv());
		
		envV.put("APPLITOOLS_DONT_CLOSE_BATCHES", Boolean.toString(dontClose));
		try {
			EnvironmentVariablesHandler.setEnv(envV);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addBatchesToClose(BatchClosureConig batchDeletionConfig) {
		this.batchesToClose.add(batchDeletionConfig);
		
	}
}
