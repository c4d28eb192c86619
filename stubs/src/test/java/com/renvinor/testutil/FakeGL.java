// Stand-in for the graphics device (OpenGL ES 1.0 / EGL) used by tests; it records the calls made to it.
package com.renvinor.testutil;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Recording GL10 for tests. Texture names come from a counter starting at 1.
 */
public class FakeGL {

	/**
	 * One recorded GL call: method name and arguments (int[] and float[] arguments are copied).
	 */
	public static class Call {
		public final String name;
		public final Object[] args;

		public Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final Set<Integer> liveTextures = new TreeSet<Integer>();
	private int nextTexture = 1;
	private final GL10 gl;

	public FakeGL() {
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return objectMethod(proxy, method, args);
					}
					return handle(method, args == null ? new Object[0] : args);
				});
	}

	private Object handle(Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures") && args.length == 3 && args[1] instanceof int[]) {
			int n = (Integer) args[0];
			int[] textures = (int[]) args[1];
			int offset = (Integer) args[2];
			synchronized (liveTextures) {
				for (int i = 0; i < n; i++) {
					// Names come from a counter that starts at 1 and is never reused after
					// glDeleteTextures; a real GL context may hand out any unused names.
					textures[offset + i] = nextTexture;
					liveTextures.add(nextTexture);
					nextTexture++;
				}
			}
		} else if (name.equals("glDeleteTextures") && args.length == 3 && args[1] instanceof int[]) {
			int n = (Integer) args[0];
			int[] textures = (int[]) args[1];
			int offset = (Integer) args[2];
			synchronized (liveTextures) {
				for (int i = 0; i < n; i++) {
					liveTextures.remove(textures[offset + i]);
				}
			}
		}
		Object[] copy = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof int[]) {
				copy[i] = ((int[]) arg).clone();
			} else if (arg instanceof float[]) {
				copy[i] = ((float[]) arg).clone();
			} else {
				copy[i] = arg;
			}
		}
		calls.add(new Call(name, copy));
		// Every call returns 0, false or null and writes nothing back except glGenTextures, so
		// queries such as glGetIntegerv leave their arrays untouched, where a real context fills
		// them in.
		return defaultValue(method.getReturnType());
	}

	/** The recording GL10. */
	public GL10 gl() {
		return gl;
	}

	/** Copy of all recorded calls in order. */
	public List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	/** Recorded calls of one method, in order. */
	public List<Call> calls(String methodName) {
		List<Call> result = new ArrayList<Call>();
		synchronized (calls) {
			for (Call call : calls) {
				if (call.name.equals(methodName)) {
					result.add(call);
				}
			}
		}
		return result;
	}

	/** Number of recorded calls of one method. */
	public int count(String methodName) {
		return calls(methodName).size();
	}

	/** Forget recorded calls (texture names stay live). */
	public void clear() {
		calls.clear();
	}

	/** Texture names generated and not yet deleted. */
	public Set<Integer> liveTextures() {
		synchronized (liveTextures) {
			return new TreeSet<Integer>(liveTextures);
		}
	}

	/**
	 * EGL10 whose eglChooseConfig records each attribute list into askedAttribs and reports one
	 * config when matches accepts the list, none otherwise. Other methods return 0/false/null.
	 */
	public static EGL10 eglMatching(Predicate<int[]> matches, List<int[]> askedAttribs) {
		return new MatchingEGL(matches, askedAttribs);
	}

	/**
	 * A plain class rather than a Proxy: a Proxy initializes EGL10, whose static fields need the
	 * native EGL library, which is not available in tests.
	 */
	private static class MatchingEGL implements EGL10 {
		private final Predicate<int[]> matches;
		private final List<int[]> askedAttribs;

		MatchingEGL(Predicate<int[]> matches, List<int[]> askedAttribs) {
			this.matches = matches;
			this.askedAttribs = askedAttribs;
		}

		@Override
		public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
			askedAttribs.add(attribList == null ? null : attribList.clone());
			boolean match = matches.test(attribList);
			// configSize is ignored and only slot 0 gets filled, while real EGL writes up to
			// configSize matching configs.
			if (match && configs != null && configs.length > 0) {
				configs[0] = new EGLConfig() {
				};
			}
			if (numConfig != null) {
				numConfig[0] = match ? 1 : 0;
			}
			return true;
		}

		@Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return false; }
		@Override public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) { return null; }
		@Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return null; }
		@Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { return null; }
		@Override public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) { return null; }
		@Override public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
		@Override public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
		@Override public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
		@Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) { return false; }
		@Override public EGLContext eglGetCurrentContext() { return null; }
		@Override public EGLDisplay eglGetCurrentDisplay() { return null; }
		@Override public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
		/**
		 * Gives null here, where real EGL gives a display object, and eglInitialize below reports
		 * failure.
		 */
		@Override public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
		@Override public int eglGetError() { return 0; }
		@Override public boolean eglInitialize(EGLDisplay display, int[] majorMinor) { return false; }
		@Override public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
		@Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
		@Override public String eglQueryString(EGLDisplay display, int name) { return null; }
		@Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
		@Override public boolean eglReleaseThread() { return false; }
		@Override public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
		@Override public boolean eglTerminate(EGLDisplay display) { return false; }
		@Override public boolean eglWaitGL() { return false; }
		@Override public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}

	private static Object objectMethod(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		default:
			return "FakeGL proxy@" + Integer.toHexString(System.identityHashCode(proxy));
		}
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		} else if (type == float.class) {
			return 0f;
		} else if (type == double.class) {
			return 0d;
		} else if (type == short.class) {
			return (short) 0;
		} else if (type == byte.class) {
			return (byte) 0;
		} else if (type == char.class) {
			return (char) 0;
		}
		return null;
	}
}
