// Stand-in helper (no Paper counterpart): hands a plug-in's name, data folder and logger to JavaPlugin's constructor.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.logging.Logger;

public final class PluginInit {
    static PluginInit pending;

    public final String name;
    public final File dataFolder;
    public final Logger logger;
    public boolean enabled;
    private final ClassLoader loader;
    private final boolean ownJar;

    PluginInit(String name, File dataFolder, Logger logger, ClassLoader loader, boolean ownJar) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.loader = loader;
        this.ownJar = ownJar;
    }

    /** What the server prepared for the plug-in being made, or a default for one made outside a server. */
    public static PluginInit take(Class<?> pluginClass) {
        PluginInit init = pending;
        pending = null;
        if (init != null) return init;
        String name = pluginClass.getSimpleName();
        return new PluginInit(name, new File("plugins", name), StandInServer.logger(name, System.out),
                pluginClass.getClassLoader(), false);
    }

    /** A resource of the plug-in: from its own jar only, or from the class path for a class-path plug-in. */
    public InputStream resource(String path) {
        URL url = ownJar ? ((URLClassLoader) loader).findResource(path) : loader.getResource(path);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
