package org.valbenix.commons.config.swagger;

import com.mangofactory.swagger.paths.SwaggerPathProvider;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * This provides a custom swagger path provider that is a bit more intelligent than
 * the default swagger path provider - namely it provides an intuitive api endpoint when
 * running throug proxies (e.g. /medr accessing /gateway/kuali/api-docs)
 */
public class SwaggerApiPathProvider extends SwaggerPathProvider {
    private SwaggerPathProvider defaultSwaggerPathProvider;

    @Autowired
    private ServletContext servletContext;

    /**
     * The base path by environment. This is the base path that users should visit when
     * attempting to access the api-docs for your app.
     */
    private String appBasePath;

    public SwaggerApiPathProvider(String appBasePath) {
        super();
        this.appBasePath = appBasePath;
    }

    @Override
    public String getApiResourcePrefix() {
        // Throws NullPointerException unless setDefaultSwaggerPathProvider was called first.
        return defaultSwaggerPathProvider.getApiResourcePrefix();
    }

    public String getAppBasePath() {
        return appBasePath;
    }

    public void setDefaultSwaggerPathProvider(SwaggerPathProvider defaultSwaggerPathProvider) {
        this.defaultSwaggerPathProvider = defaultSwaggerPathProvider;
    }

    /**
     * fromHttpUrl requires an absolute http or https URL; a null or relative base path throws
     * IllegalArgumentException.
     */
    protected String applicationPath() {
        return UriComponentsBuilder.fromHttpUrl(getAppBasePath()).build().toString();
    }

    protected String getDocumentationPath() {
        return UriComponentsBuilder.fromHttpUrl(getAppBasePath())
                .pathSegment("api-docs")
                .build().toString();
    }
}
