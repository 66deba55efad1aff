/*
 * Registers one Swagger plugin bean that documents every request path and resolves documentation
 * URLs through a SwaggerApiPathProvider built from an environment-selected base path.
 */
package org.valbenix.commons.config.swagger;

import com.mangofactory.swagger.configuration.SpringSwaggerConfig;
import com.mangofactory.swagger.plugin.EnableSwagger;
import com.mangofactory.swagger.plugin.SwaggerSpringMvcPlugin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for our customized Swagger.
 */
@Configuration
@EnableSwagger
public class CustomizableSwaggerConfig {

    private SpringSwaggerConfig springSwaggerConfig;

    /**
     * Required to autowire SpringSwaggerConfig - set it here and use in customImplementation
     */
    @Autowired
    public void setSpringSwaggerConfig(SpringSwaggerConfig springSwaggerConfig) {
        // Setter injection fills this before Spring invokes the bean method below, which reads it.
        this.springSwaggerConfig = springSwaggerConfig;
    }

    /**
     * Set the describing apis description path by environment.
     */
    @Value("#{swagger[@aamcEnv+'.api.docs']}")
    private String basePath;

    @Bean //Don't forget the @Bean annotation
    public SwaggerSpringMvcPlugin customImplementation(){
        // The pattern .* matches every path, so all mappings are documented.
        return new SwaggerSpringMvcPlugin(this.springSwaggerConfig)
                .includePatterns(".*")
                .pathProvider(createApiPathProvider());
    }

    public SwaggerApiPathProvider createApiPathProvider() {
        // basePath comes from the swagger entry keyed by the aamcEnv value plus .api.docs.
        SwaggerApiPathProvider apiPathProvider = new SwaggerApiPathProvider(this.basePath);
        // The provider delegates its resource prefix to this default provider.
        apiPathProvider.setDefaultSwaggerPathProvider(this.springSwaggerConfig.defaultSwaggerPathProvider());
        return apiPathProvider;
    }
}
