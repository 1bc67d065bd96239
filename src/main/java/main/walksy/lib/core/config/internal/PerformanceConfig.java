/*
 * Builds, on the first request, a one-page config with a single button that toggles the shared
 * Performance Monitor window, then hands back that same instance. The page is a library category
 * saved to the walksylib shared file in the library folder. UpdateConfig uses the same path.
 */
package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.render.perf.PerformanceMonitorWindow;

// WalksyLib's Performance page: opens the Performance Monitor window, which nothing else opens.
public final class PerformanceConfig {

    /**
     * The name given to the page's category when the config is built.
     */
    public static final String CATEGORY = "Performance";

    private Config config;

    public Config config() {
        // The Config is built lazily on the first call, and later calls return the cached
        // instance, so the button and its description are created only once.
        if (config == null) {
            OptionGroup group = OptionGroup.builder("Monitor")
                    .option(Options.ofButton("Performance Monitor", () -> PerformanceMonitorWindow.get().toggle())
                            .description(OptionDescription.ofText(() -> "Shows where each frame's time goes, and lets you switch parts of the UI off to compare"))
                            .build())
                    .build();
            config = Config.builder()
                    .path(PathUtils.ofLibraryDir("walksylib"))
                    .sharedFile()
                    .category(Category.builder(CATEGORY).library().group(group).build())
                    .build();
        }
        return config;
    }
}
