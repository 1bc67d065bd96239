// Stand-in for Mixin's @At (also named by MixinExtras' @WrapOperation): only the elements WalksyLib uses.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();

    String target() default "";

    int ordinal() default -1;

    Shift shift() default Shift.NONE;

    enum Shift {
        NONE, BEFORE, AFTER
    }
}
