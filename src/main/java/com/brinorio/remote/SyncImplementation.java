package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.UserError;
import com.brinorio.data.DataStorage;
import com.brinorio.data.ObjectStore;
import com.brinorio.log.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;

public class SyncImplementation {

    private static Logger log = Logger.get("SynchronizeService");
    /**
     * Each data request asks for at most this many objects; more come back as a moreData
     * continuation.
     */
    private static final int MAXIMUM_DATA_ITEMS_PER_REQUEST = 500;
    /**
     * Caps how many dirty ranges are hash-checked in one sync request.
     */
    private static final int MAXIMUM_HASH_CHECKS_PER_REQUEST = 50;
    /**
     * Caps data requests per call; once reached, integrity checks are skipped for that call.
     */
    private static final int MAXIMUM_REQUESTS_PER_CALL = 25;
    
    /**
     * Static state: shared by every instance and kept across calls until clearTemporaryData.
     */
    private static boolean initialSetup = false;
    /**
     * Starts at 5, so the first full-range hash check happens after five idle syncs (the counter
     * must reach 10).
     */
    private static int syncCounter = 5;
    /**
     * Highest update id seen so far; it only grows outside clearTemporaryData.
     */
    private static long lastuid = 0;
    private static SyncState state = new SyncState();

    /**
     * Lowest local update id at the start of the sync, used to clear leftover local objects once
     * the state goes idle.
     */
    private static long minimumLocalUid = 0;
    
    
    /**
     * <p>Clears the temporary data which the Sync Service otherwise maintains
     * to optimize its requests to the server.</p>
     */
    public static void clearTemporaryData() {
        syncCounter = 5;
        lastuid = 0;
        minimumLocalUid = 0;
        state.reset();
    }
    
    private RemoteService remote;

    public SyncImplementation(RemoteService remote) {
        this.remote = remote;
    }

    /**
     * Covers everything from 0 up to (not including) the next update id, e.g. [0,43) when the last
     * id is 42.
     */
    private Message.ObjectRange cycleRange() {
        Message.ObjectRange.Builder range = Message.ObjectRange.newBuilder();
        range.setStart(0);
        range.setEnd(getNextUpdateId());
        return range.build();
    }
    
    
    private DataStorage storage;
    
    
    public void setDataStorage(DataStorage storage) {
        this.storage = storage;
    }
    
    /**
     * Formats a range as half-open, e.g. "[5,10)".
     */
    private static String rs(Message.ObjectRange range) {
        return "["+range.getStart()+","+range.getEnd()+")";
    }
    

    private void nextIntegrityCheck(Message.SyncRequest.Builder r) {

        // A whole-range hash check is added only when no other work is pending and the counter
        // reaches 10; the counter keeps growing while busy.
        if (state.isIdle() && ++syncCounter >= 10) {
            state.addRangeToCheck(cycleRange());
        }
        
        // Takes the most recently added dirty ranges first, up to the cap.
        for (Message.ObjectRange range : state.nextIntegrityCheckRanges(MAXIMUM_HASH_CHECKS_PER_REQUEST)) {
            r.addHashChecks(range);
        }
    }
    
    /**
     * Uses whichever is larger, the remembered id or the stored one, plus one: last 41 and stored
     * 42 give 43.
     */
    private long getNextUpdateId() {
        long last = lastuid;
        long l = storage.lastUpdateId();
        if (l>last)
            last = l;
        return 1+last;
    }
    
    private void nextUpdateCheck(Message.SyncRequest.Builder r) {
        boolean openEnded = false;
        
        List<Message.ObjectRange> ranges = state.nextDataRanges(MAXIMUM_REQUESTS_PER_CALL);
        
        for (Message.ObjectRange missingRange : ranges)  {
            
            Message.DataRequest.Builder dr = Message.DataRequest.newBuilder();
            dr.setRange(missingRange);
            dr.setObjectLimit(MAXIMUM_DATA_ITEMS_PER_REQUEST);
            // Continuations of missing ranges are always requested as initial setup.
            dr.setInitialSetup(true);
        
            r.addDataRequests(dr);
            log.trace("Requesting remaining data on "+rs(missingRange));
            // An end of 0 marks an open-ended range, which already covers new objects, so no
            // second open request is added.
            if (missingRange.getEnd()==0) {
                openEnded = true;
                break;
            }
            
        }
        
        // We skip adding an open ended request if the range is already in use
        if (openEnded || r.getDataRequestsCount()>=MAXIMUM_REQUESTS_PER_CALL)
            return;
        
        long nextId = getNextUpdateId();
        
        Message.ObjectRange.Builder range = Message.ObjectRange.newBuilder();
        // Setting no end makes this request open-ended; it fetches everything from nextId onwards.
        range.setStart(nextId);
        // No end
        
        Message.DataRequest.Builder dr = Message.DataRequest.newBuilder();
        dr.setRange(range);
        dr.setObjectLimit(MAXIMUM_DATA_ITEMS_PER_REQUEST);
        // Set initial setup to true if we are getting the first data request here to sync from zero
        if (nextId==1)
        	initialSetup=true;
        
        dr.setInitialSetup(initialSetup);
        
        r.addDataRequests(dr);

        log.trace("Requesting new objects on "+rs(range.clone().build()));
    
    }
    
