// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.device

class DeviceInfo(val commType: CommType, val deviceName: String, val deviceAddress: String) {
    enum class CommType { BLUETOOTH }
}
