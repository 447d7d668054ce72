/*
 * Plain holder for one paired device, its token and owning player.
 */
package com.obvetix.PanicOps;

class DeviceRecord {
    String deviceId;
    String deviceName;
    String token;
    long pairedAt;
    String ownerPlayer;
}
