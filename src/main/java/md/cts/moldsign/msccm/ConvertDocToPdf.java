package md.cts.moldsign.msccm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes a PDF from a .doc or .docx file with LibreOffice, in a new temporary folder whose name begins with
 * "moldsign" and the suffix.
 */
public class ConvertDocToPdf {

    private final String suffix;

    public ConvertDocToPdf(String suffix) {
        this.suffix = suffix;
    }

    /** The path where LibreOffice writes the PDF made from the file; the file itself where it can't be started. */
    public String convert(String file) {
        try {
            File dir = Files.createTempDirectory("moldsign" + suffix).toFile();
            new ProcessBuilder("soffice", "--headless", "--convert-to", "pdf", "--outdir", dir.getPath(), file)
                    .inheritIO().start().waitFor();
            String name = new File(file).getName();
            return new File(dir, name.substring(0, name.lastIndexOf('.')) + ".pdf").getPath();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(ConvertDocToPdf.class.getName()).log(Level.SEVERE, null, ex);
            return file;
        }
    }
}
