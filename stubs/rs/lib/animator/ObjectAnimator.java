/*
 * Stand-in for the GL property animator: tweens a float property (found by its setter name) on
 * the main thread with android.animation.ValueAnimator.
 */
package rs.lib.animator;

import android.animation.ValueAnimator;

import java.lang.reflect.Method;

/**
 * The tween starts from the getter's value read at start(), then goes through the setFloatValues
 * values; a missing get or set pair throws IllegalArgumentException at construction.
 */
public class ObjectAnimator {
    private final Object target;
    private final Method getter;
    private final Method setter;
    private final ValueAnimator animator = new ValueAnimator();
    private float[] values = new float[0];

    private ObjectAnimator(Object target, String property) {
        this.target = target;
        String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            getter = target.getClass().getMethod("get" + name);
            setter = target.getClass().getMethod("set" + name, float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No float property " + property + " on " + target, e);
        }
        animator.addUpdateListener(a -> set((Float) a.getAnimatedValue()));
    }

    public static ObjectAnimator ofFloat(Object target, String property) {
        return new ObjectAnimator(target, property);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    /** The values the property goes through, from its value at start(). */
    public void setFloatValues(float... values) {
        this.values = values.clone();
    }

    public void start() {
        float[] all = new float[values.length + 1];
        all[0] = get();
        System.arraycopy(values, 0, all, 1, values.length);
        animator.setFloatValues(all);
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void cancel() {
        animator.cancel();
    }

    public void removeAllListeners() {
        animator.removeAllListeners();
    }

    private float get() {
        try {
            return (Float) getter.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(float value) {
        try {
            setter.invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
