// Stand-in for IAIK-JCE's iaik.asn1.DerInputException: data that is not the DER structure expected.
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {

    public DerInputException(String message) {
        super(message);
    }
}
