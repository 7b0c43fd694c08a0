// Stand-in for Google Cast (image hints): Cast needs the Play services app, which these machines lack.
package com.google.android.gms.cast.framework.media;

/**
 * The kind and size of image wanted for a view. The stand-in fetches no images, so it keeps none.
 */
public class ImageHints {

    public ImageHints(int type, int width, int height) {
    }
}
