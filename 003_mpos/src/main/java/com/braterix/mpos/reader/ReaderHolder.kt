/*
 * Wraps one EasyLinkReader in a read-only property and adds nothing.
 */
package com.braterix.mpos.reader

internal class ReaderHolder(val reader: EasyLinkReader)
