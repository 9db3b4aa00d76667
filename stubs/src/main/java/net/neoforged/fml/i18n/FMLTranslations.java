// Stand-in of the loader's FMLTranslations: en_us texts of every mod, with {0}-style arguments.
package net.neoforged.fml.i18n;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class FMLTranslations {
    private static Map<String, String> translations;

    private FMLTranslations() {
    }

    public static String parseMessage(String key, Object... args) {
        String pattern = translations().getOrDefault(key, key);
        // Plain MessageFormat is used here; the loader's formatting also understands extra format
        // types of its own.
        return new MessageFormat(pattern).format(args);
    }

    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            translations = new HashMap<>();
            for (ModFileInfo info : ModList.get().getModFiles()) {
                for (String modId : info.modIds()) {
                    Path lang = info.getFile().findResource("assets", modId, "lang", "en_us.json");
                    if (!Files.isRegularFile(lang)) continue;
                    try (Reader reader = Files.newBufferedReader(lang)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
                    } catch (IOException | RuntimeException exception) {
                        System.err.println("[host] Unreadable language file " + lang + ": " + exception);
                    }
                }
            }
        }
        return translations;
    }
}
