/*
 * Writes one text log per clan per day under the plugin data folder, and reads, clears and ages
 * those logs. Each clan has a lowercase subfolder of logs.folder. Each day's file is named with
 * the configured date pattern plus .log and gets a header when it is first created. Chat lines and
 * events are appended with a configured time stamp while logging is enabled, and reads return the
 * tail of one day's file. Building the manager also deletes files older than logs.auto-delete-days
 * in every clan folder.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.ClanRank;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class LogManager {

    private final ClanesPlugin plugin;
    /**
     * The date pattern both names the files and parses those names back when aging logs, so files
     * named under a different pattern may fail to parse and are then kept.
     */
    private final DateTimeFormatter dateFormatter;
    private final DateTimeFormatter timeFormatter;

    public LogManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        this.dateFormatter = DateTimeFormatter.ofPattern(
                plugin.getConfig().getString("logs.date-format", "yyyy-MM-dd"));
        this.timeFormatter = DateTimeFormatter.ofPattern(
                plugin.getConfig().getString("logs.time-format", "HH:mm:ss"));
        // Must run after the formatters are assigned, because clearLogsOlderThan parses file names
        // with dateFormatter.
        cleanOldLogs();
    }

    // ============================================================
    // ESCRITURA
    // ============================================================

    /**
     * Registra un mensaje de chat en el log diario del clan.
     */
    public void logChatMessage(String clanName, String playerName, ClanRank rank, String message) {
        if (!plugin.getConfig().getBoolean("logs.enabled", true)) return;

        String time = LocalTime.now().format(timeFormatter);
        String line = "[" + time + "] [" + rank.getDisplayName() + "] " + playerName + " » " + message;
        writeLog(clanName, line);
    }

    /**
     * Registra un evento importante del clan en el log diario.
     */
    public void logEvent(String clanName, String eventMessage) {
        if (!plugin.getConfig().getBoolean("logs.enabled", true)) return;
        // Chat lines depend only on logs.enabled, while events also need logs.log-events.
        if (!plugin.getConfig().getBoolean("logs.log-events", true)) return;

        String time = LocalTime.now().format(timeFormatter);
        String line = "[" + time + "] [EVENTO] " + eventMessage;
        writeLog(clanName, line);
    }

    private void writeLog(String clanName, String line) {
        // Any I/O failure here is logged as a warning, and the line is dropped.
        try {
            // getLogDir creates the clan folder if it is absent.
            File logDir = getLogDir(clanName);
            // 1 archivo por día
            File logFile = new File(logDir, LocalDate.now().format(dateFormatter) + ".log");

            if (!logFile.exists()) {
                // The file is created first because writing with only APPEND fails on a missing
                // file. The header is added only when the day's file is new, so it always precedes
                // that day's first line.
                logFile.createNewFile();
                // Encabezado del día
                String header = "========================================\n"
                        + "  CLAN: " + clanName.toUpperCase() + " | "
                        + LocalDate.now().format(dateFormatter) + "\n"
                        + "========================================\n";
                Files.writeString(logFile.toPath(), header, StandardOpenOption.APPEND);
            }

            Files.writeString(logFile.toPath(),
                    line + "\n",
                    StandardOpenOption.APPEND);

        } catch (IOException e) {
            plugin.getLogger().warning("Error al escribir log del clan " + clanName + ": " + e.getMessage());
        }
    }

    // ============================================================
    // LECTURA
    // ============================================================

    /**
     * Lee las últimas N líneas del log de la fecha indicada para un clan.
     */
    public String readLog(String clanName, String date, int lines) {
        File logDir = getLogDir(clanName);
        File logFile = new File(logDir, date + ".log");
        // A date whose resolved file lands outside the clan folder, such as one containing ../,
        // returns null just like a missing file.
        if (!isInsideDir(logDir, logFile)) return null;
        if (!logFile.exists()) return null;

        try {
            List<String> allLines = Files.readAllLines(logFile.toPath());
            // Keeps the last lines entries, so asking for 50 of 120 starts at index 70. Zero or a
            // negative count starts at or past the end and gives an empty string.
            int from = Math.max(0, allLines.size() - lines);
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < allLines.size(); i++) {
                sb.append(allLines.get(i)).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            plugin.getLogger().warning("Error al leer log: " + e.getMessage());
            return null;
        }
    }

    /**
     * Lee el log de hoy con las últimas N líneas.
     */
    public String readTodayLog(String clanName, int lines) {
        return readLog(clanName, LocalDate.now().format(dateFormatter), lines);
    }

    // ============================================================
    // ADMINISTRACIÓN
    // ============================================================

    /**
     * Borra todos los logs de un clan.
     */
    public boolean clearLogs(String clanName) {
        File logDir = getLogDir(clanName);
        // Since getLogDir tries to create the folder, false here means that creation failed or
        // listing failed; individual delete failures are not reported.
        if (!logDir.exists()) return false;

        File[] files = logDir.listFiles();
        if (files == null) return false;

        for (File f : files) {
            f.delete();
        }
        return true;
    }

    /**
     * Borra logs de un clan con más de X días de antiguedad.
     */
    public boolean clearLogsOlderThan(String clanName, int days) {
        File logDir = getLogDir(clanName);
        if (!logDir.exists()) return false;

        // With days 30, a file dated 31 days ago falls before the cutoff and is deleted, while one
        // dated exactly 30 days ago is kept.
        LocalDate cutoff = LocalDate.now().minusDays(days);
        File[] files = logDir.listFiles();
        if (files == null) return false;

        for (File f : files) {
            // Every .log occurrence is removed before the name is parsed with the pattern that
            // created it.
            String fileName = f.getName().replace(".log", "");
            try {
                LocalDate fileDate = LocalDate.parse(fileName, dateFormatter);
                if (fileDate.isBefore(cutoff)) {
                    f.delete();
                }
            } catch (Exception ignored) {
                // Archivos cuyo nombre no es una fecha se dejan como están
            }
        }
        return true;
    }

    /**
     * Borra automaticamente logs con más de X días en todos los clanes.
     * Se llama desde el constructor.
     */
    private void cleanOldLogs() {
        int days = plugin.getConfig().getInt("logs.auto-delete-days", 30);
        // Zero or a negative value turns automatic cleanup off.
        if (days <= 0) return;

        File logsRoot = getLogsRoot();
        if (!logsRoot.exists()) return;

        // Only subfolders count as clans, and their already-lowercase names go back through
        // getLogDir.
        File[] clanDirs = logsRoot.listFiles(File::isDirectory);
        if (clanDirs == null) return;

        for (File clanDir : clanDirs) {
            clearLogsOlderThan(clanDir.getName(), days);
        }

        plugin.getLogger().info("Limpieza automática de logs completada.");
    }

    // ============================================================
    // HELPERS
    // ============================================================

    private File getLogsRoot() {
        return new File(plugin.getDataFolder(),
                plugin.getConfig().getString("logs.folder", "logs"));
    }

    private File getLogDir(String clanName) {
        // Lowercasing makes names that differ only in case share one folder, while the header in
        // writeLog shows the name in uppercase.
        File dir = new File(getLogsRoot(), clanName.toLowerCase());
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before comparing.
            // Path.startsWith compares whole elements, so logs/ab is not inside logs/a. An error
            // resolving either path counts as outside.
            return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
