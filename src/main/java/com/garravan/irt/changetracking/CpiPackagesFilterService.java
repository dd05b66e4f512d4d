package com.garravan.irt.changetracking;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Decides which Cloud Integration packages the synchronization leaves out: those whose technical
 * name starts with one of the prefixes of irt.config.exclude-package-prefixes.
 */
@Service
public class CpiPackagesFilterService {

    @Getter
    private final List<String> excludePackagePrefixes;

    public CpiPackagesFilterService(@Value("${irt.config.exclude-package-prefixes:}") List<String> excludePackagePrefixes) {
        this.excludePackagePrefixes = excludePackagePrefixes.stream().filter(StringUtils::isNotBlank).map(String::trim).toList();
    }

    public boolean checkIfPackageShouldBeSkipped(String packageTechnicalName) {
        return packageTechnicalName != null && excludePackagePrefixes.stream().anyMatch(packageTechnicalName::startsWith);
    }
}
