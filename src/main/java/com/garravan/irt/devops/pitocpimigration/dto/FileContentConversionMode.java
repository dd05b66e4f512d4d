package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * How the content conversion of a file sender channel (FileCSV) is migrated: with the product's converter
 * (a Groovy script and its library) or with the properties of a MessageTransformBean step.
 */
public enum FileContentConversionMode {

    GARRAVAN_CONVERTER,
    MESSAGE_TRANSFORM_BEAN
}
