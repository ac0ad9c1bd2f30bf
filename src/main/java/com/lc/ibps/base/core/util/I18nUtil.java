/*
 * Looks up message texts by key from one resource bundle, and can fill numbered placeholders in
 * the text through MessageFormat.
 */
package com.lc.ibps.base.core.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 国际化消息，读取 messages.properties
 */
public class I18nUtil {

    /**
     * Loaded once with the default locale when the class initialises, so a missing bundle makes
     * the class fail to load.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    public static String getMessage(String key) {
        return BUNDLE.getString(key);
    }

    public static String getMessage(String key, Object[] args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
