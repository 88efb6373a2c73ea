/*
 * Declares no methods, and MsqWriter casts its listener to MsqSaveIntentService to report
 * progress.
 */
package com.elleren.msq;

public interface ProgressListener
{
}
