package app.camera;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.mm.camera.SettingsExportProvider;

import java.io.File;
import java.io.IOException;

import I1.p_2;
import I1.q_2;
import I1.t_2;

/**
 * The diagnostics reports that the settings screen exports through SettingsExportProvider: the
 * file listing of a report, its JSON form, and finding and removing exported files.
 */
public abstract class DiagnosticsExports {
    /** Reports are written as indented JSON. */
    public static final ExportFormat exportFormat = new ExportFormat();

    public static final class ExportFormat {
        public String serialize(q_2 report) {
            return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(report.toGson());
        }
    }

    /**
     * Adds one entry (path under the label, size, modification time) per regular file below dir.
     * Links that lead outside root are skipped.
     */
    public static void addEntries(p_2 files, File root, File dir, String label) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        String rootPath = root.getPath() + File.separator;
        for (File child : children) {
            File canonical = child.getCanonicalFile();
            if (!canonical.getPath().startsWith(rootPath)) continue;
            if (canonical.isDirectory()) {
                addEntries(files, root, canonical, label);
            } else if (canonical.isFile()) {
                t_2 entry = new t_2();
                entry.putString("path", label + "/" + canonical.getPath().substring(rootPath.length()).replace(File.separatorChar, '/'));
                entry.putNumber("bytes", canonical.length());
                entry.putNumber("modifiedAt", canonical.lastModified());
                files.add(entry);
            }
        }
    }

    /** The export kept under this name, with its share Uri; fails when it is gone or unsafe. */
    public static PromptState resolveExport(Context context, String fileName) throws IOException {
        File file = SettingsExportProvider.validateExportFile(context,
                new File(SettingsExportProvider.getExportDirectory(context), fileName));
        return new PromptState(file, SettingsExportProvider.getExportUri(context, file));
    }

    /** Deletes every report and leftover temporary file in the export directory except keepName. */
    public static void deleteStale(Context context, String keepName) throws IOException {
        File[] files = SettingsExportProvider.getExportDirectory(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            boolean report = DiagnosticsFiles.isDiagnosticsFileName(name);
            boolean temporary = name.startsWith(".") && name.endsWith(".tmp")
                    && DiagnosticsFiles.isDiagnosticsFileName(name.substring(1, name.length() - 4));
            if ((report || temporary) && !name.equals(keepName) && file.isFile() && !file.delete()) {
                throw new IOException("Unable to remove a stale MM Cam diagnostics report");
            }
        }
    }

    public static void deleteExport(Context context, PromptState export) throws IOException {
        File file = SettingsExportProvider.validateExportFile(context, (File) export.primary);
        if (!file.delete()) {
            throw new IOException("Unable to remove the MM Cam diagnostics report");
        }
    }
}
