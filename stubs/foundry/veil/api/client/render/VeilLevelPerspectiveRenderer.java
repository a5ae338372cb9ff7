// Stand-in for Veil's perspective renderer: no other perspective is ever drawn here.
package foundry.veil.api.client.render;

public final class VeilLevelPerspectiveRenderer {
    private VeilLevelPerspectiveRenderer() {
    }

    public static boolean isRenderingPerspective() {
        return false;
    }
}
