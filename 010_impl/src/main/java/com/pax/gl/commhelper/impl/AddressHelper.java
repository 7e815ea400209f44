package com.pax.gl.commhelper.impl;

class AddressHelper {
    private static AddressHelper instance;

    private AddressHelper() {
    }

    static synchronized AddressHelper getInstance() {
        if (instance == null) {
            instance = new AddressHelper();
        }
        return instance;
    }

    /**
     * Drops leading zeros from each part of a dotted IPv4 address, e.g. "192.168.001.010" gives
     * "192.168.1.10"; any other host is returned as given.
     */
    String formatIpAddress(String host) {
        // Only four dot-separated groups of one to three digits are rewritten. Null, host names
        // and IPv6 addresses come back unchanged.
        if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return host;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : host.split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            // Each part has at most three digits, so parseInt cannot overflow, and "001" becomes
            // 1.
            sb.append(Integer.parseInt(part));
        }
        return sb.toString();
    }
}
