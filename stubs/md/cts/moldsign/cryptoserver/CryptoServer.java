// Stand-in for the MoldSign crypto server (which can't be had): serves the REST calls of the client on
// http://localhost:18480 and does the real signing, verifying, encrypting and deleting, with a PKCS#12 keystore
// (SoftCard) in place of the smart card. Settings (system properties): md.cts.moldsign.keystore (the keystore's
// path, made on first start where missing) and md.cts.moldsign.keystore_password.
package md.cts.moldsign.cryptoserver;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.logging.Logger;

public class CryptoServer {

    public static final String ADDRESS = "http://localhost:18480/";

    public static HttpServer start() throws Exception {
        File keystore = new File(System.getProperty("md.cts.moldsign.keystore",
                System.getProperty("user.home") + "/.moldsign-standin/keystore.p12"));
        CryptoResource.card = new SoftCard(keystore, System.getProperty("md.cts.moldsign.keystore_password", "changeit").toCharArray());
        HttpServer server = HttpServerFactory.create(ADDRESS, new DefaultResourceConfig(CryptoResource.class));
        server.start();
        Logger.getLogger(CryptoServer.class.getName()).info("Stand-in crypto server on " + ADDRESS + ", keystore " + keystore);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
