// Stand-in for IAIK-JCE's iaik.asn1.ObjectID (a commercial library no registry serves): only the members
// this project calls, an attribute type's object identifier.
package iaik.asn1;

public class ObjectID {

    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organization = new ObjectID("2.5.4.10");

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
