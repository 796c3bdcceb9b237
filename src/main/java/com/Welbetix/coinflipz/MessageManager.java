/*
 * Turns entries of messages.yml into chat text. Each entry is read as MiniMessage, with name/value
 * placeholders filled in as plain text. The result either goes to a player as an Adventure
 * component or is flattened into section-sign legacy text. The constructor loads the file, copying
 * the bundled default first when none exists, and reloadMessages repeats that, so every lookup
 * sees the last loaded file. The class also formats money amounts, roulette colours and bet
 * descriptions.
 */
package com.Welbetix.coinflipz;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {
    private final CoinFlipZ plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
    // On Paper a Player is an Adventure Audience; on Spigot and Bukkit messages go as legacy text
    private final boolean nativeAdventure = Audience.class.isAssignableFrom(Player.class);
    private FileConfiguration messages;

    public MessageManager(CoinFlipZ plugin) {
        this.plugin = plugin;
        // Loading here means messages is set before any lookup method can run.
        reloadMessages();
    }

    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // This replaces the whole configuration, so edits to messages.yml take effect only after
        // this is called again.
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public boolean hasNativeAdventureSupport() {
        return nativeAdventure;
    }

    // Placeholders are name/value pairs: getMessage(key, "player", name, "amount", amount)
    public String getMessage(String key, String... placeholders) {
        return legacy.serialize(component(key, placeholders));
    }

    public List<String> getMessageList(String key) {
        List<String> lines = new ArrayList<>();
        // A missing key, or one that is not a list, gives an empty list; lines are parsed with no
        // placeholders.
        for (String line : messages.getStringList(key)) {
            lines.add(legacy.serialize(parse(line)));
        }
        return lines;
    }

    public void sendMessage(Player player, String key, String... placeholders) {
        // The prefix defaults to an empty string, so a missing prefix adds nothing before the
        // message.
        send(player, parse(messages.getString("prefix", "")).append(component(key, placeholders)));
    }

    public void sendMessageNoPrefix(Player player, String key, String... placeholders) {
        send(player, component(key, placeholders));
    }

    private void send(Player player, Component message) {
        if (nativeAdventure) {
            ((Audience) player).sendMessage(message);
        } else {
            player.sendMessage(legacy.serialize(message));
        }
    }

    // The message under the key, or the key itself when messages.yml lacks it
    private Component component(String key, String... placeholders) {
        return parse(messages.getString(key, key), placeholders);
    }

    private Component parse(String text, String... placeholders) {
        TagResolver.Builder resolver = TagResolver.builder();
        // Pairs are read two at a time and a trailing name without a value is skipped; for
        // example, ("player", "Alice", "amount") fills only the player tag.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // Unparsed placeholders insert the value as literal text, so tags inside a value such
            // as a player name are not interpreted.
            resolver.resolver(Placeholder.unparsed(placeholders[i], placeholders[i + 1]));
        }
        return miniMessage.deserialize(text, resolver.build());
    }

    // Text without legacy colour codes or MiniMessage tags
    public String stripColors(String text) {
        // Tags go first, then an & or section sign followed by a code character; for example,
        // "<red>&lHi" becomes "&lHi" and then "Hi".
        return miniMessage.stripTags(text).replaceAll("(?i)[\u00a7&][0-9A-FK-ORX]", "");
    }

    public String formatCurrency(double amount) {
        // The minus sign comes before the dollar sign, so -1234.5 gives "-$1,234.50"; Locale.US
        // fixes the comma and dot whatever the server's locale.
        return (amount < 0 ? "-$" : "$") + String.format(Locale.US, "%,.2f", Math.abs(amount));
    }

    // Green 0; red for even numbers and black for odd ones, as checkRouletteBet pays them
    public String getRouletteNumberColor(int number) {
        if (number == 0) {
            return "\u00a7a";
        }
        // For example, 12 gives §c and 7 gives §0; -3 % 2 is -1, so odd negatives also come out
        // black.
        return number % 2 == 0 ? "\u00a7c" : "\u00a70";
    }

    public String getBetDescription(String betType, int number) {
        // An unknown bet type shows the key text itself, because component falls back to the key.
        return getMessage("roulette.bet-description." + betType, "number", String.valueOf(number));
    }
}
