// Stand-in for xUtils' ViewUtils, written for this project: fills @ViewInject fields with views
// found by id and registers @OnClick methods as click listeners, using reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ViewUtils {

    /** Looks a view up by id in whatever the handler's views live in. */
    private interface ViewFinder {
        View find(int id);
    }

    private ViewUtils() {
    }

    /** Injects an activity's annotated fields and methods; call after setContentView. */
    public static void inject(final Activity activity) {
        inject(activity, new ViewFinder() {
            @Override
            public View find(int id) {
                return activity.findViewById(id);
            }
        });
    }

    /** Injects the annotated fields and methods of handler (e.g. a fragment) from the views under root. */
    public static void inject(Object handler, final View root) {
        inject(handler, new ViewFinder() {
            @Override
            public View find(int id) {
                return root.findViewById(id);
            }
        });
    }

    private static void inject(Object handler, ViewFinder finder) {
        // Walk up the hierarchy so annotations in app base classes work too; framework
        // classes carry none, so stop there.
        for (Class<?> c = handler.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject != null) {
                    injectField(handler, field, finder.find(inject.value()));
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick != null) {
                    for (int id : onClick.value()) {
                        View view = finder.find(id);
                        if (view != null) {
                            view.setOnClickListener(new MethodClickListener(handler, method));
                        }
                    }
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }

    private static void injectField(Object handler, Field field, View view) {
        if (view == null) {
            return; // id not in this layout: leave the field as it is
        }
        if (!field.getType().isInstance(view)) {
            throw new IllegalStateException("@ViewInject field " + field.getDeclaringClass().getName() + "."
                    + field.getName() + " has type " + field.getType().getName()
                    + " but the view is a " + view.getClass().getName());
        }
        try {
            field.setAccessible(true);
            field.set(handler, view);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set " + field, e);
        }
    }

    /** Calls an @OnClick method, passing the clicked view if the method takes one. */
    private static final class MethodClickListener implements View.OnClickListener {
        private final Object handler;
        private final Method method;
        private final boolean takesView;

        MethodClickListener(Object handler, Method method) {
            Class<?>[] params = method.getParameterTypes();
            this.takesView = params.length == 1 && params[0].isAssignableFrom(View.class);
            if (params.length > 1 || (params.length == 1 && !takesView)) {
                throw new IllegalStateException("@OnClick method must take no argument or a View: " + method);
            }
            this.handler = handler;
            this.method = method;
            method.setAccessible(true);
        }

        @Override
        public void onClick(View v) {
            try {
                if (takesView) {
                    method.invoke(handler, v);
                } else {
                    method.invoke(handler);
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call " + method, e);
            }
        }
    }
}
