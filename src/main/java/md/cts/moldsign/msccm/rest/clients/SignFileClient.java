/*
 * Requests file and PDF signatures from the local server in two steps. The POST methods send the
 * input model and return the raw response only on 201 Created, and the GET methods read the signed
 * result from a caller-supplied URI. An optional PIN session id is attached to the POST as a query
 * parameter, and the GET can add a keep_pin_session flag. Each call creates its own Jersey client.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

public class SignFileClient {

    public ClientResponse signFilePost(SignFileInputModel sfim, String pinSessionId) {
        Client client = Client.create();
        UriBuilder ub = UriBuilder.fromPath("http://localhost:18480/sign/file");
        // With a null id, no use_pin_session parameter is sent at all.
        if (pinSessionId != null) {
            ub.queryParam("use_pin_session", pinSessionId);
        }
        // For id "s1" the request carries ?use_pin_session=s1.
        WebResource webResource = client.resource(ub.build());
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class, sfim);
        // Any status other than 201 returns null.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.CREATED) {
            return response;
        } else {
            return null;
        }
    }

    public ClientResponse signPdfPost(SignPdfInputModel spdf, String pinSessionId) {
        Client client = Client.create();
        UriBuilder ub = UriBuilder.fromPath("http://localhost:18480/sign/pdf");
        // Same optional PIN-session parameter as signFilePost.
        if (pinSessionId != null) {
            ub.queryParam("use_pin_session", pinSessionId);
        }
        WebResource webResource = client.resource(ub.build());
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class, spdf);
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.CREATED) {
            return response;
        } else {
            return null;
        }
    }

    public XadesSignatureModelContainer signFileGet(URI uri, boolean keepPin) throws ServerException {
        Client client = Client.create();
        // Starting from the caller's URI keeps its existing path and query, and keep_pin_session
        // is appended to them.
        UriBuilder ub = UriBuilder.fromUri(uri);
        if (keepPin) {
            // Only true adds keep_pin_session=1; false sends no parameter, not a 0.
            ub.queryParam("keep_pin_session", "1");
        }
        WebResource webResource = client.resource(ub.build());
        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // 200 yields the XAdES container; 400 throws ServerException with the "error" header's
        // value; other statuses return null.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(XadesSignatureModelContainer.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new ServerException(response.getHeaders().getFirst("error"));
        } else {
            return null;
        }
    }

    public SignPdfResponseModel signPdfGet(URI uri, boolean keepPin) throws ServerException {
        Client client = Client.create();
        UriBuilder ub = UriBuilder.fromUri(uri);
        if (keepPin) {
            ub.queryParam("keep_pin_session", "1");
        }
        WebResource webResource = client.resource(ub.build());
        ClientResponse response = webResource.accept("application/json").get(ClientResponse.class);
        // Same status handling as signFileGet, but a 200 body is read as a PDF signature response.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(SignPdfResponseModel.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new ServerException(response.getHeaders().getFirst("error"));
        } else {
            return null;
        }
    }
}
