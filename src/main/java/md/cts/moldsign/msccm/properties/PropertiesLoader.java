/*
 * Loads named groups of settings ("categories") as java.util.Properties. Each category is read
 * from "<category>.properties" in a config folder under a home directory, or from a bundled
 * classpath default when that file is absent or unreadable. The static getProperties creates the
 * shared instance on first use and caches each category's Properties object in the map, so later
 * calls return that same object. setProperty rereads the category's file into the cached object,
 * changes one key and writes the whole set back to the config-folder file, and it only writes a
 * file that already exists there.
 */
package md.cts.moldsign.msccm.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesLoader {
    /**
     * Stays null when the config folder is missing, unreadable or not a directory; then every read
     * falls back to the classpath defaults and every write fails.
     */
    private File propertiesFolder = null;
    /**
     * Created lazily by getProperties or setProperty; reloadProps dereferences it, so it must
     * already be set when that runs.
     */
    private static PropertiesLoader instance;
    /**
     * Keyed by category name; a category with no file anywhere is cached as an empty Properties
     * and is not looked up again.
     */
    private Map<String, Properties> propertiesMap = new HashMap<String, Properties>();
    
    public PropertiesLoader() {
        // The home directory comes from a JVM system property, with a built-in directory as the
        // fallback; the folder actually used is its "config" subdirectory.
        String homeDir = System.getProperty("md.cts.moldsign.home_dir", "D:/Razvoj/moldsign/Configs/MoldSign/CryptoServer/");
        String folderPath = homeDir.concat("/config");
        File folder = new File(folderPath);
        if(folder.exists() && folder.canRead() && folder.isDirectory()) {
            propertiesFolder = folder;
        }
    }

    private static Properties reloadProps(String propsCategory) {
        Properties props = new Properties();
        // Config-folder file first, then the bundled default; null means neither exists.
        InputStream propsStream = instance.getPropertiesStream(propsCategory);
        if(propsStream == null){
            return props;
        }
        try {
            props.load(propsStream);
        } catch (IOException ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Close errors are ignored, since the values are already held in props.
        try {
            propsStream.close();
        } catch (IOException ex) {

        }
        return props;
    }
    
    public static Properties getProperties(String propsCategory) {
        if(instance == null) {
            instance = new PropertiesLoader();
        }
        // A hit returns the cached object itself, so all callers share it and see each other's
        // changes.
        if (instance.getPropertiesMap().containsKey(propsCategory)){
            return instance.getPropertiesMap().get(propsCategory);
        }
        Properties props = reloadProps(propsCategory);
        instance.getPropertiesMap().put(propsCategory, props);
        return props;
    }
    
    public static void setProperty(String propsCategory, String propsName, String propsValue) {
        if(instance == null) {
            instance = new PropertiesLoader();
        }
        Properties props = getProperties(propsCategory);
        OutputStream propsStream = null;
        try {
            // Properties.load adds keys on top of those already present, so values from the file
            // overwrite cached ones while keys held only in memory are kept.
            InputStream propsInStream = instance.getPropertiesStream(propsCategory);
            props.load(propsInStream);
            // The input must be closed before the output is opened, because FileOutputStream
            // truncates the file as soon as it is opened.
            propsInStream.close();
            // Throws IOException when the category has no existing file in the config folder; the
            // catch logs it and the new value is never set, because setProperty comes after this
            // call.
            propsStream = instance.getPropertiesOutputStream(propsCategory);
            props.setProperty(propsName, propsValue);
            // store writes every key, not only the changed one, with no header comment.
            props.store(propsStream, null);
        } catch (IOException ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            try {
                if (propsStream != null) {
                    propsStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public InputStream getPropertiesStream(String propsCategory) {
        File propsFile = null;
        InputStream stream = null;
        if(propertiesFolder != null) {
            // For category "abc" this is "<config folder>/abc.properties".
            propsFile = new File(propertiesFolder, propsCategory + ".properties");
        if(propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
            try {
                stream = new FileInputStream(propsFile);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        }
        if(stream == null) {
            // Looked up through the system class loader under the default_properties package; null
            // if it is not on the classpath.
            stream = ClassLoader.getSystemResourceAsStream("md/cts/moldsign/default_properties/" + propsCategory + ".properties");
        }
        return stream;
    }
    
    public OutputStream getPropertiesOutputStream(String propsCategory) throws IOException {
        File propsFile = null;
        OutputStream stream = null;
        if(propertiesFolder != null) {
            propsFile = new File(propertiesFolder, propsCategory + ".properties");
        // Unlike reading, there is no classpath fallback: only a file that already exists in the
        // config folder is opened, and opening it empties it.
        if(propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
            try {
                stream = new FileOutputStream(propsFile);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(PropertiesLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        }
        if(stream == null) {
            // Reached when the config folder is unset, the file does not exist, or opening it
            // failed.
            throw new IOException();
        }
        return stream;
    }

    public Map<String, Properties> getPropertiesMap() {
        return propertiesMap;
    }
}
