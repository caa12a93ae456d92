package org.garlevel.tournament.util;

import android.text.TextUtils;

/**
 * Where the servers are. By default at the addresses the code names; the setting tournament.stubs
 * (a Java system property, or else the environment variable TOURNAMENT_STUBS) gives the IP address
 * of a machine that runs the stand-ins of stubs/server instead.
 */
public class ServerSetting {
    /** Port of the stand-ins' HTTP service: the object store, and the files it serves. */
    public static final int HTTP_PORT = 9000;

    /** The stand-ins' address, or null for the real servers. */
    public static String stubHost() {
        String host = System.getProperty("tournament.stubs", System.getenv("TOURNAMENT_STUBS"));
        return TextUtils.isEmpty(host) ? null : host;
    }

    /** The object store's endpoint. */
    public static String ossEndpoint(String endpoint) {
        String host = stubHost();
        return host == null ? endpoint : "http://" + host + ":" + HTTP_PORT;
    }

    /**
     * A web address of a bucket's objects, e.g. "http://static.example/event/%s" for the public
     * bucket: with the stand-ins, the same path in that bucket of their object store.
     */
    public static String bucketUrl(String url, String bucket) {
        String host = stubHost();
        return host == null ? url : "http://" + host + ":" + HTTP_PORT + "/" + bucket + url.substring(url.indexOf('/', "http://".length()));
    }

    /** The game server's host. */
    public static String gameServer(String host) {
        String stub = stubHost();
        return stub == null ? host : stub;
    }
}
