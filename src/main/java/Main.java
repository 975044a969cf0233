/*
 * Shows a borderless splash window with a logo and a progress bar, then makes sure a JDK sits
 * under the client directory, downloading and unpacking a platform zip when its folder is missing.
 * After that it downloads the client jar, unless the cached copy matches the server's timestamp
 * and length. Finally it starts the jar with the bundled java and exits. The JDK thread and the
 * update thread coordinate through jdkLatch: the update thread blocks until the JDK thread
 * releases the latch. Most failures show an error dialog and exit with status 1.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {
	
	private JFrame frame;
	private JProgressBar progress;
    /**
     * A count of one, released when the JDK is ready or when the JDK thread throws; the update
     * thread waits on it before downloading the client.
     */
    private final CountDownLatch jdkLatch = new CountDownLatch(1);
	
	/**
	 * Runs on the event dispatch thread through main, builds the window, then starts both
	 * background threads and returns.
	 */
	public Main() throws Exception {
		try {
			// Set before the progress bar is created so its UI picks them up. These are the text
			// colors drawn over the filled and empty parts, swapped so the text contrasts with
			// both.
			UIManager.put("ProgressBar.selectionBackground", Config.FOREGROUND);
			UIManager.put("ProgressBar.selectionForeground", Config.BACKGROUND);
			frame = new JFrame(Config.NAME);
			ImageIcon icon = new ImageIcon(Main.class.getResource("logo.png"));
			Image trayIcon = ImageIO.read(Main.class.getResource("icon.png"));
			frame.setIconImage(trayIcon);
			progress = new JProgressBar();
			progress.setForeground(Config.FOREGROUND);
			progress.setBackground(Config.BACKGROUND);
			progress.setFont(new Font(progress.getFont().getName(), Font.BOLD, 12));
			progress.setPreferredSize(new Dimension(280, 25));
			Image scaledImage = icon.getImage().getScaledInstance(Config.LOGO_WIDTH, Config.LOGO_HEIGHT, Image.SCALE_SMOOTH);
			icon = new ImageIcon(scaledImage);
			JLabel label = new JLabel(icon);
			label.setBackground(new Color(0, 0, 0, 0));
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(Config.LOGO_WIDTH, Config.LOGO_HEIGHT);
			frame.setLocationRelativeTo(null);
			// Must come before pack() and setVisible make the frame displayable, and a transparent
			// frame background needs an undecorated frame.
			frame.setUndecorated(true);
			frame.setBackground(new Color(0, 0, 0, 0));
			frame.add(label, BorderLayout.NORTH);
			frame.add(progress, BorderLayout.CENTER);
			// pack() replaces the size set above with the preferred sizes of the label and the
			// 280x25 bar.
			frame.pack();
			frame.setVisible(true);
			progress.setStringPainted(true);
			progress.setString("Connecting to update server...");
			// Created before any thread writes the JDK archive or the client jar into it.
			Files.createDirectories(Config.CLIENT_DIR);
            checkAndPrepareJDK();
			new Thread(() -> {
                try {
                    // Blocks until the JDK thread counts down; on JDK failure the process exits
                    // instead.
                    jdkLatch.await();
                    Path file = update();
                    // null means the server sent no Last-Modified value or the download failed.
                    if (file == null) {
                        SwingUtilities.invokeLater(() -> {
                            JOptionPane.showMessageDialog(frame, "An error has occurred while downloading " + Config.NAME, "Error", JOptionPane.ERROR_MESSAGE);
                                System.exit(1);
                            }
                        );
                    } else {
                        // Runs on this worker thread and ends the JVM once the client process
                        // starts.
                        launch(file);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
			}).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                new Main();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
	
    /**
     * Maps os.name and os.arch to one of six keys. For example "Mac OS X" with arch "aarch64"
     * gives "mac-arm", and with "x86_64" gives "mac"; only the exact arch string "aarch64" selects
     * an ARM key.
     */
    private String getOS() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch");

        if (os.contains("win")) {
            return "windows";
        } 
        else if (os.contains("mac")) {
            if (arch.equals("aarch64")) {
                return "mac-arm";
            }
            return "mac";
        } 
        else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
            if (arch.equals("aarch64")) {
                return "linux-arm";
            }
            return "linux";
        } 
        else {
            return "unsupported";
        }
    }

    /**
     * Returns at once; the JDK work runs on a new thread.
     */
    private void checkAndPrepareJDK() {
        new Thread(() -> {
            try {
                boolean jdkReady = prepareJDK();
                if (jdkReady) {
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("JDK prepared!");
                        // Counted down inside the EDT task, after the label changes, so the client
                        // download starts only after "JDK prepared!" is shown.
                        jdkLatch.countDown();
                    });
                } else {
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(frame, "Failed to prepare the required JDK.", "Error", JOptionPane.ERROR_MESSAGE);
                        System.exit(1);
                    });
                }
            } catch (Exception e) {
                // Without this countdown the update thread would wait forever.
                e.printStackTrace();
                // Ensure the latch is counted down even if an exception occurs
                jdkLatch.countDown();
            }
        }).start();
    }

	
    /**
     * Returns true when the jdk11 folder already exists, whatever it contains, or once a download
     * and extraction finish. Any failure path either exits or returns false.
     */
    private boolean prepareJDK() {
        String os = getOS();
        String jdkUrl;
        String jdkFolder;
        String jdkFile;

        // Every supported case uses the folder "jdk11", matching the executable paths in Config.
        switch (os) {
            case "windows":
                jdkUrl = Config.WINDOWS_JDK_URL;
                jdkFolder = "jdk11";
                jdkFile = "jdk11_windows.zip";
                break;
            case "mac":
                jdkUrl = Config.MAC_JDK_URL;
                jdkFolder = "jdk11";
                jdkFile = "jdk11_mac.zip";
                break;
            case "mac-arm":
                jdkUrl = Config.MAC_ARM_JDK_URL;
                jdkFolder = "jdk11";
                jdkFile = "jdk11_mac_aarch64.zip";
                break;
            case "linux":
                jdkUrl = Config.LINUX_JDK_URL;
                jdkFolder = "jdk11";
                jdkFile = "jdk11_linux.zip";
                break;
            case "linux-arm":
                jdkUrl = Config.LINUX_ARM_JDK_URL;
                jdkFolder = "jdk11";
                jdkFile = "jdk11_linux_aarch64.zip";
                break;
            default:
                JOptionPane.showMessageDialog(frame, "Unsupported operating system!", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
                return false;
        }

        Path jdkDir = Config.CLIENT_DIR.resolve(jdkFolder);

        if (!Files.exists(jdkDir)) {
            progress.setString("Downloading JDK...");
            try {
                URL url = new URL(jdkUrl);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ...");
                // Gives -1 when the server sends no length.
                long contentLength = connection.getContentLengthLong();
                progress.setMaximum((int) contentLength);

                Path zipPath = Config.CLIENT_DIR.resolve(jdkFile);
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     OutputStream out = Files.newOutputStream(zipPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] data = new byte[8192];
                    long downloaded = 0;
                    int count;
                    while ((count = in.read(data)) != -1) {
                        out.write(data, 0, count);
                        downloaded += count;
                        // The lambda needs an effectively final copy of the running total.
                        int progressValue = (int) downloaded;
                        SwingUtilities.invokeLater(() -> {
                            progress.setValue(progressValue);
                            // The percentage is taken from the bar's maximum on the EDT; for
                            // example 4,000,000 of 8,000,000 bytes shows "50.00%".
                            double percentComplete = progress.getMaximum() > 0
                                    ? ((double) progressValue / progress.getMaximum()) * 100.0 : 0.0;
                            progress.setString("Downloading JDK - " + String.format("%.2f", percentComplete) + "%");
                        });
                    }
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(frame, "Failed to download the required JDK. " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                    return false;
                }

                progress.setString("Extracting JDK...");
                // Extracts into CLIENT_DIR itself, so the archive's top folder must be jdk11 for
                // jdkDir and the java path to exist.
                if (unzip(zipPath, Config.CLIENT_DIR)) {
                    if (os.equals("mac") || os.equals("mac-arm") || os.equals("linux") || os.equals("linux-arm")) {
                        Path javaExecutable = jdkDir.resolve(os.startsWith("mac") ? "Home/bin/java" : "bin/java");
                        try {
                            // Owner gets read, write and execute; group and others get read and
                            // execute (755).
                            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
                            Files.setPosixFilePermissions(javaExecutable, perms);
                        } catch (UnsupportedOperationException e) {
                            // For Windows or other systems that don't support POSIX permissions, we can skip setting them.
                        } catch (IOException ioe) {
                            JOptionPane.showMessageDialog(frame, "Failed to set executable permissions on " + javaExecutable, "Error", JOptionPane.ERROR_MESSAGE);
                            System.exit(1);
                            return false;
                        }
                        // Here we ensure the java executable is actually executable after setting permissions
                        if(!Files.isExecutable(javaExecutable)) {
                            JOptionPane.showMessageDialog(frame, "Can't execute file at " + javaExecutable, "Error", JOptionPane.ERROR_MESSAGE);
                            System.exit(1);
                            return false;
                        }
                    }
                } else {
                    // Remove what was extracted, so that the next start downloads the JDK again
                    if (Files.exists(jdkDir)) {
                        try (Stream<Path> paths = Files.walk(jdkDir)) {
                            // Reverse path order deletes children before their parents, so each
                            // directory is empty when its turn comes.
                            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                        }
                    }
                    return false;
                }
                // Reached only after extraction and the permission checks succeed.
                Files.deleteIfExists(zipPath);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(frame, "Failed to download the required JDK. " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                return false;
            }
        } else {
            progress.setString("JDK is up to date!");
        }
        return true;
    }
    
	/**
	 * Returns false on any exception, including a rejected entry; files written before the failure
	 * stay on disk.
	 */
	public static boolean unzip(Path zipFile, Path destDir) {
		try {
			Files.createDirectories(destDir);
			try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					// After normalizing, an entry such as "../x" resolves outside destDir and
					// fails the startsWith check.
					Path outPath = destDir.resolve(ze.getName()).normalize();
					if (!outPath.startsWith(destDir)) {
						throw new IOException("Bad zip entry: " + ze.getName());
					}
					if (ze.isDirectory()) {
						Files.createDirectories(outPath);
					} else {
						// Parents are created for each file because an archive may list files
						// without separate directory entries.
						Files.createDirectories(outPath.getParent());
						try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(outPath))) {
							byte[] buf = new byte[8192];
							int i;
							while ((i = zis.read(buf)) != -1) {
								bos.write(buf, 0, i);
							}
						}
					}
					zis.closeEntry();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Returns the path of a client jar that is current with the server, or null when the server
	 * sends no timestamp or the transfer fails.
	 */
	private Path update() throws Exception {
		URLConnection connection = new URL(Config.URL).openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36");
		connection.setUseCaches(false);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);

		Path file = Config.CLIENT_DIR.resolve(Config.FILE_NAME);
		long lastModified = connection.getLastModified(); // server timestamp (ms) or 0 if missing
		long contentLength = connection.getContentLengthLong(); // -1 if unknown
		System.out.println("lastModified: " + lastModified + " contentLength: " + contentLength);

		// Without a server timestamp the cache check cannot work, and the caller treats null as an
		// error.
		if (lastModified == 0) {
			System.out.println("Can't validate modified date.");
			return null;
		}

		// Quick cache check: compare timestamps and file size (length). If same, skip download.
		if (Files.exists(file)) {
			long existingLen = Files.size(file);
			long existingTs;
			try {
				FileTime ft = Files.getLastModifiedTime(file);
				existingTs = ft.toMillis();
			} catch (IOException e) {
				existingTs = -2L; // unknown
			}

			// Both must match. A cached jar stamped with the same millisecond time and holding the
			// same byte count is reused without a download.
			if (existingTs == lastModified && existingLen == contentLength) {
				progress.setString("Client is up to date!");
				return file;
			}
		}

		progress.setMaximum((int) contentLength);
		Files.createDirectories(file.getParent());
		// Needed because CREATE_NEW below fails if the file already exists.
		Files.deleteIfExists(file); // remove partial old file if necessary

		try (InputStream in = new BufferedInputStream(connection.getInputStream());
		     OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)) {

			byte[] data = new byte[8192];
			long downloaded = 0;
			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
				downloaded += count;
				int progressValue = (int) downloaded;
				// For example 2,500,000 of 10,000,000 bytes shows "25.00%"; an unknown length (-1)
				// shows 0.00%.
				double percentComplete = contentLength > 0 ? ((double) downloaded / contentLength) * 100.0 : 0.0;
				SwingUtilities.invokeLater(() -> {
					progress.setValue(progressValue);
					progress.setString("Downloading client - " + String.format("%.2f", percentComplete) + "%");
				});
			}
			// preserve remote timestamp for future quick checks
			try {
				// Stamps the file with the server time so the next run's cache check can match it.
				Files.setLastModifiedTime(file, FileTime.fromMillis(lastModified));
			} catch (IOException ignored) {
				// non-fatal
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return file;
	}
	
	/**
	 * Picks the bundled java for the platform and starts the jar as a separate process.
	 */
	private void launch(Path file) throws IOException {
        String os = getOS();
        System.out.println("Starting client");
        String jdkPath;
        // Determine JDK path based on OS
        switch (os) {
            case "windows":
                jdkPath = Config.WINDOWS_JDK_PATH;
                break;
            case "mac":
            case "mac-arm":
                jdkPath = Config.MAC_JDK_PATH;
                break;
            case "linux":
            case "linux-arm":
                jdkPath = Config.LINUX_JDK_PATH;
                break;
            default:
                JOptionPane.showMessageDialog(frame, "Unsupported operating system!", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
                return;
        }
        
        ProcessBuilder pb;
        // The macOS command exports com.apple.eawt to unnamed modules and sets no heap options.
        if (os.contains("mac")) {
            pb = new ProcessBuilder(jdkPath, "--add-exports", "java.desktop/com.apple.eawt=ALL-UNNAMED", "-jar", file.getFileName().toString());
        } else {
            // Starts with a 1 GB heap and allows up to 4 GB.
            pb = new ProcessBuilder(jdkPath, "-Xms1024M", "-Xmx4G", "-jar", file.getFileName().toString());
        }
        // The jar is passed by file name only, so the working directory must be its folder.
        pb.directory(file.getParent().toFile());
        pb.start();
        // The launcher exits right after the start without waiting for the client.
        System.exit(0);
    }
}
