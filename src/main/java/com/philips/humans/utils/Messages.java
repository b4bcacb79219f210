package com.philips.humans.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to get messages translated to the proper language set on your device.
 */
public final class Messages {
    private static final Logger LOGGER = LoggerFactory.getLogger(Messages.class);
    private static final Messages INSTANCE = new Messages();

    private ResourceBundle messagesBundle;

    /**
     * Until changeLanguage runs, every call looks the bundle up again with the default locale and
     * the standard fallback rules, not CustomControl.
     */
    private ResourceBundle getBundle() {
        if (messagesBundle == null) {
            return ResourceBundle.getBundle("messages.MessagesBundle", Locale.getDefault());
        }
        return messagesBundle;
    }

    /**
     * Get the internationalized message for the given key applying the format with the given args.
     *
     * @param key  The key of the message in the messages properties file.
     * @param args Arguments for the format pattern.
     * @return The message in the proper language with format resolved.
     * @throws java.util.MissingResourceException if there are no resources for this key.
     */
    public static String getMessageFmt(String key, Object... args){
        // The message is a String.format pattern, so the argument count and types must match its
        // specifiers.
        return String.format(getMessage(key), args);
    }

    /**
     * Get the internationalized message for the given key applying the format with the given args.
     *
     * @param key      The key of the message in the messages properties file.
     * @param argsKeys Key for resolving the internationalized names for the arguments for the format pattern.
     * @return The message in the proper language with format resolved.
     * @throws java.util.MissingResourceException if there are no resources for this key.
     */
    public static String getMessageFmtKey(String key, String... argsKeys){
        // With no arguments the message is returned unformatted, so a "%%" in it stays as two
        // characters.
        if (argsKeys == null || argsKeys.length == 0){
            return getMessage(key);
        }

        Object[] realArgs = new Object[argsKeys.length];

        for (int i = 0; i < argsKeys.length; i++){
            // Each argument is itself a message key, translated before it is placed into the
            // pattern.
            realArgs[i] = getMessage(argsKeys[i]);
        }

        return getMessageFmt(key, realArgs);
    }


    /**
     * Change the language in which all messages are displayed.
     *
     * @param language BCP 47 tag of the language to use or null to use the default language.
     */
    public static void changeLanguage(String language) {
        // Clearing the cache keeps a bundle loaded earlier under the default rules from being
        // returned again.
        ResourceBundle.clearCache();
        if (language == null) {
            INSTANCE.messagesBundle = ResourceBundle.getBundle("messages.MessagesBundle", Locale.getDefault(),
                    new CustomControl());
        } else {
            INSTANCE.messagesBundle =
                    ResourceBundle.getBundle("messages.MessagesBundle", Locale.forLanguageTag(language),
                            new CustomControl());
        }
    }

    /**
     * Get the internationalized message for the given key.
     *
     * @param key The key of the message in the messages properties file.
     * @return The message in the proper language.
     * @throws java.util.MissingResourceException if there are no resources for this key.
     */
    public static String getMessage(String key) {
        return INSTANCE.getBundle().getString(key);
    }

    /**
     * Private resource bundle control to override how default locale fallback is handled.
     */
    private static class CustomControl extends ResourceBundle.Control {
        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            Locale fallbackLocale = super.getFallbackLocale(baseName, locale);

            // A requested locale with no bundle of its own falls back to the root bundle, not the
            // device's default locale. For the default locale itself there is no fallback (null),
            // and the root bundle is taken without a warning.
            if (fallbackLocale != null && !locale.toLanguageTag().equalsIgnoreCase(fallbackLocale.toLanguageTag())) {
                // There wasn't a specific error message for this locale present, so use root locale.
                fallbackLocale = Locale.ROOT;

                // The warning text comes from the bundle active before this change, so that bundle
                // must hold this key.
                LOGGER.warn(String.format(Messages.getMessage("load.language.default"), locale.toLanguageTag()));

            }
            return fallbackLocale;
        }
    }
}
