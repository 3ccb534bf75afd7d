/*
 * Checked exception with no state of its own; only the default no-argument constructor exists.
 */
package com.dalrolia.util;

public class CancelException extends Exception {

}
