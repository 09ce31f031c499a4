/*
 * Checks a signed file through a local REST service in two steps using Jersey: a JSON POST of the
 * input model, then a JSON GET on a given URI for the result model. Each method creates its own
 * Client, and no state is kept between calls. The POST hands back the raw response only on 201
 * Created, so the caller can read its headers before calling the GET.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;

public class VerifyFileClient {

    public ClientResponse verifySignedFilePost(VerifySignedFileInputModel vsfim) {
        
        Client client = Client.create();
        WebResource webResource = client
                .resource("http://localhost:18480/sign/file/verify");
        ClientResponse response = webResource.type(MediaType.APPLICATION_JSON)
                .post(ClientResponse.class, vsfim);
        // Any other status, including 200, yields null, so callers must check for null before
        // reading headers.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.CREATED) {
            // The whole response is returned so the caller can read its headers
            return response;
        } else {
            return null;
        }

    }

    public VerifySignedFileResponseModel verifySignedFileGet(URI location) throws ServerException {

        Client client = Client.create();
        WebResource webResource = client.resource(location);

        // Do a GET and request JSON in order to get the object
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);

        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            // The response entity is read into a VerifySignedFileResponseModel
            // and returned
            return response.getEntity(VerifySignedFileResponseModel.class);
        } else if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            // For 400 the message is taken from the "error" response header, not the body; if that
            // header is absent, null is passed.
            throw new ServerException(response.getHeaders().getFirst("error"));
        }else{
            // Other statuses, such as 404 or 500, return null instead of throwing.
            return null;
        }

    }
}
