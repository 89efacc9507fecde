// Small working replacement for the view injection helper, written for this project: binds
// @Content fields to the views whose id names match, and @Listener "<id>_OnClick" methods as clicks.
package me.android.tools.reflect;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Inject {
	private static final String SUFFIX = "_OnClick";

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Content {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Listener {
	}

	private Inject() {
	}

	public static void into(Activity activity) {
		into(activity, activity, null);
	}

	/** Views are looked up under root, or in the activity when root is null. */
	public static void into(final Object target, Context ctx, View root) {
		for (Class<?> c = target.getClass(); c != Object.class && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!f.isAnnotationPresent(Content.class)) {
					continue;
				}
				View v = find(target, ctx, root, f.getName());
				if (v != null) {
					f.setAccessible(true);
					try {
						f.set(target, v);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				String name = m.getName();
				if (!m.isAnnotationPresent(Listener.class) || !name.endsWith(SUFFIX)
						|| m.getParameterTypes().length != 1 || m.getParameterTypes()[0] != View.class) {
					continue;
				}
				View v = find(target, ctx, root, name.substring(0, name.length() - SUFFIX.length()));
				if (v == null) {
					continue;
				}
				m.setAccessible(true);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							m.invoke(target, view);
						} catch (InvocationTargetException e) {
							Throwable t = e.getCause();
							throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		}
	}

	private static View find(Object target, Context ctx, View root, String idName) {
		int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
		if (id == 0) {
			return null;
		}
		return root != null ? root.findViewById(id) : ((Activity) target).findViewById(id);
	}
}
