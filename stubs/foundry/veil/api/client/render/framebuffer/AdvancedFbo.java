// Stand-in for Veil's AdvancedFbo: a plain placeholder framebuffer, built and freed.
package foundry.veil.api.client.render.framebuffer;

public final class AdvancedFbo {
    private AdvancedFbo() {
    }

    /**
     * Width and height are ignored and nothing is allocated, unlike Veil, which builds an OpenGL
     * framebuffer.
     */
    public static Builder withSize(int width, int height) {
        return new Builder();
    }

    public void free() {
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder addColorTextureBuffer() {
            return this;
        }

        public Builder setDepthTextureBuffer() {
            return this;
        }

        public AdvancedFbo build(boolean create) {
            return new AdvancedFbo();
        }
    }
}
