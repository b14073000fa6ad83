/*
 * Entry point that records the version, prepares batch handling, and runs a single job when any
 * argument is given, or starts the help flow otherwise. The first argument names the job; the
 * executor is built from it before the remaining flags are parsed, and all flags and variables are
 * applied before execute() runs.
 */
import Core.JobExecutor;

import Utils.ASTRConsts;
import Utils.BatchesHandler;
import Utils.Holders;
import Utils.UserHelper;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Main {

	public static void main(String[] args) throws Exception {

		String version = "3.58.1";
		ASTRConsts.VERSION = version;
		System.out.println("Version: " + version + "\r\n");

		BatchesHandler.setDontCloseBatchEnvVariable(true);

		if(args.length > 0) {
			//single job execution
			JobExecutor jobExecutor = new JobExecutor(args[0]);
			setFlagsAndVarsAccordingToArguments(args);
			jobExecutor.execute();

		} else {
			showHelpDetails();
		}
	}


	private static void showHelpDetails() throws FileNotFoundException,
	UnsupportedEncodingException {
		UserHelper userHelper = new UserHelper();
		userHelper.start();
	}

	private static void setFlagsAndVarsAccordingToArguments(String[] args) {
		for(int i=0; i < args.length; i++) {
			// Flag matching is case-insensitive here, but the -var[ and -runTags[ checks below are
			// case-sensitive. The loop starts at 0, so the job argument is also checked.
			switch(args[i].toLowerCase()) {
			case "-time":
				ASTRConsts.TIME = true;
				break;
			case "-narrate":
				ASTRConsts.NARRATE = true;
				break;
			case "-applitoolslogs":
				ASTRConsts.APPLITOOLS_LOGS = true;
				break;
			}
			
			if(args[i].startsWith("-var[") && args[i].endsWith("]")) {
				// The split limit of 2 keeps commas in the value: "-var[user,a,b]" gives name
				// "user" and value "a,b", while "-var[user]" yields one part and throws.
				String varAndValue[] = args[i].substring(("-var[").length(), args[i].length() - ("]").length()).split(",", 2);
				if(varAndValue.length < 2) {
					throw new IllegalArgumentException("A variable is given as -var[name,value]: " + args[i]);
				}
				Holders.getExecutionVariablesHolderInstance().addVariable(varAndValue[0], varAndValue[1]);
			}

			String runTags = "-runTags[";
			if(args[i].startsWith(runTags) && args[i].endsWith("]")) {
				// All spaces are removed before splitting, so "-runTags[ smoke, fast ]" adds
				// "smoke" and "fast".
				String[] tags = args[i].substring(runTags.length(), args[i].length() - ("]").length()).replace(" ", "").split(",");
				Holders.getExecutionTagsHolder().addAll(Arrays.asList(tags));
			}
		}
	}
}
