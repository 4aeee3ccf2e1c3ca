/*
 * Callback contract that hands a caller an array of string results.
 */
package com.telmera.slp.database;

public interface CustomFunction {
    void callback(String[] returnValArray);
}
