/*
 * Requests secure deletion on the local server in two steps. safeDeletePost submits the input and
 * returns the response only on 201 Created, and safeDeleteGet reads the outcome model from a
 * caller-supplied URI. Each call makes its own Jersey client.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import javax.ws.rs.core.Response;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

public class SafeDeleteClient {

    public ClientResponse safeDeletePost(SafeDeleteInputModel sdim) {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/delete");
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class, sdim);
        // Any other status returns null, so the caller only learns that the request was not
        // accepted.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.CREATED) {
            return response;
        } else {
            return null;
        }
    }

    public SafeDeleteResponseModel safeDeleteGet(URI uri) throws ServerException {
        Client client = Client.create();
        WebResource webResource = client.resource(uri);
        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // 200 yields the model; 400 throws ServerException with the "error" header's value, which
        // is null if the header is absent; any other status yields null.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(SafeDeleteResponseModel.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new ServerException(response.getHeaders().getFirst("error"));
        } else {
            return null;
        }
    }
}
