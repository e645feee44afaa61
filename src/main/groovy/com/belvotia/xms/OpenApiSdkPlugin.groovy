/*
 * Gradle plugin that builds an SDK from a project's OpenAPI docs: it registers the openApiSdk
 * extension and applies the Java library, Maven publishing, OpenAPI generator and springdoc
 * plugins at once. Everything that depends on the extension's values runs later, after evaluation.
 * It also declares a "generated" source set that reads the generator's output.
 */
package com.belvotia.xms

import org.gradle.api.Plugin
import org.gradle.api.Project

class OpenApiSdkPlugin implements Plugin<Project> {

    static final String GENERATOR_NAME = "xms"
    static final String GENERATED_SOURCES_DIR = "generated-sources/openapi/src/main/java"
    static final String OPEN_API_DOCS_TASK = "generateOpenApiDocs"
    static final String OPEN_API_GENERATE_TASK = "openApiGenerate"
    static final String COMPILE_GENERATED_JAVA_TASK = "compileGeneratedJava"

    @Override
    void apply(Project project) {
        final def extension = project.extensions.create("openApiSdk", OpenApiSdkExtension, project)
        applyPlugins(project)
        // This is deferred until after evaluation because the build script sets extension values
        // only after apply returns.
        project.afterEvaluate {
            configureExtension(extension, project)
            configureSourceSets(project)
            OpenApiTasks.configureTasks(project, extension)
            OpenApiDependencies.configureDependencies(project)
            OpenApiPublishing.configurePublishing(project, extension)
        }
    }

    private static void applyPlugins(Project project) {
        project.plugins.apply("java-library")
        project.plugins.apply("maven-publish")
        project.plugins.apply("org.openapi.generator")
        project.plugins.apply("org.springdoc.openapi-gradle-plugin")
    }

    private static void configureExtension(OpenApiSdkExtension extension, Project project) {
        // As a convention, this is only a fallback, so an explicitly set apiClientVersion wins;
        // the project version is read lazily.
        extension.apiClientVersion.convention(project.provider { project.version.toString() })
    }

    private void configureSourceSets(Project project) {
        project.sourceSets {
            generated {
                // The path resolves under the build directory, for example
                // build/generated-sources/openapi/src/main/java.
                java.srcDir(project.layout.buildDirectory.dir(GENERATED_SOURCES_DIR))
            }
        }
    }
}
