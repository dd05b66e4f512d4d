package com.garravan.irt.config;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.filter.UrlHandlerFilter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

@Configuration
public class WebConfig implements WebMvcConfigurer {

	/**
	 * Registers the filter for all paths.
	 */
	@Bean
	public FilterRegistrationBean<UrlHandlerFilter> urlHandlerFilterRegistrationBean() {
		// A request ending in a slash is handled as the same path without it, and the wrapped
		// request hides the slash from later filters and handlers.
		UrlHandlerFilter filter = UrlHandlerFilter.trailingSlashHandler("/**").wrapRequest().build();
		FilterRegistrationBean<UrlHandlerFilter> registration = new FilterRegistrationBean<>(filter);
		// Order -101 puts this filter ahead of one at -100, such as Spring Security's default
		// chain, so that security matching already sees the path without its trailing slash.
		registration.setOrder(-101);
		return registration;
	}

	/**
	 * The JSON mapper injected by type and by the name "jsonObjectMapper". It is built plain, not from
	 * Spring Boot's builder, because the Jackson components (DeploymentProcessSerializer) write
	 * through it. A request body that leaves out a primitive gets its default, as with the
	 * project's own mappers.
	 */
	@Bean
	@Primary
	public JsonMapper jsonObjectMapper() {
		return JsonMapper.builder()
			.disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
			.build();
	}

}
