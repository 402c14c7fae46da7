// Stand-in for the Bukkit server API: a connected player. What the server sends them is printed
// with their name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private Location location;
    private boolean online = true;
    private boolean dead;
    private boolean insideVehicle;

    public Player(Server server, String name, boolean op, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isValid() {
        return online && !dead;
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    public void setInsideVehicle(boolean insideVehicle) {
        this.insideVehicle = insideVehicle;
    }

    /**
     * The stand-in has no elytra flight.
     */
    public boolean isGliding() {
        return false;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissionDefault(permission, op);
    }

    /**
     * Moves the player; a change of world fires the world change event, as a server does.
     */
    public boolean teleport(Location destination) {
        World from = location.getWorld();
        location = destination.clone();
        if (from != destination.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        // This stub always returns true and fires no teleport event, whereas Bukkit first fires a
        // PlayerTeleportEvent, and teleport returns false if a listener cancels it.
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * Unlike Bukkit, this stub ignores the fade-in, stay and fade-out ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " | " + subtitle);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound: " + sound.name());
    }
}
