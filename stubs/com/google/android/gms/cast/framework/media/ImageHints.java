// Stand-in for Google Cast (image hints): Cast needs the Play services app, which these machines lack.
package com.google.android.gms.cast.framework.media;

/**
 * The kind and size of image wanted for a view.
 */
public class ImageHints {

    private final int type;
    private final int width;
    private final int height;

    public ImageHints(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
