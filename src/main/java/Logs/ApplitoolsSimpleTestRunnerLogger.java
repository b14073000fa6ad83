/*
 * Lazily creates a single shared logger whose kind depends on the static type, which defaults to
 * Console. Only the Console case builds an instance. Subclasses implement log and may use the
 * empty prefix and the CRLF suffix.
 */
package Logs;

public abstract class ApplitoolsSimpleTestRunnerLogger {

    protected static ApplitoolsSimpleTestRunnerLogger applitoolsSimpleTestRunnerLogger = null;
    protected static LOG_TYPES type = LOG_TYPES.Console;

    public abstract void log(String txt);

    public static ApplitoolsSimpleTestRunnerLogger getInstance(){
        if(applitoolsSimpleTestRunnerLogger==null) {
            switch (type) {
                case Console:
                    applitoolsSimpleTestRunnerLogger = new ConsoleApplitoolsSimpleTestRunnerLogger();
                    break;
                default:
                    break;
            }
        }
        return applitoolsSimpleTestRunnerLogger;
    }

    protected String getPrefix(){
        return "";
    }

    protected String getSuffix(){
        return "\r\n";
    }
}
