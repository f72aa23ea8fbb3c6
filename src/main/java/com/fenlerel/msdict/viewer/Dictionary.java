package com.fenlerel.msdict.viewer;

import java.util.Locale;

/**
 * One dictionary of the catalog (res/xml/dictionary.xml). Its name identifies it everywhere: as
 * id, key, file name and cache directory name.
 */
public class Dictionary {
    public final String name;
    /** The language shown for the dictionary, or its name when it has no language. */
    public final String title;
    public final String languageName;
    final String language;
    final int productId;
    final int siteId;
    final String url;
    final String audioServerUri;
    final String downloadUrl;
    final String premiumUrl;
    final String premiumDownloadUrl;
    final boolean premiumDB;

    public Dictionary(String name, String language, int productId, int siteId, String url,
            String audioServerUri, String downloadUrl, String premiumUrl,
            String premiumDownloadUrl, boolean premiumDB) {
        this.name = name;
        this.language = language;
        this.productId = productId;
        this.siteId = siteId;
        this.url = url;
        this.audioServerUri = audioServerUri;
        this.downloadUrl = downloadUrl;
        this.premiumUrl = premiumUrl;
        this.premiumDownloadUrl = premiumDownloadUrl;
        this.premiumDB = premiumDB;
        this.languageName = language != null ? new Locale(language).getDisplayLanguage(Locale.ENGLISH) : name;
        this.title = languageName;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public String getPath() {
        return name;
    }

    /** The name of the dictionary whose sounds the engine loads with this one. */
    public String getDictName() {
        return name;
    }

    public String getAlias() {
        return language;
    }

    public String getLabel() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public int getGroup() {
        return productId;
    }

    public int getSubgroup() {
        return siteId;
    }

    /** Only for subscribers (premium-db="yes"). */
    public boolean isLocked() {
        return premiumDB;
    }

    /** The record server. */
    public String getUrl() {
        return url;
    }

    /** The record server of the paid version. */
    public String getPremiumUrl() {
        return premiumUrl;
    }

    public String getTimestampUrl() {
        return url;
    }

    public String getPaidTimestampUrl() {
        return premiumUrl != null ? premiumUrl : url;
    }

    /** The whole database file. */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPaidUrl() {
        return premiumDownloadUrl;
    }

    public String getOpusUrl() {
        return audioServerUri;
    }

    /** "opus" when the sounds come from an Opus audio server, else "". */
    public String getFormat() {
        return audioServerUri != null && audioServerUri.contains("opus") ? "opus" : "";
    }
}
