// Stand-in for the Bukkit server API: the sounds that qRTP's config names.
package org.bukkit;

/**
 * Only two sounds here; Bukkit has many.
 */
public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    BLOCK_NOTE_BLOCK_PLING
}
