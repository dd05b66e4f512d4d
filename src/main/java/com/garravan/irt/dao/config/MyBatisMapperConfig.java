package com.garravan.irt.dao.config;

import java.util.regex.Pattern;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Adds to every MyBatis {@link Mapper} interface under com.garravan.irt.dao, which MyBatis' own
 * scan registers on the ordinary executor (the primary bean), a bean named "batch" + interface
 * name on a batch executor, for the classes that ask for it by qualifier.
 */
@Configuration
public class MyBatisMapperConfig {

    static final String MAPPER_PACKAGE = "com.garravan.irt.dao";
    static final String BATCH_SQL_SESSION_TEMPLATE = "batchSqlSessionTemplate";

    @Bean
    @Primary
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    @Bean(BATCH_SQL_SESSION_TEMPLATE)
    public SqlSessionTemplate batchSqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }

    @Bean
    public static BeanDefinitionRegistryPostProcessor mapperBeansRegistrar() {
        return new MapperBeansRegistrar();
    }

    /**
     * Scans the mapper interfaces and registers the default and the batch bean of each.
     */
    static class MapperBeansRegistrar implements BeanDefinitionRegistryPostProcessor {

        @Override
        public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
                }
            };
            scanner.addIncludeFilter(new AnnotationTypeFilter(Mapper.class));
            // A mapper of the package without the annotation (TagMapper) gets its default bean here.
            scanner.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile("com\\.garravan\\.irt\\.dao\\.\\w+Mapper")));
            for (BeanDefinition candidate : scanner.findCandidateComponents(MAPPER_PACKAGE)) {
                String className = candidate.getBeanClassName();
                String simpleName = ClassUtils.getShortName(className);
                String defaultName = Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
                if (registry.containsBeanDefinition(defaultName)) {
                    registry.getBeanDefinition(defaultName).setPrimary(true);
                } else if (!((AnnotatedBeanDefinition) candidate).getMetadata().hasAnnotation(Mapper.class.getName())) {
                    AbstractBeanDefinition defaultMapper = mapperDefinition(className, "sqlSessionTemplate");
                    defaultMapper.setPrimary(true);
                    registry.registerBeanDefinition(defaultName, defaultMapper);
                }
                String batchName = "batch" + simpleName;
                if (!registry.containsBeanDefinition(batchName)) {
                    AbstractBeanDefinition batchMapper = mapperDefinition(className, BATCH_SQL_SESSION_TEMPLATE);
                    // Injected only where a class asks for it by its qualifier.
                    batchMapper.setDefaultCandidate(false);
                    registry.registerBeanDefinition(batchName, batchMapper);
                }
            }
        }

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            // all work is done on the registry
        }

        private static AbstractBeanDefinition mapperDefinition(String mapperInterfaceName, String sqlSessionTemplateName) {
            Class<?> mapperInterface = ClassUtils.resolveClassName(mapperInterfaceName, MyBatisMapperConfig.class.getClassLoader());
            RootBeanDefinition definition = new RootBeanDefinition(MapperFactoryBean.class);
            definition.setTargetType(ResolvableType.forClassWithGenerics(MapperFactoryBean.class, mapperInterface));
            definition.getConstructorArgumentValues().addGenericArgumentValue(mapperInterface);
            definition.getPropertyValues().add("sqlSessionTemplate", new RuntimeBeanReference(sqlSessionTemplateName));
            definition.setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, mapperInterface);
            return definition;
        }
    }
}
