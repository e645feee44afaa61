/*
 * Fetches an OpenAPI document from a running service, rewrites it in place, generates Spring Cloud
 * Feign client sources from Mustache templates bundled with the plugin, compiles them and packages
 * binary, sources and Javadoc jars. configureTasks is the entry point; it configures tasks looked
 * up by name through constants on OpenApiSdkPlugin and registers the helper tasks. The order in
 * which tasks run comes from the dependsOn links, not from the order of the configure calls. The
 * steps share fixed paths under the build directory: the docs task writes
 * generated-resources/openapi, processOpenApiJson rewrites that file, and prepareOpenApiTemplates
 * fills temp-templates, which the generate task reads as its template directory.
 */
package com.belvotia.xms

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.jvm.tasks.Jar
import org.gradle.workers.WorkerExecutor

import javax.inject.Inject

class OpenApiTasks {
    @Inject
    WorkerExecutor workerExecutor

    /**
     * Each call registers or lazily configures a task, so extension values read with get() are
     * resolved when a task is realized; a property with no value and no convention throws at that
     * point.
     */
    static void configureTasks(Project project, OpenApiSdkExtension extension) {
        configureOpenApiDocs(project, extension)
        configureTemplateExtraction(project)
        configureOpenApiGenerate(project, extension)
        configureOpenApiProcess(project)
        configureCompileTask(project)
        configureJarTasks(project, extension)
    }

    private static void configureOpenApiDocs(Project project, OpenApiSdkExtension extension) {
        // The output directory and the file name "openapi" must match the paths that the generate
        // task and processOpenApiJson read back.
        project.tasks.named(OpenApiSdkPlugin.OPEN_API_DOCS_TASK).configure { task ->
            task.outputDir = project.layout.buildDirectory.dir("generated-resources").get().asFile
            task.outputFileName = "openapi"
            task.apiDocsUrl = extension.apiDocsUrl.get()
            task.waitTimeInSeconds = extension.timeout.get()
        }
    }

    private static void configureTemplateExtraction(Project project) {
        // Reads the bundled api.mustache from the plugin classpath into a string resource and
        // copies it to openapi-templates under its fixed name.
        project.tasks.register("extractTemplate", Copy) {
            from project.resources.text.fromString(OpenApiTasks.class.getResourceAsStream("/templates/api.mustache").text)
            into project.layout.buildDirectory.dir("openapi-templates")
            rename { "api.mustache" }
        }

        project.tasks.register("prepareOpenApiTemplates") {
            description = "Prepares OpenAPI templates from the plugin resources"
            // The directory is resolved at configuration time so that the same path can be
            // declared as the task output and used in doLast.
            def tempTemplateDir = project.layout.buildDirectory.dir("temp-templates").get().asFile
            outputs.dir(tempTemplateDir)
            doLast {
                tempTemplateDir.mkdirs()
                // Copy the bundled templates out of the plugin's own jar
                project.copy {
                    // The plugin's code source location is treated as a zip archive; only entries
                    // under templates/ are copied, so the files land in temp-templates/templates,
                    // which is the path the generate task uses as its template directory.
                    from(project.zipTree(OpenApiTasks.class.protectionDomain.codeSource.location))
                    include("templates/**")
                    into tempTemplateDir
                }
            }
        }
    }

