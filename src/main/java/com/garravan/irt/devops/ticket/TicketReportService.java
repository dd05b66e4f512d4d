package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Builds Excel reports of tickets (the ticket's data, tracked objects, transports and test cases)
 * and keeps them in the blob store, one entry per report with the ticket id in its additional
 * data. Reports are built asynchronously on the ticket report route.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketReportService {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TicketSearchService ticketSearchService;

    /**
     * The reports of a ticket, newest first, without their payloads.
     */
    public List<BlobStoreEntry> getTicketReports(String organizationId, String ticketId) {
        BlobStoreEntrySearchCriteria criteria = new BlobStoreEntrySearchCriteria(organizationId);
        criteria.setEntryType(BlobStoreEntryType.TICKET_REPORT.name());
        return blobStoreEntryDao.searchWithoutPayloadsByCriteria(criteria, false)
            .stream()
            .filter(entry -> ticketId.equals(entry.getDeserializedAdditionalData().getTicketId()))
            .sorted(Comparator.comparing(BlobStoreEntry::getCreationDate, Comparator.nullsLast(Comparator.reverseOrder())))
            .toList();
    }

    public BlobStoreEntry getTicketReportById(String reportId, String organizationId) {
        BlobStoreEntry report = blobStoreEntryDao.getByIdAndOrganizationId(reportId, organizationId, false);
        if (report == null || report.getEntryType() != BlobStoreEntryType.TICKET_REPORT) {
            throw new ObjectNotFoundException(String.format("Cannot find ticket report id %s", reportId));
        }
        return report;
    }

    public void deleteTicketReport(String reportId) {
        blobStoreEntryDao.deleteByIds(List.of(reportId), false);
    }

    /**
     * Consumer of the ticket report route: builds the report of the ticket named by the headers
     * and stores it.
     */
    public BlobStoreEntry prepareTicketReport(@Header("organizationId") String organizationId, @Header("ticketId") String ticketId) {
        log.debug("#prepareTicketReport: {}, {}", organizationId, ticketId);
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        byte[] payload = buildWorkbook(ticket);
        BlobStoreEntry report = new BlobStoreEntry();
        report.setEntryType(BlobStoreEntryType.TICKET_REPORT);
        report.setOrganizationId(organizationId);
        report.setCreationDate(new Date());
        report.setPayload(payload);
        report.setPayloadSize(payload.length);
        report.getDeserializedAdditionalData().setTicketId(ticket.getId());
        report.getDeserializedAdditionalData().setName(String.format(
            "%s_report_%s", ticket.getTechnicalTicketId(), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
        ));
        report.getDeserializedAdditionalData().setExtension("xlsx");
        report.getDeserializedAdditionalData().setFinished(true);
        report.serializeAdditionalData();
        try {
            report.compress();
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Couldn't compress the report of ticket %s", ticket.getTechnicalTicketId()), ex);
        }
        blobStoreEntryDao.insert(report, false);
        log.info("Report {} of ticket {} was built", report.getId(), ticket.getTechnicalTicketId());
        return report;
    }

    private byte[] buildWorkbook(Ticket ticket) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            Sheet ticketSheet = workbook.createSheet("Ticket");
            int rowIndex = 0;
            rowIndex = addRow(ticketSheet, rowIndex, "Technical id", ticket.getTechnicalTicketId());
            rowIndex = addRow(ticketSheet, rowIndex, "Name", ticket.getName());
            rowIndex = addRow(ticketSheet, rowIndex, "Type", ticket.getTicketType() != null ? ticket.getTicketType().getName() : null);
            rowIndex = addRow(ticketSheet, rowIndex, "Status", ticket.getStatus() != null ? ticket.getStatus().getName() : null);
            rowIndex = addRow(ticketSheet, rowIndex, "Landscape", ticket.getMainLandscape() != null ? ticket.getMainLandscape().getName() : ticket.getMainLandscapeName());
            rowIndex = addRow(ticketSheet, rowIndex, "External ticket id", ticket.getExternalTicketId());
            rowIndex = addRow(ticketSheet, rowIndex, "Created by", ticket.getCreatedBy());
            rowIndex = addRow(ticketSheet, rowIndex, "Creation date", ticket.getCreationDate() != null ? dateFormat.format(ticket.getCreationDate()) : null);
            addRow(ticketSheet, rowIndex, "Description", ticket.getDescriptionLog());

            Sheet objectsSheet = workbook.createSheet("Tracked objects");
            rowIndex = addRow(objectsSheet, 0, "Name", "Displayed name", "Type", "Version", "Changed by", "Attached");
            for (TrackedObject trackedObject : ticket.getCttProObjects()) {
                rowIndex = addRow(objectsSheet, rowIndex,
                    trackedObject.getName(),
                    trackedObject.getDisplayedName(),
                    trackedObject.getObjectType() != null ? trackedObject.getObjectType().name() : null,
                    trackedObject.getVersion(),
                    trackedObject.getChangeBy(),
                    String.valueOf(Boolean.TRUE.equals(trackedObject.getAttachedToTicket())));
            }

            Sheet transportsSheet = workbook.createSheet("Transports");
            rowIndex = addRow(transportsSheet, 0, "Technical id", "Name", "Status", "Active", "Created by", "Creation date");
            for (Transport transport : ticket.getTransports()) {
                rowIndex = addRow(transportsSheet, rowIndex,
                    transport.getTechnicalTransportId(),
                    transport.getName(),
                    transport.getStatus() != null ? transport.getStatus().name() : null,
                    String.valueOf(transport.isActive()),
                    transport.getCreatedBy(),
                    transport.getCreationDate() != null ? dateFormat.format(transport.getCreationDate()) : null);
            }

            Sheet testCasesSheet = workbook.createSheet("Test cases");
            rowIndex = addRow(testCasesSheet, 0, "Title", "Agent system", "Last run status");
            for (TestCase testCase : ticket.getTestCases()) {
                rowIndex = addRow(testCasesSheet, rowIndex,
                    testCase.getTitle(),
                    testCase.getAgentSystemId(),
                    testCase.getLastTestRunStatus() != null ? testCase.getLastTestRunStatus().name() : null);
            }
            workbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Couldn't build the report of ticket %s", ticket.getTechnicalTicketId()), ex);
        }
    }

    private static int addRow(Sheet sheet, int rowIndex, String... values) {
        Row row = sheet.createRow(rowIndex);
        for (int cellIndex = 0; cellIndex < values.length; cellIndex++) {
            row.createCell(cellIndex).setCellValue(values[cellIndex] != null ? values[cellIndex] : "");
        }
        return rowIndex + 1;
    }
}
