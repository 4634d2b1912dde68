package com.cyvoria.eReader.util.bitmap;

/**
 * A width and a height (equal sizes: SizeEqualsAndHashCode).
 */
public interface ISize {
    int width();

    int height();
}
