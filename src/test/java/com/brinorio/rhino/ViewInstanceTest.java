/*
 * Runs views of the fieldwork application together with their Rhino scripts, plus an extra view
 * and script added to the zip before each test. Every test gets a new ApplicationInstance over an
 * ObjectStoreSet with a SQLite main store and a memory local store. A view is made ready in a
 * fixed order: parameters are set, then the base scope and the view scope are set up, then init
 * runs. Actions run as FunctionCall objects, and their results are checked as flows such as
 * LinkFlow or HttpCall, or as null.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.Apps;
import com.brinorio.data.Day;
import com.brinorio.data.Item;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.LogWriter;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewInstanceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ZipApplication app;
    private ApplicationInstance instance;

    /**
     * The title formats hours to one decimal. The two headings are shown or hidden by the note
     * variable and by the job's paid flag.
     */
    static final String EXTRA_VIEW = "<view title='Job {job.description} ({hours:.1f}h)'>\n"
            + "<param name='job' type='job'/>\n"
            + "<var name='hours' type='number'/>\n"
            + "<var name='due' type='date'/>\n"
            + "<var name='note' type='text'/>\n"
            + "<link name='back' path='dismiss'/>\n"
            + "<heading show-if='note'>Has note</heading>\n"
            + "<heading hide-if='job.paid'>Unpaid</heading>\n"
            + "</view>";
    /**
     * In describe, only the job "Roof", with 3.0 hours, passes "hours > 1", so the count is 1 and
     * the customer is Bea. In arrays, Bea is at index 0, "job" is among DB.types, tag "b" is at
     * index 0, limit() and skip() with no argument both leave the single customer, and forEach
     * visits Bea.
     */
    static final String EXTRA_JS = "var log = [];\n"
            + "function init() { view.hours = 1.25; view.due = new Day(2024, 0, 31); print('init', view.due); }\n"
            + "function describe() {\n"
            + "  var jobs = DB.job.where('hours > ?', 1).orderBy('-hours');\n"
            + "  console.log('jobs', jobs.length);\n"
            + "  return [jobs.length, jobs[0].description, TempDB.job.all().count(), view.due.toString(),\n"
            + "    view.job.customer().name].join('|');\n"
            + "}\n"
            + "function openMain() { return 'main'; }\n"
            + "function close() { dismiss(); }\n"
            + "function call() { return http.post('/jobs', {id: view.job.id}); }\n"
            + "function back() { return link.back(); }\n"
            + "function arrays() { var names = DB.customer.all().orderBy('name').toArray().map(function (c) {\n"
            + "  return c.name; });\n"
            + "  var each = []; DB.customer.all().forEach(function (c) { each.push(c.name); });\n"
            + "  return [names.indexOf('Bea'), DB.types.indexOf('job') >= 0, view.job.tags.indexOf('b'),\n"
            + "    DB.customer.all().limit().count(), DB.customer.all().skip().count(), each.join()]; }\n"
            + "function describeArgs(due, customers) { return typeof due + ' ' + due.toString() + ' ' + customers.count(); }\n";

    @Before
    public void start() throws Exception {
        // Extra files are given as name and content pairs and are added to the fieldwork
        // application.
        app = Apps.fieldwork(folder.getRoot(), "extra.view.xml", EXTRA_VIEW, "extra.js", EXTRA_JS);
        ObjectStoreSet stores = new ObjectStoreSet();
        stores.putMain(new SQLiteStore(app.getSchema(), RuntimeEnvironment.getApplication()));
        stores.putLocal(new MemoryObjectStore(app.getSchema()));
        instance = new ApplicationInstance(app, stores);
    }

    /**
     * The order matters: the scopes must exist before init runs the view's script.
     */
    private ViewInstance open(String path) throws Exception {
        ViewInstance view = new ViewInstance(instance, app.getView(path));
        view.initializeBaseScope();
        view.initializeViewScope();
        view.init();
        return view;
    }

    @Test
    public void mainViewScriptAddsObjectsAndOpensAnother() throws Exception {
        ViewInstance main = open("main");
        // The main view's count variable starts at 0. addCustomer returns null, stores a customer
        // in the main store and clears new_name.
        assertEquals(0, main.get("count"));
        main.evaluate("new_name", "Ann");
        assertNull(main.runAction(new FunctionCall("addCustomer")));
        assertEquals(1, main.get("count"));
        assertNull(main.get("new_name"));
        Item ann = instance.getStores().getMain().getAll("customer").execute().get(0);
        assertEquals("Ann", ann.get("name"));

        // openCustomer yields a LinkFlow that carries the target view path and its arguments.
        LinkFlow flow = (LinkFlow) main.runAction(new FunctionCall("openCustomer", ann));
        assertEquals("customer", flow.getViewPath());
        assertEquals(ann, flow.getArguments().get(0));
        // The title is read after only the parameter has been set, with no scopes built and no
        // init run.
        ViewInstance customer = new ViewInstance(instance, app.getView("customer"));
        customer.set("customer", ann);
        assertEquals("Ann", customer.getTitle());
    }

    @Test
    public void scriptsUseStoresVariablesDaysAndReturnFlows() throws Exception {
        List<String> logged = new ArrayList<String>();
        // The writer records each log line as "name: message", so the script's print output can be
        // matched under the "js" name.
        Logger.addWriter(new LogWriter() {
            public void log(String name, int level, String message, Throwable t) {
                logged.add(name + ": " + message);
            }
        });
        ViewInstance extra = extraView();
        // init passes month 0 to Day and the log shows 2024-01-31, so months given to Day are
        // zero-based.
        assertTrue(logged.toString(), logged.contains("js: init 2024-01-31"));
        assertEquals(new Day(2024, 0, 31), extra.get("due"));
        // The 1.25 hours set by init is formatted with ".1f" and shows as 1.3.
        assertEquals("Job Roof (1.3h)", extra.getTitle());

        assertEquals("1|Roof|0|2024-01-31|Bea", call(extra, "describe"));

        assertEquals("main", ((LinkFlow) extra.runAction(new FunctionCall("openMain"))).getViewPath());
        assertTrue(((LinkFlow) extra.runAction(new FunctionCall("close"))).isDismissLink());
        HttpCall call = (HttpCall) extra.runAction(new FunctionCall("call"));
        assertEquals("post", call.getMethod());

        // The test takes index 0 as the note heading and index 1 as the paid heading.
        List<ViewItem> items = app.getView("extra").getContent().getChildren();
        // While note is unset its heading is hidden. Setting note shows it, and setting paid on
        // the job hides the second heading, so isHidden reads the current state each time.
        assertTrue(items.get(0).isHidden(extra));
        extra.set("note", "x");
        assertFalse(items.get(0).isHidden(extra));
        assertFalse(items.get(1).isHidden(extra));
        ((Item) extra.get("job")).set("paid", true);
        assertTrue(items.get(1).isHidden(extra));
    }

    private Object call(ViewInstance view, String function) {
        // Calls a script function directly with no arguments. A returned NativeArray is turned
        // into a Java array string so it can be compared as text.
        Object result = org.mozilla.javascript.Context.call(null, new FunctionCall(function).getFunction(view.getScope()),
                view.getScope(), view.getScope(), new Object[0]);
        return result instanceof org.mozilla.javascript.NativeArray
                ? java.util.Arrays.toString(((org.mozilla.javascript.NativeArray) result).toArray()) : result;
    }

    /**
     * The extra view for a job "Roof" of customer "Bea".
     */
    private ViewInstance extraView() throws Exception {
        // The customer and job are saved in the main store, and the job is set before the scopes
        // are built, so init, the title and the scripts can see it.
        Item customer = instance.getStores().getMain().create("customer", null);
        customer.set("name", "Bea");
        customer.save();
        Item job = instance.getStores().getMain().create("job", null);
        job.set("description", "Roof");
        job.set("hours", 3.0);
        job.set("tags", new java.util.HashSet<String>(java.util.Arrays.asList("b")));
        job.setLeft("customer", customer);
        job.save();
        ViewInstance extra = new ViewInstance(instance, app.getView("extra"));
        extra.set("job", job);
        extra.initializeBaseScope();
        extra.initializeViewScope();
        extra.init();
        return extra;
    }

    @Test
    public void aDeclaredDismissLinkDismisses() throws Exception {
        // A link declared with path "dismiss" gives a dismiss flow with no view path.
        LinkFlow flow = (LinkFlow) extraView().runAction(new FunctionCall("back"));
        assertTrue(flow.isDismissLink());
        assertNull(flow.getViewPath());
    }

    @Test
    public void arraysAndQueriesGivenToScriptsBehaveAsArraysAndQueries() throws Exception {
        assertEquals("[0, true, 0, 1, 1, Bea]", call(extraView(), "arrays"));
    }

    @Test
    public void bindingArgumentsReachScriptsAsScriptValues() throws Exception {
        ViewInstance extra = extraView();
        // The binding arguments are evaluated in the view. due arrives as a Day object whose text
        // is 2024-01-31, and job.customer.jobs arrives as a query with one job.
        FunctionCall call = new FunctionExpression("describeArgs(due, job.customer.jobs)").getFunctionCall(extra, null, null);
        Object result = org.mozilla.javascript.Context.call(null, call.getFunction(extra.getScope()), extra.getScope(),
                extra.getScope(), call.getArgs(extra.getScope()));
        assertEquals("object 2024-01-31 1", result);
    }
}
