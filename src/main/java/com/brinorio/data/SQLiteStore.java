/*
 * Stores schema items in an Android SQLite database. Each item is one row of an "objects" table
 * holding its id, type name, update id (uid), hash and a protobuf-encoded body, and links between
 * items are (name, left_id, right_id) rows in a "relationships" table. The inner adapter answers
 * queries and relationship edits for the ObjectStore base class, and the iterable helpers turn
 * cursors into Items that are loaded one at a time. Counting, hash sums, splitting and chunked
 * clearing all work on half-open [start, end) uid ranges ordered by uid. exclusiveLock and unlock
 * wrap a database transaction and must be called in pairs.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SQLiteStore extends ObjectStore implements DataStorage {
  private Logger log = Logger.get("SQLiteStore");
  /**
   * Column order matters: load reads these by index, so id is 0, type 1, uid 2, hash 3 and data 4.
   */
  private static final String[] OBJECT_COLUMNS = new String[] {"id", "type", "uid", "hash", "data"};

  private SQLiteDatabase database;

  public SQLiteStore(Schema def, Context context) {
    super(def);
    // The store name is carried in the ObjectReference that delete's notification sends out.
    setName("main");
    database = DatabaseHelper.getDatabase(context);
  }

  /**
   * Relationship rows are named by object type plus attribute, so type "Task" with attribute
   * "owner" gives "Task_owner" and keeps it apart from "owner" on other types.
   */
  private static String relKey(ObjectType ot, String attribute) {
    return ot.getName() + "_" + attribute;
  }

  private static String relKey(Relationship rel) {
    return relKey(rel.getObjectType(), rel.getName());
  }

  @Override
  protected ObjectStoreAdapter getAdapter() {
    return adapter;
  }

  /**
   * Connects the base class to this database; each method either works directly on the tables or
   * delegates back to the outer store.
   */
  private final ObjectStoreAdapter adapter = new ObjectStoreAdapter() {
    @Override
    public DataSet execute(Query q) {
      // There are three cases: no foreign relationship loads every object of the query's type, a
      // relationship with a foreign id loads the items linked from that id, and a relationship
      // without an id yields an empty set.
      ListDataSet ds;
      ObjectType t = q.getType();
      Relationship rel = q.getForeignRelationship();
      if (rel == null) {
        // No foreign-key, get everything
        Cursor cur = database.query("objects", OBJECT_COLUMNS, "type = ?", new String[] {t.getName()}, null, null,
            null);
        try {
          // The cursor is closed in the finally block, so the rows must be drawn from it while the
          // data set is built here.
          ds = new ListDataSet(t, q.defaultFiltering(new ItemIterable(cur)));
        } finally {
          cur.close();
        }
      } else if (q.getForeignId() != null) {
        // Finds the right-hand ids linked from the foreign id under this relationship's key;
        // UUIDIterable then fetches each object and drops ids that have no stored object.
        Cursor cur = database.query("relationships", new String[] {"right_id"}, "name = ? AND left_id = ?",
            new String[] { relKey(rel), q.getForeignId().toString() }, null, null, null);
        try {
          ds = new ListDataSet(t, q.defaultFiltering(new UUIDIterable(cur, 0)));
        } finally {
          cur.close();
        }
      } else {
        ds = new ListDataSet(t);
      }
      return ds;
    }

    @Override
    public Item getLeft(Relationship rel, Item obj) {
      UUID id = getLeftId(rel, obj);
      // Resolves the id through the outer store's get, with no type check.
      return id == null ? null : SQLiteStore.this.get(id);
    }

    @Override
    public UUID getLeftId(Relationship rel, Item obj) {
      // Only the first matching row is read (limit 1) and there is no ORDER BY, so if several left
      // ids share this name and right id, which one comes back depends on the database's row
      // order.
      Cursor cur = database.query("relationships", new String[] {"left_id"}, "name = ? AND right_id = ?",
          new String[] { relKey(rel), obj.getId().toString() }, null, null, null, "1");
      try {
        if (!cur.moveToFirst())
          return null;
        return UUID.from(cur.getString(0));
      } finally {
        cur.close();
      }
    }

    @Override
    public void save(Item o) {
      SQLiteStore.this.save(o);
    }

    @Override
    public void delete(Item o) {
      SQLiteStore.this.delete(o.getTypeName(), o.getId());
    }

    @Override
    public void clearLeftRelationships(Item obj) {
      // Removes every relationship row that has this item on the right, whatever its name.
      database.delete("relationships", "right_id = ?", new String[] { obj.getId().toString() });
    }

    @Override
    public void setRelationship(String relationship, UUID left, Item right, boolean clear) {
      // With clear set, existing rows of this name for the right item are removed first, leaving
      // one left link after the insert; without it, a further row is added alongside any existing
      // ones.
      if (clear)
        clearRelationship(relationship, right);
      // The key is built from the right item's type, the same key clearRelationship uses for this
      // item.
      database.insert("relationships", null, createRelationshipValue(relKey(right.getType(), relationship), left, right.getId()));
    }

    @Override
    public void clearRelationship(String relationship, Item right) {
      database.delete("relationships", "name = ? AND right_id = ?", new String[] { relKey(right.getType(), relationship),
          right.getId().toString() });
    }

    @Override
    public ObjectStore getStore() {
      return SQLiteStore.this;
    }

    @Override
    public long nextLocalUpdateId() {
      // Local update ids are the negated wall-clock time, so they are negative and later calls
      // give smaller values; a clock reading of 5000 ms yields -5000.
      return -System.currentTimeMillis();
    }
  };

  private ContentValues createRelationshipValue(String relkey, UUID left, UUID right) {
    ContentValues cv = new ContentValues(2);
    cv.put("name", relkey);
    cv.put("left_id", left.toString());
    cv.put("right_id", right.toString());
    return cv;
  }

  @Override
  public Item get(String type, UUID id) {
    Item o = get(id);
    // A null type accepts any stored type; otherwise a stored item of another type is reported as
    // absent.
    if ((o != null) && ((type == null) || o.getTypeName().equals(type)))
      return o;
    return null;
  }

  public Item get(UUID id) {
    if (id == null)
      return null;
    // Looks up by id alone with limit 1; an absent id gives null.
    Cursor cur = database.query("objects", OBJECT_COLUMNS, "id = ?", new String[] {id.toString()}, null, null, null,
        "1");
    try {
      if (cur.moveToFirst())
        return load(cur);
      else
        return null;
    } finally {
      cur.close();
    }
  }

  private void save(Item o) {
    // INSERT OR REPLACE lets a repeated save overwrite an item's row instead of failing, given a
    // unique key on the table; the columns are named, so their order here need not match
    // OBJECT_COLUMNS.
    SQLiteStatement stmt = database.compileStatement("INSERT OR REPLACE INTO objects "
        + "(id, type, data, uid, hash) VALUES (?, ?, ?, ?, ?)");
    try {
      stmt.bindString(1, o.getId().toString());
      stmt.bindString(2, o.getTypeName());
      stmt.bindBlob(3, o.toPb().toByteArray());
      stmt.bindLong(4, o.getUpdateId());
      stmt.bindLong(5, o.getHash());
      long id = stmt.executeInsert();
      // executeInsert reports -1 on failure; turning that into an exception means listeners are
      // not told of a save that did not happen.
      if (id < 0)
        throw new RuntimeException("Insert error: " + id);
    } finally {
      stmt.close();
    }
    // Listeners hear of the save only after the row is written and the statement is closed.
    notifySave(o);
  }

  @Override
  public void delete(String type, UUID id) {
    // Both type and id must match, so a wrong type name deletes nothing, but the delete
    // notification is still sent.
    database.delete("objects", "type = ? AND id = ?", new String[] {type, id.toString()});
    notifyDelete(new ObjectReference(getName(), type, id));
  }

  @Override
  public void exclusiveLock() {
    database.beginTransaction();
  }

  @Override
  public void unlock() {
    // The transaction is marked successful before it ends, so every exclusiveLock/unlock pair
    // commits whatever it did.
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  private Item load(Cursor cursor) {
    String typeName = cursor.getString(1);
    String id = cursor.getString(0);
    long uid = cursor.getLong(2);
    int hash = cursor.getInt(3);
    Item o = makeItem(getObjectType(typeName), UUID.from(id), uid, hash);
    byte[] data = cursor.getBlob(4);
    try {
      // The data column holds a serialized Message.Item; a body that fails to parse is rethrown as
      // an unchecked exception.
      o.updateAttributes(Message.Item.parseFrom(data));
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
    return o;
  }

  @Override
  public Message.RangeHash calculateHash(long start, long end) {
    // Summarises [start, end) as the object count plus the sum of stored hashes, so two stores
    // holding the same items in that range give the same pair whatever their row order.
    int count = countRange(start, end);
    int hash = hashRange(start, end);
    return Message.RangeHash.newBuilder().setHash(hash).setObjectCount(count).build();
  }

  @Override
  public long currentMinimumLocalUpdateId() {
    // Uses the same negated clock as the adapter's nextLocalUpdateId.
    return -System.currentTimeMillis();
  }

  @Override
  public int clearRange(long start, long end, Hashtable<UUID, ?> ignore) {
    // A null ignore table means every object in the range is deleted.
    if (ignore == null)
      ignore = new Hashtable<UUID, Object>();
    int deleteCount = 0;
    // Ignored objects stay in the range, so each pass skips past the ones kept so far.
    int kept = 0;
    final int CHUNK_SIZE = 150;
    ObjectReference[] toDelete = new ObjectReference[CHUNK_SIZE];
    // Each pass runs in its own transaction and reads up to 150 rows by uid. It deletes the rows
    // that are not ignored and adds the rest to kept. A pass that sees 150 rows, 10 of them
    // ignored, deletes 140 and sends the next pass to offset 10. A pass that sees fewer than 150
    // rows is the last.
    while (true) {
      exclusiveLock();
      try {
        Cursor cursor = queryRange(start, end, new String[] {"id", "type"}, kept, CHUNK_SIZE);
        try {
          int numberDeleting = 0;
          for (boolean cont = cursor.moveToFirst(); cont; cont = cursor.moveToNext()) {
            String id = cursor.getString(0);
            String type = cursor.getString(1);
            // The reference holds only type and id; delete builds the notification reference with
            // the store name.
            toDelete[numberDeleting++] = new ObjectReference(type, UUID.from(id));
          }
          log.trace("Clearing " + numberDeleting + " - " + ignore.size() + " objects");
          for (int i = 0; i < numberDeleting; i++) {
            ObjectReference ref = toDelete[i];
            if (!ignore.containsKey(ref.getId())) {
              // Per-object trace lines are written only for small batches of at most 8.
              if (numberDeleting <= 8)
                log.trace("Clearing " + ref);
              delete(ref.getType(), ref.getId());
              deleteCount++;
            } else {
              kept++;
            }
          }
          // If we didn't get a full chunk of objects, we're done
          if (numberDeleting < CHUNK_SIZE)
            break;
        } finally {
          cursor.close();
        }
      } finally {
        unlock();
      }
    }
    return deleteCount;
  }

  private Cursor queryRange(long start, long end, String[] fields, int offset, int limit) {
    String s = Long.toString(start);
    String e = Long.toString(end);
    // A limit of 0 means no limit; otherwise the LIMIT is written as "offset,count".
    String limS = (limit == 0) ? null : offset + "," + limit;
    String order = "uid ASC";
    // Ordering by ascending uid makes successive offset/limit pages follow uid order.
    return database.query("objects", fields, "uid >= ? AND uid < ?", new String[] {s, e}, null, null, order,
        limS);
  }

  @Override
  public long lastUpdateId() {
    // Returns the highest stored uid, or 0 when the table is empty.
    Cursor cur = database.query("objects", new String[] {"uid"}, null, null, null, null, "uid DESC", "1");
    try {
      if (!cur.moveToFirst())
        return 0;
      return cur.getLong(0);
    } finally {
      cur.close();
    }
  }

  protected int countRange(long start, long end) {
    String s = Long.toString(start);
    String e = Long.toString(end);
    // Counts rows in the half-open range, with start included and end excluded.
    Cursor c = database.rawQuery("SELECT COUNT(*) FROM objects WHERE uid >= ? AND uid < ?", new String[] {s, e});
    try {
      if (!c.moveToFirst())
        return 0;
      return c.getInt(0);
    } finally {
      c.close();
    }
  }

  protected int hashRange(long start, long end) {
    String s = Long.toString(start);
    String e = Long.toString(end);
    // Adds up the per-item hashes in [start, end) and reads the sum back as an int.
    Cursor c = database.rawQuery("SELECT SUM(hash) FROM objects WHERE uid >= ? AND uid < ?", new String[] {s, e});
    try {
      if (!c.moveToFirst())
        return 0;
      return c.getInt(0);
    } finally {
      c.close();
    }
  }

  /**
   * Returns the uid of the row at the given zero-based position, in uid order, within [start,
   * end), or 0 when no row sits at that position.
   */
  protected long uidAtOffset(long start, long end, int offset) {
    String s = Long.toString(start);
    String e = Long.toString(end);
    String off = offset + ",1";
    Cursor c =
      database.query("objects", new String[] {"uid"}, "uid >= ? AND uid < ?", new String[] {s, e}, null, null,
          "uid ASC", off);
    try {
      if (!c.moveToFirst())
        return 0;
      return c.getLong(0);
    } finally {
      c.close();
    }
  }

  @Override
  public List<Long> splitRange(long start, long end, int split, int minimumSplitSize) {
    int count = countRange(start, end);
    // Aims for sub-ranges of equal count but no smaller than minimumSplitSize: 1000 objects with
    // split 4 and minimum 100 give 250 per part, while 100 objects with the same settings give 100
    // per part.
    int splitsize = Math.max(count / split, minimumSplitSize);
    List<Long> ranges = new ArrayList<Long>();
    long substart = start;
    // The result lists the start points of the sub-ranges, at most split of them, beginning with
    // start; each later start is the uid found splitsize rows further on.
    while (ranges.size() < split) {
      ranges.add(substart);
      long uid = uidAtOffset(substart, end, splitsize);
      // Stops when no row lies that far on (0), when the uid fails to move forward, or when it
      // reaches end; with 100 objects and splitsize 100, offset 100 has no row, so only start is
      // returned.
      if ((uid == 0) || (uid <= substart) || (uid >= end))
        break;
      substart = uid;
    }
    return ranges;
  }

  /**
   * Wraps a cursor as an iterable that yields the cursor itself, positioned on each row in turn.
   * Calling iterator() rewinds it with moveToFirst, and a row's values must be read before the
   * next call to next() moves the cursor on.
   */
  private class IterableCursor implements Iterable<Cursor> {
    private Cursor cursor;

    private IterableCursor(Cursor cursor) {
      this.cursor = cursor;
    }

    @Override
    public Iterator<Cursor> iterator() {
      final boolean hasAny = cursor.moveToFirst();
      return new Iterator<Cursor>() {
        boolean hasMore = hasAny;
        // advanced starts true because moveToFirst has already placed the cursor on the first row;
        // next() clears it, so the following hasNext or next moves on by one row.
        boolean advanced = true;

        @Override
        public boolean hasNext() {
          advance();
          return hasMore;
        }

        private void advance() {
          if (!advanced) {
            hasMore = cursor.moveToNext();
            advanced = true;
          }
        }

        @Override
        public Cursor next() {
          advance();
          advanced = false;
          return cursor;
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
  }

  /**
   * Turns a column of id strings into stored Items by fetching each one through get; ids with no
   * stored object are skipped, so the iterator can yield fewer items than the cursor has rows.
   */
  private class UUIDIterable implements Iterable<Item> {
    private Cursor cur;
    private int columnIndex;

    private UUIDIterable(Cursor cur, int columnIndex) {
      this.cur = cur;
      this.columnIndex = columnIndex;
    }

    @Override
    public Iterator<Item> iterator() {
      final Iterator<Cursor> ic = new IterableCursor(cur).iterator();
      return new Iterator<Item>() {
        private Item next;
        private boolean advanced = false;

        private void advance() {
          if (!advanced) {
            next = null;
            // Reads rows until one resolves to an object or the cursor runs out; a null next then
            // marks the end.
            while ((next == null) && ic.hasNext()) {
              Cursor c = ic.next();
              UUID id = UUID.from(c.getString(columnIndex));
              next = get(id);
            }
            advanced = true;
          }
        }

        @Override
        public boolean hasNext() {
          advance();
          return next != null;
        }

        @Override
        public Item next() {
          advance();
          advanced = false;
          return next;
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
  }

  /**
   * Builds a full Item from each objects row via load, so the cursor must carry OBJECT_COLUMNS in
   * that order.
   */
  private class ItemIterable implements Iterable<Item> {
    private Cursor cur;

    private ItemIterable(Cursor cur) {
      this.cur = cur;
    }

    @Override
    public Iterator<Item> iterator() {
      final Iterator<Cursor> ic = new IterableCursor(cur).iterator();
      return new Iterator<Item>() {
        @Override
        public boolean hasNext() {
          return ic.hasNext();
        }

        @Override
        public Item next() {
          Cursor c = ic.next();
          return load(c);
        }

        @Override
        public void remove() {
          // Delegates to the cursor iterator, which refuses removal.
          ic.remove();
        }
      };
    }
  }
}
