/*
 * Loads the JPEG attachment for an image id through a loader from AndroidAttachmentCache and shows
 * it, scaled to fit 400 by 400, in an ImageView. The inherited status views switch between
 * progress, error, no photo and loaded. initialize sets up the loader callbacks, inflates the
 * layout, hands the progress and status views to the superclass fields, and creates the cache. A
 * retry button calls loadImageWithId again for the same imageId. updateImage skips decoding when
 * that file is already on screen.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.R;
import com.brinorio.android.widgets.PictureUtil;
import com.brinorio.log.Logger;

import java.io.File;

/**
 * Shows a photo stored as a JPEG attachment, loaded through the attachment cache and scaled down
 * to the preview's size.
 */
public class PicturePreview extends CachedImagePreview {

    private static final Logger log = Logger.get("PicturePreview");
    /**
     * Passed as both the width and the height bound to PictureUtil.loadPictureForDisplay.
     */
    private static final int PREVIEW_SIZE = 400;

    private ImageView imageView;
    private AndroidAttachmentCache cache;
    /**
     * File now shown. It is null until the first update, and updateImage compares against it to
     * skip repeat decodes.
     */
    private File currentlyDisplayed;

    public PicturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        imageLoader = new LoaderManager.LoaderCallbacks<AndroidAttachmentCache.AttachmentResult>() {
            @Override
            public Loader<AndroidAttachmentCache.AttachmentResult> onCreateLoader(int loaderId, Bundle args) {
                // cache is assigned further down in initialize. This callback reads it only when a
                // load is created, and initialize itself never starts one.
                return cache.loaderFor(imageId, "jpg");
            }

            @Override
            public void onLoadFinished(Loader<AndroidAttachmentCache.AttachmentResult> loader,
                    AndroidAttachmentCache.AttachmentResult data) {
                // A failed load is logged and shows the error status, whose retry button reloads
                // the same id.
                if (data.getException() != null) {
                    log.error("Failed to load picture", data.getException());
                    statusError();
                } else {
                    updateImage(data.getFile());
                }
            }

            @Override
            public void onLoaderReset(Loader<AndroidAttachmentCache.AttachmentResult> loader) {
            }
        };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picture_preview, this, true);
        imageView = (ImageView) findViewById(R.id.image);
        progressView = findViewById(R.id.progress);
        errorStatus = findViewById(R.id.status_error);
        noImageStatus = findViewById(R.id.status_no_photo);
        findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageWithId(imageId);
            }
        });
        cache = new AndroidAttachmentCache(context);
        // The view starts in the no-photo state until an id is loaded.
        statusNoImage();
    }

    @Override
    public void updateImage(File pictureFile) {
        // The same file twice in a row is not decoded again. A null file after a shown one still
        // passes this test, so the picture is cleared. Example: a.jpg shown, then null, gives a
        // null bitmap and the no-photo status.
        if (currentlyDisplayed == null || !currentlyDisplayed.equals(pictureFile)) {
            Bitmap bitmap = null;
            if (pictureFile != null) {
                try {
                    bitmap = PictureUtil.loadPictureForDisplay(pictureFile, PREVIEW_SIZE, PREVIEW_SIZE);
                } catch (Exception e) {
                    log.error("Failed to decode picture", e);
                }
            }
            imageView.setImageBitmap(bitmap);
            if (bitmap == null) {
                statusNoImage();
            } else {
                statusLoaded();
            }
            // The file is recorded even when decoding failed, so the same broken file is not
            // decoded again until a different file arrives.
            currentlyDisplayed = pictureFile;
        }
    }
}
