/*
 * A console logger whose log discards every message; constructing it sets the shared type to
 * Console.
 */
package Logs;

public class ConsoleApplitoolsSimpleTestRunnerLogger extends ApplitoolsSimpleTestRunnerLogger{
    public ConsoleApplitoolsSimpleTestRunnerLogger(){
        type = LOG_TYPES.Console;
    }

    @Override
    public void log(String msg){
    }
}
