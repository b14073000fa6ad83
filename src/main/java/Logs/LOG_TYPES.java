/*
 * The logger kinds that getInstance switches on, with Console as the default.
 */
package Logs;

public enum LOG_TYPES {
    Console,
    File
}
