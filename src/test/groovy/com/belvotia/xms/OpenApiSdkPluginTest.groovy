/*
 * Checks the plugin's conventions, its generation tasks and its publication on a fresh project per
 * test, built in its own temporary directory. evaluatedProject sets the project version and the
 * extension's service and base names before it evaluates, so every value derived during evaluation
 * sees them. Tests that generate code first put a spec at the path the generator reads from. Then
 * run executes the task chain in the order the test lists it.
 */
package com.belvotia.xms

import groovy.json.JsonSlurper
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.zip.ZipFile

import static org.junit.jupiter.api.Assertions.*

/**
 * Applies the plugin by its id to a project built by Gradle's ProjectBuilder, evaluates it and
 * runs task actions in dependency order, without the network.
 */
class OpenApiSdkPluginTest {
    // JUnit supplies a new directory for each test, so tests share no build output.
    @TempDir
    File projectDir

    private Project evaluatedProject() {
        def project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("com.belvotia.xms")
        // Set before evaluation: apiClientVersion is asserted as "2.0.0" while only the project
        // version is given.
        project.version = "2.0.0"
        project.openApiSdk.serviceName = "user-service"
        project.openApiSdk.apiClientBaseName = "user-sdk"
        ((ProjectInternal) project).evaluate()
        project
    }

    /** Runs the tasks' actions and marks them executed, as Gradle's executor does. */
    private static void run(Project project, String... names) {
        // Names run in the order given, and dependsOn is not followed, so callers must list
        // prerequisites first.
        names.each { name ->
            Task task = project.tasks.getByName(name)
            // Creates parent directories of declared outputs, as Gradle does before execution, so
            // actions can write their files directly.
            task.outputs.files.each { it.parentFile.mkdirs() }
            task.actions.each { it.execute(task) }
            task.state.setOutcome(TaskExecutionOutcome.EXECUTED)
        }
    }

    /** Writes the document as the docs task would after fetching it from the service. */
    private File writeSpec(Project project, String text) {
        project.tasks.getByName("generateOpenApiDocs").state.setOutcome(TaskExecutionOutcome.EXECUTED)
        // The same path the openApiGenerate inputSpec is asserted to use; it is a file named
        // "openapi" with no extension.
        def spec = new File(projectDir, "build/generated-resources/openapi")
        spec.parentFile.mkdirs()
        spec.text = text
        spec
    }

    @Test
    void appliesPluginsConventionsAndTaskWiring() {
        def project = evaluatedProject()
        ["java-library", "maven-publish", "org.openapi.generator", "org.springdoc.openapi-gradle-plugin"].each {
            assertTrue(project.pluginManager.hasPlugin(it), it)
        }
        def extension = project.openApiSdk
        assertEquals("2.0.0", extension.apiClientVersion.get())
        assertEquals("com.belvotia", extension.apiClientGroup.get())

        def generate = project.tasks.getByName("openApiGenerate")
        assertEquals("xms", generate.generatorName.get())
        assertEquals("user-service", generate.additionalProperties.get().serviceName)
        assertEquals("LocalDateTime", generate.typeMappings.get().OffsetDateTime)
        assertEquals("java.time.LocalDateTime", generate.importMappings.get()["java.time.OffsetDateTime"])
        assertEquals(new File(projectDir, "build/generated-resources/openapi").absolutePath, generate.inputSpec.get())
        // Only String entries are compared, because dependsOn can also hold non-String objects.
        assertEquals(["extractTemplate", "prepareOpenApiTemplates", "generateOpenApiDocs", "processOpenApiJson"] as Set,
                generate.dependsOn.findAll { it instanceof String } as Set)
        assertTrue(project.sourceSets.generated.java.srcDirs.contains(new File(projectDir, "build/generated-sources/openapi/src/main/java")))
    }

    @Test
    void processOpenApiJsonUnwrapsResponsesAndEmptiesRVoid() {
        def project = evaluatedProject()
        def spec = writeSpec(project, getClass().getResource("/openapi.json").text)
        run(project, "processOpenApiJson")

        def openapi = new JsonSlurper().parse(spec)
        // The 200 response schema must end up as a bare reference to User.
        assertEquals(['$ref': "#/components/schemas/User"], openapi.paths["/users/{id}"].get.responses["200"].content["*/*"].schema)
        assertEquals("array", openapi.paths["/users/search"].get.responses["200"].content["*/*"].schema.type)
        // The delete response keeps a content key, but it must be an empty map.
        assertEquals([:], openapi.paths["/users/{id}"].delete.responses["200"].content)
        // After processing, User must be the only schema left in components.
        assertEquals(["User"], openapi.components.schemas.keySet() as List)
    }

    @Test
    void processOpenApiJsonFailsOnBadJson() {
        def project = evaluatedProject()
        writeSpec(project, "{ not json")
        // Malformed JSON must surface as a GradleException rather than a raw parser error.
        assertThrows(GradleException) { run(project, "processOpenApiJson") }
    }

    @Test
    void generatesFeignClientFromBundledTemplatesAndPacksSources() {
        def project = evaluatedProject()
        writeSpec(project, getClass().getResource("/openapi.json").text)
        // Listed in dependency order because run does not resolve task dependencies itself.
        run(project, "processOpenApiJson", "extractTemplate", "prepareOpenApiTemplates", "openApiGenerate", "apiClientSourcesJar")

        assertTrue(new File(projectDir, "build/openapi-templates/api.mustache").isFile())
        def client = project.sourceSets.generated.allJava.files.find { it.name == "ExternalUserService.java" }
        assertNotNull(client)
        def text = client.text
        // The serviceName set in evaluatedProject becomes the Feign client name.
        assertTrue(text.contains('@FeignClient(name = "user-service"'), text)
        assertTrue(text.contains('@RequestHeader(value = "X-Tenant-Id", required = true) String xTenantId'), text)
        assertTrue(text.contains("List<User> searchUsers("), text)
        assertTrue(text.contains(" deleteUser("), text)

        def sourcesJar = project.tasks.apiClientSourcesJar.archiveFile.get().asFile
        def entries = new ZipFile(sourcesJar).withCloseable { zip -> zip.entries()*.name }
        // The sources jar must hold the generated client under the com/belvotia/api package path.
        assertTrue(entries.contains("com/belvotia/api/ExternalUserService.java"), entries.toString())
    }

    @Test
    void publishesApiClientWithThreeJars() {
        def project = evaluatedProject()
        def publication = project.publishing.publications.apiClient
        assertEquals(["com.belvotia", "user-sdk", "2.0.0"], [publication.groupId, publication.artifactId, publication.version])
        // The main jar has a null classifier, alongside the javadoc and sources jars.
        assertEquals([null, "javadoc", "sources"] as Set, publication.artifacts*.classifier as Set)
        // File names come from apiClientBaseName and the version, for example "user-sdk" and
        // "2.0.0" give user-sdk-2.0.0.jar.
        assertEquals(["user-sdk-2.0.0.jar", "user-sdk-2.0.0-javadoc.jar", "user-sdk-2.0.0-sources.jar"] as Set,
                publication.artifacts*.file*.name as Set)
    }
}
