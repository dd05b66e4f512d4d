/*
 * Implements the mapper by building a new BusinessEntityProcessV1 and copying the context field by
 * field, formatting the two timestamps as strings and copying the progress log list. Every other
 * property is assigned directly from the matching getter.
 */
package com.garravan.irt.rest.publicapi.v1.dto.businessentity;

import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BusinessEntityProcessStructMapperV1Impl implements BusinessEntityProcessStructMapperV1 {

    @Override
    public BusinessEntityProcessV1 toBusinessEntityProcessV1(AbstractBusinessEntityProcessContext context) {
        // A null context yields null rather than an empty DTO.
        if ( context == null ) {
            return null;
        }

        BusinessEntityProcessV1 businessEntityProcessV1 = new BusinessEntityProcessV1();

        businessEntityProcessV1.setProcessId( context.getRequestId() );
        // A missing time leaves the date null in the DTO. A fresh SimpleDateFormat per call means
        // no formatter instance is shared between threads. It formats in the JVM default time
        // zone, and Z writes a numeric offset such as +0100.
        if ( context.getStartTime() != null ) {
            businessEntityProcessV1.setStartDate( new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" ).format( context.getStartTime() ) );
        }
        if ( context.getEndTime() != null ) {
            businessEntityProcessV1.setEndDate( new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" ).format( context.getEndTime() ) );
        }
        businessEntityProcessV1.setStage( context.getStage() );
        businessEntityProcessV1.setFinished( context.isFinished() );
        List<String> list = context.getProgressLogs();
        if ( list != null ) {
            // The DTO gets its own ArrayList, so later additions to the context's log do not
            // appear in a DTO already returned; a null list leaves progressLogs null.
            businessEntityProcessV1.setProgressLogs( new ArrayList<String>( list ) );
        }
        businessEntityProcessV1.setErrorMessage( context.getErrorMessage() );
        businessEntityProcessV1.setInfoMessage( context.getInfoMessage() );
        businessEntityProcessV1.setDuration( context.getDuration() );
        businessEntityProcessV1.setTimePassed( context.getTimePassed() );

        return businessEntityProcessV1;
    }
}
