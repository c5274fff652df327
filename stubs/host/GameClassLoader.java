// Stand-in for the Fabric loader's class loader: loads Minecraft, the mods and the host server itself
// (child first) and runs each class through the Mixin transformer, as the loader does.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class GameClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }
    static GameClassLoader INSTANCE;
    private static final String[] OWN = {"net.minecraft.", "com.example.", "io.github.", "net.fabricmc.fabric.", "host.server.", "com.mojang."};
    private IMixinTransformer transformer;

    GameClassLoader(URL[] urls, ClassLoader parent) { super("game", urls, parent); INSTANCE = this; }

    void setTransformer(IMixinTransformer transformer) { this.transformer = transformer; }

    private static boolean own(String name) {
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    boolean isLoaded(String name) { return findLoadedClass(name) != null; }

    byte[] readClass(String name) throws IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try { bytes = readClass(name); } catch (IOException e) { throw new ClassNotFoundException(name, e); }
                if (transformer != null) {
                    bytes = bytes == null ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                            : transformer.transformClassBytes(name, name, bytes);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
