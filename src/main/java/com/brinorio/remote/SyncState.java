/*
 * Tracks pending sync work as two lists, ranges awaiting a hash check and ranges awaiting
 * download, plus counters for a progress estimate. Callers add ranges, fetch batches of them to
 * put in requests, and then report downloads, cleared objects and hash results back. Each report
 * removes the matching range by exact start and end, so the reported range must equal the listed
 * one. Whenever both lists become empty, every counter is reset, so the next pass starts its
 * progress from zero.
 */
package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SyncState {
    
    private static Logger log = Logger.get("SyncState");

    /**
     * Resolved and remaining counts for local and remote objects, seeded by the first failed hash
     * check and moved by later reports.
     */
    private int resolvedRemote;
    private int resolvedLocal;

    private int remainingRemote;
    private int remainingLocal;

    /**
     * Counts for ranges with no end: objects downloaded so far and the server's latest remaining
     * figure.
     */
    private int openEndDownloaded = 0;
    private int openEndRemaining = 0;

    private List<OpenRegion> dirtyRegions = new LinkedList<OpenRegion>();
    private List<Message.ObjectRange> missingDataRegions = new Vector<Message.ObjectRange>();

    public void reset() {
        dirtyRegions.clear();
        missingDataRegions.clear();
        
        resolvedRemote = 0;
        resolvedLocal = 0;
        
        remainingRemote = 0;
        remainingLocal = 0;

        openEndDownloaded = 0;
        openEndRemaining = 0;
        
    }

    public double getProgress() {
        
        double d;
        if (isIdle()) {
            d = 1.0d;
        } else {

            // The total number of objects currently known on the server
            int total = resolvedRemote + remainingRemote + openEndDownloaded + openEndRemaining + 
                    remainingLocal + resolvedLocal;
            
            // The total number of handled objects now
            int done = resolvedRemote + openEndDownloaded + resolvedLocal;
            
            // Example: resolvedRemote 30 and remainingRemote 70 with the other counters 0 gives
            // 30/100 = 0.3; an idle state reports 1.0 whatever the counters hold.
            d = total==0?0.0d:(double)done/total;
        }
        
        return d;
    }
    
    /**
     * The subtractions in downloadedRange, clearedObjects and hashMatched can overshoot, so
     * remaining counts are floored at zero. Resolved counts are only ever added to.
     */
    private void sanitizeCounters() {
        if (remainingLocal < 0) {
            remainingLocal = 0;
        }
        if (remainingRemote < 0) {
            remainingRemote = 0;
        }
    }
    
    public boolean isIdle() {
        return dirtyRegions.isEmpty() && missingDataRegions.isEmpty();
    }
    
    public boolean isMoreDataRequired() {
        return !missingDataRegions.isEmpty();
    }
    
    public void addRangeToCheck(Message.ObjectRange range) {
        dirtyRegions.add(new OpenRegion(range));
    }
    
    public void addRangeToDownload(Message.ObjectRange range) {
        missingDataRegions.add(range);
    }
    
    public void downloadedRange(Message.ObjectRange range, Message.DataResponse response) {

        removeDownloadRange(missingDataRegions, range);

        // Without an end, the remaining count is replaced by the server's latest figure while the
        // downloaded count accumulates.
        if (!range.hasEnd()) {
            openEndRemaining = response.getRemainingObjects();
            openEndDownloaded += response.getObjectsCount();
        } else {
            remainingRemote -= response.getObjectsCount();
            resolvedRemote += response.getObjectsCount();
        }

        sanitizeCounters();
        
        // Finishing the last listed range resets all counters, so progress reads 1.0.
        resetIfIdle();

    }
    
    public void clearedObjects(int number) {
        remainingLocal -= number;
        resolvedLocal += number;
        sanitizeCounters();
    }
    
    private void resetIfIdle() {
        if (isIdle()) {
            reset();
        }
    }

    private boolean isResolvingHashes() {
        return remainingLocal>0 || remainingRemote>0;
    }
    
    public void hashMatched(Message.ObjectRange range, int count) {
        // Matched ranges move the counters only while a mismatch is being resolved.
        if (isResolvingHashes()) {
            remainingLocal -= count;
            resolvedLocal += count;
            remainingRemote -= count;
            resolvedRemote += count;
            sanitizeCounters();
        }
        checkedHashRange(range);
    }
    
    public void hashFailed(Message.ObjectRange range, int local, int remote) {
        // Only the first failure seeds the counters. Example: local 40 and remote 45 set the
        // remaining counts to 40 and 45; later failures in the same resolution leave them as they
        // are.
        if (!isResolvingHashes()) {
            resolvedLocal = 0;
            resolvedRemote = 0;
            remainingLocal = local;
            remainingRemote = remote;
        }
        checkedHashRange(range);
    }
    
    public void checkedHashRange(Message.ObjectRange range) {
        removeRange(dirtyRegions, range);
        resetIfIdle();
    }

    public List<Message.ObjectRange> nextIntegrityCheckRanges(int maximum) {
        List<Message.ObjectRange> result = new ArrayList<Message.ObjectRange>();
        // Returns the most recently added regions. Example: 60 regions with maximum 50 returns
        // indices 10 to 59. Nothing is removed here; checkedHashRange does that.
        int start = Math.max(0, dirtyRegions.size()-maximum); 
        for (OpenRegion openRegion : dirtyRegions.subList(start, dirtyRegions.size()))
            result.add(openRegion.range);
        return result;
    }
   
    public List<Message.ObjectRange> nextDataRanges(int maximum) {
        List<Message.ObjectRange> result = new ArrayList<Message.ObjectRange>();
        // Takes ranges from the front in insertion order without removing them; downloadedRange
        // removes them later.
        for (Message.ObjectRange range : missingDataRegions) {
            if (result.size()>=maximum) {
                break;
            } else {
                result.add(range);
            }
        }
        return result;
    }

    private void removeDownloadRange(List<Message.ObjectRange> list, Message.ObjectRange range) {
        // Scanning backward keeps unvisited indices stable during removal, and every entry with an
        // equal start and end is dropped.
        for (int i=list.size()-1; i>=0; i--) {
            Message.ObjectRange compare = list.get(i);
            if (compare.getStart()==range.getStart() && compare.getEnd()==range.getEnd()) {
                list.remove(i);
            }
        }
    }
    
    private OpenRegion removeRange(List<OpenRegion> list, Message.ObjectRange range) {
        OpenRegion result = null;
        for (int i=list.size()-1; i>=0; i--) {
            Message.ObjectRange compare = list.get(i).range;
            if (compare.getStart()==range.getStart() && compare.getEnd()==range.getEnd()) {
                // With duplicates, the lowest-index match is returned, because the backward scan
                // overwrites the result each time.
                result = list.get(i);
                list.remove(i);
            }
        }
        return result;
    }
    
    public class OpenRegion {
        Message.ObjectRange range;
        private OpenRegion(Message.ObjectRange range) {
            this.range = range;
        }
    }
    
}
