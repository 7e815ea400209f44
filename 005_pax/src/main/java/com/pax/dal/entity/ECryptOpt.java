package com.pax.dal.entity;

/**
 * Block chaining modes a cipher operation can take; the enum holds no values of its own.
 */
public enum  ECryptOpt {
    /**
     * Cipher block chaining
     */
    CBC,
    /**
     * Electronic codebook
     */
    ECB
}
