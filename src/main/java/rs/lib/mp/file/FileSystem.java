package rs.lib.mp.file;

/**
 * The app's storage root; "cache://x" names the file x under it. The application sets the root
 * when it starts.
 */
public final class FileSystem {
    public static final FileSystem instance = new FileSystem();
    private String rootPath;

    public String getRootPath() {
        if (rootPath == null) throw new IllegalStateException("FileSystem root is not set");
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
