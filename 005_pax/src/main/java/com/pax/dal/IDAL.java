package com.pax.dal;

/**
 * Stand-in: the terminal's device access layer, loaded from the device at run time; nothing here
 * calls its members.
 */
public interface IDAL {
}
