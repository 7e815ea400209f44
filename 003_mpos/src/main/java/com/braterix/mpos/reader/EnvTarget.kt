package com.braterix.mpos.reader

/**
 * RKI server of each reader environment. Host and port are read from the system properties
 * braterix.rki.test.host / .port and braterix.rki.prod.host / .port, with the defaults below.
 */
internal enum class EnvTarget(private val defaultHost: String, private val defaultPort: String) {
    TEST("rki.sandbox.payments.example", "6000"),
    PROD("rki.live.payments.example", "6000");

    val host: String get() = System.getProperty("braterix.rki.${name.lowercase()}.host", defaultHost)
    val port: String get() = System.getProperty("braterix.rki.${name.lowercase()}.port", defaultPort)
}
