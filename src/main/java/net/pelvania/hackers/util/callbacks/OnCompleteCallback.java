/*
 * A callback with no arguments, called to signal that an operation has finished.
 */
package net.pelvania.hackers.util.callbacks;

public interface OnCompleteCallback {
    void onComplete();
}
