/*
 * Stores user-chosen display names for structures in a properties file in the config directory.
 * Names are keyed by world or server, dimension and UUID. The file is read lazily on the first get
 * or set, and the whole file is rewritten directly on every set.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

public final class DiagramNames {
    private static final Properties NAMES = new Properties(); private static boolean loaded;
    private static Path file(){return FMLPaths.CONFIGDIR.get().resolve("diagram-goggles-names.properties");}
    private static void load(){ if(loaded)return; loaded=true; if(Files.exists(file()))try(BufferedReader r=Files.newBufferedReader(file(),StandardCharsets.UTF_8)){NAMES.load(r);}catch(IOException e){LogUtils.getLogger().warn("Could not load diagram names",e);} }
    /**
     * The scope falls back to "temporary" when there is neither an integrated server nor a remote
     * server entry. The dimension is appended only while a level exists, so the same UUID may
     * resolve to different keys.
     */
    private static String key(UUID id){Minecraft mc=Minecraft.getInstance();String scope=mc.getSingleplayerServer()!=null?"local:"+mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize():(mc.getCurrentServer()!=null?"server:"+mc.getCurrentServer().ip:"temporary");if(mc.level!=null)scope+="|"+mc.level.dimension().location();return Base64.getUrlEncoder().withoutPadding().encodeToString(scope.getBytes(StandardCharsets.UTF_8))+"."+id;}
    /**
     * Returns the fallback when the current scope has no name for this UUID.
     */
    public static String get(UUID id,String fallback){load();return NAMES.getProperty(key(id),fallback);}
    /**
     * The name is stored in memory before writing, so it remains visible for the session even if
     * the file write fails.
     */
    public static void set(UUID id,String name){load();NAMES.setProperty(key(id),name);try{Files.createDirectories(file().getParent());try(BufferedWriter w=Files.newBufferedWriter(file(),StandardCharsets.UTF_8)){NAMES.store(w,"Local diagram display names");}}catch(IOException e){LogUtils.getLogger().warn("Could not save diagram name",e);}}
}
