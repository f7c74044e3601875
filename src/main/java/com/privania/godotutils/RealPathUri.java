package com.privania.godotutils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public final class RealPathUri {
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    private RealPathUri() {
    }

    /**
     * Turns a document URI of the external-storage documents provider, whose id is
     * "<volume>:<relative path>", or a file URI into a file-system path; any other URI gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
            return null;
        }
        String[] volumeAndPath = DocumentsContract.getDocumentId(uri).split(":", 2);
        String root = "primary".equalsIgnoreCase(volumeAndPath[0])
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + volumeAndPath[0];
        return volumeAndPath.length < 2 || volumeAndPath[1].isEmpty() ? root : root + "/" + volumeAndPath[1];
    }
}
