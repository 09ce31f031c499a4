// Part of the stand-in for the MoldSign crypto server: a failure whose code goes back in the "error" header.
package md.cts.moldsign.cryptoserver;

public class ServerError extends Exception {

    public ServerError(String code) {
        super(code);
    }
}
