/*
 * Adds the pinned libraries that the generated SDK code needs at runtime and compile time to the
 * project's generatedImplementation configuration, all with fixed versions.
 */
package com.belvotia.xms

import org.gradle.api.Project

class OpenApiDependencies {

    /**
     * Must run after generatedImplementation is registered, because the dependencies block treats
     * each configuration name as a method call and fails on an unknown one.
     */
    static void configureDependencies(Project project) {
        project.dependencies {
            // SDK runtime, all on the `generatedImplementation` configuration
            generatedImplementation 'com.fasterxml.jackson.core:jackson-databind:2.15.2'
            generatedImplementation 'io.github.openfeign:feign-core:13.1'
            generatedImplementation 'io.github.openfeign:feign-jackson:13.1'
            generatedImplementation 'io.github.openfeign:feign-slf4j:13.1'
            generatedImplementation 'io.github.openfeign:feign-okhttp:13.1'
            generatedImplementation 'io.github.openfeign.form:feign-form:3.8.0'
            generatedImplementation 'org.springframework.cloud:spring-cloud-starter-openfeign:4.1.0'
            generatedImplementation 'com.fasterxml.jackson.datatype:jackson-datatype-jsr310:2.15.2'
            generatedImplementation 'jakarta.validation:jakarta.validation-api:3.0.2'
            generatedImplementation 'javax.annotation:javax.annotation-api:1.3.2'
            generatedImplementation 'com.google.code.findbugs:jsr305:3.0.2'
            generatedImplementation 'org.springframework:spring-web:6.1.3'
            generatedImplementation 'org.springframework.boot:spring-boot-starter-validation:3.1.3'
        }
    }
}
