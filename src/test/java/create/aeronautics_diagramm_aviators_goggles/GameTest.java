package create.aeronautics_diagramm_aviators_goggles;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** One game per test class, in the class's own folder; each class runs in its own JVM. */
abstract class GameTest {
    @TempDir
    static Path dir;
    static TestGame game;

    @BeforeAll
    static void startGame() {
        game = new TestGame(dir);
    }
}
