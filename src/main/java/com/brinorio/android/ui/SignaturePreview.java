/*
 * Shows a signature stored as an SVG file, fetched by id through an AndroidAttachmentCache loader.
 * The loader callbacks set up in initialize ask the cache for the file under the inherited imageId
 * with the "svg" type. A failed load switches the view to its error state, and the retry button
 * reloads the same id. A successful result goes to updateImage, which reads the file as UTF-8
 * text, draws it with a PathDrawable and switches to the loaded state. currentlyDisplayed
 * remembers the last file shown, so a result naming the same file again is not read twice.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.PathDrawable;
import com.brinorio.android.R;
import com.brinorio.android.SerializablePath;
import com.brinorio.log.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SignaturePreview extends CachedImagePreview {

    private static final Logger log = Logger.get("SignaturePreview");

    private ImageView imageView;
    private AndroidAttachmentCache cache;
    /**
     * The last file passed to updateImage that was not refused by a read error. It stays null
     * until then, and again after a null file.
     */
    private File currentlyDisplayed;
    
    public SignaturePreview(Context context) {
        this(context, null);
    }

    public SignaturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public SignaturePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    
    @SuppressWarnings("unchecked")
    private void initialize(Context context, AttributeSet attrs) {
        
        imageLoader = new LoaderManager.LoaderCallbacks<AndroidAttachmentCache.AttachmentResult>() {
    
            @Override
            public Loader<AndroidAttachmentCache.AttachmentResult> onCreateLoader(int loaderId, Bundle args) {
                // cache is only assigned near the end of initialize, so this callback depends on
                // initialize having finished before any loader is created.
                return cache.loaderFor(imageId, "svg");
            }
    
            @Override
            public void onLoadFinished(Loader<AndroidAttachmentCache.AttachmentResult> loader,
                    AndroidAttachmentCache.AttachmentResult data) {
                // An exception means the error state with its retry button. Otherwise the file,
                // which may be null, decides between the loaded and no-image states in
                // updateImage.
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
        

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signature_preview, this, true);
        
        imageView = (ImageView) findViewById(R.id.image);

        // Fills the whole view and crops whatever of the drawing overflows, rather than letting
        // the view resize to fit the image.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(false);

        progressView = findViewById(R.id.progress);
        errorStatus = findViewById(R.id.status_error);
        noImageStatus = findViewById(R.id.status_no_photo);

        View retryButton = findViewById(R.id.button_retry);
        
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry loads the same imageId again, so it works only once an id has been set.
                loadImageWithId(imageId);
            }
        });
        
        // Assigned here, after imageLoader exists, because onCreateLoader reads it only when a
        // load actually starts.
        cache = new AndroidAttachmentCache(context);
        
        // Initialize in no image state
        statusNoImage();
    }
    
    /**
     * Without the equality check, every repeated result for the same file would reread and reparse
     * it. A null argument always reaches the no-image branch, unless null was already the
     * displayed value.
     */
    @Override
    public void updateImage(File signatureFile) {
        // Only update if there is something new to show
        if (currentlyDisplayed == null || !currentlyDisplayed.equals(signatureFile)) {
            PathDrawable drawable = null;
            if (signatureFile != null) {
                try {
                    // Reads the whole file into memory as one UTF-8 string for the SVG parser.
                    String svg = FileUtils.readFileToString(signatureFile, "UTF-8");
                    SerializablePath path = new SerializablePath();
                    path.loadSvg(svg);

                    drawable = new PathDrawable();
                    drawable.loadSvg(svg);
                    imageView.setImageDrawable(drawable);
                    statusLoaded();
                    
                } catch (IOException e) {
                    // Unreadable is an error, with its retry, not a missing signature.
                    log.error("Failed to read signature", e);
                    statusError();
                    return;
                }
            }
            
            // Reached with a null drawable only when signatureFile was null, because a read error
            // returns early. The view then clears its image and shows the no-photo status.
            if (drawable == null) {
                imageView.setImageBitmap(null);
                statusNoImage();
            }
            
            // Recorded so the same file is not loaded again on the next call; a file that could
            // not be read is not recorded, so retry reads it again.
            currentlyDisplayed = signatureFile;
        }
    }
}
