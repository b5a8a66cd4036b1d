package com.obvifen.model;

/**
 * The app info the server gives: the store page and the share texts.
 */
public class AppInfoModel {
    public String storeUrl;
    /**
     * Nothing here makes share non-null or non-empty; check before indexing.
     */
    public String[] share;
}
