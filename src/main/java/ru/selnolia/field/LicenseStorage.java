/*
 * Keeps the licence checkpoint as UTF-8 text in filesDir/license.json through AtomicFile, so a
 * write either replaces the whole file or leaves the previous one in place. read gives "" when
 * nothing is saved, write replaces the checkpoint and clear deletes it.
 */
package ru.selnolia.field;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The saved licence checkpoint: one private file, replaced atomically. */
final class LicenseStorage {
    /**
     * The one file behind all three methods; AtomicFile writes to a temporary file and swaps it in
     * on finishWrite.
     */
    private final AtomicFile file;

    LicenseStorage(Context context){
        file=new AtomicFile(new File(context.getFilesDir(),"license.json"));
    }

    /** The saved checkpoint, or "" when none is saved. */
    String read() throws IOException{
        // A missing file is reported as FileNotFoundException and becomes "". Other read errors
        // still propagate.
        try{return new String(file.readFully(),StandardCharsets.UTF_8);}
        catch(FileNotFoundException missing){return"";}
    }

    void write(String value) throws IOException{
        FileOutputStream stream=file.startWrite();
        try{
            stream.write(value.getBytes(StandardCharsets.UTF_8));
            // Only finishWrite makes the new text the saved checkpoint.
            file.finishWrite(stream);
        }catch(IOException error){
            // failWrite discards the partial write, so the last good checkpoint stays readable,
            // and the error is then rethrown.
            file.failWrite(stream);
            throw error;
        }
    }

    void clear(){file.delete();}
}
