/*
 * Pairs a newly saved device record with the token issued for it.
 */
package com.obvetix.PanicOps;

class PairResult {
    final DeviceRecord record;
    final String token;

    PairResult(DeviceRecord record, String token) {
        this.record = record;
        this.token = token;
    }
}
