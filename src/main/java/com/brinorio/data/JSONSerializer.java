/*
 * Converts application values to org.json structures and back. Each type JSON lacks is tagged as a
 * one-key object whose key starts with '$'. asJSON dispatches on the runtime class and recurses
 * into lists, sets and query arguments. fromJSON reverses it by checking which tag key is present.
 * objectAsJSON and objectFromJSON handle a whole Item envelope with id, type, store name,
 * persisted flag and a data object; reading needs an ObjectStoreSet to resolve the store by name.
 * Dates are written as UTC text with milliseconds, so a round trip keeps millisecond precision.
 */
package com.brinorio.data;

import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Parser;
import com.brinorio.query.UnparsableExpressionException;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The general rule for parsing JSON objects is that Objects using this format
 * are reserved for certain types (see below).  eg, { "$date": } -> Date
 */
public class JSONSerializer {
    /**
     * Shared zone for every date format and parse, so the text is always UTC whatever the JVM
     * default zone is; the literal 'Z' in the pattern depends on this.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");


    /**
     * Converts from a generic Java object to one suitably prepared for serialization
     * in JSON.
     */
    public Object asJSON(Object value) throws JSONException {
        // Java null becomes the JSONObject.NULL sentinel, which fromJSON maps back to null.
        if (value == null) value = JSONObject.NULL;
        else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            // already representable in JSON as-is
        } else if (value instanceof Date) {
            value = wrap("$date", dateToJSON((Date) value));
        } else if (value instanceof Day) {
            // A Day is stored as its ISO text and rebuilt through the Day(String) constructor on
            // read.
            value = wrap("$day", ((Day) value).toISOString());
        } else if (value instanceof List) {
            // Lists are checked before sets, so a List becomes a bare array and reads back as an
            // ArrayList. Elements convert recursively, and one unsupported element aborts the
            // whole call.
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) array.put(asJSON(o));
            value = array;

        } else if (value instanceof Set) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) array.put(asJSON(o));
            // Sets get a $set wrapper so fromJSON can tell them from lists; they come back as a
            // LinkedHashSet that keeps this iteration order.
            value = wrap("$set", array);

        } else if (value instanceof Location) {
            Location location = (Location) value;
            JSONObject locationObject = new JSONObject();
            locationObject.put("latitude", location.getLatitude());
            locationObject.put("longitude", location.getLongitude());
            // Optional readings that are NaN are left out entirely. On read, getFloat turns a
            // missing key back into NaN, so absent values survive a round trip.
            if (location.hasAltitude()) locationObject.put("altitude", location.getAltitude());
            if (location.hasHorizontalAccuracy())
                locationObject.put("horizontal_accuracy", location.getHorizontalAccuracy());
            if (location.hasVerticalAccuracy())
                locationObject.put("vertical_accuracy", location.getVerticalAccuracy());
            // The timestamp is epoch milliseconds, written in the same UTC text as $date.
            locationObject.put("timestamp", dateToJSON(new Date(location.getTimestamp())));
            value = wrap("$location", locationObject);

        } else if (value instanceof UUID) {
            value = wrap("$id", value.toString());

        } else if (value instanceof ObjectReference) {
            ObjectReference ref = (ObjectReference) value;
            JSONObject obj = new JSONObject();
            obj.put("id", ref.getId().toString());
            obj.put("type", ref.getType());
            // putOpt skips a null database, and fromJSON then uses the two-argument
            // ObjectReference constructor.
            obj.putOpt("database", ref.getDatabase());
            value = wrap("$ref", obj);

        } else if (value instanceof Item) {
            value = wrap("$object", objectAsJSON((Item) value));

        } else if (value instanceof Query) {
            Query query = (Query) value;
            JSONObject q = new JSONObject();
            q.put("type", query.getType().getName());
            // The store is recorded by name so fromJSON can look it up in an ObjectStoreSet.
            q.put("database", query.getStoreAdapter().getStore().getName());
            q.put("limit", query.getLimit());
            q.put("skip", query.getSkip());
            // Sort keys keep their order in the array; fromJSON copies them back by index into a
            // String array.
            JSONArray ordering = new JSONArray();
            for (String key : query.getSortAttributes()) {
                ordering.put(key);
            }
            q.put("ordering", ordering);
            if (query.getFilter() != null) {
                // The filter travels as its toString text plus converted arguments. fromJSON
                // re-parses that text against the query type, so the text has to stay parseable by
                // Parser.
                q.put("expression", query.getFilter().toString());
                q.put("arguments", asJSON(query.getFilter().getArguments()));
            }
            value = wrap("$query", q);

        } else throw new JSONException("Cannot convert " + value + " (" + value.getClass().getSimpleName() + ") to JSON");
        return value;
    }


    /**
     * Builds the envelope objectFromJSON reads: id as text, type name, store name, persisted flag,
     * and a data object. The data object holds only the entries of getAttributeUpdates and
     * getRelationshipUpdates. Each attribute value goes through asJSON, so an unsupported value
     * throws.
     */
    public JSONObject objectAsJSON(Item item) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", item.getId().toString());
        obj.put("type", item.getTypeName());
        obj.put("database", item.getObjectStore().getName());
        obj.put("persisted", item.isPersisted());
        JSONObject data = new JSONObject();
        Map<String, Object> updates = item.getAttributeUpdates();
        for (Map.Entry<String, Object> entry : updates.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            data.put(key, asJSON(value));
        }
        Map<String, Item> updatedRelationships = item.getRelationshipUpdates();
        for (Map.Entry<String, Item> entry : updatedRelationships.entrySet()) {
            String relName = entry.getKey();
            Item value = entry.getValue();
            // Relationships are keyed by name plus '_id', so 'owner' becomes 'owner_id'. The key
            // holds a $ref to the related item, or JSON null when the map value is null.
            String key = relName + "_id";
            if (value == null) {
                data.put(key, JSONObject.NULL);
            } else {
                data.put(key, asJSON(new ObjectReference(value)));
            }
        }
        obj.put("data", data);
        return obj;
    }

    /**
     * Converts a generic Json object into more useful Java objects.
     * @param json A value derived from JSONObject#get() and/or JSONArray#get()
     * @return A mapped Java object.
     */
    public Object fromJSON(Object json) throws JSONException {
        // Without a store set, any $query reached through this overload throws.
        return fromJSON(json, null);
    }

    /**
     * Converts a generic Json object into more useful Java objects.
     * @param json A value derived from JSONObject#get() and/or JSONArray#get()
     * @return A mapped Java object.
     */
    public Object fromJSON(Object json, ObjectStoreSet db) throws JSONException {
        try {
            // JSONObject.NULL reports equals(null) as true, so both Java null and the JSON null
            // sentinel end up as null.
            if (json == null || json.equals(null)) json = null;
            else if (json instanceof Number || json instanceof String || json instanceof Boolean) {
                // already a plain Java value
            } else if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                List<Object> result = new ArrayList<Object>();
                for (int i = 0; i < array.length(); i++) {
                    Object child = array.get(i);
                    // Children are converted with the one-argument overload, so the store set is
                    // not passed on to nested elements.
                    result.add(fromJSON(child));
                }
                json = result;

            } else if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;

                // Tag keys are tested in this order and the first one present wins; extra keys
                // beside the tag are ignored.
                if (object.has("$date")) {
                    String dateString = object.getString("$date");
                    json = dateFromJSON(dateString);

                } else if (object.has("$day")) {
                    String dateString = object.getString("$day");
                    json = new Day(dateString);

                } else if (object.has("$location")) {
                    JSONObject locationObject = object.getJSONObject("$location");
                    // latitude, longitude and timestamp are required and throw if absent. The
                    // Location constructor also caps the timestamp at the current time.
                    json = new Location(locationObject.getDouble("latitude"),
                            locationObject.getDouble("longitude"),
                            getFloat(locationObject, "altitude"),
                            getFloat(locationObject, "horizontal_accuracy"),
                            getFloat(locationObject, "vertical_accuracy"),
                            dateFromJSON(locationObject.getString("timestamp")).getTime());

                } else if (object.has("$set")) {
                    JSONArray array = object.getJSONArray("$set");
                    Set<Object> result = new LinkedHashSet<Object>();
                    for (int i = 0; i < array.length(); i++) {
                        Object child = array.get(i);
                        result.add(fromJSON(child));
                    }
                    json = result;

                } else if (object.has("$ref")) {
                    JSONObject refObject = object.getJSONObject("$ref");
                    // A reference written without a database reads back with a null database,
                    // matching asJSON's putOpt.
                    if (refObject.has("database")) {
                        json = new ObjectReference(refObject.getString("database"),
                                refObject.getString("type"),
                                UUID.from(refObject.getString("id")));
                    } else {
                        json = new ObjectReference(refObject.getString("type"), UUID.from(refObject.getString("id")));
                    }

                } else if (object.has("$id")) {
                    json = UUID.from(object.getString("$id"));

                } else if (object.has("$query")) {
                    // A query names its store, so without a store set there is nothing to resolve
                    // it against.
                    if (db == null) {
                        throw new JSONException("Need an ObjectStoreSet to parse a Query");
                    }

                    JSONObject queryObject = object.getJSONObject("$query");
                    // The store and type are resolved by the names asJSON wrote.
                    ObjectStore store = db.get(queryObject.getString("database"));
                    ObjectType type = store.getObjectType(queryObject.getString("type"));
                    Query query = new Query(store, type);
                    JSONArray ordering = queryObject.getJSONArray("ordering");
                    String[] sort = new String[ordering.length()];
                    for (int i = 0; i < sort.length; i++) {
                        sort[i] = ordering.getString(i);
                    }
                    query.setSortAttributes(sort);
                    // limit and skip are required integers; getInt throws if either key is
                    // missing.
                    query.setLimit(queryObject.getInt("limit"));
                    query.setSkip(queryObject.getInt("skip"));
                    // The filter is restored only when both expression and arguments are present;
                    // otherwise the query stays unfiltered.
                    if (queryObject.has("expression") && queryObject.has("arguments")) {
                        String expressionString = queryObject.getString("expression");
                        Expression filter = Parser.parse(type, expressionString);
                        // A JSONArray always converts to an ArrayList in the branch above, so this
                        // cast holds.
                        List<Object> arguments = (List<Object>) fromJSON(queryObject.getJSONArray("arguments"));
                        BoundExpression e = new BoundExpression(filter, arguments);
                        query.setFilter(e);
                    }
                    json = query;

                } else throw new JSONException("Unknown type for: " + json);

            } else throw new JSONException("Cannot convert " + json + "(" + json.getClass().getSimpleName() + ") from JSON");

            return json;
        } catch (UnparsableExpressionException e) {
            throw new JSONException(e.getMessage());
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }


    /**
     * Rebuilds an Item from an objectAsJSON envelope. A persisted item is fetched from its store,
     * and null is returned if it is not there; otherwise a new item is created with the recorded
     * id. Data keys with no matching attribute, or naming a relationship, are skipped. A value
     * that set rejects with ScriptError is dropped so the remaining keys still apply.
     */
    public Item objectFromJSON(JSONObject object, ObjectStoreSet db) throws JSONException {
        ObjectStore database = db.get(object.getString("database"));
        String typeName = object.getString("type");
        UUID id = UUID.from(object.getString("id"));
        Item item;
        if (object.getBoolean("persisted")) {
            item = database.get(typeName, id);
            // perhaps we should throw an exception if this persisted object is missing
            if (item == null) return null;
        } else {
            item = database.create(typeName, id);
        }
        JSONObject data = object.getJSONObject("data");
        ObjectType type = item.getType();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object rawValue = data.get(key);
            Variable attribute = type.getAttribute(key);
            if (attribute == null || attribute.isRelationship()) continue;
            Object value = fromJSON(rawValue);
            try {
                item.set(key, value);
            } catch (ScriptError ignored) {

            }
        }
        return item;
    }

    private JSONObject wrap(String key, Object value) throws JSONException {
        // Builds the one-key tag object used for every value type JSON lacks.
        JSONObject wrapper = new JSONObject();
        wrapper.put(key, value);
        return wrapper;
    }


    private String dateToJSON(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Output has the shape yyyy-MM-ddTHH:mm:ss.SSSZ in UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(UTC);
        return iso.format(date);
    }
    private float getFloat(JSONObject object, String key) throws JSONException {
        // Absent optional readings map to NaN, which Location treats as not present.
        return object.has(key) ? (float) object.getDouble(key) : Float.NaN;
    }
    private Date dateFromJSON(String s) throws JSONException {
        try {
            // Uses the same pattern as dateToJSON, so only text of exactly that shape, including
            // the trailing 'Z', parses; a ParseException surfaces as JSONException.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(UTC);
            return iso.parse(s);
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }

}
