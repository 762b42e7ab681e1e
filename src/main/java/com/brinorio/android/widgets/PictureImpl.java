/*
 * A form field that gets one photo from the camera or from the gallery, stores it as a resized
 * JPEG under a new UUID and writes that UUID into the item's binding. setView wires the buttons
 * for the item's source. takePicture starts an outside activity and passes a Bundle with "type"
 * and, for the camera, "output". onActivityResult reads that Bundle back and sends the result to
 * cacheAndSubmit. cacheAndSubmit resizes the picture into the attachment cache, binds the id,
 * queues the upload, refreshes the preview and fires the onCapture script.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.StoragePath;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.BackgroundValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.PicturePreview;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.PictureItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PictureImpl extends InputWidget<PictureItem> {
   private static final Logger log = Logger.get("PictureImpl");
   /**
    * Both buttons are stored here in setView and dereferenced in refresh, so setView must run
    * before the first refresh.
    */
   private View primaryButton;
   private View secondaryButton;

   /**
    * Maps a UUID plus the "jpg" extension to a local file: cacheAndSubmit writes the resized
    * picture there and submitPicture finds the same file there for upload.
    */
   private AndroidAttachmentCache cache;

   public PictureImpl(WidgetEnvironment environment, PictureItem item) {
      super(environment, item);
      this.cache = new AndroidAttachmentCache(activity);
   }

   public void constructView(ViewGroup parent) {
      InputField view = inflateFormComponent(parent, R.layout.form_picture);
      setView(view);
   }

   public void setView(View view) {
      // The source picks the mode: "gallery" makes the primary button a file picker and hides the
      // secondary one; "any" keeps camera on the primary and gallery on the secondary; any other
      // value leaves only the camera button.
      final String source = item.getSource();
      ValidationLinearLayout takePicturePrimaryButton = (ValidationLinearLayout) view.findViewById(R.id.form_picture_primary_button);
      ImageButton takePicturePrimaryIcon = (ImageButton) view.findViewById(R.id.form_picture_primary_button_icon);
      ImageButton takePictureSecondary = (ImageButton) view.findViewById(R.id.form_picture_secondary_button);

      this.primaryButton = takePicturePrimaryButton;
      secondaryButton = takePictureSecondary;
      PicturePreview imageView = (PicturePreview) view.findViewById(R.id.form_picture_preview);

      // Also set on the preview image, so tapping an existing picture starts a retake in the same
      // mode as the primary button.
      View.OnClickListener primary = new View.OnClickListener() {
         public void onClick(View v) {
            if (source.equals("gallery")) {
               takePicture(false);
            } else {
               takePicture(true);
            }
         }
      };

      View.OnClickListener secondary = new View.OnClickListener() {
         public void onClick(View v) {
            takePicture(false);
         }
      };

      takePicturePrimaryButton.setOnClickListener(primary);
      imageView.setOnClickListener(primary);
      takePictureSecondary.setOnClickListener(secondary);

      if (!source.equals("any")) {
         if (source.equals("gallery")) {
            takePicturePrimaryIcon.setImageResource(R.drawable.icon_files);
            takePictureSecondary.setVisibility(View.GONE);
         } else {
            takePictureSecondary.setVisibility(View.GONE);
         }
      }

      // Both buttons are registered for validation: the primary through its own layout, the
      // secondary by swapping in a red background.
      addValidatable(takePicturePrimaryButton);
      addValidatable(new BackgroundValidatable(secondaryButton, R.drawable.button_red));
      super.setView(view);
   }

   /**
    * Looks the preview up through the stored view each time instead of keeping a reference to it.
    */
   private PicturePreview getPicturePreview() {
      return (PicturePreview) view.findViewById(R.id.form_picture_preview);
   }

   public int getRequiredValidationMessage() {
      return R.string.validation_photo_required;
   }

   /**
    * direct=true opens the camera and false opens the gallery picker; each path records in
    * savedData what onActivityResult needs to finish the job.
    */
   public void takePicture(boolean direct) {
      if (!direct) {
         Intent intent = new Intent(Intent.ACTION_PICK);
         intent.setType("image/*");
         try {
            // fails early if the storage is not accessible
            getOutputMediaFile();
            // "gallery" tells onActivityResult to read the picked content Uri from the result
            // Intent and not from a file path.
            Bundle savedData = new Bundle();
            savedData.putString("type", "gallery");
            environment.startActivity(this, intent, savedData);
         } catch (IOException e) {
            log.warn("Unable to get storage dir to save picture", e);
            environment.toastValidation("Unable to access storage to save the picture");
         }
      } else {
         Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
         try {
            // The camera writes its full-size image into this file; the path is saved under
            // "output" so onActivityResult can read it back.
            File outputFile = getOutputMediaFile();
            Uri fileUri = Uri.fromFile(outputFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Start the Intent
            Bundle savedData = new Bundle();
            savedData.putString("output", outputFile.getAbsolutePath());
            savedData.putString("type", "camera");
            environment.startActivity(this, intent, savedData);
         } catch (IOException e) {
            log.warn("Unable to get storage dir to save picture", e);
            environment.toastValidation("Unable to access storage to save the picture");
         }
      }
   }

   /**
    * The name is always "camera.jpg" in the "PicturesTemp" folder, so camera shots and gallery
    * copies pass through one temp file, which cacheAndSubmit deletes after resizing; an
    * IOException here makes takePicture show a toast and not launch anything.
    */
   private File getOutputMediaFile() throws IOException {
// To be safe, you should check that the SDCard is mounted
      // using Environment.getExternalStorageState() before doing this.

      File mediaStorageDir = StoragePath.getExternalAccountStorageDir(getContext(),"PicturesTemp");

      // Create a media file name
      return new File(mediaStorageDir, "camera.jpg");
   }

   /**
    * Reads the bound UUID into the preview, enables the buttons only while the field is writable,
    * and sets the label, falling back to the take_picture string.
    */
   public void refresh(Evaluable scope) {
      super.refresh(scope);
      UUID pictureId = getPhotoId();
      updatePhotoId(pictureId);

      boolean enabled = isWritable();
      primaryButton.setEnabled(enabled);
      secondaryButton.setEnabled(enabled);

      TextView label = (TextView) view.findViewById(R.id.form_picture_label);
      label.setText(LabeledWidget.getLabel(item, scope, getContext().getString(R.string.take_picture)));
   }

   /**
    * A null id hides the preview; otherwise the preview gets the id to show and becomes visible.
    */
   private void updatePhotoId(UUID pictureId) {
      getPicturePreview().setImageId(pictureId);
      if (pictureId == null) {
         getPicturePreview().setVisibility(View.GONE);
      } else {
         getPicturePreview().setVisibility(View.VISIBLE);
      }
   }

   /**
    * The cast means the binding must hold a UUID or null.
    */
   private UUID getPhotoId() {
      return (UUID) environment.getScope().evaluate(item.getBinding());
   }

   /**
    * Any non-null bound value counts as present, whatever its type.
    */
   public boolean hasValue(Evaluable scope) {
      Object pictureId = scope.evaluate(item.getBinding());
      if (pictureId != null) {
         return true;
      }
      return false;
   }

   /**
    * The picture id is written to the binding directly in cacheAndSubmit, so nothing has to be
    * copied from the view here.
    */
   @Override
   public boolean update(Evaluable scope) throws ScriptError {
      super.update(scope);

      return true;
   }

   /**
    * Upload happens at capture time through submitPicture, so form submission has nothing left to
    * send.
    */
   public void submitData(Evaluable scope) {
   }

   /**
    * Reads back the id that cacheAndSubmit has just bound; with no id bound nothing is queued.
    */
   private void submitPicture() throws IOException {
      String bind = getItem().getBinding();
      UUID pictureId = (UUID) environment.getScope().evaluate(bind);
      if (pictureId != null) {
         File file = cache.getCachedAttachment(pictureId, "jpg");
         submitPic(file,pictureId);
      }
   }

   /**
    * Queues the file only if the resize left it on disk, then asks the sync interface to upload
    * right away.
    */
   private void submitPic(File f, UUID pictureId) throws IOException {
      if (f.exists()) {
         AttachmentQueue q = new AttachmentQueue(activity);
         q.enqueueAttachment(pictureId, f, "jpg");
         Env.getSyncInterface(activity).uploadData();
      }
   }

   /**
    * Gallery path: copies the picked content into the temp file and then handles it like a camera
    * shot, including the delete; any failure, such as a stream that cannot be opened, ends in the
    * "Unable to save picture" toast.
    */
   private void cacheAndSubmit(Uri data) {
      try {
         InputStream inputStream = getActivity().getContentResolver().openInputStream(data);
         File file = getOutputMediaFile();
         FileUtils.copyInputStreamToFile(inputStream, file);
         cacheAndSubmit(file, true);
      } catch (Exception e) {
         log.warn("Picture copy failed", e);
         environment.toastValidation("Unable to save picture");
      }
   }

   private void cacheAndSubmit(File f, boolean doDelete) {
      try {
         // Each capture gets a new UUID and cache file, so a retake replaces the bound id and does
         // not overwrite the old file.
         UUID pictureId = UUID.create();
         File dest = cache.getCachedAttachment(pictureId, "jpg");

         // A pixel budget, not a byte size: 1024*1024 = 1,048,576 pixels. For a 12,000,000-pixel
         // photo, bestScalingFactor returns a sample size of 4, about 750,000 pixels.
         int MAX_SIZE = 1024 * 1024;
         PictureUtil.resizeImage(f, dest, MAX_SIZE);
         // The two-argument evaluate stores pictureId into the item's binding.
         environment.getScope().evaluate(item.getBinding(), pictureId);
         cache.cleanCache();
         // The source is deleted only after the resize and bind succeed; an exception earlier
         // leaves it in place.
         if (doDelete) {
            f.delete();
         }

         // Order matters: submitPicture and notifyListeners read the id from the binding set
         // above, and refresh shows the new preview before listeners run.
         submitPicture();
         updateAndValidate();
         refresh(environment.getScope());
         notifyListeners();
      } catch (Exception e) {
         log.warn("Picture cache failed", e);
         environment.toastValidation("Unable to save picture");
      }
   }

   /**
    * The onCapture script function is queued with the new id as a string, or null if no id is
    * bound.
    */
   private void notifyListeners() {
      String onCapture = item.getOnCapture();
      if (onCapture != null) {
         UUID id = getPhotoId();
         environment.queueAction(new FunctionCall(onCapture, id == null ? null : id.toString()));
      }
   }

   /**
    * savedData holds the values put in by takePicture; a missing type is treated as camera.
    * RESULT_CANCELED is silent, and any other result code that is not OK shows both a short Toast
    * and a validation message.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data, Bundle savedData) {
      if (resultCode == Activity.RESULT_OK) {
         String type = savedData.getString("type");
         if (type == null) {
            type = "camera";
         }
         if (type.equals("camera")) {
            File f = new File(savedData.getString("output"));
            cacheAndSubmit(f, true);
         } else if (type.equals("gallery")) {
            cacheAndSubmit(data.getData());
         }
      } else if (resultCode != Activity.RESULT_CANCELED) {
         Toast.makeText(getContext(), "Picture error?", Toast.LENGTH_SHORT).show();
         environment.toastValidation("Failed to take picture");
      }
   }

   /**
    * Clears the preview's image while the screen is stopped; onResume sets it again through
    * refresh.
    */
   @Override
   public void onStop() {
      super.onStop();
      getPicturePreview().setImageId(null);
   }

   public void onResume() {
      super.onResume();
      refresh(environment.getScope());
   }
}
