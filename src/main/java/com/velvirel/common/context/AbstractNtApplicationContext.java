/*
 * Builds the route table at startup. For each primary class it lists every class file under that
 * class's package, whether in a directory or a jar, and loads each one. It creates an instance of
 * each class annotated @Controller and records every public @RequestMapping method by path and
 * HTTP method. Subclasses hook in before and after the scan and resolve request paths through
 * matchUrlMapping against the table built here. An exception handler can also be stored here and
 * read back later.
 */
package com.velvirel.common.context;

import com.velvirel.common.annotation.Controller;
import com.velvirel.common.annotation.RequestMapping;
import com.velvirel.common.http.ExceptionHandler;
import com.velvirel.common.http.HttpMethod;
import com.velvirel.common.inner.UrlInnerExchange;
import com.velvirel.common.mapping.UrlMapping;

import java.io.File;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 容器: 扫描主类所在包及其子包的 @Controller, 登记其 @RequestMapping 方法
 */
public abstract class AbstractNtApplicationContext {

    private static final Logger logger = LoggerFactory.getLogger(AbstractNtApplicationContext.class);

    /**
     * 路径 -> 请求方法 -> 映射
     */
    protected Map<String, Map<HttpMethod, UrlMapping>> urlMapping;

    private ExceptionHandler<?> exceptionHandler;

    protected abstract void beforeContainerInit(String[] args, Object[] primaryClass);

    protected abstract void afterContainerInit(String[] args, Object[] primaryClass);

    public abstract UrlInnerExchange matchUrlMapping(String url);

    public void startup(String[] args, Class<?>[] primaryClass) throws Exception {
        beforeContainerInit(args, primaryClass);
        // The table is recreated on every startup call, so mappings from an earlier call are
        // dropped; beforeContainerInit runs before it exists.
        urlMapping = new HashMap<>();
        for (Class<?> primary : primaryClass) {
            ClassLoader classLoader = primary.getClassLoader();
            for (String className : scanClassNames(primary.getPackageName(), classLoader)) {
                // Passing false loads the class without running its static initializers, so
                // scanned classes that are not controllers stay uninitialized; nested classes such
                // as ExampleController$User are loaded and skipped too.
                Class<?> clazz = Class.forName(className, false, classLoader);
                if (clazz.isAnnotationPresent(Controller.class)) {
                    // A controller needs an accessible no-argument constructor, otherwise
                    // reflection throws and the whole startup aborts.
                    register(clazz.getDeclaredConstructor().newInstance());
                }
            }
        }
        afterContainerInit(args, primaryClass);
    }

    private void register(Object controller) {
        // getMethods returns only public methods, inherited ones included, so annotated non-public
        // methods are never registered.
        for (Method method : controller.getClass().getMethods()) {
            RequestMapping mapping = method.getAnnotation(RequestMapping.class);
            if (mapping != null) {
                // Each path gets one EnumMap keyed by HTTP method; a later mapping for the same
                // path and method replaces the earlier one, as happens when two primary classes
                // share a package.
                urlMapping.computeIfAbsent(mapping.value(), k -> new EnumMap<>(HttpMethod.class))
                        .put(mapping.method(), new UrlMapping(controller, method));
                logger.info("{} {} -> {}", mapping.method(), mapping.value(), method);
            }
        }
    }

    /**
     * 包及其子包下的类名, 来自类目录或 jar
     */
    private List<String> scanClassNames(String packageName, ClassLoader classLoader) throws Exception {
        String packagePath = packageName.replace('.', '/');
        List<String> resources = new ArrayList<>();
        Enumeration<URL> urls = classLoader.getResources(packagePath);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // A jar lists all of its entries, and only those under the package prefix are kept;
            // the trailing slash stops a sibling such as com/foo2 from matching com/foo.
            if ("jar".equals(url.getProtocol())) {
                ((JarURLConnection) url.openConnection()).getJarFile().stream()
                        .map(JarEntry::getName)
                        .filter(name -> name.startsWith(packagePath + "/"))
                        .forEach(resources::add);
            } else {
                // Otherwise the URL is treated as a file-system directory and walked recursively,
                // each path rebuilt relative to the package root with forward slashes.
                Path dir = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(dir)) {
                    // The walk also yields the directory itself and its subdirectories; those
                    // names lack .class and are dropped below.
                    files.forEach(file -> resources.add(
                            packagePath + "/" + dir.relativize(file).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        List<String> classNames = new ArrayList<>();
        for (String resource : resources) {
            if (resource.endsWith(".class")) {
                // Example: com/velvirel/example/ExampleController.class becomes
                // com.velvirel.example.ExampleController; nested classes keep their $ form, which
                // Class.forName accepts.
                classNames.add(resource.substring(0, resource.length() - ".class".length()).replace('/', '.'));
            }
        }
        return classNames;
    }

    public ExceptionHandler<?> getExceptionHandler() {
        return exceptionHandler;
    }

    public void setExceptionHandler(ExceptionHandler<?> exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
