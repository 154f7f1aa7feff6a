/*
 * Holds one launcher entry's name, description and command path, which are set once in the
 * constructor and have no setters to change them later.
 */
package dalvedor;

public class AppEntry {
    private String name;
    private String description;
    private String path;

    public AppEntry(String name, String description, String path) {
        this.name = name;
        this.description = description;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }
}
