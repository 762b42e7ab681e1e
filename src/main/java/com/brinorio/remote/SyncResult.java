/*
 * Holds the outcome of one sync pass: object and hash-check counts, a progress fraction and
 * whether another pass is needed.
 */
package com.brinorio.remote;

public class SyncResult {

    /**
     * The counters are protected, so code in the same package increments them directly instead of
     * through setters.
     */
    protected int matchedHashChecks;
    protected int mismatchedHashChecks;
    protected int receivedObjects;

	protected int removedObjects;
    private double progress;
    
    private boolean shouldSyncAgain;
    
    @Override
    public String toString() {
        // Example: progress 0.456 prints as 45% because the cast to int truncates.
        return "+"+receivedObjects+" -"+removedObjects+" H: "+matchedHashChecks+", !"+mismatchedHashChecks+" "+((int)(progress*100))+"%";
    }
    
    public void setProgress(double progress) {
        this.progress = progress;
    }
    
    public double getProgress() {
        return this.progress;
    }
    
    /**
     * Progress is not clamped, so any value at or above 1.0 counts as complete.
     */
    public boolean isComplete() {
        return progress>=1.0;
    }

    public boolean isShouldSyncAgain() {
        return shouldSyncAgain;
    }

    public void setShouldSyncAgain(boolean shouldSyncAgain) {
        this.shouldSyncAgain = shouldSyncAgain;
    }
    
}
