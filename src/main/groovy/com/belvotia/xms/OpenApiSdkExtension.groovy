/*
 * Holds the user-settable options for generating and publishing the SDK as lazy Gradle properties,
 * built from the project's object factory and given convention defaults. Other configuration code
 * reads them, for example the publication coordinates.
 */
package com.belvotia.xms

import org.gradle.api.Project
import org.gradle.api.provider.Property

class OpenApiSdkExtension {
    final Property<String> apiClientGroup
    /**
     * Only this property has no convention here; the plugin gives it the project version after
     * evaluation, so reading apiClientVersion before then, with no value assigned, fails.
     */
    final Property<String> apiClientVersion
    final Property<String> apiClientBaseName
    final Property<String> apiNamePrefix
    final Property<String> apiNameSuffix
    final Property<String> serviceName
    final Property<String> apiDocsUrl
    final Property<String> apiPackage
    final Property<String> modelPackage
    final Property<Boolean> skipValidateSpec
    final Property<Integer> timeout

    OpenApiSdkExtension(Project project) {
        this.apiClientGroup     = project.objects.property(String)
        this.apiClientVersion   = project.objects.property(String)
        this.apiClientBaseName  = project.objects.property(String)
        this.apiNamePrefix      = project.objects.property(String)
        this.apiNameSuffix      = project.objects.property(String)
        this.serviceName        = project.objects.property(String)
        this.apiDocsUrl         = project.objects.property(String)
        this.apiPackage         = project.objects.property(String)
        this.modelPackage       = project.objects.property(String)
        this.skipValidateSpec   = project.objects.property(Boolean)
        this.timeout            = project.objects.property(Integer)

        // Conventions apply only while a property has no explicit value, so a build script
        // assignment overrides them, for example setting apiClientBaseName to 'billing' replaces
        // 'sdk'.
        apiClientGroup.convention('com.belvotia')
        apiClientBaseName.convention('sdk')
        apiNamePrefix.convention('External')
        apiNameSuffix.convention('Service')
        serviceName.convention('default')
        apiPackage.convention('com.belvotia.api')
        modelPackage.convention('com.belvotia.model')
        skipValidateSpec.convention(Boolean.FALSE)
        apiDocsUrl.convention('http://localhost:8080/v3/api-docs')
        // No unit is implied by the type; the default is the plain integer 120.
        timeout.convention(120)
    }
}
