// Stand-in for PlaceholderAPI: the plugin that keeps the registered expansions and replaces
// %identifier_params% in a text through them, as its parse command does.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");

    public final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    /**
     * A placeholder without a registered expansion, or one the expansion answers with null, is
     * left as it was.
     */
    public String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
