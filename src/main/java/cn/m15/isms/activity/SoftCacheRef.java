package cn.m15.isms.activity;

import java.lang.ref.SoftReference;

/**
 * Pairs a size with a soft reference the garbage collector may clear.
 */
final class SoftCacheRef {
    int size;
    SoftReference ref;

    SoftCacheRef() {
        
    }
}
