/*
 * Shared equals and hashCode logic for ISize implementations: any two ISize objects with equal
 * width and height match, and 2x3 hashes to 2*31+3 = 65.
 */
package com.cyvoria.eReader.util.bitmap;

public class SizeEqualsAndHashCode {
    private SizeEqualsAndHashCode() {}

    static boolean equals(ISize s, Object o) {
        if (s == o) return true;
        if (o == null) return false;
        if (!(o instanceof ISize)) return false;
        ISize size2 = (ISize)o;
        if (s.width() != size2.width()) return false;
        if (s.height() != size2.height()) return false;
        return true;
    }

    static int hashCode(ISize s) {
        return s.width() * 31 + s.height();
    }
}
