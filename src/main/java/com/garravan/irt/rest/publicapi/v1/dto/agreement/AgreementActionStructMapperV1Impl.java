/*
 * Implements the mapper interface by hand-coded field copies: it renames requestId to processId,
 * formats the start and end times as strings and copies every other status field of
 * AgreementActionProcessContext into a new AgreementActionProcessV1.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agreement;

import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AgreementActionStructMapperV1Impl implements AgreementActionStructMapperV1 {

    @Override
    public AgreementActionProcessV1 toAgreementActionProcessV1(AgreementActionProcessContext context) {
        // A null context yields a null response rather than an empty bean.
        if ( context == null ) {
            return null;
        }

        AgreementActionProcessV1 agreementActionProcessV1 = new AgreementActionProcessV1();

        agreementActionProcessV1.setProcessId( context.getRequestId() );
        if ( context.getStartTime() != null ) {
            // A fresh SimpleDateFormat is built per call; it uses the JVM default time zone, and
            // the Z pattern letter writes the offset as digits such as +0000.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
            agreementActionProcessV1.setStartDate( dateFormat.format( context.getStartTime() ) );
        }
        if ( context.getEndTime() != null ) {
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
            agreementActionProcessV1.setEndDate( dateFormat.format( context.getEndTime() ) );
        }
        agreementActionProcessV1.setStage( context.getStage() );
        agreementActionProcessV1.setFinished( context.isFinished() );
        List<String> progressLogs = context.getProgressLogs();
        // A null log list stays null; otherwise the list is copied, so later additions to the
        // context's logs do not change this response.
        if ( progressLogs != null ) {
            agreementActionProcessV1.setProgressLogs( new ArrayList<String>( progressLogs ) );
        }
        agreementActionProcessV1.setErrorMessage( context.getErrorMessage() );
        agreementActionProcessV1.setInfoMessage( context.getInfoMessage() );
        agreementActionProcessV1.setDuration( context.getDuration() );
        agreementActionProcessV1.setTimePassed( context.getTimePassed() );

        return agreementActionProcessV1;
    }
}
