/*
 * Checked exception that carries only a message text.
 */
package com.telteno.ufo.util.skeletonapk;

public class SkeletonApkException extends Exception {

	public SkeletonApkException(final String message) {
        super(message);
    }
}
