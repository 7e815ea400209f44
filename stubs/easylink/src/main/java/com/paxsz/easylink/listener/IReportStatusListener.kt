// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.listener

import com.paxsz.easylink.model.AppSelectResponse

interface IReportStatusListener {
    /** Asked when the card offers several applications: names[i] goes with aids[i]. */
    fun onSelectApp(digitalType: String?, source: Int, names: List<String>?, aids: List<String>?): AppSelectResponse
}
