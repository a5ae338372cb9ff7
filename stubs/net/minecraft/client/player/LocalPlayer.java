// Stand-in for Minecraft's LocalPlayer: the client's player, who is shown messages.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** The last message shown above the hotbar. */
    public Component actionBarMessage;

    public LocalPlayer(UUID uuid, ClientLevel level) {
        super(uuid, level);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) actionBarMessage = message;
    }
}
