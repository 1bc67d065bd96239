// Stand-in for Mixin's @Constant: only the type, which MixinExtras' @WrapOperation names in its elements
// (javac needs it to read that annotation).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Constant {
}
