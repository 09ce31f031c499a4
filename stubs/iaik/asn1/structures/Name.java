// Stand-in for IAIK-JCE's iaik.asn1.structures.Name: a distinguished name whose attributes are read by
// object identifier, built on the JDK's X500Principal and BouncyCastle's X500Name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {

    private final X500Principal principal;

    public Name(X500Principal principal) {
        this.principal = principal;
    }

    /** The value of the first attribute of the given type, or null. */
    public String getRDN(ObjectID type) {
        RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(new ASN1ObjectIdentifier(type.getID()));
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    @Override
    public String getName() {
        return principal.toString();
    }
}
