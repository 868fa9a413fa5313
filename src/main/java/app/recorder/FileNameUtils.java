package app.recorder;

import java.io.File;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File name helpers. Recording titles often carry no extension and may contain dots, so only a
 * known audio extension is ever cut from a name.
 */
public final class FileNameUtils {

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "3gp", "3gpp", "aac", "amr", "flac", "m4a", "mp3", "ogg", "opus", "wav");

    private FileNameUtils() {
    }

    /**
     * The extension of the last path segment with its dot, such as ".m4a", or "" when there is
     * none.
     */
    public static String getExtension(String path) {
        String name = fileNameFromPath(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    /**
     * The extension without its dot, in lower case, such as "m4a".
     */
    public static String getFileType(String path) {
        return getExtension(path).replace(".", "").toLowerCase(Locale.ROOT);
    }

    public static String getFolderName(String fileName) {
        return getFileType(fileName);
    }

    public static boolean isSupportedFormat(String extension) {
        return extension != null && AUDIO_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    public static String fileNameFromPath(String path) {
        return new File(path).getName();
    }

    /**
     * The name without its audio extension: "a.m4a" gives "a", while "Meeting 2.5" stays as is.
     */
    public static String removeExtension(String name) {
        if (isSupportedFormat(getFileType(name))) {
            return name.substring(0, name.length() - getExtension(name).length());
        }
        return name;
    }

    /**
     * The name shown for a recording: its title without an audio extension.
     */
    public static String getDisplayName(String name) {
        return removeExtension(name);
    }

    /**
     * A usable file name: not empty, not "." or "..", and none of \ / : * ? " | < >.
     */
    public static boolean isValidName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    /**
     * Names in one Unicode form, so a name sent back by a browser matches the stored one. Plain
     * names come back unchanged.
     */
    public static String normalizeName(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }

    public static String normalizePath(String path) {
        return Normalizer.normalize(path, Normalizer.Form.NFC);
    }

    /**
     * The stored format code as the recorder knows it: 1 (3GPP), 4 (AAC), 5 (WAV) or 6 (MP3).
     * Any other value, such as a code of a format no longer offered, becomes the default "4".
     */
    public static String normalizeFormat(String format) {
        switch (format == null ? "" : format.trim()) {
            case "1":
                return "1";
            case "5":
                return "5";
            case "6":
                return "6";
            default:
                return "4";
        }
    }

    public static String getFormatName(int format) {
        switch (format) {
            case 1:
                return "3GPP";
            case 2:
                return "AMR";
            case 3:
                return "AMR-WB";
            case 4:
                return "AAC";
            case 5:
                return "WAV";
            case 6:
                return "MP3";
            default:
                return "Unknown";
        }
    }
}
