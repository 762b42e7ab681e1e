/*
 * Runs the same object-store scenarios against SQLiteStore, on Robolectric's application context,
 * and against MemoryObjectStore, so the two stores must agree on saving, reloading, deleting and
 * querying. A fresh fieldwork schema is loaded before each test from its own temporary folder.
 * Further tests cover only the SQLite store: the change log it hands to a recording SyncInterface
 * through storeAndForward, and clearing a range of update ids. A last test checks the type errors
 * Item.set raises.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.brinorio.Apps;
import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;
import com.brinorio.remote.SyncInterface;
import com.brinorio.schema.Schema;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Schema schema;

    /**
     * Keeps what storeAndForward hands on.
     */
    static class Outbox implements SyncInterface {
        /**
         * Messages are kept in the order enqueue receives them.
         */
        final List<Message.CRUD> sent = new ArrayList<Message.CRUD>();

        public void incrementalSync() {
        }

        public void fullSync() {
        }

        public void uploadData() {
        }

        /**
         * Each message is cast to a CRUD message and the flag is ignored. The return value is the
         * new list size, so the first message gets 1.
         */
        public long enqueue(Message.StfMessage.Type type, MessageLite msg, boolean perform) {
            sent.add((Message.CRUD) msg);
            return sent.size();
        }
    }

    @Before
    public void loadSchema() throws Exception {
        schema = Apps.fieldwork(folder.getRoot()).getSchema();
    }

    /**
     * Each call builds a new SQLiteStore on the schema loaded for the current test.
     */
    private ObjectStore sqlite() {
        return new SQLiteStore(schema, RuntimeEnvironment.getApplication());
    }

    /**
     * Covers text, number, integer, boolean, both set types, day, date, location, UUID and a
     * relationship in one job, then reads it back through a second Item, edits it, reloads and
     * deletes it.
     */
    private void savesReloadsAndDeletesEveryAttributeType(ObjectStore store) throws Exception {
        Item customer = store.create("customer", null);
        customer.set("name", "Ann");
        customer.save();
        Item job = store.create("job", null);
        Day due = new Day(2024, 2, 15);
        Date started = new Date(1700000000000L);
        Location position = new Location(-33.9, 18.4, 12f, 5f, 3f, 1700000000000L);
        UUID photo = UUID.create();
        job.set("description", "Fence");
        job.set("hours", 2.5);
        job.set("priority", 2);
        job.set("paid", true);
        job.set("tags", new HashSet<String>(Arrays.asList("a", "b")));
        job.set("checks", new HashSet<Integer>(Arrays.asList(1)));
        job.set("due", due);
        job.set("started", started);
        job.set("position", position);
        job.set("photo", photo);
        job.setLeft("customer", customer);
        job.save();
        // The test requires a locally saved item to carry a negative update id.
        assertTrue(job.getUpdateId() < 0);

        Item loaded = store.get("job", job.getId());
        assertEquals("Fence", loaded.get("description"));
        assertEquals(2.5, loaded.get("hours"));
        assertEquals(2, loaded.get("priority"));
        assertEquals(true, loaded.get("paid"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), loaded.get("tags"));
        assertEquals(new HashSet<Integer>(Arrays.asList(1)), loaded.get("checks"));
        assertEquals(due, loaded.get("due"));
        assertEquals(started, loaded.get("started"));
        assertEquals(position, loaded.get("position"));
        // A HashSet lookup uses hashCode, so this checks that a loaded Location hashes the same as
        // the equal original.
        assertTrue(new HashSet<Object>(Arrays.asList(position)).contains(loaded.get("position")));
        assertEquals(photo, loaded.get("photo"));
        // The relationship reads back both as the customer Item and as customer_id, the customer's
        // UUID in text form.
        assertEquals(customer, loaded.get("customer"));
        assertEquals(customer.getId().toString(), loaded.get("customer_id"));
        // The display string combines the job description and the linked customer's name.
        assertEquals("Fence for Ann", loaded.getDisplay());
        // The customer's "jobs" attribute is a Query over the jobs that point at it, found here
        // from a freshly fetched customer.
        assertEquals(Arrays.asList(job), toList((Query) store.get("customer", customer.getId()).get("jobs")));

        // The edit goes through the loaded copy, so job.reload must read the stored row for the
        // checks below to pass. Passing null to setLeft clears the relationship.
        loaded.set("description", "Gate");
        loaded.setLeft("customer", null);
        loaded.save();
        job.reload();
        assertEquals("Gate", job.get("description"));
        assertNull(job.get("customer"));

        job.delete();
        assertNull(store.get("job", job.getId()));
        assertTrue(job.isDeleted());
    }

    /**
     * Collects a query's items in iteration order so they can be compared as a list.
     */
    private static List<Item> toList(Query query) {
        List<Item> items = new ArrayList<Item>();
        for (Item item : query) {
            items.add(item);
        }
        return items;
    }

    @Test
    public void sqliteStoreSavesReloadsAndDeletesObjects() throws Exception {
        savesReloadsAndDeletesEveryAttributeType(sqlite());
    }

    @Test
    public void memoryStoreSavesReloadsAndDeletesObjects() throws Exception {
        savesReloadsAndDeletesEveryAttributeType(new MemoryObjectStore(schema));
    }

    /**
     * Mixes creates, an attribute update, a relationship and a delete, all before anything is
     * forwarded.
     */
    @Test
    public void changesOfSavesAndDeletesGoOutInOneCrudMessage() throws Exception {
        ObjectStore store = sqlite();
        Item customer = store.create("customer", null);
        customer.set("name", "Ann");
        customer.save();
        Item job = store.create("job", null);
        job.set("description", "Fence");
        job.setLeft("customer", customer);
        job.save();
        customer.set("age", 40);
        customer.save();
        job.delete();
        // Saving without a change records nothing and keeps the update id.
        long updateId = customer.getUpdateId();
        customer.save();
        assertEquals(updateId, customer.getUpdateId());
        Outbox outbox = new Outbox();
        // The second call must send nothing, because the first one takes every pending change.
        store.storeAndForward(outbox);
        store.storeAndForward(outbox);

        // All changes go out in one CRUD message. It holds two creates in creation order, customer
        // then job, and one update carrying only the changed age. The relationship is an add with
        // the customer as its left side, and the job's delete appears even though its create is in
        // the same message.
        assertEquals(1, outbox.sent.size());
        Message.CRUD crud = outbox.sent.get(0);
        assertEquals(2, crud.getCreateCount());
        assertEquals("job", crud.getCreate(1).getType());
        assertEquals("Fence", crud.getCreate(1).getAttribute(0).getValue().getText());
        assertEquals(1, crud.getUpdateCount());
        assertEquals(1, crud.getUpdate(0).getAttributeCount());
        assertEquals(40, crud.getUpdate(0).getAttribute(0).getValue().getNumeric());
        assertEquals(customer.getId(), UUID.from(crud.getAdd(0).getLeft().toByteArray()));
        assertEquals(job.getId(), UUID.from(crud.getDelete(0).getId().toByteArray()));
    }

    @Test
    public void clearingARangeKeepsIgnoredObjectsAndDeletesTheRest() {
        SQLiteStore store = (SQLiteStore) sqlite();
        Hashtable<UUID, Boolean> received = new Hashtable<UUID, Boolean>();
        // Stores 160 customers with update ids 1 to 160 and empty item data. Only the first 150
        // are marked as received.
        for (int updateId = 1; updateId <= 160; updateId++) {
            UUID id = UUID.create();
            store.update("customer", id, Message.Item.getDefaultInstance(), updateId, 1);
            // The hashtable lists the ids the range must keep; every other object in the range
            // counts as not received.
            if (updateId <= 150) {
                received.put(id, true);
            }
        }
        // The first chunk holds only received objects; the ten after them still go.
        assertEquals(10, store.clearRange(1, 1000, received));
        // 160 stored minus 10 cleared leaves 150 counted in the range's hash.
        assertEquals(150, store.calculateHash(1, 1000).getObjectCount());
    }

    private void queries(ObjectStore store) throws Exception {
        // Each row is name, age and status. The age is parsed to an Integer before it is set.
        String[][] people = {{"Ann", "31", "new"}, {"Bob", "45", "done"}, {"Cara", "52", "new"}, {"Dan", "19", "new"},
                {"Anton", "60", "done"}};
        for (String[] person : people) {
            Item customer = store.create("customer", null);
            customer.set("name", person[0]);
            customer.set("age", Integer.valueOf(person[1]));
            customer.set("status", person[2]);
            customer.save();
        }
        Query all = store.getAll("customer");
        assertEquals(5, all.size());
        // Ages above 40 are Bob 45, Cara 52 and Anton 60; sorting on "-age" puts the oldest first.
        assertEquals("[Anton, Cara, Bob]", names(where(all, "age > ?", 40).sort("-age")));
        assertEquals("[Ann, Cara, Dan]", names(where(all, "status = ? and age <= ?", "new", 52).sort("name")));
        // "done" matches Bob and Anton, and "contains ar" matches Cara. Anton is then dropped by
        // age != 60.
        assertEquals("[Bob, Cara]",
                names(where(all, "(status = ? or name contains ?) and age != ?", "done", "ar", 60).sort("name")));
        // The lower-case "an" matches "Ann" and "Anton", so the prefix match ignores case.
        assertEquals("[Ann, Anton]", names(where(all, "name starts with ?", "an").sort("name")));
        // Sorted by name the order is Ann, Anton, Bob, Cara, Dan. Skipping 1 and taking 2 leaves
        // Anton and Bob.
        assertEquals("[Anton, Bob]", names(all.sort("name").skip(1).limit(2)));
        // Skip and limit also bound size() on an unsorted query.
        assertEquals(2, all.skip(1).limit(2).size());
        assertEquals("[Dan]", names(where(all, "age < ?", 20)));
        assertEquals(0, where(all, "age >= ?", 100).size());
    }

    /**
     * Parses the expression against the query's object type and binds the arguments to its "?"
     * placeholders in order.
     */
    private static Query where(Query query, String expression, Object... arguments) throws Exception {
        return query.filter(new BoundExpression(Parser.parse(query.getType(), expression), arguments));
    }

    /**
     * Returns the names in iteration order as a list string such as "[Ann, Bob]", which the
     * assertions compare as text.
     */
    private static String names(Query query) {
        List<Object> names = new ArrayList<Object>();
        for (Item item : query) {
            names.add(item.get("name"));
        }
        return names.toString();
    }

    @Test
    public void sqliteStoreAnswersQueries() throws Exception {
        queries(sqlite());
    }

    @Test
    public void memoryStoreAnswersQueries() throws Exception {
        queries(new MemoryObjectStore(schema));
    }

    @Test
    public void typeChecksRejectWrongValuesAndReadOnlyAttributes() throws Exception {
        Item job = new MemoryObjectStore(schema).create("job", null);
        // Each row holds an attribute, a value it must reject and a fragment of the expected
        // message: text for a number, a Date for a day field, a write to the read-only foreign
        // key, a job where a customer is expected, and an undefined attribute.
        for (Object[] bad : new Object[][] {{"hours", "two", "expected, not"}, {"due", new Date(), "expected, not"},
                {"customer_id", "x", "read-only"}, {"customer", job, "Expected an customer"}, {"nothing", 1, "not defined"}}) {
            try {
                job.set((String) bad[0], bad[1]);
                // AssertionError is not a ScriptError, so a value that is wrongly accepted fails
                // the test instead of being caught below.
                throw new AssertionError(bad[0] + " accepted " + bad[1]);
            } catch (com.brinorio.ScriptError expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains((String) bad[2]));
            }
        }
        assertFalse(job.isWritable("customer_id"));
    }
}
