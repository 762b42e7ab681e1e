/*
 * Loads application zips that Apps writes into a temporary folder and checks how application.xml,
 * the schema and the views are parsed under API 3.1, API 3.0 and the version-2 tag set. Further
 * tests cover the error list gathered while loading, API and launcher version checks, UUID
 * conversion, and the child ids given to view items. These tests run on plain JUnit without
 * Robolectric.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.Apps;
import com.brinorio.CodeError;
import com.brinorio.UUID;
import com.brinorio.Version;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.StringType;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipApplicationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsApplicationSchemaAndViewsOfApi31() throws Exception {
        ZipApplication app = Apps.fieldwork(folder.getRoot());
        assertEquals("fieldwork", app.getName());
        assertTrue(app.isV3_1());
        // An empty error list prints as "[]".
        assertEquals("[]", app.getAllErrors().toString());
        ObjectType job = app.getSchema().getObjectType("job");
        assertEquals("customer", job.getRelationship("customer").getForeignType().getName());
        // The customer's "jobs" attribute has a query type, the reverse side of the job's customer
        // relationship.
        assertTrue(app.getSchema().getObjectType("customer").getAttribute("jobs").getType() instanceof QueryType);
        View customer = app.getView("customer");
        assertEquals("[customer]", customer.getParameters().toString());
        // 3.1 takes the label of a text input from its bound field.
        assertEquals("Name", customer.getContent().getChildren().get(0).getLabel().toString());
        assertNotNull(app.getView("main").getScripts().get("main.js"));
    }

    @Test
    public void loadsTheTagSetsOfApi30AndVersion2() throws Exception {
        // The 3.0 tags are used here: field types such as "text:number", and belongs-to, which
        // yields a relationship named after the target type.
        ZipApplication v30 = Apps.of(folder.getRoot(),
                "application.xml", "<application><name>a</name><api>3.0</api></application>",
                "schema.xml", "<data-model><object name='site'><field name='code' type='text:number'/></object>"
                        + "<object name='visit'><field name='note' type='text'/><belongs-to type='site'/></object>"
                        + "</data-model>",
                "main.view.xml", "<view><var name='s' type='site'/><text-input label='Code' bind='s.code'/></view>");
        assertEquals("[]", v30.getAllErrors().toString());
        assertEquals(StringType.Format.UNSIGNED_NUMBER,
                ((StringType) v30.getSchema().getObjectType("site").getAttributeType("code")).getFormat());
        assertNotNull(v30.getSchema().getObjectType("visit").getRelationship("site"));

        // With no api element the application is not treated as v3. It uses the older schema,
        // attribute, belongs_to and textinput tags, with spec='phone' selecting the phone format.
        ZipApplication v2 = Apps.of(folder.getRoot(),
                "application.xml", "<application><name>old</name></application>",
                "schema.xml", "<schema><object name='site'><attribute name='phone' type='string' spec='phone'/>"
                        + "<attribute name='kind' type='enum'><option>A</option><option>B</option></attribute>"
                        + "</object><object name='visit'><belongs_to type='site'/></object></schema>",
                "main.view.xml", "<view><var name='s' type='site'/><textinput label='Phone' bind='s.phone'/></view>");
        assertFalse(v2.isV3());
        assertEquals("[]", v2.getAllErrors().toString());
        assertEquals(StringType.Format.PHONE_NUMBER,
                ((StringType) v2.getSchema().getObjectType("site").getAttributeType("phone")).getFormat());
        // toString(1, null) gives "B", the second option, so enum values index the options from 0.
        assertEquals("B", v2.getSchema().getObjectType("site").getAttributeType("kind").toString(1, null));
    }

    @Test
    public void listsSchemaAndViewErrorsWithFileAndLineInsteadOfThrowing() throws Exception {
        // Both the schema and the main view have faults, and one view is malformed XML, yet
        // loading still finishes and reports them all.
        ZipApplication app = Apps.fieldwork(folder.getRoot(),
                "schema.xml", "<data-model>\n<model name='a'>\n<field name='x' type='nothing'/>\n</model>\n"
                        + "<model name='b'>\n<field name='y' type='text'/>\n</model>\n</data-model>",
                "main.view.xml", "<view>\n<text-input bind='missing'/>\n<heading>Still here</heading>\n</view>",
                "broken.view.xml", "<view>\n<heading>\n</view>");
        List<CodeError> errors = app.getAllErrors();
        // The bad field drops its model, the rest still loads.
        assertNull(app.getSchema().getObjectType("a"));
        assertNotNull(app.getSchema().getObjectType("b"));
        // The text input bound to a missing field is dropped, leaving only the heading.
        assertEquals(1, app.getView("main").getContent().getChildren().size());
        String all = errors.toString();
        assertTrue(all, all.contains("schema.xml:2: 'nothing' is undefined"));
        // View errors name the file without ".view", as main.xml and broken.xml.
        assertTrue(all, all.contains("main.xml:2: "));
        assertTrue(all, all.contains("broken.xml:3: "));
    }

    @Test
    public void acceptsApiVersionsUpTo31AndLaunchersFromTheMinimumVersion() throws Exception {
        String view = "<view/>";
        ZipApplication newer = Apps.of(folder.getRoot(), "application.xml",
                "<application><api>3.2</api><minimum-version-android>1.10</minimum-version-android></application>",
                "schema.xml", "<data-model/>", "main.view.xml", view);
        // API 3.2 is above the highest accepted version, 3.1.
        assertFalse(newer.isSupportedApiVersion());
        ZipApplication current = Apps.of(folder.getRoot(), "application.xml",
                "<application><api>3.1</api><minimum-version-android>1.10</minimum-version-android></application>",
                "schema.xml", "<data-model/>", "main.view.xml", view);
        assertTrue(current.isSupportedApiVersion());
        // Versions compare part by part, so 1.10 is above 1.9.
        assertFalse(current.isSupportedLauncherVersion(new Version("1.9")));
        assertTrue(current.isSupportedLauncherVersion(new Version("1.10.0")));
    }

    @Test
    public void uuidsRoundTripThroughBytesAndText() {
        // A UUID is 16 bytes and converts to bytes and to text and back again. A null string gives
        // null.
        UUID id = UUID.create();
        assertEquals(16, id.getBytes().length);
        assertEquals(id, UUID.from(id.getBytes()));
        assertEquals(id, UUID.from(id.toString()));
        assertNull(UUID.from((String) null));
    }

    @Test
    public void everyKindOfItemGetsItsOwnChildId() throws Exception {
        // The two scan-barcode items have the same label, so their ids must be distinct on some
        // basis other than content. HashSet.add returns false when an id has already been used.
        ZipApplication app = Apps.fieldwork(folder.getRoot(), "main.view.xml", "<view>"
                + "<var name='job' type='job'/>"
                + "<display-image src='a.png'/><scan-barcode label='Code'/>"
                + "<display-signature bind='job.signature'/><scan-barcode label='Code'/>"
                + "</view>");
        java.util.Set<Integer> cids = new java.util.HashSet<Integer>();
        for (com.brinorio.rhino.ui.ViewItem item : app.getView("main").getContent().getChildren()) {
            assertTrue(item + " shares its id", cids.add(item.getCid()));
        }
    }
}