    private static void configureOpenApiGenerate(Project project, OpenApiSdkExtension extension) {
        project.tasks.named(OpenApiSdkPlugin.OPEN_API_GENERATE_TASK).configure { task ->
            task.dependsOn "extractTemplate", "prepareOpenApiTemplates", OpenApiSdkPlugin.OPEN_API_DOCS_TASK, "processOpenApiJson"

            task.generatorName = OpenApiSdkPlugin.GENERATOR_NAME
            task.skipValidateSpec = extension.skipValidateSpec.get()
            // Wrapped in a provider so the docs task's output path is looked up only when the
            // generator reads inputSpec.
            task.inputSpec.set(project.provider { project.tasks.named(OpenApiSdkPlugin.OPEN_API_DOCS_TASK).get().outputDir.file("openapi").get().asFile.absolutePath })
            // The generator writes sources under its sourceFolder src/main/java, which ends the
            // generated source set's GENERATED_SOURCES_DIR.
            task.outputDir.set(project.layout.buildDirectory.dir("generated-sources/openapi").get().asFile.absolutePath)
            task.generateApiDocumentation = true
            task.additionalProperties.put("outputFile", "openapi")
            task.apiPackage = extension.apiPackage.get()
            task.modelPackage = extension.modelPackage.get()
            def tempTemplateDir = project.layout.buildDirectory.dir("temp-templates").get().asFile
            task.templateDir = new File(tempTemplateDir, "templates").path
            task.library = "spring-cloud"

            // Assigning a new map replaces every entry already in additionalProperties.
            task.additionalProperties = [
                    serviceName : extension.serviceName.get(),
                    useJakarta: "true",
                    apiNamePrefix : extension.apiNamePrefix.get(),
                    apiNameSuffix  : extension.apiNameSuffix.get(),
            ]

            // Derived values: with apiClientGroup "com.acme" and apiClientBaseName "billing",
            // basePackage is "com.acme", configPackage is "com.acme.config" and the title is
            // "Billing API Client".
            task.configOptions = [
                    delegatePattern              : "true",
                    dateLibrary                  : "java8",
                    useSpringBoot3               : "true",
                    interfaceOnly                : "true",
                    documentationProvider        : "none",
                    annotationLibrary            : "none",
                    useBeanValidation            : "true",
                    openApiNullable              : "false",
                    serviceInterface             : "true",
                    useResponseEntity            : "false",
                    useFeignClient               : "true",
                    basePackage                  : "${extension.apiClientGroup.get()}",
                    configPackage                : "${extension.apiClientGroup.get()}.config",
                    title                        : "${extension.apiClientBaseName.get().capitalize()} API Client",
                    useTags                      : "true",
                    java8                        : "true",
                    useOptional                  : "false",
                    enablePostProcessFile        : "true",
                    generatedConstructorWithRequiredArgs : "false",
                    containerDefaultToNull       : "true"
            ]
            typeMappings = ["OffsetDateTime": "LocalDateTime", "partial-time": "LocalTime"]
            importMappings = [
                    "java.time.OffsetDateTime" : "java.time.LocalDateTime",
                    "java.time.LocalTime"      : "java.time.LocalTime"
            ]
            task.generateApiTests = false
            task.generateModelTests = false
        }
    }

    private static void configureOpenApiProcess(Project project) {
        project.tasks.register("processOpenApiJson") {
            dependsOn OpenApiSdkPlugin.OPEN_API_DOCS_TASK
            doLast {
                // Resolves the same openapi file that the docs task wrote; it is parsed, changed
                // and written back to the same path.
                def openApiFile = project.tasks.named(OpenApiSdkPlugin.OPEN_API_DOCS_TASK).flatMap { it.outputDir }.map { it.file("openapi") }.get().asFile
                try {
                    def jsonSlurper = new JsonSlurper()
                    def openapi = jsonSlurper.parse(openApiFile)
                    def refs = [:]
                    // refs must be complete before any replacement, because the replacement step
                    // looks wrapper schemas up by their full $ref string.
                    collectRefs(openapi.components.schemas, refs)
                    replaceAndRemoveRefs(openapi.paths, openapi.components, refs)
                    def prettyJson = JsonOutput.prettyPrint(JsonOutput.toJson(openapi))
                    // Overwrites the input file, so the generator only ever sees the unwrapped
                    // spec; any parse or write error is logged and rethrown as a GradleException,
                    // which fails the build.
                    openApiFile.text = prettyJson
                } catch (Exception e) {
                    project.logger.error("Error processing OpenAPI JSON: ${e.message}", e)
                    throw new GradleException("Failed to process OpenAPI JSON", e)
                }
            }
        }
    }

