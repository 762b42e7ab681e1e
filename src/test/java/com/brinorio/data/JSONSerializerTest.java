/*
 * Checks that JSONSerializer turns view-state values and stored items into JSON and reads them
 * back unchanged. A memory store built from the fieldwork schema is registered as the local store
 * of an ObjectStoreSet, and that set is passed to fromJSON and objectFromJSON so they can resolve
 * item references and queries. Each value is written out as text and parsed again before it is
 * read, so the test covers what survives a full trip through a string, not just through the
 * in-memory JSON tree.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinorio.Apps;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONSerializerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void viewStateRoundTripsThroughJson() throws Exception {
        MemoryObjectStore store = new MemoryObjectStore(Apps.fieldwork(folder.getRoot()).getSchema());
        ObjectStoreSet stores = new ObjectStoreSet();
        stores.putLocal(store);
        JSONSerializer json = new JSONSerializer();

        // The customer is saved twice, first with a name and then with an age, so the query and
        // the reference below find it with both attributes stored.
        Item customer = store.create("customer", null);
        customer.set("name", "Ann");
        customer.save();
        customer.set("age", 4);
        customer.save();
        // For the query to compare equal after the round trip, its filter expression, its bound
        // arguments "Ann" and 3, its descending age sort and its limit of 5 must all be carried
        // through JSON.
        Query query = store.getAll("customer").filter(
                new BoundExpression(Parser.parse(store.getObjectType("customer"), "name = ? and age > ?"), "Ann", 3))
                .sort("-age").limit(5);
        // The list holds one value of each kind a view variable can take, ending with null. The
        // Location has NaN in three of its fields, and the assertion still requires the value read
        // back to equal it.
        List<Object> values = Arrays.<Object>asList("text", 4, true, new Day(2024, 1, 29), new Date(1700000000123L),
                new LinkedHashSet<Object>(Arrays.asList("a", "b")), new Location(1.5, 2.5, Float.NaN, 4f, Float.NaN,
                        1700000000000L), UUID.create(), new ObjectReference(customer), query, null);
        // View state holds one value per variable, each written and read on its own.
        for (Object value : values) {
            // Putting the value in a holder object lets scalar and null values sit inside a JSON
            // document, which can then go through toString and be parsed again.
            JSONObject holder = new JSONObject().put("v", json.asJSON(value));
            Object back = json.fromJSON(new JSONObject(holder.toString()).get("v"), stores);
            assertEquals(value, back);
        }
        // Running the restored query proves it is bound to the stores again, not merely equal to
        // the original.
        Query back = (Query) json.fromJSON(json.asJSON(query), stores);
        assertEquals("Ann", back.execute().get(0).get("name"));

        Item job = store.create("job", null);
        job.set("description", "Fence");
        job.set("due", new Day(2024, 5, 1));
        job.setLeft("customer", customer);
        // The job is serialised without being saved, so its id and attributes must come from the
        // item itself.
        JSONObject state = json.objectAsJSON(job);
        Item restored = json.objectFromJSON(new JSONObject(state.toString()), stores);
        assertEquals(job.getId(), restored.getId());
        assertEquals("Fence", restored.get("description"));
        assertEquals(new Day(2024, 5, 1), restored.get("due"));
        // The relationship is written into the "data" object as its foreign-key attribute,
        // customer_id.
        assertTrue(state.getJSONObject("data").has("customer_id"));
    }
}
