/*
 * Calls a certificate service on a local HTTP server and exchanges JSON models with it. Listing
 * goes through getResource, whose client has Jersey's POJO JSON mapping enabled, and falls back to
 * a single-object shape when the list cannot be read. The chain, file-check, refresh and import
 * calls each build a plain Jersey client and post to fixed endpoints. findEncryptedFileCertificate
 * turns specific HTTP statuses into distinct checked exceptions.
 */
package md.cts.moldsign.msccm.rest.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import iaik.asn1.DerInputException;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.Response;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.CertificatesModel;
import md.cts.moldsign.transferobjects.models.ImportCertificateModel;
import md.cts.moldsign.transferobjects.models.SingleCertificatesModel;

public class CertificatesClient {

    public CertificatesModel getListOfCertificatesAll() {
        return getListOfCertificates(false);
    }

    public CertificatesModel getListOfCertificatesPrivateOnly() {
        return getListOfCertificates(true);
    }

    private CertificatesModel getListOfCertificates(boolean privateOnly) {
        // private_only is sent as the literal "true" or "false"; the two public wrappers choose
        // which.
        WebResource webResource = getResource().path("certificates")
                .queryParam("private_only", privateOnly ? "true" : "false");
        CertificatesModel response;
        try {
            WebResource.Builder resourceBuilder = webResource.accept("application/json")
                    .header("moldSign", "DesktopSuiteClient");
            response = resourceBuilder.get(CertificatesModel.class);
        }
        catch (ClientHandlerException ex) {
            // The server returns a single certificate object instead of a list when only one exists
            WebResource.Builder resourceBuilder = webResource.accept("application/json")
                    .header("moldSign", "DesktopSuiteClient");
            // The same request is repeated and read as the single-object model; if this also
            // fails, the exception reaches the caller.
            SingleCertificatesModel model = resourceBuilder.get(SingleCertificatesModel.class);
            response = new CertificatesModel();
            // Wraps the lone certificate so callers always get the list shape.
            response.getCertificateModel().add(model.getCertificateModel());
        }
        // A null entity becomes an empty model, so the listing methods never return null.
        if (response == null) {
            return new CertificatesModel();
        }

        return response;
    }

    public List<CertificateModel> getCertificateChain(CertificateModel cm) {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/certificates/chain");
        // The anonymous GenericType subclass keeps the List<CertificateModel> element type so
        // Jersey can read the JSON array; a status of 300 or above makes Jersey throw instead of
        // returning a list.
        return webResource.type("application/json").post(new GenericType<List<CertificateModel>>() {
        }, cm);
    }

    public CertificateModel findEncryptedFileCertificate(String filePath) throws DerInputException, IOException, ServerException {

        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/certificates/fileChecker");
        // The body is the file path string itself, sent with a JSON content type; reading the
        // reply as ClientResponse lets every status be inspected below.
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class, filePath);
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK) {
            return response.getEntity(CertificateModel.class);
        }
        // Status mapping: 415 means the file is not encrypted, 400 an I/O problem, and 401 that no
        // suitable certificate was found.
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.UNSUPPORTED_MEDIA_TYPE) {
            throw new DerInputException("File not encrypted");
        }
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.BAD_REQUEST) {
            throw new IOException("IO problems");
        }
        if (Response.Status.fromStatusCode(response.getStatus()) == Response.Status.UNAUTHORIZED) {
            throw new ServerException("No suitable certificate");
        }

        // Any other status, such as 404 or 500, yields null, not an exception.
        return null;
    }

    public boolean refreshCertificates() {
        Client client = Client.create();
        WebResource webResource = client.resource("http://localhost:18480/certificates/refresh");
        ClientResponse response = webResource.type("application/json").post(ClientResponse.class);
        // Only 200 counts as success; every other status gives false.
        return Response.Status.fromStatusCode(response.getStatus()) == Response.Status.OK;
    }

    public CertificateModel importCertificate(String certificateFile) {
        Client client = Client.create();
        // The path is wrapped in the import model, and the server answers with the imported
        // certificate's model.
        ImportCertificateModel icm = new ImportCertificateModel(certificateFile);
        WebResource webResource = client.resource("http://localhost:18480/certificates/cache");
        return webResource.type("application/json").post(CertificateModel.class, icm);
    }

    public WebResource getResource() {
        ClientConfig clientConfig = new DefaultClientConfig();
        // Enables Jersey's mapping of plain Java objects to and from JSON for this client; only
        // the listing requests use it.
        clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
        Client client = Client.create(clientConfig);
        // Callers append paths to this base resource, as getListOfCertificates does with
        // "certificates".
        return client.resource("http://localhost:18480/");
    }
}
