package cn.m15.util;

/**
 * Tells the kind of a MIME type.
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
