/*
 * Keeps queued messages as rows of the "stf" table in a SQLite database and hands them out oldest
 * id first. An in-memory set tracks which ids are checked out. A caller takes a batch with
 * waitingMessages(true), which marks each returned id busy so later calls skip it. It then calls
 * dequeue to delete the row once the message is handled, or later to release the id so the row
 * comes back in the next batch. The busy set is never stored, so a new instance sees every stored
 * row as waiting.
 */
package com.brinorio.android.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brinorio.Message;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.remote.StfQueue;
import com.google.protobuf.ByteString;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class SQLiteStfQueue implements StfQueue {
  
  /**
   * Order matters: waitingMessages reads the cursor by index, 0 as id, 1 as type and 2 as the
   * payload blob.
   */
  private static final String[] COLUMNS = { "id", "type", "data" };
  
  private SQLiteDatabase database;  
  
  /**
   * Ids handed out by waitingMessages(true) and not yet dequeued or released; guarded by the
   * instance lock like the table.
   */
  private Set<Long> busy = new HashSet<Long>();

  public SQLiteStfQueue(Context context) {
    this.database = DatabaseHelper.getDatabase(context);
  }
  
  @Override
  public synchronized long enqueue(Message.StfMessage message) {
    ContentValues cv = new ContentValues(6);
    cv.put("type", message.getType());
    cv.put("data", message.getMessage().toByteArray());
    
    // SQLiteDatabase.insert returns -1 on failure, which is turned into an unchecked exception
    // instead of being returned as an id.
    long row = database.insert("stf", null, cv);
    if (row == -1) {
      throw new RuntimeException("Failed to save S&F message");
    } else {
      return row;
    }
  }
  
  @Override
  public synchronized void dequeue(long messageId) {
    // Removing an id that was never marked is a no-op, so dequeue also deletes rows that were only
    // peeked at.
    busy.remove(messageId);
    database.delete("stf", "id = ?", new String[] { Long.toString(messageId) });
  }
  
  @Override
  public synchronized void later(long messageId) {
    // The row stays in the table; dropping the mark is all it takes for the next waitingMessages
    // call to return it again.
    busy.remove(messageId);
  }
  
  @Override
  public synchronized Vector<Message.StfMessage> waitingMessages(boolean markAsBusy) {
    Cursor cur = database.query("stf", COLUMNS, null, null, null, null, "id ASC");
    try {
      Vector<Message.StfMessage> messages = new Vector<Message.StfMessage>();
      // Stop collecting once the payloads reach the batch size limit
      int totalSize = 0;
      // The limit is checked before each row is read, so a batch can pass 256000 bytes by its last
      // payload. With 200000-byte rows, the first is added at total 0 and the second at total
      // 200000. The loop stops at 400000. Busy rows are skipped and add nothing, and an empty
      // table yields an empty vector.
      for (boolean cont = cur.moveToFirst(); cont && totalSize < 256 * 1000; cont = cur.moveToNext()) {
        
        long id = cur.getLong(0);
        if (!busy.contains(id)) 
        {
          Message.StfMessage.Builder message = Message.StfMessage.newBuilder();
          message.setId(id);
          message.setType(cur.getInt(1));
          message.setMessage(ByteString.copyFrom(cur.getBlob(2)));        
          messages.add(message.build());
          totalSize += message.getMessage().size();
          // With markAsBusy false the call is only a peek, and the same rows come back next time.
          if (markAsBusy) {
            busy.add(id);
          }
        }
      }   
      return messages; 
    } finally {
      cur.close();
    }
  }
  
  public synchronized boolean haveWaitingMessages() {
    // Compares counts, not ids, so the answer is right only while every busy id still has a row;
    // dequeue keeps this by dropping the mark with the row.
    return size() > busy.size();
  }
  
  public synchronized int size() {  
    SQLiteStatement count = database.compileStatement("SELECT COUNT(*) FROM stf");
    try {
      long cnt = count.simpleQueryForLong();
      return (int)cnt;
    } finally {
      count.close();
    }
  }
  
  public synchronized long byteSize() {
    // Total stored payload bytes, busy rows included.
    SQLiteStatement count = database.compileStatement("SELECT SUM(LENGTH(data)) FROM stf");
    try {
      return count.simpleQueryForLong();
    } finally {
      count.close();
    }
  }

  public synchronized void close() {
    
  }
}
