// Stand-in for PictureSelector's PictureMimeType (com.luck.picture.lib): the media kinds the picker can be opened for.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() { }

    public static int ofImage() {
        return 1;
    }
}
