/*
 * Builds a View object tree from a view's XML definition. A public loadView entry parses the
 * stream or takes a root element, creates the View and stores it in the view field, which every
 * load method then uses as the owner of the items it builds. The root's elements are walked three
 * times: variables and parameters first, then links, then visual items, so labels derived from
 * bound variables and button links resolve whatever their order in the file. loadItem dispatches
 * each element by tag name to a specific loader, falls back to the plugin manager for unknown
 * tags, then applies the attributes all items share. Tag names come from per-version fields fixed
 * in the constructor, and most failures are collected as CodeErrors on the view instead of
 * aborting the parse.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.XmlSchemaParser;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlViewParser {
    private static final Logger log = Logger.get("XmlViewParser");

    private ParserPluginManager plugins;
    private Application application;
    /**
     * The view being built by the current loadView call; every load method passes it to the items
     * it creates, and constructBindableLabel and loadButton look variables and links up in it.
     * Each loadView call replaces it, so one parser instance builds one view at a time.
     */
    private View view;
    private XmlSchemaParser schemaParser;
    /**
     * v3 selects the version 3 tag names and item kinds; v3_1 separately enables bind-derived
     * labels and primary buttons, and stops buttons reading the link and oncomplete attributes.
     */
    private boolean v3;
    private boolean v3_1;

    // Tag names differ between v2 and v3; these hold the names for the application's version.
    private final String textInputTag;
    private final String dateInputTag;
    private final String datetimeInputTag;
    private final String checklistInputTag;
    private final String singleChoiceDropdownTag;
    private final String singleChoiceRadioTag;
    private final String infoTableTag;
    private final String scanBarcodeTag;
    private final String captureSignatureTag;
    private final String capturePhotoTag;
    private final String displayPhotoTag;
    private final String displaySignatureTag;
    private final String captureCoordinatesTag;
    private final String tableRowTag;
    private final String onChangeTag;
    private final String onPressTag;
    private final String onScanTag;
    private final String queryTag;

    /**
     * Maps a style attribute to a label-style code. A missing attribute looks up the null key,
     * which HashMap permits; getLabelStyle also turns any unlisted value into 0, so "labels_left"
     * gives 2 and "labels-left" gives 0.
     */
    private static final Map<String,Integer> STYLE_MAP = new HashMap<String,Integer>();

    static {
        STYLE_MAP.put(null,0);
        STYLE_MAP.put("labels_above",1);
        STYLE_MAP.put("labels_left",2);
    }

    public XmlViewParser(Application application) {
        this.application = application;
        // Reads var and param elements against the application's schema in loadView's first pass.
        this.schemaParser = new XmlSchemaParser(application, application.getSchema());
        this.v3 = application.isV3();
        this.v3_1 = application.isV3_1();
        if (v3) {
            textInputTag = "text-input";
            dateInputTag = "date-input";
            datetimeInputTag = "datetime-input";
            checklistInputTag = "multiple-choice-checklist";
            singleChoiceDropdownTag = "single-choice-dropdown";
            singleChoiceRadioTag = "single-choice-radio";
            infoTableTag = "info-table";
            scanBarcodeTag = "scan-barcode";
            captureSignatureTag = "capture-signature";
            capturePhotoTag = "capture-photo";
            displayPhotoTag = "display-photo";
            displaySignatureTag = "display-signature";
            captureCoordinatesTag = "capture-coordinates";
            tableRowTag = "row";
            onChangeTag = "on-change";
            onPressTag = "on-press";
            onScanTag = "on-scan";
            queryTag = "query";
        } else {
            textInputTag = "textinput";
            dateInputTag = "date";
            datetimeInputTag = "datetime";
            checklistInputTag = "checklist";
            singleChoiceDropdownTag = "selectbox";
            // In v2 both single-choice names are "selectbox", so loadSelectBoxItem tells radio
            // from dropdown by the type attribute.
            singleChoiceRadioTag = "selectbox";
            infoTableTag = "table";
            scanBarcodeTag = "barcode";
            captureSignatureTag = "signature";
            capturePhotoTag = "picture";
            displayPhotoTag = "viewpicture";
            displaySignatureTag = "display-signature";
            captureCoordinatesTag = "gps";
            // The v2 row name "info" equals the info item tag; it is only treated as a row inside
            // loadTable.
            tableRowTag = "info";
            onChangeTag = "on-change";
            // Use onpress in v2 for ButtonItems.
            onPressTag = "onpress";
            onScanTag = "on-scan";
            queryTag = "collection";
        }
    }

    /**
     * Set the plugin manager instance - this allows custom parsers to be inserted.
     */
    public void setPlugins(ParserPluginManager plugins) {
        // Without a plugin manager, loadItem returns null for unrecognised tags and the element
        // adds nothing to its parent.
        this.plugins = plugins;
    }

    public View loadView(String viewName, InputStream input) throws IOException {
        try {
            // The parser is given the view name with ".xml" appended, e.g. "home" becomes
            // "home.xml".
            Document doc = XmlHelper.parse(input, viewName+".xml");
            // Errors from the XML parse itself are read from the document before the view is
            // built.
            List<CodeError> errors = XmlHelper.getErrors(doc);
            View view = loadView(viewName, doc.getDocumentElement());
            // Inserting at index 0 puts parse errors ahead of any errors recorded while loading
            // the view, keeping them in the order they arose.
            view.getErrors().addAll(0, errors);
            return view;
        }
        finally {
            // ParseTracer's source position is set per element during loading; clearing it in
            // finally resets it even when parsing or loading throws.
            ParseTracer.clear();
        }
    }

    public View loadView(String viewName, Element root) throws IOException {
        String title = null;

        if (root != null) {
            title = attribute(root, "title");
        }
        // view is assigned before any parsing so the load methods and error() all refer to this
        // new View.
        view = new View(application, viewName, new FormatString(title));
        try {
            view.loadScript();
            view.setNativeImplementation(attribute(root, "native"));

            // The root's style sets the label style for the whole content; see STYLE_MAP for the
            // codes.
            view.getContent().setLabelStyle(getLabelStyle(root));

            // first pass for vars and params
            for (Element e: new ElementIterator(root)) {
                ParseTracer.setSourcePosition(e);
                // Each element has its own try, so one bad element is recorded and the rest of the
                // pass continues.
                try {
                    if (e.getTagName().equals("var")) {
                        Variable var = schemaParser.loadVariable(e);
                        view.addVariable(var);
                    }
                    else if (e.getTagName().equals("param")) {
                        Variable var = schemaParser.loadVariable(e);
                        view.addParameter(var);
                    }
                }
                catch (Exception ex) {
                    error(view, ex);
                }
            }

            // second pass for links
            for (Element e: new ElementIterator(root)) {
                ParseTracer.setSourcePosition(e);
                try {
                    if (e.getTagName().equals("link")) {
                        Link link = loadLink(e);
                        view.addLink(link);
                    }
                }
                catch (Exception ex) {
                    error(view, ex);
                }
            }

            // third pass for tree
            for (Element e: new ElementIterator(root)) {
                ParseTracer.setSourcePosition(e);
                try {
                    ViewItem item = loadItem(e);
                    if (item != null) {
                        view.addChild(item);
                    }
                }
                catch (Exception ex) {
                    error(view, ex);
                }
            }
        }
        catch (IOException ex) {
            // We're not supposed to trap these
            throw ex;
        }
        catch (Exception ex) {
            // Reached for exceptions outside the per-element tries, such as from loadScript or
            // setNativeImplementation; an IOException is rethrown by the catch above and reaches
            // the caller instead.
            error(view, ex);
        }

        return view;
    }

    /**
     * Unknown style values fall back to 0 as well as missing ones, e.g. style="compact" gives 0.
     */
    private static int getLabelStyle(Element element) {
        String styleString = attribute(element, "style");
        Integer style = STYLE_MAP.get(styleString);
        return style == null ? 0 : style;
    }

    /**
     * Splits on commas and parses each part as an Integer, boxed into Object[] for setOptions.
     * "1,2,3" gives [1, 2, 3]; "1, 2" fails on " 2" because Integer.valueOf does not trim, and the
     * NumberFormatException becomes a CodeError quoting the whole string. An empty string splits
     * to one empty part and fails the same way.
     */
    private static Object[] parseIntegerArray(String s) throws CodeError {
        try {
            String[] parts = s.split(",");
            Object[] values = new Object[parts.length];
            for (int i = 0 ; i < parts.length; i++) {
                values[i] = Integer.valueOf(parts[i]);
            }
            return values;
        }
        catch (NumberFormatException ex) {
            throw new CodeError("Cannot parse array '" + s + "'", ex);
        }
    }

    /**
     * Parts are kept verbatim, spaces included. String.split drops trailing empty parts, so "a,b,"
     * gives [a, b], while "" gives one empty string.
     */
    private static Object[] parseStringArray(String s) throws CodeError {
        String[] parts = s.split(",");
        Object[] values = new Object[parts.length];
        for (int i = 0 ; i < parts.length; i++) {
            values[i] = parts[i];
        }
        return values;
    }

    /**
     * CodeErrors are added as they are; any other exception is wrapped in a new CodeError so the
     * view's error list holds only CodeErrors.
     */
    private static void error(View view, Exception ex) {
        if (ex instanceof CodeError) {
            view.getErrors().add((CodeError)ex);
        }
        else {
            view.getErrors().add(new CodeError(ex));
        }
    }

    /**
     * Returns null for a tag that no branch or plugin handles; callers skip null items. Branches
     * are tried in order and the first match wins, so a name equal to two tag fields goes to the
     * earlier branch.
     */
    public ViewItem loadItem(Element element) throws CodeError {
        ViewItem item = null;
        // Set here as well as in loadView's loops because nested loaders such as loadColumns and
        // loadMenu call loadItem directly for child elements.
        ParseTracer.setSourcePosition(element);
        String name = element.getTagName();

        if (name.equals(textInputTag)) {
            item = loadTextInputItem(element);
        } else if (name.equals("info")) {
            // The literal "info" also equals v2's row tag; outside a table such an element becomes
            // a standalone info item.
            item = loadInfoItem(element);
        } else if (name.equals("heading")) {
            item = loadHeadingItem(element);

        } else if (name.equals("button")) {
            item = loadButton(element);

        } else if (!v3 && (name.equals("list") || name.equals("object-table"))) {
            // deprecated
            item = loadListV2(element);

        } else if (v3 && (name.equals("object-list") || name.equals("object-dropdown"))) {
            // New standard 3.0 tag that replaces "list"
            item = loadObjectList(element);

        } else if (v3 && name.equals("object-table")) {
            // New standard 3.0 tag that replaces "list"
            item = loadObjectTable(element);

        } else if (name.equals(dateInputTag)) {
            item = loadDateItem(element);

        } else if (name.equals(datetimeInputTag)) {
            item = loadDateTimeItem(element);

        } else if (name.equals(singleChoiceDropdownTag) || name.equals(singleChoiceRadioTag)) {
            // In v2 both fields are "selectbox", so this one test covers radio and dropdown and
            // loadSelectBoxItem chooses by the type attribute.
            item = loadSelectBoxItem(element);

        } else if (name.equals(checklistInputTag)) {
            item = loadChecklistItem(element);

        } else if (name.equals(scanBarcodeTag)) {
            item = loadBarcodeItem(element);

        } else if (name.equals(captureSignatureTag)) {
            item = loadSignatureItem(element);

        } else if (name.equals(capturePhotoTag)) {
            item = loadPictureItem(element);

        } else if (name.equals(displayPhotoTag)) {
            item = loadViewPictureItem(element);

        } else if (name.equals(displaySignatureTag)) {
            item = loadViewSignatureItem(element);

        } else if (name.equals("html")) {
            item = loadHtmlItem(element);

        } else if (name.equals(captureCoordinatesTag)) {
            item = loadGpsItem(element);

        } else if (name.equals("sidebar")) {
            item = loadSidebar(element);

        } else if (name.equals("columns")) {
            item = loadColumns(element);

        } else if (name.equals("menu")) {
            item = loadMenu(element);

        } else if (name.equals(infoTableTag)) {
            item = loadTable(element);

        } else if (name.equals("display-image")) {
            item = loadDisplayImageItem(element);
        }
         else if (plugins != null) {
         // Give our plugin parsers a go at trying to handle the tag
             item = plugins.loadItem(this, element);
         }

        // Shared attributes are applied after the plugin branch too, so plugin-built items also
        // get id, required, show-if and hide-if; a null item is left untouched.
        loadGenericAttributes(element, item);
        return item;
    }

    /**
     * Each attribute only changes the item when present. required is true only for the exact
     * string "true", so "True" or "yes" sets it false. show-if and hide-if are stored
     * independently, so one item may carry both.
     */
    private void loadGenericAttributes(Element element, ViewItem item) {
        if (item != null) {
            String id = attribute(element, "id");
            if (id != null) {
                // Runs after the specific loader, so an id attribute replaces any id the loader
                // set, such as "proceed" on a primary button.
                item.setId(id);
            }

            String required = attribute(element, "required");
            if (required != null) {
                item.setRequired(required.equals("true"));
            }

            String showIf = attribute(element, "show-if");
            String hideIf = attribute(element, "hide-if");
            if (showIf != null) {
                item.setShowIf(showIf);
            }
            if (hideIf != null) {
                item.setHideIf(hideIf);
            }
        }
    }

    public PictureItem loadPictureItem(Element element) throws CodeError {
        FormatString label = constructBindableLabel(element);
        String bindingExpression = attribute(element, "bind");
        // The source attribute is kept as the storage expression beside the bind expression;
        // on-capture is set even when null.
        String storageExpression = attribute(element, "source");
        String onCapture = attribute(element, "on-capture");
        PictureItem item = new PictureItem(view, label, bindingExpression, storageExpression);
        item.setOnCapture(onCapture);
        return item;
    }

    /**
     * Chooses the class from the actual tag rather than the version: v2 "selectbox" gives radio
     * only for type="radio" and a dropdown for a missing or any other type, while v3 tags map
     * directly. Any other tag, such as one a plugin routes here, throws CodeError.
     */
    public SingleChoiceItem loadSelectBoxItem(Element element) throws CodeError {
        String tag = element.getTagName();
        FormatString label = constructBindableLabel(element);
        String bindingExpression = attribute(element, "bind");

        SingleChoiceItem item = null;
        if (tag.equals("selectbox")) {
            // Deprecated
            String type = attribute(element, "type");
            if (type == null) {
                // defaults to "dropdown"
                item = new SingleChoiceDropdownItem(view, label, bindingExpression);
            }
            else if (type.equals("radio")) {
                item = new SingleChoiceRadioItem(view, label, bindingExpression);
            }
            else {
                item = new SingleChoiceDropdownItem(view, label, bindingExpression);
            }
        }
        else if (tag.equals("single-choice-radio")) {
            item = new SingleChoiceRadioItem(view, label, bindingExpression);
        }
        else if (tag.equals("single-choice-dropdown")) {
            item = new SingleChoiceDropdownItem(view, label, bindingExpression);
        } else {
            throw new CodeError("Invalid tag: " + tag);
        }

        String options = attribute(element, "options");
        if (options != null) {
            // Option values follow the binding's type: a SingleChoiceStringType binding keeps
            // strings, any other binding needs integers. For example options="1,2,3" gives Integer
            // values, and on a string binding gives "1", "2", "3".
            if (item.getBindingType() instanceof SingleChoiceStringType) {
                item.setOptions(parseStringArray(options));
            }
            else {
                item.setOptions(parseIntegerArray(options));
            }
        }

        return item;
    }

    public ChecklistItem loadChecklistItem(Element element) throws CodeError {
        // Checklist options are always parsed as integers, whatever the binding's type.
        ChecklistItem item = new ChecklistItem(view, constructBindableLabel(element), attribute(element, "bind"));
        String options = attribute(element, "options");
        if (options != null) {
            item.setOptions(parseIntegerArray(options));
        }
        return item;
    }

    public BarcodeItem loadBarcodeItem(Element element) throws CodeError {
        FormatString prompt = FormatString.construct(attribute(element, "prompt"));
        String codeTypes = attribute(element, "types");
        String binding = attribute(element, "bind");
        String extensions = attribute(element, "extensions");
        // onScanTag is "on-scan" in both versions, so the attribute name does not change between
        // them.
        String onScan = attribute(element, onScanTag);
        BarcodeItem item = new BarcodeItem(view, constructBindableLabel(element), binding, prompt, codeTypes, extensions);
        item.setOnScan(onScan);
        return item;
    }

    public ViewPictureItem loadViewPictureItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        return new ViewPictureItem(view, constructBindableLabel(element), binding);
    }

    public ViewSignatureItem loadViewSignatureItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        return new ViewSignatureItem(view, constructBindableLabel(element), binding);
    }

    public SignatureItem loadSignatureItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        String onCapture = attribute(element, "on-capture");
        SignatureItem item = new SignatureItem(view, constructBindableLabel(element), binding);
        item.setOnCapture(onCapture);
        return item;
    }

    public HtmlItem loadHtmlItem(Element element) throws CodeError {
        String src = attribute(element, "src");
        return new HtmlItem(view, FormatString.construct(src));
    }

    public DisplayImageItem loadDisplayImageItem(Element element) throws CodeError {
        String src = attribute(element, "src");
        return new DisplayImageItem(view, FormatString.construct(src));
    }

    public DateItem loadDateItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        return new DateItem(view, constructBindableLabel(element), binding);
    }

    public DateTimeItem loadDateTimeItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        return new DateTimeItem(view, constructBindableLabel(element), binding);
    }

    public GpsItem loadGpsItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        // onChangeTag is "on-change" in both versions.
        String onChange = attribute(element, onChangeTag);
        GpsItem item = new GpsItem(view, constructBindableLabel(element), binding);
        item.setOnChange(onChange);
        return item;
    }

    public TextInputItem loadTextInputItem(Element element) throws CodeError {
        String binding = attribute(element, "bind");
        String placeholderString = attribute(element, "placeholder");

        return new TextInputItem(view, constructBindableLabel(element), binding, FormatString.construct(placeholderString));
    }

    public HeadingItem loadHeadingItem(Element element) throws CodeError {
        HeadingItem item = new HeadingItem(view);
        FormatString value = FormatString.construct(attribute(element, "value"));
        // The value attribute wins over the element's text; the text is used only when construct
        // yields null for the attribute.
        if (value == null) {
            value = FormatString.construct(element.getTextContent());
        }
        item.setLabel(value);
        return item;
    }

    public InfoItem loadInfoItem(Element element) throws CodeError {
        InfoItem item = new InfoItem(view, constructBindableLabel(element));
        item.setBinding(attribute(element, "bind"));

        // Same fallback as headings: value attribute first, then the element's text. The bind
        // expression is stored separately, so an info item can carry both.
        FormatString displayValue = FormatString.construct(attribute(element, "value"));
        if (displayValue == null) {
            displayValue = FormatString.construct(element.getTextContent());
        }
        item.setValue(displayValue);
        return item;
    }

    /**
     * An empty label="" gives null, the same as no attribute at all.
     */
    public static FormatString constructLabel(Element element) {
        String labelString = attribute(element, "label");
        return labelString == null || labelString.length() == 0 ? null : FormatString.construct(labelString);
    }

    /**
     * A label attribute always wins, even when empty, so label="" yields null and suppresses the
     * fallback. Only in 3.1 files with no label attribute is the bind expression looked up with
     * Evaluator.getVariable against the view, whose variables are in place from loadView's first
     * pass; the found variable's label is used. If bind is absent or resolves to no variable, the
     * label stays null.
     */
    public FormatString constructBindableLabel(Element element) {
        FormatString label = null;
        if (element.hasAttribute("label")) {
            label = constructLabel(element);
        }
        else if (v3_1) {
            // In 3.1, you may omit the label attribute if the label is the same as the variable's label.
            String expr = attribute(element, "bind");
            if (expr != null) {
                Variable var = Evaluator.getVariable(view, expr);
                if (var != null) {
                    label = FormatString.construct(var.getLabel());
                }
            }
        }
        return label;
    }


    public ButtonItem loadButton(Element element) throws CodeError {
        // Unlike bindable items, the label goes straight to the FormatString constructor,
        // including a null when the attribute is missing.
        FormatString label = new FormatString(XmlViewParser.attribute(element, "label"));
        ButtonItem button = new ButtonItem(view, label);

        // Prefer onPress, but fall back to action if that is there.
        String onPress = attribute(element, onPressTag);
        if (onPress == null && !v3) {
            // in v2 this can be `action` or `onpress` (latter goes above)
            onPress = attribute(element, "action");
            if (onPress != null) {
                log.warn("'action' attribute on buttons is deprecated, use '" + onPressTag +"' instead.");
            }
        }
        button.setOnPress(onPress);

        // Link and oncomplete attributes are only read outside 3.1; a 3.1 button ignores them.
        if (!v3_1) {
            String linkName = XmlViewParser.attribute(element, "link");
            Link link = null;
            if (linkName != null) {
                // old style links start with a /, new links don't
                if (linkName.startsWith("/")) {
                    // deprecated style with a / as the name; just build a link inline
                    log.warn("Deprecated old link style used in " + view.getPath() + ": '" + linkName + "'");
                    link = new Link(view, "<internal>", linkName.substring(1));
                    button.setLink(link);
                }
                else {
                    // Named links come from loadView's second pass; a name with no matching link
                    // throws UndefinedError, which loadView records against this element.
                    link = view.getLink(linkName);
                    if (link == null) {
                        throw new UndefinedError(linkName);
                    }
                    button.setLink(link);
                }
            }

            if (!v3) {
                // oncomplete binds to the link in v2
                String oncomplete = XmlViewParser.attribute(element, "oncomplete");
                if (oncomplete != null) {
                    if (link != null) {
                        // A v2 oncomplete only fills in the link's onDismiss when it has none, so
                        // an ondismiss on the link element takes precedence; without a link the
                        // attribute has no effect.
                        if (link.getOnDismiss() == null) {
                            link.setOnDismiss(oncomplete);
                        }
                    }
                }
            }
        }
        
        // Validation stays on unless validate is exactly "false"; a missing or any other value
        // keeps it on.
        button.setValidating(!"false".equals(XmlViewParser.attribute(element, "validate")));

        button.setIconRef(FormatString.construct(attribute(element, "icon")));
        button.setSubtext(FormatString.construct(attribute(element, "subtext")));
        
        // Convert type=primary to id=proceed
        String type = attribute(element, "type");
        // In 3.1 type="primary" sets the id to "proceed"; loadItem applies loadGenericAttributes
        // afterwards, so an explicit id attribute replaces it.
        if (v3_1 && "primary".equals(type)) {
        	button.setId("proceed");
        }
        
        return button;
    }

    public Sidebar loadSidebar(Element element) throws CodeError {
        Sidebar sidebar = new Sidebar(view);
        // Each item child becomes a sidebar entry whose label is the child's text content.
        for (Element child: new ElementIterator(element, "item")) {
            FormatString label = new FormatString(child.getTextContent());
            String state = attribute(child, "state");
            // 0 = normal, 1 = active, 2 = disabled
            int stateInt;
            // A missing or unrecognised state maps to 0, e.g. state="hidden" gives normal.
            if (state == null) {
                stateInt = 0;
            }
            else if (state.equals("active")) {
                stateInt = 1;
            }
            else if (state.equals("disabled")) {
                stateInt = 2;
            }
            else {
                stateInt = 0;
            }
            Sidebar.Item item = sidebar.addItem(label, stateInt);
            item.setIconRef(FormatString.construct(attribute(child, "icon")));
            // Sidebar entries are not built by loadItem, so the shared attributes are applied
            // here.
            loadGenericAttributes(child, item);
        }
        return sidebar;
    }

    /**
     * Each column child becomes a Column whose children are loaded recursively through loadItem;
     * children that load as null are skipped.
     */
    public ColumnGroup loadColumns(Element element) throws CodeError {
        ColumnGroup cg = new ColumnGroup(view);
        for (Element colElement: new ElementIterator(element, "column")) {
            FormatString label = FormatString.construct(attribute(colElement, "label"));
            Column column = new Column(view, label);
            // The style is read from the enclosing columns element, so every column in the group
            // gets the same label style.
            column.setLabelStyle(getLabelStyle(element));
            for (Element childElement: new ElementIterator(colElement)) {
                ViewItem child = loadItem(childElement);
                if (child != null) {
                    column.add(child);
                }
            }
            cg.add(column);
        }
        return cg;
    }

    public MenuItem loadMenu(Element element) throws CodeError {
        FormatString label = FormatString.construct(attribute(element, "label"));
        MenuItem menu = new MenuItem(view, label);
        for (Element childElement: new ElementIterator(element)) {
            ViewItem child = loadItem(childElement);
            // Every child must load as a ButtonItem; a null from an unknown tag also fails this
            // test, and the first offender aborts the whole menu with a CodeError.
            if (!(child instanceof ButtonItem)) {
                throw new CodeError("Only <button> may be added to a <menu>");
            }
            menu.add((ButtonItem)child);
        }
        return menu;
    }

    public TableItem loadTable(Element element) throws CodeError {
        TableItem table = new TableItem(view);
        FormatString labelHeading = FormatString.construct(attribute(element, "headingLabel"));
        FormatString valueHeading = FormatString.construct(attribute(element,  "headingValue"));
        table.setLabelHeading(labelHeading);
        table.setValueHeading(valueHeading);

        // Rows are matched by tableRowTag, "row" in v3 and "info" in v2, and each is read as an
        // info item.
        for (Element child: new ElementIterator(element, tableRowTag)) {
            InfoItem item = loadInfoItem(child);
            // Rows bypass loadItem, so the shared attributes are applied here.
            loadGenericAttributes(child, item);
            table.add(item);
        }
        return table;
    }


    /**
     * Only reached in v2, so the collection comes from the "collection" attribute; the base type
     * comes from ListItem.getListType for the type attribute, and the empty message uses the
     * camel-case "emptyMessage" rather than v3's "empty-message".
     */
    public ListItem loadListV2(Element element) throws CodeError {
        FormatString label = constructBindableLabel(element);
        String collection = attribute(element, queryTag);
        String variableName = attribute(element, "bind");
        FormatString emptyMessage = FormatString.construct(attribute(element, "emptyMessage"));
        ListItem list;

        String type = attribute(element, "type");
        list = new ListItem(view, label, collection, variableName, ListItem.getListType(type), emptyMessage);

        for (Element child: new ElementIterator(element, "action")) {
            list.addAction(loadListAction(child));
        }

        // any column turns the list into a table (type 3)
        for (Element child: new ElementIterator(element, "column")) {
            // Any column child switches the list to type 3, the type loadObjectTable uses,
            // whatever the type attribute said.
            list.setListType(3);
            FormatString heading = FormatString.construct(attribute(child, "heading"));
            InfoItem ci = new InfoItem(view, heading);
            ci.setValue(new FormatString(child.getTextContent()));
            list.getColumns().add(ci);
        }

        return list;
    }

    public ListItem loadObjectTable(Element element) throws CodeError {
        FormatString label = constructBindableLabel(element);
        String collection = attribute(element, queryTag);
        String variableName = attribute(element, "bind");
        FormatString emptyMessage = FormatString.construct(attribute(element, "empty-message"));
        // The v3 table always uses type 3; each column child becomes an info item whose heading is
        // the label and whose text is the value.
        ListItem list = new ListItem(view, label, collection, variableName, 3, emptyMessage);
        for (Element child: new ElementIterator(element, "action")) {
            list.addAction(loadListAction(child));
        }
        for (Element child: new ElementIterator(element, "column")) {
            FormatString heading = FormatString.construct(attribute(child, "heading"));
            InfoItem ci = new InfoItem(view, heading);
            ci.setValue(new FormatString(child.getTextContent()));
            list.getColumns().add(ci);
        }
        return list;
    }

    public ListItem loadObjectList(Element element) throws CodeError {
        String tag = element.getTagName();
        int type;
        // object-list maps to type 2 and object-dropdown to type 1; unlike the table loaders,
        // column children are not read.
        if (tag.equals("object-list")) {
            type = 2;
        }
        else if (tag.equals("object-dropdown")) {
            type = 1;
        }
        else {
            throw new CodeError("Invalid tag: " + tag);
        }

        FormatString label = constructBindableLabel(element);
        String collection = attribute(element, queryTag);
        String variableName = attribute(element, "bind");
        FormatString emptyMessage = FormatString.construct(attribute(element, "empty-message"));
        ListItem list = new ListItem(view, label, collection, variableName, type, emptyMessage);
        for (Element child: new ElementIterator(element, "action")) {
            list.addAction(loadListAction(child));
        }
        return list;
    }

    public ListItem.Action loadListAction(Element element) throws CodeError {
        FormatString label = new FormatString(XmlViewParser.attribute(element, "label"));
        // The press attribute name follows the version, as for buttons; a missing one leaves
        // onPress null.
        String onPress = attribute(element, onPressTag);
        return new ListItem.Action(label, onPress);
    }

    /**
     * Requires name and path; a missing or "normal" type gives 0, "dismiss" gives 1, and anything
     * else is a CodeError. A dismiss link may have neither ondismiss nor arg children.
     */
    public Link loadLink(Element element) throws CodeError {
        String name = XmlViewParser.attribute(element, "name");
        String path = XmlViewParser.attribute(element, "path");
        if (name == null) {
            throw new CodeError("Link must have a name");
        }
        if (path == null) {
            throw new CodeError("Link must have a path");
        }

        String onDismiss = XmlViewParser.attribute(element, "ondismiss");
        // 0 = normal, 1 = dismiss
        int type;
        String typeString = XmlViewParser.attribute(element, "type");
        if (typeString == null || typeString.equals("normal")) {
            type = 0;
        }
        else if (typeString.equals("dismiss")) {
            type = 1;
            if (onDismiss != null) {
                throw new CodeError("dismiss links may not have an ondismiss function");
            }
        }
        else {
            throw new CodeError("Link type must be `normal` or `dismiss`");
        }

        Link link = new Link(view, name, path);
        link.setOnDismiss(onDismiss);
        link.setType(type);

        // Each arg child adds its bind expression in document order; an arg without bind adds
        // null.
        for (Element argumentElement : new ElementIterator(element, "arg")) {
            String binding = attribute(argumentElement, "bind");
            link.addArgumentBinding(binding);
        }

        // Checked after collecting args, so a dismiss link with any arg child, even one without
        // bind, is rejected.
        if (link.getType() == 1 && link.getArgumentBindings().size() > 0) {
            throw new CodeError("dismiss links may not have arguments");
        }
        return link;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute; checking hasAttribute
     * first lets callers tell missing (null) from present but empty ("").
     */
    public static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