    /**
     * Splits a mismatched range into subranges to hash-check again; if it can't be split further
     * the whole range is downloaded.
     */
    private void checkDirtyRegion(Message.RangeHash hash) {
        Message.ObjectRange range = hash.getRange();
        List<Long> list = storage.splitRange(range.getStart(), range.getEnd(), 10, 100);
        if (list.size()<=1) {
            state.addRangeToDownload(range);
        } else {
            // Turns the split points into consecutive subranges: points [a,b,c] with end e give
            // [a,b), [b,c), [c,e).
            long start = list.get(0);
            list.remove(0);
            list.add(range.getEnd());

            for (Long next : list) {
                Message.ObjectRange subRange = Message.ObjectRange.newBuilder().setStart(start).setEnd(next).build();
                state.addRangeToCheck(subRange);
                start = next;
            }
        }
    }

    
    /**
     * A true argument adds 10 to the counter so the next idle sync runs a full-range hash check.
     */
    public SyncResult synchronize(boolean initialStart) throws IOException, UserError {
    	
    	if (initialStart) {
    		// Request a full sync in case that state actually changed
    		// it didn't make sense anymore to try to incrementally update things
    		syncCounter+=10;
    	}
    	
    	return synchronize();
    }    
    
    public SyncResult synchronize() throws IOException, UserError {
        log.info("Synchronizing");
        
        // Must be read before any data is applied so the trailing clear uses the value from before
        // this sync.
        minimumLocalUid = storage.currentMinimumLocalUpdateId();
        
        Message.SyncRequest.Builder r = Message.SyncRequest.newBuilder();
        
        nextUpdateCheck(r);
        
        // Integrity checks go in only if data requests left room below the cap.
        if (r.getDataRequestsCount()<MAXIMUM_REQUESTS_PER_CALL)
            nextIntegrityCheck(r);

        ByteString result = remote.call(Message.Request.Type.SYNC, r.build());
        Message.SyncResponse sr = Message.SyncResponse.parseFrom(result);
        return processResponse(sr);
    }
    
    private ObjectStore getObjectStore() {
        return (ObjectStore)storage;
    }
    
    
    /**
     * Allows up to 10 minutes of clock difference; beyond 23 hours the date is blamed, otherwise
     * the time.
     */
    private void checkTime(long currentTime) throws UserError {
        long time = System.currentTimeMillis();
        long timediff = Math.abs((currentTime-time)/1000/60);
        if (timediff>10) {
            if (timediff>23*60)
                throw new UserError("Device date is incorrect, please set the date.");
            else
                throw new UserError("Device time is incorrect, please set the time.");
        }
    }
    
    private SyncResult processResponse(Message.SyncResponse sr) throws UserError {
        

        Logger.SYSTEM.logStatus();
        
        if (sr.hasServerTime()) {
            // Server time comes in seconds and is turned into milliseconds here.
            checkTime(1000L*sr.getServerTime());
        }
        
        SyncResult result = new SyncResult();
        // With no data and no hashes the state is left as it is and an empty result is returned.
        if (sr.getDataCount()==0 && sr.getHashesCount()==0) {
            return result;
        }
        
        long start = System.currentTimeMillis();

        // finalizeUpdate runs even if processing throws, so the storage update is always closed.
        try {
            storage.startUpdate();
            processData(sr, result);
        } finally {
            storage.finalizeUpdate();
            log.trace("Finalized update");
        }
        
        // Hashes are only compared once every missing range is downloaded; otherwise local data is
        // incomplete and the comparison would fail.
        if (!state.isMoreDataRequired()) {
            // Remove initial setup for later requests
        	initialSetup=false;
        	// Requested data had been fully received
            compareHashes(sr, result);
        } else {
            // There are bunch of hashes which this doesn't take into account
            // SO we can't do anything with them since there might be errors
            // in these regions.
            if (sr.getHashesCount()>0) {
                log.trace("Not comparing hashes, since we have missing data ranges");
            }
        }
            
        // SYNC ENDS ONLY WHEN THERE IS NOTHING LEFT TO CHECK
        if (!state.isIdle()) {
            result.setShouldSyncAgain(true);
        } else {
            // Clear out remaining trailing data objects
            result.setShouldSyncAgain(false);
            // Runs only once the state is idle.
            storage.clearRange(minimumLocalUid, 1, null);
        }
        
        result.setProgress(state.getProgress());

        long duration = System.currentTimeMillis()-start;
        log.trace("Processed sync response in "+duration+"ms: "+result);
        
        return result;
    }

