/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): transfer progress callback (callers pass null). */
package com.dropbox.client2;

/**
 * Lacks the abstract onProgress callback that the Dropbox SDK's class declares.
 */
public abstract class ProgressListener {
}
