/*
 * A frame layout that loads one attachment image through the support LoaderManager of its host
 * activity and toggles three status views. setImageId starts a load only when the id changes, and
 * it restarts this instance's own loader so a newer id replaces an earlier request. A null id
 * skips the loader and calls updateImage(null) directly. This class never sets progressView,
 * errorStatus, noImageStatus or imageLoader, so subclasses must assign them before any status
 * method or load runs.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;

import java.io.File;

/**
 * Base class for image previews that load an attachment through a loader
 * and show the loading, error and no-image status views.
 * 
 * Subclasses should implement updateImage, checking the incoming File everytime.
 *
 */
public abstract class CachedImagePreview extends FrameLayout 
{
    
    /**
     * Shared by all instances and read once per instance when the loaderId field is set.
     */
    private static int loaderIdCounter = 0x013B0000;//arbitrary high number for loader id
    
    protected View progressView;
    protected View errorStatus;
    protected View noImageStatus;
    
    protected UUID imageId;

    protected LoaderManager.LoaderCallbacks<AndroidAttachmentCache.AttachmentResult> imageLoader;
    
    //Each instance gets its own loader id
    private int loaderId = loaderIdCounter++;
    
    public CachedImagePreview(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public CachedImagePreview(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public CachedImagePreview(Context context) 
    {
        this(context, null);
    }

    protected LoaderManager getLoaderManager()
    {
        // The host context must be a FragmentActivity, or this cast throws.
        return ((FragmentActivity)getContext()).getSupportLoaderManager();
    }

    /**
     * Each status method shows at most one of the three views; INVISIBLE keeps their layout space,
     * so the preview does not resize.
     */
    protected void statusLoading()
    {
        progressView.setVisibility(View.VISIBLE);
        errorStatus.setVisibility(View.INVISIBLE);
        noImageStatus.setVisibility(View.INVISIBLE);
    }
    
    protected void statusError() 
    {
        progressView.setVisibility(View.INVISIBLE);
        errorStatus.setVisibility(View.VISIBLE);
        noImageStatus.setVisibility(View.INVISIBLE);
    }
 
    protected void statusNoImage() 
    {
        progressView.setVisibility(View.INVISIBLE);
        errorStatus.setVisibility(View.INVISIBLE);
        noImageStatus.setVisibility(View.VISIBLE);
    }
    
    protected void statusLoaded()
    {
        progressView.setVisibility(View.INVISIBLE);
        errorStatus.setVisibility(View.INVISIBLE);
        noImageStatus.setVisibility(View.INVISIBLE);
    }
    
    public void setImageId(UUID newId)
    {
        //Do nothing if the id was already set
        if (imageId == null || !imageId.equals(newId)) {
            
            // A fresh preview given null also gets here, because imageId is still null. Each
            // setImageId(null) then calls updateImage(null) again.
            imageId = newId;
            loadImageWithId(newId);
        }
    }
    
    protected void loadImageWithId(UUID newId)
    {
        if (newId != null) {
            statusLoading();
            // No args are passed, so the callbacks in imageLoader must take the id from imageId,
            // which is already updated. Restarting drops any earlier load under this loader id.
            getLoaderManager().restartLoader(loaderId, null, imageLoader);
        } else {
            // No status method is called here, so the subclass's updateImage decides what to show
            // for a null file.
            updateImage(null);
        }
    }
    
    public abstract void updateImage(File file);
    
}
