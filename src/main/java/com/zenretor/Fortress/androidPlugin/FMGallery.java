package com.zenretor.Fortress.androidPlugin;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Asks the gallery for an image and keeps the file path of the one picked.
 */
public class FMGallery {
    private String imagePath = "";

    public Intent OpenGallery() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * A cancelled pick, or one that brings no image, leaves the path empty.
     */
    public void OnResultOpenGallery(int requestCode, int resultCode, Intent data) {
        imagePath = "";
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = FMUtil.GetRealPathFromURI(FMActivity.Instance, data.getData());
            if (path != null) {
                imagePath = path;
            }
        }
    }

    public String GetImagePath() {
        return imagePath;
    }
}
