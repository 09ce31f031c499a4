/*
 * Starts decryption jobs on the local server and collects their results in two steps. A POST with
 * a symmetric or asymmetric input model returns the raw response only when the server answers 201
 * Created, and decryptAsymetricSymetricGet reads the result model from a URI the caller supplies.
 * Each call builds its own Jersey client.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import javax.ws.rs.core.Response;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;

public class DecryptClient {

    public ClientResponse decryptSymetricPost(EncryptDecryptFileSymmetricInputModel input) {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/decrypt/symmetric");
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class, input);
        // Any status other than 201 gives null, so callers cannot tell failure kinds apart here.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.CREATED) {
            return response;
        } else {
            return null;
        }
    }

    public ClientResponse decryptAsymetricPost(DecryptFileAsymmetricInputModel input) {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/decrypt/asymmetric");
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class, input);
        // Same 201-or-null rule as the symmetric call, against the asymmetric endpoint.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.CREATED) {
            return response;
        } else {
            return null;
        }
    }

    public EncryptDecryptFileResponseModel decryptAsymetricSymetricGet(URI uri) throws ServerException {
        Client client = Client.create();
        WebResource webResource = client.resource(uri);
        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // 200 returns the parsed result; 400 becomes a ServerException carrying the response's
        // "error" header, which is null when that header is absent; anything else returns null.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(EncryptDecryptFileResponseModel.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new ServerException(response.getHeaders().getFirst("error"));
        } else {
            return null;
        }
    }

}
