/*
 * Fetches a release manifest as JSON, then downloads the APK it describes. The download goes into
 * a part file named after the release checksum, goes on from that file after an interrupted run,
 * and is renamed to update.apk once the byte count equals the release size. sha256 lets the caller
 * hash the finished file and compare it with the release checksum. Each request goes through open,
 * so the same timeouts and redirect rule hold for both.
 */
package ru.selnolia.field;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Fetches the release manifest and the APK over HTTPS, resuming a partial download. */
final class UpdateDownload {
    /**
     * Called once before the first chunk with the bytes already on disk and the total, then once
     * after each chunk written.
     */
    interface Progress {void update(long read,long total);}

    /**
     * Connecting may take up to 10 seconds, and each read up to 20 seconds, before an IOException.
     */
    private static HttpsURLConnection open(String url) throws IOException{
        HttpsURLConnection connection=(HttpsURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        // Redirects are off, so only the update server answers.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Any status other than 200 fails at once, before a body is read.
     */
    static JSONObject manifest() throws Exception{
        HttpsURLConnection connection=open(UpdateRelease.MANIFEST);
        try{
            if(connection.getResponseCode()!=200)throw new IOException("Сервер обновлений не ответил. Повторите позже");
            try(InputStream input=connection.getInputStream()){
                ByteArrayOutputStream result=new ByteArrayOutputStream();
                byte[] buffer=new byte[8192];
                for(int count;(count=input.read(buffer))!=-1;){
                    result.write(buffer,0,count);
                    // The size is checked after each 8 KiB chunk is appended, so at most one chunk
                    // beyond the 65,536-byte cap is buffered before the manifest is refused.
                    if(result.size()>65_536)throw new IOException("Некорректное описание обновления");
                }
                return new JSONObject(new String(result.toByteArray(),StandardCharsets.UTF_8));
            }
        }finally{connection.disconnect();}
    }

    /**
     * Downloads release.url into directory/<sha256>.part, going on from a partial file, and moves
     * the complete file to directory/update.apk.
     */
    static File download(UpdateRelease release,File directory,Progress progress) throws Exception{
        // The part file is named after the release checksum, so bytes left by a different release
        // are never appended to this one.
        File part=new File(directory,release.sha256+".part");
        // File.length gives 0 when no part file exists yet, which makes this a fresh download.
        long read=part.length();
        HttpsURLConnection connection=open(release.url);
        try{
            // A range is asked for only when some but not all bytes are present. For example,
            // 120,000 of 300,000 bytes sends "bytes=120000-". A part file already as long as the
            // release, or longer, gets no range and is downloaded again.
            if(read>0&&read<release.size)connection.setRequestProperty("Range","bytes="+read+"-");
            int status=connection.getResponseCode();
            // A 200 answer is the whole file, so the download starts over.
            if(status==200)read=0;
            else if(status!=206)throw new IOException("Сервер обновлений не отдал APK. Повторите позже");
            try(InputStream input=connection.getInputStream();
                OutputStream output=new FileOutputStream(part,read>0)){
                byte[] buffer=new byte[65_536];
                progress.update(read,release.size);
                for(int count;(count=input.read(buffer))!=-1;){
                    // Interruption is checked once per chunk, so a cancelled download stops within
                    // one 64 KiB read and keeps what was written.
                    if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Обновление прервано");
                    // More bytes than the release size fails before they are written, so the part
                    // file never grows past release.size.
                    if(read+count>release.size)throw new IOException("APK повреждён. Повторите обновление");
                    output.write(buffer,0,count);
                    read+=count;
                    progress.update(read,release.size);
                }
            }
        }finally{connection.disconnect();}
        // A short download fails but keeps the part file, so the next call resumes from its
        // length.
        if(read!=release.size)throw new IOException("Загрузка прервана. Повторите обновление");
        File apk=new File(directory,"update.apk");
        // With cacheDir/updates as the directory, update.apk is the file UpdateApkProvider opens
        // for the installer.
        if(!part.renameTo(apk))throw new IOException("Не удалось открыть кеш обновления");
        return apk;
    }

    /**
     * Hashes the file in 64 KiB chunks and formats the digest with AppLicense.hex.
     */
    static String sha256(File file) throws Exception{
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(InputStream input=new FileInputStream(file)){
            byte[] buffer=new byte[65_536];
            for(int count;(count=input.read(buffer))!=-1;)digest.update(buffer,0,count);
        }
        return AppLicense.hex(digest.digest());
    }
}
