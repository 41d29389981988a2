/*
 * A plain mutable holder for scheme, host and port; ModelsTest expects a port of 0 or 65536 to
 * give 443 in the REST URL.
 */
package in.solvora.io.models;

/**
 * Where the company's REST server is, filled from the configuration's mongoConfig.
 */
public class RestInfo {
    public String scheme;
    public String host;
    public int port;

    public RestInfo(String scheme, String host, int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }
}
