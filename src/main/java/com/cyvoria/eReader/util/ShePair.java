package com.cyvoria.eReader.util;

/**
 * Two values kept together.
 */
public class ShePair<F, S> {
    public F first;
    public S second;

    public ShePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
