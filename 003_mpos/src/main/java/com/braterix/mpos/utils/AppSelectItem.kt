package com.braterix.mpos.utils

/** One application the reader offers for selection; [index] is its position in the reader's list. */
data class AppSelectItem(val name: String, val aid: String, val index: Int, val priority: Int?)
