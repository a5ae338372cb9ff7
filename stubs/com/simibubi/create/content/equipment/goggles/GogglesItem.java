// Stand-in for Create's goggles: the check its goggle overlay makes, with the predicates other mods add.
package com.simibubi.create.content.equipment.goggles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

public final class GogglesItem {
    private static final List<Predicate<Player>> IS_WEARING_PREDICATES = new ArrayList<>();

    private GogglesItem() {
    }

    public static void addIsWearingPredicate(Predicate<Player> predicate) {
        IS_WEARING_PREDICATES.add(predicate);
    }

    public static boolean isWearingGoggles(Player player) {
        return IS_WEARING_PREDICATES.stream().anyMatch(predicate -> predicate.test(player));
    }
}
