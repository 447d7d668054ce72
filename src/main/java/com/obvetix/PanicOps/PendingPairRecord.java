/*
 * Holds one pending pair code with player name, creation and expiry times.
 */
package com.obvetix.PanicOps;

class PendingPairRecord {
    String code;
    String playerName;
    long createdAt;
    long expiresAt;
}
