import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator, as the phone runs the game: the emulator starts headless
 * in this JVM, and the test class and the game are loaded again with the emulator's instrumentation
 * (resource reads served from the MIDlet's classpath). One emulator per JVM: surefire forks one per
 * test class.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(reload(testClass));
    }

    private static Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            start();
            File tests = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            MIDletLoader loader = new MIDletLoader(new File[] {tests, new File(tests.getParentFile(), "classes")});
            MIDletResourceLoader.classLoader = loader;
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static synchronized void start() throws InterruptedException {
        if (MIDletBridge.getMIDletAccess() != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240"});
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200 && MIDletBridge.getMIDletAccess() == null; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Starts the MIDlet class (loaded by the test's loader) in place of the running one, with the
     * suite's properties (game.jad), as the start's --propertiesjad gives them.
     */
    public static Object startMIDlet(Class<?> midletClass) throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Method load = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        load.setAccessible(true);
        jad.set(instance.get(null), load.invoke(null, new File("game.jad").toURI().toURL().toString()));
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(instance.get(null), midletClass, MIDletBridge.getMIDletAccess());
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Child-first loader of the game's and the tests' folders, instrumented as the emulator does. */
    static final class MIDletLoader extends URLClassLoader {
        private final File[] dirs;

        MIDletLoader(File[] dirs) throws Exception {
            super(new URL[] {dirs[0].toURI().toURL(), dirs[1].toURI().toURL()}, EmulatorRunner.class.getClassLoader());
            this.dirs = dirs;
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("EmulatorRunner")) {
                for (int i = 0; i < dirs.length && c == null; i++) {
                    File f = new File(dirs[i], name.replace('.', '/') + ".class");
                    if (f.isFile()) {
                        try (InputStream in = new FileInputStream(f)) {
                            byte[] b = ClassPreprocessor.instrument(in, new InstrumentationConfig());
                            c = defineClass(name, b, 0, b.length);
                        } catch (java.io.IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                }
            }
            return c != null ? c : super.loadClass(name, resolve);
        }
    }
}
