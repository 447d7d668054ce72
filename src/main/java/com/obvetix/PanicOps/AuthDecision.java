/*
 * Plain holder for the outcome of an authorization check and its device.
 */
package com.obvetix.PanicOps;

class AuthDecision {
    boolean authorized;
    String deviceId;
    String deviceName;
    String failureReason;
}
