/*
 * Parses the update catalog, an object with a "releases" array, and picks the newest release of
 * one package. select reads only the "package" key of each entry and builds a full UpdateRelease
 * only for matching entries; the constructor reads and checks every field. The raw entry text is
 * kept, so catalogJson can rebuild a one-entry catalog that select turns back into the same
 * release.
 */
package com.belrotra.currytv.updates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** One release of the update catalog. Immutable. */
public final class UpdateRelease {
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final int minSdk;
    public final long sizeBytes;
    public final String sha256;
    public final String url;
    /** The catalog entry this release was read from, so catalogJson() gives it back unchanged. */
    private final String json;

    /**
     * Any missing or mistyped field throws JSONException, which select reports as an invalid
     * catalog.
     */
    private UpdateRelease(JSONObject entry) throws JSONException, IOException {
        packageName = entry.getString("package");
        versionCode = entry.getLong("versionCode");
        versionName = entry.getString("versionName");
        minSdk = entry.getInt("minSdk");
        sizeBytes = entry.getLong("size");
        sha256 = entry.getString("sha256");
        url = entry.getString("url");
        json = entry.toString();
        // The size is the download progress total, so it must be above 0.
        if (sizeBytes <= 0L) throw new IOException("Invalid update release");
    }

    /**
     * The newest release of packageName in the catalog, or null when it lists none. A catalog or
     * entry that does not parse throws.
     */
    static UpdateRelease select(String catalogJson, String packageName) throws IOException {
        try {
            JSONArray releases = new JSONObject(catalogJson).getJSONArray("releases");
            UpdateRelease newest = null;
            for (int i = 0; i < releases.length(); i++) {
                JSONObject entry = releases.getJSONObject(i);
                // Entries for other packages are skipped before their other fields are read, so a
                // bad field there does not fail the catalog; a missing "package" key still throws.
                if (!packageName.equals(entry.getString("package"))) continue;
                UpdateRelease release = new UpdateRelease(entry);
                // The strict comparison keeps the earlier of two entries that share a versionCode.
                if (newest == null || release.versionCode > newest.versionCode) newest = release;
            }
            return newest;
        } catch (JSONException invalid) {
            // The constructor's IOException for a size at or below 0 is not caught here, so one
            // bad matching entry fails the whole selection.
            throw new IOException("Invalid update catalog");
        }
    }

    /** A catalog holding only this release, which select reads back as an equal release. */
    String catalogJson() {
        return "{\"releases\":[" + json + "]}";
    }
}
