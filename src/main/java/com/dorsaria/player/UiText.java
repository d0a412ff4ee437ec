/*
 * Resolves UI strings in "zh" or "en" through a Context whose configuration locale is set to that
 * language. The choice is stored in the "ui" preferences under "language". The constructor reads
 * it back and falls back to the device language when nothing is stored. set rebuilds the localized
 * Context, and get, format and nativeMessage all read from it.
 */
package com.dorsaria.player;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

final class UiText {
    private final Context base;
    private Context context;
    private String language;

    UiText(Context base) {
        this.base = base;
        String defaultLanguage = Locale.getDefault().getLanguage().equals("zh") ? "zh" : "en";
        set(base.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getString("language", defaultLanguage));
    }

    void set(String value) {
        // Any value other than "zh", including null, becomes "en".
        language = "zh".equals(value) ? "zh" : "en";
        // Copies the base configuration so that only the locale changes.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        context = base.createConfigurationContext(configuration);
        // apply writes the preference asynchronously.
        base.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putString("language", language).apply();
    }

    String get(int resource) {
        return context.getString(resource);
    }

    String format(int resource, Object... arguments) {
        return context.getString(resource, arguments);
    }

    String language() {
        return language;
    }

    Context context() {
        return context;
    }

    // Maps message codes from native code to localized text; unknown messages pass through unchanged.
    String nativeMessage(String message) {
        // message must be non-null, since equals is called on it.
        if (message.equals("life_added")) {
            return get(R.string.life_added);
        }
        if (message.equals("life_limit")) {
            return get(R.string.life_limit);
        }
        if (message.equals("save_ok")) {
            return get(R.string.save_ok);
        }
        if (message.equals("cloud_save_failed")) {
            return get(R.string.cloud_save_failed);
        }
        if (message.equals("save_failed")) {
            return get(R.string.save_failed);
        }
        if (message.equals("load_ok")) {
            return get(R.string.load_ok);
        }
        if (message.equals("heal_ok")) {
            return get(R.string.heal_ok);
        }
        if (message.equals("boss_unsupported")) {
            return get(R.string.boss_unsupported);
        }
        return message;
    }
}
