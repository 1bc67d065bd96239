package main.walksy.lib.api.config.value;

// Value of the entry that lists the mods using teams. It carries no data and is never saved.
public final class ModLinks {

    public static final ModLinks INSTANCE = new ModLinks();

    private ModLinks() {
    }
}
