/*
 * Parses one release entry of a JSON update manifest into final fields, throwing IOException
 * unless the schema, application and channel match and each value is in range, so any instance
 * holds only checked values.
 */
package ru.selnolia.field;

import java.io.IOException;

import org.json.JSONObject;

final class UpdateRelease {
    /**
     * 512 MiB, or 536870912 bytes, is the largest accepted size.
     */
    static final long MAX_SIZE=512L*1024L*1024L;
    static final String MANIFEST="https://updates.vendor.example/stable/android.json";

    static final String ORIGIN="https://updates.vendor.example";
    final String version;
    final long code,size;
    final int minSdk;
    final String sha256,url;

    UpdateRelease(JSONObject release) throws Exception {
        // A missing or mistyped key makes org.json throw JSONException, so the constructor fails
        // before any range check.
        if(release.getInt("schema")!=1 || !"ru.selnolia.field".equals(release.getString("application")) || !"stable".equals(release.getString("channel"))) throw new IOException("Неподдерживаемое описание обновления");
        version=release.getString("version");
        code=release.getLong("version_code");
        size=release.getLong("size");
        minSdk=release.getInt("min_android");
        sha256=release.getString("sha256");
        url=release.getString("url");
        // The download URL must match the name derived from the version and the hash prefix
        if(!version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") || code<=0 || code>2100000000L || size<=0 || size>MAX_SIZE || minSdk<26 || !sha256.matches("[a-f0-9]{64}") || !url.equals(ORIGIN+"/releases/Vendor-App-"+version+"-"+sha256.substring(0,16)+".apk")) throw new IOException("Некорректное описание обновления");
    }
}
