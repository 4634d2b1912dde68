package com.cyvoria.eReader.util.imageAssist;

/**
 * Listener a caller may hand to an image load (BaseAdapter.loadImage); the loads in the app pass
 * none, so it declares no callback.
 */
public interface ImageLoadingListener {
}
