import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/*
 * One start of the game, as a phone starts it: MicroEmulator's headless host runs AdvMain in a
 * class loader of its own, so that each start begins with the game's static state fresh, as a
 * phone's new VM does. The game's objects are reached by name.
 */
class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;

	final ClassLoader loader;

	Phone(String... hostArgs) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		List<String> args = new ArrayList<String>();
		for (String arg : hostArgs) {
			args.add(arg);
		}
		args.add("--appclassloader");
		args.add("system");
		args.add("AdvMain");
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
				.invoke(null, (Object) args.toArray(new String[0]));
		for (int i = 0; i < 600 && (canvas() == null || (Integer) get(type("GameCanvas"), "loadStage") != 5); i++) {
			if (canvas() != null) {
				watch();
			}
			Thread.sleep(50);
		}
		if (state() != 11) {
			throw new AssertionError("no title: state " + state());
		}
	}

	// Looks at the game while it starts.
	void watch() throws Exception {
	}

	Phone() throws Exception {
		this("--rms", "memory");
	}

	Class<?> type(String name) throws Exception {
		return loader.loadClass(name);
	}

	Object canvas() throws Exception {
		return get(type("AdvMain"), "screen");
	}

	Object view() throws Exception {
		return get(type("GameCanvas"), "gameView");
	}

	Object script() throws Exception {
		return get(type("GameCanvas"), "scriptRunner");
	}

	int state() throws Exception {
		return (Integer) get(canvas(), "state");
	}

	int variable(int index) throws Exception {
		return ((int[]) get(script(), "variables"))[index];
	}

	String text(int id) throws Exception {
		return (String) call(canvas(), "getString", id);
	}

	// A field of target, or of the class target is, when it is a Class.
	static Object get(Object target, String name) throws Exception {
		Field field = field(target, name);
		return field.get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	// A key press, as the host hands it on; answers when the game has dealt with it.
	void key(int... codes) throws Exception {
		Object canvas = canvas();
		for (int code : codes) {
			call(canvas, "keyPressed", code);
			for (int i = 0; i < 100 && (Boolean) get(canvas, "keyPending"); i++) {
				Thread.sleep(20);
			}
		}
	}

	// From the title to the first scene of a new game.
	void newGame() throws Exception {
		key(FIRE, FIRE, UP, FIRE);
	}

	void stop() throws Exception {
		if (get(type("AdvMain"), "app") != null) {
			call(type("AdvMain"), "shutdown");
		}
	}
}
