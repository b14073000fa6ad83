/*
 * Holds process-wide settings; the boolean flags start false and VERSION starts null until
 * assigned.
 */
package Utils;

public class ASTRConsts {

	public static final String TEST_RESULTS = "";
	public static boolean TIME = false;
	public static boolean NARRATE = false;
	public static boolean APPLITOOLS_LOGS = false;
	public static boolean KEEP_ENVS = false;
	public static String VERSION;
}
