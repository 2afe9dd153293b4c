package com.ellavio.sdk.models.appkey;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The parts of an app key. An app key is the Base64 form of
 * "clientId|clientCode|assetType|assetId", e.g. "1041|GALN|android|prumobile".
 */
public class AppKeyParts {

    private final String rawAppKey;
    private final String clientId;
    private final String clientCode;
    private final String assetType;
    private final String assetId;

    private AppKeyParts(String rawAppKey, String[] parts) {
        this.rawAppKey = rawAppKey;
        this.clientId = parts[0];
        this.clientCode = parts[1];
        this.assetType = parts[2];
        this.assetId = parts[3];
    }

    /**
     * @throws IllegalArgumentException when the key is not Base64 or does not hold four parts
     */
    public static AppKeyParts decodeAppKey(String appKey) throws IllegalArgumentException {
        String decoded = new String(Base64.decode(appKey, Base64.DEFAULT), Charset.forName("UTF-8"));
        String[] parts = decoded.split("\\|", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid app key provided, please contact support.");
        }
        return new AppKeyParts(appKey, parts);
    }

    public String getRawAppKey() {
        return rawAppKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientCode() {
        return clientCode;
    }

    public String getAssetType() {
        return assetType;
    }

    public String getAssetId() {
        return assetId;
    }
}
