/*
 * Serves files through FileProvider but rejects every open mode other than exactly "r" with
 * FileNotFoundException, so only read opens reach the parent implementation.
 */
package com.garrator.craveplay;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import java.io.FileNotFoundException;

public final class LyricImageProvider extends FileProvider {
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return super.openFile(uri, mode);
    }
}
