/*
 * Holds the launcher's constants: download addresses built from system properties with fallback
 * defaults, the per-user client directory, the java executable paths inside the unpacked JDK, and
 * the splash window's size and colors. The JDK paths all sit under CLIENT_DIR/jdk11, the folder
 * that the JDK setup expects the archive to unpack into.
 */
import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Config {
	
	public static final String NAME = "Aldmoor Launcher";
	/**
	 * The query string is appended after the server base, so an "aldmoor.server" override replaces
	 * only the host part and keeps the client path.
	 */
	public static final String URL = System.getProperty("aldmoor.server", "https://dl.aldmoor.example") + "/clients/client.jar?version=2";
    private static final String JDK_MIRROR = System.getProperty("aldmoor.jdk.mirror", "https://jdk-mirror.example");
    public static final String WINDOWS_JDK_URL = JDK_MIRROR + "/jdk/jdk11_windows.zip";
    public static final String MAC_JDK_URL = JDK_MIRROR + "/jdk/jdk11_mac.zip";
    public static final String MAC_ARM_JDK_URL = JDK_MIRROR + "/jdk/jdk11_mac_aarch64.zip";
    public static final String LINUX_JDK_URL = JDK_MIRROR + "/jdk/jdk11_linux.zip";
    public static final String LINUX_ARM_JDK_URL = JDK_MIRROR + "/jdk/jdk11_linux_aarch64.zip";
	public static final String FILE_NAME = "client.jar";
	/**
	 * Resolves to a ".Aldmoor/client" folder under the user's home directory; the JDK, its archive
	 * and the client jar all live here.
	 */
	public static final Path CLIENT_DIR = Paths.get(System.getProperty("user.home"), ".Aldmoor", "client");
    public static final String WINDOWS_JDK_PATH = CLIENT_DIR.resolve("jdk11").resolve("bin").resolve("java.exe").toString();
    /**
     * The macOS layout has an extra Home directory between jdk11 and bin.
     */
    public static final String MAC_JDK_PATH = CLIENT_DIR.resolve("jdk11").resolve("Home").resolve("bin").resolve("java").toString();
    public static final String LINUX_JDK_PATH = CLIENT_DIR.resolve("jdk11").resolve("bin").resolve("java").toString();
	
	/**
	 * Used both to scale the logo image and as the frame's initial size.
	 */
	public static final int LOGO_WIDTH = 500, LOGO_HEIGHT = 228;
	public static final Color FOREGROUND = new Color(60, 48, 26), BACKGROUND = new Color(207, 153, 83);	
	
}
