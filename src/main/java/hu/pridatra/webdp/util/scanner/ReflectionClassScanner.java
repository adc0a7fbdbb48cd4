/*
 * Finds every class under the given base packages that carries an annotation. Each package name
 * becomes a resource path, and the class loader returns each class path URL that holds that path.
 * Jar URLs are read entry by entry and file URLs are walked directory by directory, and the class
 * names found go into one ordered set. Each name is then loaded without initialization and kept if
 * the annotation is present. I/O and URI failures are thrown as BaseException, while classes that
 * fail to load are only logged.
 */
package hu.pridatra.webdp.util.scanner;

import hu.pridatra.webdp.util.BaseException;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the annotated classes by walking the class path of the given class loader: every
 * directory and jar that holds one of the base packages is searched for classes under it.
 */
public class ReflectionClassScanner implements WebdpClassScanner {

    private static final Logger logger = LoggerFactory.getLogger(ReflectionClassScanner.class);

    private static final String CLASS_SUFFIX = ".class";

    /**
     * A class found under several base packages or class path entries is returned once. Classes
     * that cannot be loaded are logged and skipped.
     */
    @Override
    public List<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotationType,
            String[] basePackage, ClassLoader classLoader) {
        // The LinkedHashSet drops duplicate names and keeps discovery order, so the result follows
        // the order of basePackage and then of the class path.
        Set<String> classNames = new LinkedHashSet<String>();
        for (String packageName : basePackage) {
            String packagePath = packageName.replace('.', '/');
            try {
                // For package "hu.pridatra.webdp" this asks for "hu/pridatra/webdp" and yields one
                // URL per directory or jar that contains it.
                Enumeration<URL> resources = classLoader.getResources(packagePath);
                while (resources.hasMoreElements()) {
                    collectClassNames(resources.nextElement(), packagePath, classNames);
                }
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        List<Class<?>> result = new ArrayList<Class<?>>();
        for (String className : classNames) {
            try {
                // initialize=false keeps static initializers of the scanned classes from running
                // just because they were inspected.
                Class<?> clazz = Class.forName(className, false, classLoader);
                if (clazz.isAnnotationPresent(annotationType)) {
                    result.add(clazz);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // LinkageError also covers NoClassDefFoundError, which is raised when a class's
                // dependency is not on the class path.
                logger.debug("Cannot load class " + className, e);
            }
        }
        return result;
    }

    private void collectClassNames(URL url, String packagePath, Set<String> classNames) throws IOException {
        URLConnection connection = url.openConnection();
        if (connection instanceof JarURLConnection) {
            // Without caches the JarFile is not the JVM's shared cached instance, so closing it
            // below does not close a jar that other code still uses.
            connection.setUseCaches(false);
            try (JarFile jarFile = ((JarURLConnection) connection).getJarFile()) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    // The trailing "/" keeps package "a/b" from matching "a/bc/X.class"; entries
                    // in subpackages and nested-class files still match.
                    if (name.startsWith(packagePath + "/") && name.endsWith(CLASS_SUFFIX)) {
                        classNames.add(toClassName(name));
                    }
                }
            }
        } else if ("file".equals(url.getProtocol())) {
            try {
                // Converting through a URI decodes escapes such as %20 in the directory path.
                collectClassNames(new File(url.toURI()), packagePath, classNames);
            } catch (URISyntaxException e) {
                throw new BaseException(e);
            }
        } else {
            logger.warn("Class path entry " + url + " is not a directory or jar, it is not scanned");
        }
    }

    /**
     * The package-relative path travels with the directory so that the names built from it are
     * fully qualified. listFiles returns null when the path is not a readable directory, and that
     * case adds nothing.
     */
    private void collectClassNames(File directory, String path, Set<String> classNames) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A file "A.class" in the directory for "hu/x" gives "hu/x/A.class".
            String filePath = path + "/" + file.getName();
            if (file.isDirectory()) {
                collectClassNames(file, filePath, classNames);
            } else if (filePath.endsWith(CLASS_SUFFIX)) {
                classNames.add(toClassName(filePath));
            }
        }
    }

    private static String toClassName(String path) {
        // Strips ".class" and turns slashes into dots: "hu/x/A.class" gives "hu.x.A".
        return path.substring(0, path.length() - CLASS_SUFFIX.length()).replace('/', '.');
    }
}
