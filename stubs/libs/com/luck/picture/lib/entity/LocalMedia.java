// Stand-in for PictureSelector's LocalMedia (com.luck.picture.lib): one picked file with its cropped/compressed copies.
package com.luck.picture.lib.entity;

import java.io.Serializable;

public class LocalMedia implements Serializable {
    private final String path;
    private final String cutPath;
    private final String compressPath;

    public LocalMedia(String path, String cutPath, String compressPath) {
        this.path = path;
        this.cutPath = cutPath;
        this.compressPath = compressPath;
    }

    public String getPath() { return path; }

    /**
     * Derived from cutPath here; PictureSelector keeps isCut as its own flag.
     */
    public boolean isCut() { return cutPath != null; }

    public String getCutPath() { return cutPath; }

    public boolean isCompressed() { return compressPath != null; }

    public String getCompressPath() { return compressPath; }
}
