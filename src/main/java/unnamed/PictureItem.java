package unnamed;

/**
 * A picture of a map object on the server: its id and file extension.
 */
public class PictureItem {
    private long id;
    private String extension;

    public long getId() { return id; }
    public String getExtension() { return extension; }
}
