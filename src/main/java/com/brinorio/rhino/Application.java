package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.Version;
import com.brinorio.rhino.ui.ParserPluginManager;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.XmlViewParser;
import com.brinorio.schema.Schema;
import com.brinorio.xml.XmlHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances of this class represent application being developed with Embark.
 */
public abstract class Application {

    // Application API versions that we either support or have a specific interest in
    public static final Version V3 = new Version("3.0");
    public static final Version V3_1 = new Version("3.1");

    protected Application() {
    }

    //>-----------------------------------------
    //> Application Definition

    private String name;
    private String label;
    private Version apiVersion;
    private String androidUpdateUrl;

    private Version minAndroidVersion;

    private Schema schema;
    private String tag;
    private ParserPluginManager pluginManager;

    // Used for applications that do not declare an API version
    public static final Version DEFAULT_API_VERSION = new Version("1.0");

    // The highest supported API version
    public static final Version SUPPORTED_API_VERSION = V3_1;

    /**
     * Reads the name, label, API version, minimum Android version and update URL from
     * application.xml. Missing elements leave fields null, except the API version, which falls
     * back to DEFAULT_API_VERSION.
     */
    public void loadApplication() throws IOException {
        InputStream source = openFile("application.xml");
        Document doc = XmlHelper.parse(source, "application.xml");
        Element root = doc.getDocumentElement();

        name = text(ElementIterator.getFirstChild(root, "name"));
        label = text(ElementIterator.getFirstChild(root, "label"));
        apiVersion = parseVersion(ElementIterator.getFirstChild(root, "api"), DEFAULT_API_VERSION);

        // A null default means no minimum is enforced when the element is absent or malformed (see
        // isSupportedLauncherVersion).
        minAndroidVersion = parseVersion(ElementIterator.getFirstChild(root, "minimum-version-android"), null);
        androidUpdateUrl = text(ElementIterator.getFirstChild(root, "update-url-android"));
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    /**
     * Parse the content of the given element as a version number.
     * @param element the element containing the version, or null
     * @param defaultValue the default value to be used if parsing fails
     * @return the Version representation of the value in element, or defaultValue if parsing fails
     */
    private static Version parseVersion(Element element, Version defaultValue) {
        if (element != null && element.getTextContent() != null) {
            try {
                // The parameter is reused as the result, so a malformed version keeps the caller's
                // default.
                defaultValue = new Version(element.getTextContent());
            }
            catch (IllegalArgumentException e) {
                // Silently ignore errors: Invalid versions are treated as if they don't exist
            }
        }
        return defaultValue;
    }

    /**
     * @param pluginManager the ParserPluginManager to use when loading views
     */
    public void setPluginManager(ParserPluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public abstract InputStream openFile(String file) throws IOException;

    public View getView(String name) throws IOException {
        InputStream in = openFile(name + ".view.xml");
        return parseView(name, in);
    }

    protected View parseView(String name, InputStream in) throws IOException {
        XmlViewParser parser = new XmlViewParser(this);
        // The plugin manager may still be null if setPluginManager was never called; it is passed
        // through as is.
        parser.setPlugins(pluginManager);
        return parser.loadView(name, in);
    }

    /**
     * Returns null, not an exception, when the script file does not exist. Other IO errors still
     * propagate. The content is decoded as UTF-8.
     */
    public Reader getScript(String name) throws IOException {
        Reader result = null;
        try {
            InputStream stream = openFile(name);
            result = new InputStreamReader(stream, "UTF-8");
        }
        catch (FileNotFoundException f) {
        }
        return result;
    }

    /**
     * Returns a collection of all the Views in the Application. The order is not fixed.
     * @throws IOException
     */
    public abstract Collection<View> getAllViews() throws IOException;

    public View getMainView() throws IOException {
        return getView("main");
    }

    public Schema getSchema() {
        return schema;
    }

    protected void setSchema(Schema schema) {
        this.schema = schema;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the Api version this Application was written against
     * @return the Api version, or null if the it was not defined.
     */
    public String getApiVersion() {
        return apiVersion == null ? null : apiVersion.toString();
    }

    public String getTag() {
        return tag;
    }

    /**
     * @return true if the Client supports this Application's API version, otherwise false
     */
    public boolean isSupportedApiVersion() {
        // Any version up to and including 3.1 is accepted, so "3.1" passes and "3.2" fails.
        return apiVersion == null || apiVersion.compareTo(SUPPORTED_API_VERSION) <= 0;
    }

    /**
     * Informs whether the given Client version is supported by this Application.
     * @param currentVersion the current version of the Client (or Launcher)
     * @return true if running this Application on this version of the Client (or Launcher) is supported, otherwise
     * false
     */
    public boolean isSupportedLauncherVersion(Version currentVersion) {
        // A missing minimum or an unknown client version counts as compatible, but the API version
        // check always applies.
        return (minAndroidVersion == null
                || currentVersion == null
                || minAndroidVersion.compareTo(currentVersion) <= 0)
                && isSupportedApiVersion();
    }

    public boolean isV3() {
        // Also true for later versions such as 3.1, so isV3 and isV3_1 can both hold at once.
        return apiVersion != null && apiVersion.compareTo(V3) >= 0;
    }

    public boolean isV3_1() {
        return apiVersion != null && apiVersion.compareTo(V3_1) >= 0;
    }

    public String getAndroidUpdateUrl() {
        return androidUpdateUrl;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            // Equality needs the exact same runtime class, so two subclasses with the same tag are
            // not equal.
            if (o != null && getClass() == o.getClass()) {
                Application that = (Application) o;
                // Only the tag takes part in equality. Two applications with null tags and the
                // same class are equal, which matches hashCode returning 0 for a null tag.
                if (tag != null ? !tag.equals(that.tag) : that.tag != null) {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : 0;
    }

    /**
     * Copies the schema errors into a new list, so callers may modify the result. This throws if
     * no schema has been set.
     */
    public List<CodeError> getAllErrors() {
        List<CodeError> errors = new ArrayList<CodeError>();
        for (CodeError error : getSchema().getErrors()) {
            errors.add(error);
        }
        return errors;
    }

}
