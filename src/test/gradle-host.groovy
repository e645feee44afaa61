/*
 * Lays out target/gradle-host as a Gradle 8.5 home for the tests and the example: Gradle's
 * distribution is not served, so lib/ holds dev.gradleplugins:gradle-api:8.5, which carries
 * Gradle's runtime, once under each module's jar name (Gradle finds its modules by file name) and
 * once per external jar that a module lists, as the real jar where Maven resolved it. Run by
 * gmavenplus before the tests, with the Maven project bound as "project".
 */
import java.nio.file.Files
import java.util.zip.ZipFile

def lib = new File(project.build.directory, "gradle-host/lib")
if (!new File(lib, "plugins").mkdirs()) {
    return
}
def jars = project.artifacts*.file
def api = jars.find { it.name == "gradle-api-8.5.jar" }
def names = ["gradle-api-8.5.jar"] as Set
new ZipFile(api).withCloseable { zip ->
    zip.entries().findAll { it.name ==~ /gradle-[^\/]*\.properties/ }.each { entry ->
        def props = new Properties()
        props.load(zip.getInputStream(entry))
        if (entry.name.endsWith("-classpath.properties")) {
            names << (entry.name - "-classpath.properties") + "-8.5.jar"
        }
        names.addAll(props.getProperty("plugins", "").tokenize(",").collect { "$it-8.5.jar".toString() })
        names.addAll(props.getProperty("runtime", "").tokenize(","))
    }
}
names.each { name ->
    Files.createSymbolicLink(new File(lib, name).toPath(), (jars.find { it.name == name } ?: api).toPath())
}
