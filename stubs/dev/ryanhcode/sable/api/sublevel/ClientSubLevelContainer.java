// Stand-in for Sable's client container: mirrors the server's live sub-levels of the same dimension.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

public class ClientSubLevelContainer extends SubLevelContainer {
    /** New live sub-levels are copied in; ones removed or gone on the server are marked removed and dropped. */
    public void sync(ServerSubLevelContainer server) {
        for (SubLevel source : server.getAllSubLevels())
            if (!source.isRemoved()) subLevels.putIfAbsent(source.getUniqueId(), new ClientSubLevel(source));
        subLevels.values().removeIf(copy -> {
            SubLevel source = server.getSubLevel(copy.getUniqueId());
            if (source != null && !source.isRemoved()) return false;
            copy.markRemoved();
            return true;
        });
    }
}