    /**
     * Records every schema that has a "data" property, keyed by its full reference. Example:
     * schema RUser with properties {code, data: {$ref: "#/components/schemas/User"}} yields
     * refs["#/components/schemas/RUser"] = {$ref: "#/components/schemas/User"}. Schemas without
     * data are skipped.
     */
    private static void collectRefs(schemas, refs) {
        schemas.each { key, value ->
            if (value.properties?.data) {
                refs["#/components/schemas/${key}"] = value.properties.data
            }
        }
    }

    /**
     * Walks paths, then HTTP methods, then response codes, then content types, and inspects only a
     * $ref placed directly on a content schema; nested or inline schemas are left unchanged.
     */
    private static void replaceAndRemoveRefs(paths, components, refs) {
        paths.each { path, methods ->
            methods.each { method, details ->
                if (details.responses) {
                    details.responses.each { code, response ->
                        if (response.content) {
                            response.content.each { contentType, content ->
                                if (content.schema?.$ref) {
                                    def refKey = content.schema.$ref
                                    def replaceRefName = refKey.replaceAll("#/components/schemas/", "")
                                    def shouldRemoveRef = false

                                    // RVoid is matched by name alone; the whole content map of
                                    // that response is emptied, which removes the body for every
                                    // content type at once.
                                    if ("RVoid" == replaceRefName) {
                                        response.content = [:]
                                        shouldRemoveRef = true
                                    } else if (refs.containsKey(refKey)) {
                                        // The wrapper reference is swapped for its data schema, so
                                        // RUser becomes a direct reference to User.
                                        content.schema = refs[refKey]
                                        shouldRemoveRef = true
                                    }

                                    if (shouldRemoveRef) {
                                        // Removing a schema that is already gone does nothing.
                                        // When several operations return the same wrapper, the
                                        // first one removes it and the later ones are still
                                        // rewritten, because refs holds the data schema.
                                        components.schemas.remove(replaceRefName)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void configureCompileTask(Project project) {
        // Compiles the Java sources of the generated source set into classes/java/generated and
        // runs only after code generation.
        project.tasks.named(OpenApiSdkPlugin.COMPILE_GENERATED_JAVA_TASK, JavaCompile) { task ->
            task.source = project.sourceSets.generated.java
            task.classpath = project.configurations.generatedCompileClasspath
            task.destinationDirectory.set(project.layout.buildDirectory.dir("classes/java/generated"))
            task.dependsOn OpenApiSdkPlugin.OPEN_API_GENERATE_TASK
        }
    }

    private static void configureJarTasks(Project project, OpenApiSdkExtension extension) {
        // Packages the compiled output of the generated source set; archive name is the client
        // base name, and duplicate entries keep the first copy.
        project.tasks.register("apiClientJar", Jar) { task ->
            task.from project.sourceSets.generated.output
            task.archiveBaseName.set(extension.apiClientBaseName.get())
            task.duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            task.dependsOn OpenApiSdkPlugin.COMPILE_GENERATED_JAVA_TASK
        }

        // Packages the generated Java sources. It depends on generation rather than compilation
        // because it needs only the source files.
        project.tasks.register("apiClientSourcesJar", Jar) { task ->
            task.from project.sourceSets.generated.allJava
            task.archiveBaseName.set(extension.apiClientBaseName.get())
            task.archiveClassifier.set("sources")
            task.duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            task.dependsOn OpenApiSdkPlugin.OPEN_API_GENERATE_TASK
        }

        // Documents the generated sources with the same classpath as compilation and writes the
        // result to docs/javadoc.
        project.tasks.register("apiClientJavadoc", Javadoc) { task ->
            task.source = project.sourceSets.generated.allJava
            task.classpath = project.configurations.generatedCompileClasspath
            task.destinationDir = project.layout.buildDirectory.dir("docs/javadoc").get().asFile
            task.dependsOn OpenApiSdkPlugin.OPEN_API_GENERATE_TASK
        }

        project.tasks.register("apiClientJavadocJar", Jar) { task ->
            task.from project.tasks.apiClientJavadoc
            task.archiveBaseName.set(extension.apiClientBaseName.get())
            task.archiveClassifier.set("javadoc")
            task.duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            task.dependsOn "apiClientJavadoc"
        }
    }
}
