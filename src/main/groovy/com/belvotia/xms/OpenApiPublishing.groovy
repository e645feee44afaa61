/*
 * Registers one Maven publication named apiClient, taking its coordinates from the SDK extension
 * and attaching three jar artifacts; it needs the publishing extension to be present on the
 * project.
 */
package com.belvotia.xms

import org.gradle.api.Project
import org.gradle.api.publish.maven.MavenPublication

class OpenApiPublishing {

    static void configurePublishing(Project project, OpenApiSdkExtension extension) {
        project.publishing {
            publications {
                apiClient(MavenPublication) { pub ->
                    pub.groupId    = extension.apiClientGroup.get()
                    pub.artifactId = extension.apiClientBaseName.get()
                    pub.version    = extension.apiClientVersion.get()

                    // These three jar tasks must already exist, or the task lookup fails.
                    pub.artifact(project.tasks.apiClientJar)
                    pub.artifact(project.tasks.apiClientSourcesJar)
                    pub.artifact(project.tasks.apiClientJavadocJar)
                }
            }
        }
    }
}
