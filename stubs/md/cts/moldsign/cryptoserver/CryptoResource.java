// Part of the stand-in for the MoldSign crypto server: the REST endpoints the client calls. Each POST that the
// clients check for 201 does the work, answers 201 with a Location and a sessionId header; the GET there answers
// 200 with the result, or 400 with the error code in an "error" header.
package md.cts.moldsign.cryptoserver;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.CertificatesModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.ImportCertificateModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CryptoResource {

    private static final Logger LOG = Logger.getLogger(CryptoResource.class.getName());
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /** Results of the POSTs, waiting for the GET at their Location. */
    private static final Map<String, Object> RESULTS = new ConcurrentHashMap<>();

    static SoftCard card;

    @Context
    private UriInfo uriInfo;

    @GET
    @Path("hello")
    @Produces(MediaType.TEXT_PLAIN)
    public String hello() {
        return "MoldSign stand-in crypto server";
    }

    @GET
    @Path("certificates")
    public CertificatesModel certificates(@QueryParam("private_only") boolean privateOnly) throws Exception {
        CertificatesModel model = new CertificatesModel();
        model.setCertificateModel(card.certificates(privateOnly));
        return model;
    }

    @POST
    @Path("certificates/chain")
    public GenericEntity<List<CertificateModel>> chain(CertificateModel cm) throws Exception {
        List<CertificateModel> chain = new ArrayList<>();
        for (X509Certificate c : card.chain(SoftCard.certificate(cm.getEncoded()))) {
            chain.add(card.model(c));
        }
        return new GenericEntity<List<CertificateModel>>(chain) {
        };
    }

    @POST
    @Path("certificates/refresh")
    public Response refresh() throws Exception {
        card.reload();
        return Response.ok().build();
    }

    @POST
    @Path("certificates/cache")
    public CertificateModel cache(ImportCertificateModel icm) throws Exception {
        return card.model(card.importCertificate(new File(icm.getFile())));
    }

    /** 200 with the certificate whose key opens the encrypted file; 415 not encrypted, 400 unreadable, 401 none. */
    @POST
    @Path("certificates/fileChecker")
    public Response fileChecker(String filePath) throws Exception {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(filePath.trim()));
        } catch (IOException ex) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        CMSEnvelopedData enveloped;
        try {
            enveloped = new CMSEnvelopedData(data);
        } catch (CMSException | RuntimeException ex) {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }
        for (X509Certificate c : card.keyCertificates()) {
            if (enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(c)) != null) {
                return Response.ok(card.model(c)).build();
            }
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    @POST
    @Path("sign/file")
    public Response signFile(final SignFileInputModel in, @QueryParam("use_pin_session") String session) {
        return created(session, () -> new XadesFiles(card).sign(in));
    }

    @POST
    @Path("sign/file/info")
    public Response signatureInfo(final GetSignatureFileInputModel in) {
        return created(null, () -> new XadesFiles(card).info(in.getSignatureFile()));
    }

    @POST
    @Path("sign/file/verify")
    public Response verify(final VerifySignedFileInputModel in) {
        return created(null, () -> {
            VerifySignedFileResponseModel response = new VerifySignedFileResponseModel();
            response.setValid(new XadesFiles(card).verify(in.getSignature(), in.getSignatureId(), in.getSignedFiles()));
            return response;
        });
    }

    @POST
    @Path("sign/file/delete")
    public Response deleteSignature(final DeleteSignatureInputModel in) {
        return created(null, () -> new XadesFiles(card).delete(in.getSignatureFile(), in.getSignatureReference(), in.getDestinationFile()));
    }

    /**
     * PAdES: a CAdES signature in the PDF, added in append mode so that earlier signatures stay valid. A signed file
     * that already exists (the user kept it) gets the signature added to it, as a signature file does.
     */
    @POST
    @Path("sign/pdf")
    public Response signPdf(final SignPdfInputModel in, @QueryParam("use_pin_session") String session) {
        return created(session, () -> {
            PrivateKey key = key(in.getCertificate());
            List<X509Certificate> chain = card.chain(SoftCard.certificate(in.getCertificate().getEncoded()));
            String source = new File(in.getSignedFile()).exists() ? in.getSignedFile() : in.getOriginalFile();
            PdfReader reader = new PdfReader(Files.readAllBytes(Paths.get(source)));
            try (OutputStream out = new FileOutputStream(in.getSignedFile())) {
                PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
                PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
                appearance.setReason("PAdES".equals(in.getFormat()) ? in.getFormat()
                        : in.getFormat() + " (signed as PAdES: no time-stamp authority)");
                MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                        new PrivateKeySignature(key, "SHA-1".equals(in.getAlgorithm()) ? "SHA-1" : "SHA-256", null),
                        chain.toArray(new Certificate[0]), null, null, null, 0, MakeSignature.CryptoStandard.CADES);
            }
            SignPdfResponseModel response = new SignPdfResponseModel();
            response.setSignedFile(in.getSignedFile());
            return response;
        });
    }

    @POST
    @Path("encrypt/symmetric")
    public Response encryptSymmetric(final EncryptDecryptFileSymmetricInputModel in) {
        return created(null, () -> {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC,
                    in.getPassword().toCharArray()).setProvider(BC).setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8));
            return encrypt(generator, in.getSourceFile(), in.getDestinationFile());
        });
    }

    @POST
    @Path("encrypt/asymmetric")
    public Response encryptAsymmetric(final EncryptFileAsymmetricInputModel in) {
        return created(null, () -> {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                    SoftCard.certificate(in.getCertificate().getEncoded())).setProvider(BC));
            return encrypt(generator, in.getSourceFile(), in.getDestinationFile());
        });
    }

    @POST
    @Path("decrypt/symmetric")
    public Response decryptSymmetric(final EncryptDecryptFileSymmetricInputModel in) {
        return created(null, () -> {
            RecipientInformation recipient = enveloped(in.getSourceFile()).getRecipientInfos().getRecipients().iterator().next();
            try {
                return write(recipient.getContent(new JcePasswordEnvelopedRecipient(in.getPassword().toCharArray())
                        .setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8).setProvider(BC)), in.getDestinationFile());
            } catch (CMSException | ClassCastException | IllegalArgumentException ex) {
                throw new ServerError("WRONG_PASSWORD");
            }
        });
    }

    @POST
    @Path("decrypt/asymmetric")
    public Response decryptAsymmetric(final DecryptFileAsymmetricInputModel in) {
        return created(null, () -> {
            RecipientInformation recipient = enveloped(in.getSourceFile()).getRecipientInfos()
                    .get(new JceKeyTransRecipientId(SoftCard.certificate(in.getCertificate().getEncoded())));
            if (recipient == null) {
                throw new ServerError("CERTIFICATE_NOT_FOUND");
            }
            try {
                return write(recipient.getContent(new JceKeyTransEnvelopedRecipient(key(in.getCertificate())).setProvider(BC)),
                        in.getDestinationFile());
            } catch (CMSException ex) {
                throw new ServerError("DECRYPTION_FAILED");
            }
        });
    }

    /** Overwrites each file with zeros, forced to the disk, then removes it. */
    @POST
    @Path("delete")
    public Response safeDelete(final SafeDeleteInputModel in) {
        return created(null, () -> {
            List<String> deleted = new ArrayList<>();
            for (String name : in.getFiles()) {
                File file = new File(name);
                if (!file.isFile()) {
                    continue;
                }
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    byte[] buffer = new byte[(int) Math.min(raf.length(), 1 << 16)];
                    for (long done = 0; done < raf.length(); done += buffer.length) {
                        raf.write(buffer, 0, (int) Math.min(buffer.length, raf.length() - done));
                    }
                    raf.getFD().sync();
                }
                if (file.delete()) {
                    deleted.add(name);
                }
            }
            SafeDeleteResponseModel response = new SafeDeleteResponseModel();
            response.setDeletedFiles(deleted);
            return response;
        });
    }

    @GET
    @Path("jobs/{id}")
    public Response result(@PathParam("id") String id) {
        Object result = RESULTS.remove(id);
        if (result == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (result instanceof ServerError) {
            return Response.status(Response.Status.BAD_REQUEST).header("error", ((ServerError) result).getMessage()).build();
        }
        return Response.ok(result).build();
    }

    private Response created(String session, Callable<Object> work) {
        Object result;
        try {
            result = work.call();
        } catch (ServerError ex) {
            result = ex;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, null, ex);
            result = new ServerError("FILE_NOT_FOUND");
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);
            result = new ServerError("OPERATION_FAILED");
        }
        String id = UUID.randomUUID().toString();
        RESULTS.put(id, result);
        return Response.created(uriInfo.getBaseUriBuilder().path("jobs").path(id).build())
                .header("sessionId", session != null ? session : UUID.randomUUID().toString()).build();
    }

    private static PrivateKey key(CertificateModel cm) throws Exception {
        PrivateKey key = card.privateKey(cm);
        if (key == null) {
            throw new ServerError("CERTIFICATE_NOT_FOUND");
        }
        return key;
    }

    private static EncryptDecryptFileResponseModel encrypt(CMSEnvelopedDataGenerator generator, String source, String destination)
            throws Exception {
        CMSEnvelopedData data = generator.generate(new CMSProcessableByteArray(Files.readAllBytes(Paths.get(source))),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build());
        return write(data.getEncoded(), destination);
    }

    private static CMSEnvelopedData enveloped(String source) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(source));
        try {
            return new CMSEnvelopedData(data);
        } catch (CMSException | RuntimeException ex) {
            throw new ServerError("NOT_ENCRYPTED");
        }
    }

    private static EncryptDecryptFileResponseModel write(byte[] data, String destination) throws IOException {
        Files.write(Paths.get(destination), data);
        EncryptDecryptFileResponseModel response = new EncryptDecryptFileResponseModel();
        response.setDestinationFile(destination);
        return response;
    }
}
