package com.garravan.integration.directory.util;

public class DirectoryObjectsUtil {
}
