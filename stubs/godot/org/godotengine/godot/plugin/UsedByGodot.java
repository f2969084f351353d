// Stand-in for the Godot engine's marker of the plugin methods that GDScript may call: the
// engine's core is native Android code that cannot run on this JVM.
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsedByGodot { }
