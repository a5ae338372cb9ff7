// Stand-in for Minecraft's ServerData: the address of a server joined from the server list.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
