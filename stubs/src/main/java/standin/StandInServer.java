// Stand-in for a Minecraft server (CraftBukkit): plugins, commands, permissions, scheduler, players, maps.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, ItemFactory {
    /** plugin.yml of the stand-in plugins, loaded before any other. */
    private static final String[] STAND_INS = {
        "name: Vault\nversion: 1.7.3\nmain: standin.StandInEconomy\ncommands:\n"
            + "  eco: {usage: '/<command> give <player> <amount>'}\n  balance: {usage: '/<command> <player>'}\n",
        "name: PlayerPoints\nversion: 3.2.6\nmain: org.black_ixx.playerpoints.PlayerPoints\ncommands:\n"
            + "  points: {usage: '/<command> give <player> <n> | /<command> look <player>'}\n",
        "name: PlaceholderAPI\nversion: 2.11.6\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin\n"};

    /** Read by Yupay through reflection, as on CraftBukkit. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final File folder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final List<String> logLines = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            String line = String.format("[%tT %s] %s%s", r.getMillis(), r.getLevel(),
                    logger.getName().equals(r.getLoggerName()) ? "" : "[" + r.getLoggerName() + "] ", r.getMessage());
            if (r.getThrown() != null) {
                StringWriter trace = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(trace));
                line += "\n" + trace.toString().trim();
            }
            logLines.add(line);
            System.out.println(line);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final ConsoleSender console = new ConsoleSender();
    final World world = new World() {
    };
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Craft Scheduler Thread"));
    private final Object idle = new Object();
    private int busy;
    private final AtomicInteger taskIds = new AtomicInteger();
    private final AtomicInteger mapIds = new AtomicInteger();

    private StandInServer(File folder) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Makes the folder, keeps bStats off, installs this server and enables the stand-in plugins. */
    public static StandInServer start(File folder) {
        StandInServer server = new StandInServer(folder.getAbsoluteFile().toPath().normalize().toFile());
        File bStats = new File(server.folder, "plugins/bStats/config.yml");
        try {
            if (!bStats.exists()) {
                YamlConfiguration config = new YamlConfiguration();
                config.set("enabled", false);
                config.save(bStats);
            }
            Bukkit.setServer(server);
            server.logger.info("替身服务器启动于 " + server.folder);
            for (String yml : STAND_INS) {
                JavaPlugin plugin = server.load(new Yaml().load(yml), new File(server.folder, "plugins/" + yml.substring(6, yml.indexOf('\n')) + ".jar"), StandInServer.class.getClassLoader());
                server.enable(plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Loads a plugin jar or classes folder in its own (parent-first) class loader and enables it. */
    public Plugin loadAndEnable(File jarOrClassesDir) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("plugin.yml 不存在: " + jarOrClassesDir);
            }
            try (InputStream in = yml.openStream()) {
                return enable(load(new Yaml().load(in), jarOrClassesDir.getAbsoluteFile(), loader));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private JavaPlugin load(Map<?, ?> yml, File file, ClassLoader loader) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        invoke(plugin, "init", this, description, new File(folder, "plugins/" + description.getName()), file);
        Constructor<PluginCommand> newCommand = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        newCommand.setAccessible(true);
        for (Map.Entry<?, ?> entry : section(yml, "commands").entrySet()) {
            Map<?, ?> spec = section(section(yml, "commands"), entry.getKey());
            PluginCommand command = newCommand.newInstance(entry.getKey().toString(), plugin);
            // Only description, usage and aliases are read from each command. Bukkit also sets the
            // command's permission and permission-message from plugin.yml; here the command has no
            // permission, so any sender may run it.
            command.setDescription((String) spec.get("description"));
            command.setUsage((String) spec.get("usage"));
            Object aliases = spec.get("aliases");
            List<String> names = new ArrayList<>();
            for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? names : Collections.singletonList(aliases)) {
                names.add(alias.toString());
            }
            command.setAliases(names);
            commandMap.register(description.getName(), command);
        }
        for (Object permission : section(yml, "permissions").keySet()) {
            // The default is kept as text, so a permission with no default is stored as "null".
            // Bukkit instead parses true, false, op and not op, and treats a missing default as
            // op.
            permissionDefaults.put(permission.toString(), String.valueOf(section(section(yml, "permissions"), permission).get("default")));
        }
        plugins.add(plugin);
        return plugin;
    }

    private static Map<?, ?> section(Map<?, ?> map, Object key) {
        Object value = map.get(key);
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    /** Calls JavaPlugin's non-public init/setEnabled, as the real plugin loader does from its package. */
    private static void invoke(JavaPlugin plugin, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : JavaPlugin.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(plugin, args);
            }
        }
    }

    private Plugin enable(JavaPlugin plugin) {
        onMain(() -> setEnabled(plugin, true));
        awaitIdle();
        return plugin;
    }

    private boolean setEnabled(JavaPlugin plugin, boolean enabled) {
        String what = (enabled ? "启用" : "关闭") + "插件 " + plugin.getName() + " v" + plugin.getDescription().getVersion();
        logger.info("正在" + what);
        try {
            invoke(plugin, "setEnabled", enabled);
            return true;
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, what + " 时出错", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Disables the plugins in reverse order on the main thread, stops the threads, unsets the server. */
    public void stop() {
        List<JavaPlugin> list = new ArrayList<>(plugins);
        Collections.reverse(list);
        for (JavaPlugin plugin : list) {
            if (plugin.isEnabled()) {
                onMain(() -> setEnabled(plugin, false));
            }
        }
        awaitIdle();
        main.shutdown();
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info("替身服务器已停止");
        logger.removeHandler(handler);
        Bukkit.setServer(null);
    }

    // ---- scheduler: one main thread, a pool for async tasks, a count of queued or running tasks

    private <T> Future<T> track(ExecutorService executor, Callable<T> task) {
        synchronized (idle) {
            busy++;
        }
        return executor.submit(() -> {
            try {
                return task.call();
            } finally {
                synchronized (idle) {
                    if (--busy == 0) {
                        idle.notifyAll();
                    }
                }
            }
        });
    }

    private <T> T onMain(Callable<T> task) {
        try {
            return track(main, task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns once no task is queued or running, on the main thread or async. */
    public void awaitIdle() {
        synchronized (idle) {
            while (busy > 0) {
                try {
                    idle.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private BukkitTask schedule(ExecutorService executor, Plugin plugin, Runnable task) {
        // The plugin's state is never checked, unlike Bukkit's scheduler, which throws
        // IllegalPluginAccessException when a disabled plugin schedules a task. Tasks still queued
        // when a plugin is disabled are not cancelled either.
        int id = taskIds.incrementAndGet();
        track(executor, () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "任务 #" + id + "（插件 " + plugin.getName() + "）出现异常", t);
            }
            return null;
        });
        return () -> id;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(main, plugin, task);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, plugin, task);
    }

    // ---- commands and the test side

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            if (commandMap.dispatch(sender, line)) {
                return true;
            }
            sender.sendMessage("未知命令。输入 \"/help\" 获取帮助。");
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "执行命令 '" + line + "' 时出现未处理的异常", e);
            sender.sendMessage("执行该命令时发生内部错误");
        }
        return false;
    }

    public List<String> runConsole(String line) {
        return run(console, line);
    }

    public List<String> runAs(String playerName, String line) {
        return run(join(playerName), line);
    }

    /** Runs the line on the main thread, waits for idle, returns what the sender got meanwhile. */
    private List<String> run(StandInSender sender, String line) {
        int from = sender.getMessages().size();
        onMain(() -> dispatchCommand(sender, line));
        awaitIdle();
        List<String> messages = sender.getMessages();
        return new ArrayList<>(messages.subList(from, messages.size()));
    }

    public List<String> tabComplete(String playerNameOrNullForConsole, String partialLine) {
        CommandSender sender = playerNameOrNullForConsole == null ? console : join(playerNameOrNullForConsole);
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        List<String> completions = onMain(() -> commandMap.tabComplete(sender, line));
        return completions == null ? new ArrayList<>() : completions;
    }

    @SuppressWarnings("deprecation")
    public String placeholders(String playerName, String text) {
        return PlaceholderAPI.setPlaceholders(getOfflinePlayer(playerName), text);
    }

    public List<String> getLogLines() {
        return logLines;
    }

    // ---- players and permissions

    public synchronized StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name));
        if (!player.online) {
            player.online = true;
            logger.info(name + " 加入了游戏");
        }
        return player;
    }

    /** The player leaves; the server still knows them as an offline player who has played. */
    public synchronized void quit(String name) {
        StandInPlayer player = getStandInPlayer(name);
        if (player != null && player.online) {
            player.online = false;
            logger.info(player.getName() + " 退出了游戏");
        }
    }

    public StandInPlayer getStandInPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public void op(String name) {
        ops.add(name.toLowerCase());
        logger.info("已将 " + name + " 设为管理员");
    }

    /** Ops have every permission; others those declared {@code default: true}. */
    boolean hasPermission(String playerName, String permission) {
        // This differs from Bukkit in two ways: an op here also holds permissions declared
        // default: false, and a non-op lacks permissions declared not op.
        return ops.contains(playerName.toLowerCase()) || "true".equals(permissionDefaults.get(permission));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        Player player = getStandInPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getStandInPlayer(name);
        return player != null ? player : unknown(StandInPlayer.offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values().toArray(new StandInPlayer[0])) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return unknown(id, null);
    }

    /** A player this server has never seen. */
    private static OfflinePlayer unknown(UUID id, String name) {
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean hasPlayedBefore() {
                return false;
            }
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StandInPlayer player : players.values().toArray(new StandInPlayer[0])) {
            if (player.online) {
                online.add(player);
            }
        }
        return online;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // ---- maps

    private static final class StandInMapView implements MapView {
        private final int id;
        private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

        StandInMapView(int id) {
            this.id = id;
            // The world renderer a new map starts with (it draws nothing here).
            renderers.add(new MapRenderer() {
                @Override
                public void render(MapView map, MapCanvas canvas, Player player) {
                }
            });
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public List<MapRenderer> getRenderers() {
            return new ArrayList<>(renderers);
        }

        @Override
        public void addRenderer(MapRenderer renderer) {
            if (!renderers.contains(renderer)) {
                renderers.add(renderer);
            }
        }

        @Override
        public boolean removeRenderer(MapRenderer renderer) {
            return renderers.remove(renderer);
        }
    }

    private static final class StandInMapMeta implements MapMeta {
        private MapView view;

        @Override
        public MapView getMapView() {
            return view;
        }

        @Override
        public void setMapView(MapView map) {
            this.view = map;
        }
    }

    @Override
    public MapView createMap(World world) {
        return new StandInMapView(mapIds.getAndIncrement());
    }

    @Override
    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        // Bukkit's item factory gives null for AIR. Here every material other than FILLED_MAP, AIR
        // included, gets an empty ItemMeta.
        return material == Material.FILLED_MAP ? new StandInMapMeta() : new ItemMeta() {
        };
    }

    /** Draws the map once on a 128×128 canvas and keeps it as an image and a PNG under maps/. */
    @SuppressWarnings("deprecation")
    BufferedImage render(MapView view, Player player) {
        byte[] pixels = new byte[128 * 128];
        MapCanvas canvas = (x, y, color) -> {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) {
                pixels[y * 128 + x] = color;
            }
        };
        for (MapRenderer renderer : view.getRenderers()) {
            renderer.render(view, canvas, player);
        }
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < pixels.length; i++) {
            byte c = pixels[i];
            // Only three shades come out: DARK_GRAY, white for WHITE and for colour 0, and mid
            // grey for every other colour. A client instead draws each MapPalette colour and
            // leaves colour 0 transparent.
            image.setRGB(i % 128, i / 128, c == MapPalette.DARK_GRAY ? 0x1E1E1E : c == 0 || c == MapPalette.WHITE ? 0xFFFFFF : 0x808080);
        }
        File png = new File(folder, "maps/map_" + view.getId() + ".png");
        png.getParentFile().mkdirs();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            logger.log(Level.WARNING, "无法保存地图 " + png, e);
        }
        return image;
    }

    // ---- the rest of the Server, PluginManager and ServicesManager

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit's disablePlugin, this does not skip a plugin that is already disabled, and
        // it neither cancels the plugin's tasks nor unregisters its services.
        setEnabled((JavaPlugin) plugin, false);
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit keeps every provider of a service, and getRegistration returns the one with the
        // highest priority. Here a new registration replaces the previous one, whatever its
        // priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
