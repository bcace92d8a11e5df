package cn.m15.isms.activity;

import java.lang.ref.SoftReference;

/**
 * Pairs a load state with a soft reference the garbage collector may clear.
 */
final class SoftCacheRef {
    int state;
    SoftReference ref;

    SoftCacheRef() {
        
    }
}
