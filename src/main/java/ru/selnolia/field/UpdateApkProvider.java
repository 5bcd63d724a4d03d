/*
 * Gives the package installer read access to the downloaded update through a content URI. Whatever
 * URI or mode is asked for, openFile opens the same file, cacheDir/updates/update.apk, read-only.
 * The provider has no table, so query, insert, delete and update do nothing and return null or 0.
 */
package ru.selnolia.field;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the downloaded update, cacheDir/updates/update.apk, read-only to the package installer. */
public final class UpdateApkProvider extends ContentProvider {
    /**
     * The address handed to the installer. openFile does not look at its path.
     */
    static final Uri URI=Uri.parse("content://ru.selnolia.field.updates/update.apk");

    @Override public boolean onCreate(){return true;}

    /**
     * Declares every URI an APK, whatever it names.
     */
    @Override public String getType(Uri uri){return"application/vnd.android.package-archive";}

    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException{
        // The uri and mode arguments are ignored. If no update has been downloaded yet,
        // ParcelFileDescriptor.open throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(),"updates/update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * No rows are offered, so queries give null and writes change nothing.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] arguments,String order){return null;}
    @Override public Uri insert(Uri uri,ContentValues values){return null;}
    @Override public int delete(Uri uri,String selection,String[] arguments){return 0;}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] arguments){return 0;}
}
