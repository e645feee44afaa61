/*
 * Extends the OpenAPI Generator Spring generator under the name "xms" to rename generated API
 * classes and files, strip trailing digits from operation ids, and turn header parameters into
 * camel-case String arguments. processOpts sets the prefix and suffix that processApiName reads,
 * so it must run before any naming call. Class name, file name and file path all go through
 * processApiName and stay identical.
 */
package com.belvotia.xms;

import io.swagger.v3.oas.models.parameters.Parameter;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openapitools.codegen.CodegenParameter;
import org.openapitools.codegen.languages.SpringCodegen;

public class CustomJavaCodegen extends SpringCodegen {

    @Override
    public void processOpts() {
        super.processOpts();
        // Options passed in additionalProperties override the defaults "External" and "Service".
        setApiNamePrefix(additionalProperties.getOrDefault("apiNamePrefix", "External").toString());
        setApiNameSuffix(additionalProperties.getOrDefault("apiNameSuffix", "Service").toString());
    }

    private String processApiName(String name) {
        // 去掉名字中的 "Controller"，再加上前缀和后缀
        name = name.replace("Controller", "");
        // Every "Controller" in the name is removed, not only a trailing one; with the defaults,
        // tag "UserController" becomes "ExternalUserService".
        return StringUtils.join(new String[]{getApiNamePrefix(), name, getApiNameSuffix()});
    }

    @Override
    public String getName() {
        return "xms";
    }

    @Override
    public String toApiName(String name) {
        return processApiName(name);
    }

    @Override
    public String toApiFilename(String name) {
        return processApiName(name);
    }

    @Override
    public String apiFilename(String templateName, String tag) {
        String suffix = apiTemplateFiles().get(templateName);
        String processedTag = processApiName(tag);
        // The file name is the renamed tag plus the extension mapped to the template.
        return apiFileFolder() + File.separator + processedTag + suffix;
    }

    /**
     * Only the final run of digits is dropped, so "getUser12" becomes "getUser" and "v2Get" is
     * kept.
     */
    @Override
    public String toOperationId(String operationId) {
        // 检查 operationId 是否以数字结尾
        if (operationId.matches(".*\\d+$")) {
            // 如果以数字结尾，去掉数字后返回新的字符串
            return operationId.replaceAll("\\d+$", "");
        } else {
            // 否则返回原始的 operationId
            return operationId;
        }
    }

    // 将以 "-" 分隔的名字转换为驼峰命名
    private String convertToCamelCaseName(String name) {
        if (name == null) {
            return null;
        }
        String[] parts = name.split("-");
        // Example: "X-Request-Id" splits into X, Request, Id and becomes "xRequestId".
        StringBuilder camelCaseName = new StringBuilder(parts[0].toLowerCase());
        for (int i = 1; i < parts.length; i++) {
            camelCaseName.append(parts[i].substring(0, 1).toUpperCase()).append(parts[i].substring(1).toLowerCase());
        }
        return camelCaseName.toString();
    }

    @Override
    public CodegenParameter fromParameter(Parameter parameter, Set<String> imports) {
        CodegenParameter codegenParameter = super.fromParameter(parameter, imports);
        // Header parameters always become String, whatever their schema type, and are named from
        // the raw header name.
        if ("header".equalsIgnoreCase(parameter.getIn())) {
            codegenParameter.dataType = "String";
            codegenParameter.paramName = convertToCamelCaseName(codegenParameter.baseName);
        }
        return codegenParameter;
    }
}
