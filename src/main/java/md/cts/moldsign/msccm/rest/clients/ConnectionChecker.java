/*
 * Sends a GET to a fixed local HTTP endpoint and reports whether it answered 200 OK; each call
 * builds its own Jersey client, so checks share no state.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import javax.ws.rs.core.Response;

public class ConnectionChecker {
    
    public boolean checkConnection() {
        ClientConfig cc = new DefaultClientConfig();
        try{
            Client client = Client.create(cc);
            WebResource webResource = client.resource("http://localhost:18480/hello");
            ClientResponse response = webResource.type("application/json").get(ClientResponse.class);
            // Codes outside the Status enum map to null, which never equals OK, so any non-200
            // reply gives false.
            return Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK;
        } catch (Throwable e) {
            // A refused connection or any other error is reported as false instead of being
            // thrown.
            return false;
        }
    }
    
}
