package com.cyvoria.eReader.util.imageloader;

import com.cyvoria.eReader.HBApplication;
import com.squareup.picasso.Picasso;

/**
 * The app's one Picasso instance for covers, banners and page thumbnails (http(s) URLs, file://
 * paths and files), built on the application context.
 */
public class ShePicasso {
    private static Picasso sPicasso;

    public static synchronized Picasso getInstance() {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(HBApplication.getAppContext()).build();
        }
        return sPicasso;
    }
}
