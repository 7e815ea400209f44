/*
 * Gives read-only access to a single EasyLinkReader and adds no behaviour.
 */
package com.braterix.mpos.reader

internal class ReaderReference(val reader: EasyLinkReader)
