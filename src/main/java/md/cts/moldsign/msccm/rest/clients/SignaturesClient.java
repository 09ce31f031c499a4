/*
 * Reads and removes signatures through the local server. getSignatureInfo and deleteSignature post
 * a JSON input model and return the raw response whatever its status, leaving the check to the
 * caller. signatureFileResult and deleteSignatureResult then read a XadesSignatureModelContainer
 * from a caller-supplied URI. Each call creates its own Jersey client.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import javax.ws.rs.core.Response;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

public class SignaturesClient {

    public ClientResponse getSignatureInfo(GetSignatureFileInputModel gsfim) {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/sign/file/info");
        // No 201 check is made here, unlike the POSTs in the other clients, so error responses are
        // returned too.
        return webResource.type("application/json").post(ClientResponse.class, gsfim);
    }

    public XadesSignatureModelContainer signatureFileResult(URI uri) throws ServerException {
        Client client = Client.create();
        WebResource webResource = client.resource(uri);
        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // 200 gives the container; 400 throws ServerException carrying the "error" header's value,
        // which is null if the header is absent; other statuses return null.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(XadesSignatureModelContainer.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new ServerException(response.getHeaders().getFirst("error"));
        } else {
            return null;
        }
    }

    public ClientResponse deleteSignature(DeleteSignatureInputModel dsim) {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/sign/file/delete");
        // Also returned as-is for every status.
        return webResource.type("application/json").post(ClientResponse.class, dsim);
    }

    public XadesSignatureModelContainer deleteSignatureResult(URI uri) throws ServerException {
        Client client = Client.create();
        WebResource webResource = client.resource(uri);
        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // Same status handling as signatureFileResult, applied to the delete result URI.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(XadesSignatureModelContainer.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new ServerException(response.getHeaders().getFirst("error"));
        } else {
            return null;
        }
    }
}
