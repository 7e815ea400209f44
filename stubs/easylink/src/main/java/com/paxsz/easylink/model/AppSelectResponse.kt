// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.model

/** The index, in the offered list, of the application chosen; -1 when none was chosen. */
class AppSelectResponse(var selectedIndex: Int = -1)
