/*
 * Builds a CroppedTexture option and lets the mod fix the shape of its crop window.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.CroppedTexture;

public class CroppedTextureOptionBuilder extends OptionBuilder<CroppedTexture> {

    public CroppedTextureOptionBuilder(String name, Supplier<CroppedTexture> getter, CroppedTexture defaultValue,
                                       Consumer<CroppedTexture> setter) {
        super(name, getter, defaultValue, setter, CroppedTexture.class);
    }

    // Width / height of the crop window; 0 (the default) leaves it free.
    public CroppedTextureOptionBuilder cropAspect(float aspect) {
        // For example, 2 asks for a window twice as wide as it is tall; a later call replaces the
        // earlier aspect.
        this.cropAspect = aspect;
        return this;
    }
}