    private void processData(Message.SyncResponse sr, SyncResult result) {
        
        for (int i=0; i<sr.getDataCount(); i++) {
            
            Message.DataResponse dr = sr.getData(i);
            Message.ObjectRange range = dr.getRange();            

            String logMessage = "Received data on "+rs(range)+", "+dr.getObjectsCount();
            if (dr.getMoreData())
                logMessage+=" +"+dr.getRemainingObjects();
            log.trace(logMessage);
            
            ObjectStore store = getObjectStore();

            Hashtable<UUID, Boolean> dontClear = new Hashtable<UUID, Boolean>();
            // Starts just below the range start, so a range without objects gives start-1 and the
            // continuation resumes at start.
            long lastuid = range.getStart()-1;
            
            // Per-object tracing is on only for small responses, fewer than 5 data blocks and
            // fewer than 10 objects.
            boolean trace = sr.getDataCount()<5 && dr.getObjectsCount()<10;
            
            // This prevents the processing from being interrupted by UI actions
            // or other synchronization actions
            store.exclusiveLock();
            try {
                for (int j=0; j<dr.getObjectsCount(); j++) {
                    
                    Message.SyncObject object = dr.getObjects(j);
                    UUID id = UUID.from(object.getId().toByteArray());
                    
                    if (object.getDeleted())
                    	result.removedObjects++;
                    
                	if (object.getDeleted()) {
            		    if (trace)
                		    log.trace("Deleting "+object.getType()+" "+id);
                    	storage.delete(object.getType(), id);
                    } else {
                    	// Objects received in this range are kept out of the clearRange below;
                    	// deleted ones are not listed.
                    	dontClear.put(id, true);
                    	if (trace)
                    		log.trace("Updating "+object.getType()+" "+id+" "+object.getUpdateId());
                    	try {
                    		Message.Item item = Message.Item.parseFrom(object.getData());
                    		storage.update(object.getType(), id, item,
                    				object.getUpdateId(), object.getHash());
                    		result.receivedObjects++;
                    	} catch (InvalidProtocolBufferException ipbe) {
                    		log.error("Error parsing message", ipbe);
                    	}
                	}

                    
                    if (object.getUpdateId()>lastuid)
                        lastuid = object.getUpdateId();
                    
                }
            } finally {
                store.unlock();
            }
            
            if (lastuid>SyncImplementation.lastuid) {
                SyncImplementation.lastuid = lastuid;
            }
            
            // Only clear range if we actually know there is more stuff
            // No point in sending the request in another case
            if (range.getEnd()!=0) {
                // With more data to come, only the part up to the last received id is known; the
                // rest is cleared when its continuation arrives.
                int cleared = storage.clearRange(
                        range.getStart(), 
                        dr.getMoreData() ? lastuid + 1 : range.getEnd(), 
                        dontClear);
                state.clearedObjects(cleared);
            }
            
            state.downloadedRange(range, dr);
            
            // The range was an open ended range and we have more data
            // that needs to be downloaded. This filtering of data is done
            // on the state.
            if (dr.getMoreData()) {
                // The continuation keeps the original end and starts just after the highest id
                // received: last 120 gives start 121.
                Message.ObjectRange newRange = Message.ObjectRange.newBuilder(range).setStart(1+lastuid).build();
                state.addRangeToDownload(newRange);
                // We know that there will be more data so bump up the counter
                // for next run in any case. 
                syncCounter+=10;
            }
        }
        
    }
    
    /**
     * Compares received hashes to the local hashes and finds client-server
     * differences that need to be updated or removed to fix and opens up a 
     * new set of requests. Afterwards it resets the general sync counter
     * since we have some dirty sections to check.
     */
    private void compareHashes(Message.SyncResponse sr, SyncResult result) {
        // This needs to calculate a local hash for each received hash.
        try {
            for (int i=0; i<sr.getHashesCount(); i++) {
                Message.RangeHash hash = sr.getHashes(i);
                Message.ObjectRange range = hash.getRange();
                
                log.trace("Calculating hash for the range "+rs(range));

                Message.RangeHash local = storage.calculateHash(
                		
                        hash.getRange().getStart(), 
                        hash.getRange().getEnd());
                
                
                int localHash = local.getHash();
                
                if (localHash!=hash.getHash()) {
                    result.mismatchedHashChecks++;
                    log.warn("Hash check failed for the range "+rs(range)+" "+localHash+" != " + hash.getHash()+" ("+hash.getObjectCount()+")");
                    // A mismatch means the data is no longer from-scratch, so later open requests
                    // drop the initial setup flag.
                    initialSetup = false;
                    checkDirtyRegion(hash);
                    state.hashFailed(range, local.getObjectCount(), hash.getObjectCount());
                } else {
                    state.hashMatched(range, local.getObjectCount());
                    result.matchedHashChecks++;
                }
            }
            // The counter is reset only when hashes arrived, so the next full check comes after
            // ten more idle syncs.
            if (sr.getHashesCount()>0)
                syncCounter = 0;
        } catch (ConcurrentModificationException cme) {
            log.trace("Data modified, aborting hash checks");
        }
    }
    

    @Override
    public String toString() {
        return "Synchronize Service";
    }

}
