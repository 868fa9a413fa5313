package paths;

import java.io.File;

public final class FileBaseNames {

    private FileBaseNames() {
    }

    /**
     * The file name without its folder, its leading dot and its extension: "/a/temp.wav" gives
     * "temp" and "/a/.cut_recording_tempVR" gives "cut_recording_tempVR".
     */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
