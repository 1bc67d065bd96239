// Stand-in for Fabric Loader's ContactInformation: a mod's "contact" links (homepage, sources, issues...).
package net.fabricmc.loader.api.metadata;

import java.util.Optional;

public interface ContactInformation {
    Optional<String> get(String key);
}
