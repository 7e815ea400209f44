// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.model

class CommonResponse {
    var status: String? = null
}
