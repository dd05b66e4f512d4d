package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.report.MessageMappingExcelReportBuilder;
import com.garravan.irt.changetracking.report.ReportNameProvider;
import com.garravan.irt.changetracking.scenariodocumentation.dto.Node;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.cpi.integration.util.CpiIFlowUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageWriterSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.imageio.spi.IIORegistry;

import lombok.extern.slf4j.Slf4j;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.impl.BpmnModelInstanceImpl;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Documentation;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class CpiScenarioDocumentationService {

    /**
     * Source of every stored payload read here: the iflow's BPMN model, each linked resource's
     * file entry and each message mapping's content.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Workbook template whose sheets 0 to 5 are filled in place and whose sheet 6 is the
     * message-mapping prototype; each call parses its own copy, and the filled copy is written
     * only to the returned stream.
     */
    private final Resource scenarioDocumentationTemplate;

    /**
     * Base address for the ticket hyperlinks on the overview sheet; a missing trailing slash is
     * added before the ticket route is appended.
     */
    private final String url;

    private final IntegrationObjectDao integrationObjectDao;

    private final LandscapeDao landscapeDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TicketDao ticketDao;

    private final CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService;

    private final TestCaseSearchService testCaseSearchService;

    private final IflowDocumentationDao iflowDocumentationDao;

    /**
     * Zero-based position of the message-mapping prototype sheet in the template; it is cloned
     * once per mapping and deleted at the end, so it must match the template's layout.
     */
    private static final int MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX = 6;

    public CpiScenarioDocumentationService(
        BlobStoreEntryDao blobStoreEntryDao,
        @Value("classpath:scenario-documentation-templates\\cpi\\IntegrationFlowScenarioDocumentationTemplate.xlsx") Resource scenarioDocumentationTemplate,
        @Value("${report.url}") String url,
        IntegrationObjectDao integrationObjectDao,
        LandscapeDao landscapeDao,
        TrackedObjectDao trackedObjectDao,
        TicketDao ticketDao,
        CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService,
        TestCaseSearchService testCaseSearchService,
        IflowDocumentationDao iflowDocumentationDao
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.scenarioDocumentationTemplate = scenarioDocumentationTemplate;
        this.url = url;
        this.integrationObjectDao = integrationObjectDao;
        this.landscapeDao = landscapeDao;
        this.trackedObjectDao = trackedObjectDao;
        this.ticketDao = ticketDao;
        this.cpiIFlowTransportConfigurationService = cpiIFlowTransportConfigurationService;
        this.testCaseSearchService = testCaseSearchService;
        this.iflowDocumentationDao = iflowDocumentationDao;

        // Puts the JPEG writer provider into the process-wide ImageIO registry at construction,
        // before any SVG image is converted.
        prepareRegistryWithJPEGWriter();
    }


    /**
     * Build documentation for the CPI IFLOW scenario. Fill excel file with information, and return file as output stream.
     *
     * @param trackedObject - IFLOW tracked object
     * @param agent         - IS agent
     * @param svgImage      - IFLOW image in svg format
     * @param batchMode     - batch mode flag
     * @return the file name and the file content as output stream
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(TrackedObject trackedObject,
                                                                                 Agent agent,
                                                                                 String svgImage,
                                                                                 boolean batchMode) throws IOException {
        log.debug("#buildScenarioDocumentation(TrackedObject trackedObject, Agent agent, String svgImage, boolean batchMode): {}, {}, {}", trackedObject, agent, batchMode);
        // Only iflow objects are accepted; this check and the missing-payload check below throw
        // before the try block, so their exceptions reach the caller unwrapped.
        if (!TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            throw new ApplicationException("Documentation can be generated only for IFLOW.");
        }

        // batchMode is passed unchanged to every DAO and search call made while building the
        // document.
        BlobStoreEntry payload = blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", trackedObject.getPayloadId()));
        }

        // Declared outside the try so the finally block can close whatever was opened; both may
        // still be null if an earlier step failed.
        InputStream inputStream = null;
        XSSFWorkbook scenarioDocumentationDocument = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The agent's organisation id scopes every repository search made below.
        String organizationId = agent.getOrganizationId();

        try {
            // Called before getPayload is read below, so the BPMN parser receives the decompressed
            // bytes.
            payload.decompress();

            inputStream = scenarioDocumentationTemplate.getInputStream();
            // Each call works on its own workbook parsed from the template stream; both are closed
            // in the finally block.
            scenarioDocumentationDocument = new XSSFWorkbook(inputStream);

            // Lets get model instance of iflow - it contains whole information about iflow. It plays a role as DTO here
            byte[] bpmnModelXml = payload.getPayload();
            // This one parsed model feeds the overview description, the connections sheet and the
            // flow description sheet.
            BpmnModelInstance modelInstance = IFlowBpmnModelInstance.create(bpmnModelXml).getModelInstance();

            // Sheet positions 0 to 5 follow the template's order; the mapping step only appends
            // clones and deletes position 6, so it leaves these positions intact.
            fillOverviewSheet(scenarioDocumentationDocument, scenarioDocumentationDocument.getSheetAt(0), trackedObject, svgImage, modelInstance, organizationId, batchMode);
            fillConnectionsSheet(scenarioDocumentationDocument.getSheetAt(1), modelInstance);
            fillTestCasesSheet(scenarioDocumentationDocument.getSheetAt(2), trackedObject, organizationId, batchMode);
            fillFlowDescriptionSheet(scenarioDocumentationDocument.getSheetAt(3), modelInstance);
            fillConfigurationSheet(scenarioDocumentationDocument.getSheetAt(4), trackedObject.getId(), agent.getId(), organizationId, batchMode);
            fillResourcesSheet(scenarioDocumentationDocument.getSheetAt(5), trackedObject, organizationId, batchMode);
            fillMessageMappingSheets(trackedObject, scenarioDocumentationDocument, organizationId, batchMode);
            // Runs last, so the AI sheet, created with createSheet, lands after all
            // message-mapping sheets at the end of the workbook.
            fillAiDocumentationSheet(scenarioDocumentationDocument, trackedObject, organizationId);

            // Serialises the filled workbook into the in-memory stream before the finally block
            // closes the workbook.
            scenarioDocumentationDocument.write(outputStream);

            // The file name embeds the technical name: an iflow named Orders_Out yields
            // "Documentation Orders_Out.xlsx". The returned stream is complete and is left open
            // for the caller.
            return new MutablePair<>(String.format("Documentation %s.xlsx", trackedObject.getName()), outputStream);
        } catch (Exception ex) {
            // Any failure while parsing or filling, including an ApplicationException from a
            // helper, is logged and rethrown wrapped with the object id and the original message,
            // with the cause attached.
            log.error(String.format("Error occurred while building scenario documentation for tracked object with id: %s, message: %s", trackedObject.getId(), ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while building scenario documentation for tracked object with id: %s, message: %s", trackedObject.getId(), ex.getMessage()), ex);
        } finally {
            // The workbook is closed whether or not writing succeeded; the output stream is not
            // closed here because it is returned.
            if (scenarioDocumentationDocument != null) {
                scenarioDocumentationDocument.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Fill the first sheet of the excel document - Overview sheet
     */
    private void fillOverviewSheet(XSSFWorkbook xssfWorkbook,
                                   XSSFSheet overviewSheet,
                                   TrackedObject trackedObject,
                                   String svgImage,
                                   BpmnModelInstance bpmnModelInstance,
                                   String organizationId,
                                   boolean batchMode) {
        // Header values sit at fixed template positions: rows 3 to 8 in column 1; the ticket table
        // starts at template row 12.
        int firstRow = 3;
        int column = 1;
        // The description uses the first Documentation element found anywhere in the model; if
        // there is none, an empty string is written.
        List<Documentation> documentations = (List<Documentation>) bpmnModelInstance.getModelElementsByType(Documentation.class);

        // package technical name
        overviewSheet.getRow(firstRow).getCell(column).setCellValue(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());

        // iflow technical name
        overviewSheet.getRow(firstRow + 1).getCell(column).setCellValue(trackedObject.getName());

        // iflow name
        overviewSheet.getRow(firstRow + 2).getCell(column).setCellValue(trackedObject.getDisplayedName());

        // iflow description
        overviewSheet.getRow(firstRow + 3).getCell(column).setCellValue(CollectionUtils.isNotEmpty(documentations) ? documentations.get(0).getTextContent() : "");

        // key configuration param
        overviewSheet.getRow(firstRow + 4).getCell(column).setCellValue("");

        // version and revision
        overviewSheet.getRow(firstRow + 5).getCell(column).setCellValue(
            String.format("CPI IFlow Version %s, Garravan revision: %s", trackedObject.getVersion(), trackedObject.getRevision())
        );

        // Tickets come from this object's versions and from linked objects (see
        // getTicketRelatedWithTrackedObject); the id set below skips any ticket that appears
        // again.
        List<Ticket> tickets = getTicketRelatedWithTrackedObject(trackedObject, organizationId, batchMode);
        // Row 12 is the template ticket row; copies start at 13 so the template is never
        // overwritten while it is still being copied.
        firstRow = 12;
        int currentRow = 13;
        Set<String> processedTicketIds = new HashSet<>();
        // A base value with or without a trailing slash is joined to the ticket route by exactly
        // one slash; %s is later filled with the ticket's internal id, not its technical or
        // external id.
        String urlPattern = (url.endsWith("/") ? url : url + "/") + "#/devops/tickets/%s";
        CreationHelper helper = overviewSheet.getWorkbook().getCreationHelper();
        for (Ticket ticket : tickets) {
            if (processedTicketIds.contains(ticket.getId())) {
                continue;
            }

            // A default CellCopyPolicy copies the template row's values and styles, so each ticket
            // row inherits the template formatting before its cells are overwritten.
            overviewSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            overviewSheet.getRow(currentRow).getCell(0).setCellValue(IrtUtils.getFormattedDate(ticket.getCreationDate(), "yyyy-MM-dd"));
            overviewSheet.getRow(currentRow).getCell(1).setCellValue(ticket.getTechnicalTicketId());
            overviewSheet.getRow(currentRow).getCell(2).setCellValue(ticket.getExternalTicketId());
            overviewSheet.getRow(currentRow).getCell(3).setCellValue(ticket.getName());
            overviewSheet.getRow(currentRow).getCell(4).setCellValue(ticket.getStatus().getName());

            // The technical id cell links to the application's own ticket view; the external id
            // cell gets a link only when the ticket stores one.
            Hyperlink hyperlinkToTicket = helper.createHyperlink(HyperlinkType.URL);
            hyperlinkToTicket.setAddress(String.format(urlPattern, ticket.getId()));
            overviewSheet.getRow(currentRow).getCell(1).setHyperlink(hyperlinkToTicket);

            if (ticket.getExternalTicketLink() != null) {
                Hyperlink externalTicketHyperlink = helper.createHyperlink(HyperlinkType.URL);
                externalTicketHyperlink.setAddress(ticket.getExternalTicketLink());
                overviewSheet.getRow(currentRow).getCell(2).setHyperlink(externalTicketHyperlink);
            }

            processedTicketIds.add(ticket.getId());
            currentRow++;
        }

        // Testing the ticket list is enough because the first ticket can never be a repeat, so a
        // non-empty list always writes at least one row. Example: two tickets fill rows 13 and 14,
        // currentRow ends at 15, row 12 is removed, and rows 13 to 14 shift up to 12 to 13.
        if (CollectionUtils.isNotEmpty(tickets)) {
            overviewSheet.removeRow(overviewSheet.getRow(firstRow));
            overviewSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }

        // currentRow still holds its pre-shift value. With two tickets it is 15 and becomes 16, so
        // the picture starts at row 16 while the last ticket row is 13. With no tickets it goes
        // from 13 to 14, below the untouched template row 12.
        if (StringUtils.isNotEmpty(svgImage)) {
            currentRow++;
            addSvgImage(xssfWorkbook, overviewSheet, svgImage, currentRow);
        }
    }

    /**
     * Converts the SVG text to JPEG and anchors it at column 0 of the given row; resize then sizes
     * the anchor to the picture's own dimensions. Any failure, from transcoding to drawing, is
     * logged and swallowed, so the workbook is still produced without the image.
     */
    private void addSvgImage(XSSFWorkbook xssfWorkbook, XSSFSheet overviewSheet, String svgImage, int rowNumber) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(svgImage.getBytes(StandardCharsets.UTF_8))) {
            byte[] jpegImage = convertSvgToJpeg(bais);

            ClientAnchor clientAnchor = new XSSFClientAnchor();
            clientAnchor.setRow1(rowNumber);
            // createDrawingPatriarch gives the sheet's drawing layer, and addPicture stores the
            // JPEG bytes in the workbook and returns the index that the picture refers to.
            XSSFPicture picture = overviewSheet.createDrawingPatriarch().createPicture(clientAnchor, xssfWorkbook.addPicture(jpegImage, Workbook.PICTURE_TYPE_JPEG));
            picture.resize();
        } catch (Exception ex) {
            log.error("Can't add svg image: ", ex);
        }
    }

    /**
     * The quality hint is on Batik's 0-to-1 scale; the whole transcoded image is buffered in
     * memory and returned as one byte array.
     */
    private byte[] convertSvgToJpeg(ByteArrayInputStream bais) throws IOException, TranscoderException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            JPEGTranscoder jpegTranscoder = new JPEGTranscoder();
            jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, 0.8f);

            TranscoderInput input = new TranscoderInput(bais);
            TranscoderOutput output = new TranscoderOutput(baos);

            jpegTranscoder.transcode(input, output);

            return baos.toByteArray();
        }
    }

    /**
     * Writes one row for each BPMN MessageFlow, that is, each sender or receiver channel:
     * direction, participant name, adapter type, and a trigger string built from that adapter's
     * properties.
     */
    private void fillConnectionsSheet(XSSFSheet connectionsSheet, BpmnModelInstance bpmnModelInstance) {
        int firstRow = 4;
        int currentRow = 5;

        Collection<MessageFlow> messageFlows = bpmnModelInstance.getModelElementsByType(MessageFlow.class);

        for (MessageFlow messageFlow : messageFlows) {
            Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, bpmnModelInstance);
            // Direction normally comes from the channel's properties. When it is absent, it is
            // inferred from which end is a Participant: a flow whose source is a Participant
            // becomes Sender and is named after that source, matching the end getChannelName
            // reads.
            String direction = properties.getOrDefault("direction", null);
            if (direction == null) {
                direction = messageFlow.getSource() instanceof Participant ? "Sender" : "Receiver";
            }

            String name = getChannelName(messageFlow);
            // A missing ComponentType gives an empty adapter type, and getTriggerForChannel then
            // returns an empty trigger.
            final String adapterType = properties.getOrDefault("ComponentType", "");
            String trigger = getTriggerForChannel(direction, adapterType, properties);

            connectionsSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            connectionsSheet.getRow(currentRow).getCell(0).setCellValue(direction);
            connectionsSheet.getRow(currentRow).getCell(1).setCellValue(name);
            connectionsSheet.getRow(currentRow).getCell(2).setCellValue(adapterType);
            connectionsSheet.getRow(currentRow).getCell(3).setCellValue(trigger);

            currentRow++;
        }

        // Same template-row pattern as the other list sheets: with three flows, rows 5 to 7 are
        // written, template row 4 is removed, and rows 5 to 7 shift to 4 to 6; with none, the
        // template row stays.
        if (CollectionUtils.isNotEmpty(messageFlows)) {
            connectionsSheet.removeRow(connectionsSheet.getRow(firstRow));
            connectionsSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Finds the iflow's integration-object counterpart by technical name, IFLOW type and agent,
     * then writes one row for each fully initialised test case attached to it.
     */
    private void fillTestCasesSheet(XSSFSheet testCaseSheet, TrackedObject trackedObject, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setTechnicalName(trackedObject.getName());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setAgentId(trackedObject.getAgentId());

        List<IntegrationObject> integrationObjects = integrationObjectDao.selectCpiObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
        // If no integration object matches, the sheet keeps only its template row and the build
        // continues; this is logged, not treated as an error.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            log.warn(String.format("Integration object with technical name %s wasn't found!", trackedObject.getName()));
            return;
        }

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        // When several integration objects match, only the first in the DAO's result order
        // supplies test cases.
        testCaseSearchCriteria.setAgentObjectIds(Collections.singletonList(integrationObjects.get(0).getId()));
        List<TestCase> testCases = testCaseSearchService.searchFullyInitializedTestCasesByCriteria(testCaseSearchCriteria, batchMode);

        int firstRow = 4;
        int currentRow = 5;
        for (TestCase testCase : testCases) {
            testCaseSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            testCaseSheet.getRow(currentRow).getCell(0).setCellValue(testCase.getMessage());
            testCaseSheet.getRow(currentRow).getCell(1).setCellValue(testCase.getPartner());
            testCaseSheet.getRow(currentRow).getCell(2).setCellValue(IrtUtils.getFormattedDate(testCase.getCreationDate(), "yyyy-MM-dd"));
            testCaseSheet.getRow(currentRow).getCell(3).setCellValue(testCase.getCreatedBy());
            testCaseSheet.getRow(currentRow).getCell(4).setCellValue(testCase.getTestCaseType().name());
            testCaseSheet.getRow(currentRow).getCell(5).setCellValue(testCase.getReceivedInboundCount());
            testCaseSheet.getRow(currentRow).getCell(6).setCellValue(testCase.getReceivedOutboundCount());
            testCaseSheet.getRow(currentRow).getCell(7).setCellValue(testCase.getTestRunsCount());
            // A null last-run status becomes an empty cell.
            testCaseSheet.getRow(currentRow).getCell(8).setCellValue(testCase.getLastTestRunStatus() != null ? testCase.getLastTestRunStatus().name() : "");
            testCaseSheet.getRow(currentRow).getCell(9).setCellValue(testCase.getLastTestRunDuration());

            currentRow++;
        }

        if (CollectionUtils.isNotEmpty(testCases)) {
            testCaseSheet.removeRow(testCaseSheet.getRow(firstRow));
            testCaseSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Lists every step of each top-level process, followed by the steps of that process's
     * sub-processes, each with an order string from getListOfPairOfStepIdAndOrder. Column 1 is
     * empty for process steps and holds the parent process name for sub-process steps.
     */
    private void fillFlowDescriptionSheet(XSSFSheet flowDescriptionSheet, BpmnModelInstance bpmnModelInstance) {
        int firstRow = 4;
        int currentRow = 5;

        // register the subProcess element type so that sub-processes can be looked up by type
        ModelElementType subProcessElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).<SubProcess>registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "subProcess");

        // Only Process elements directly under the definitions root are visited.
        Iterator<org.camunda.bpm.model.bpmn.instance.Process> processIterator = bpmnModelInstance.getDefinitions()
            .getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class)
            .iterator();
        while (processIterator.hasNext()) {
            org.camunda.bpm.model.bpmn.instance.Process process = processIterator.next();
            // The numbering and the lookup map are built from the same flow element list, so every
            // step id in the pairs resolves in the map below.
            List<PairOfStrings> listOfPairOfStepIdAndOrder = getListOfPairOfStepIdAndOrder(new ArrayList<>(process.getFlowElements()), bpmnModelInstance);
            Map<String, FlowElement> flowElementIdToFlowElementMap = Utils.buildIdToObjectMap(new ArrayList<>(process.getFlowElements()), BaseElement::getId);
            // Rows follow ascending topological order number, not the order of the elements in the
            // file.
            for (PairOfStrings pairOfStepIdAndOrder : listOfPairOfStepIdAndOrder) {
                flowDescriptionSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
                flowDescriptionSheet.getRow(currentRow).getCell(0).setCellValue(process.getAttributeValue("name"));
                flowDescriptionSheet.getRow(currentRow).getCell(1).setCellValue("");
                flowDescriptionSheet.getRow(currentRow).getCell(2).setCellValue(pairOfStepIdAndOrder.left);
                flowDescriptionSheet.getRow(currentRow).getCell(3).setCellValue(pairOfStepIdAndOrder.right);
                flowDescriptionSheet.getRow(currentRow).getCell(4).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getElementType().getTypeName());
                flowDescriptionSheet.getRow(currentRow).getCell(5).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getAttributeValue("name"));

                currentRow++;
            }

            // Each sub-process is numbered on its own graph, so each needs its own start event or
            // numbering throws. Sub-process elements themselves are left out of the parent's
            // graph.
            Iterator<ModelElementInstance> subProcessIterator = process.getChildElementsByType(subProcessElementType).iterator();
            while (subProcessIterator.hasNext()) {
                SubProcess subProcess = (SubProcess) subProcessIterator.next();

                //add flow element and subprocess name to quick and easy distinguish which subprocess flow element belongs to
                listOfPairOfStepIdAndOrder = getListOfPairOfStepIdAndOrder(new ArrayList<>(subProcess.getFlowElements()), bpmnModelInstance);
                flowElementIdToFlowElementMap = Utils.buildIdToObjectMap(new ArrayList<>(subProcess.getFlowElements()), BaseElement::getId);
                for (PairOfStrings pairOfStepIdAndOrder : listOfPairOfStepIdAndOrder) {
                    flowDescriptionSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
                    flowDescriptionSheet.getRow(currentRow).getCell(0).setCellValue(subProcess.getAttributeValue("name"));
                    flowDescriptionSheet.getRow(currentRow).getCell(1).setCellValue(process.getAttributeValue("name"));
                    flowDescriptionSheet.getRow(currentRow).getCell(2).setCellValue(pairOfStepIdAndOrder.left);
                    flowDescriptionSheet.getRow(currentRow).getCell(3).setCellValue(pairOfStepIdAndOrder.right);
                    flowDescriptionSheet.getRow(currentRow).getCell(4).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getElementType().getTypeName());
                    flowDescriptionSheet.getRow(currentRow).getCell(5).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getAttributeValue("name"));

                    currentRow++;
                }
            }
        }

        // currentRow starts at firstRow + 1, so this holds exactly when at least one step row was
        // written.
        if (currentRow > firstRow + 1) {
            flowDescriptionSheet.removeRow(flowDescriptionSheet.getRow(firstRow));
            flowDescriptionSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Writes one row per externalised configuration value for each of the agent's landscapes:
     * parameter name, landscape name, landscape item order number, system description, and the
     * value set for that item.
     */
    private void fillConfigurationSheet(XSSFSheet configurationSheet, String trackedObjectId, String agentId, String organizationId, boolean batchMode) {
        int firstRow = 4;
        int currentRow = 5;

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setAgentId(agentId);
        // Every landscape found for the agent leads to one current-transport-configuration lookup
        // for the tracked object.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        // in one landscape item can be located to many landscapes
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = new HashMap<>();
        for (Landscape landscape : landscapes) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                // An item id seen in several landscapes keeps the instance put last, so the map
                // holds one entry per distinct id.
                landscapeItemIdToLandscapeItemMap.put(landscapeItem.getId(), landscapeItem);
            }
        }

        for (Landscape landscape : landscapes) {
            // The result's configuration data is cast to the iflow-specific type; any other data
            // type fails with ClassCastException and aborts the whole build.
            CurrentTransportConfiguration currentTransportConfiguration = cpiIFlowTransportConfigurationService.getCurrentTransportConfiguration(landscape.getId(), trackedObjectId, null, organizationId, batchMode);
            CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

            for (TransportConfigurationParameterData cpiExternalConfiguration : cpiIflowTransportConfigurationData.getExternalConfigurationParameters()) {
                for (Map.Entry<String, String> landscapeItemIdToCpiExternalConfigurationMap : cpiExternalConfiguration.getLandscapeItemIdToValue().entrySet()) {

                    // Values keyed by an item id that belongs to none of the agent's landscapes
                    // are skipped.
                    if (!landscapeItemIdToLandscapeItemMap.containsKey(landscapeItemIdToCpiExternalConfigurationMap.getKey())) {
                        continue;
                    }

                    LandscapeItem landscapeItem = landscapeItemIdToLandscapeItemMap.get(landscapeItemIdToCpiExternalConfigurationMap.getKey());

                    configurationSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
                    configurationSheet.getRow(currentRow).getCell(0).setCellValue(cpiExternalConfiguration.getTransportConfigurationParameterMetadata().getParameterName());
                    configurationSheet.getRow(currentRow).getCell(1).setCellValue(landscape.getName());
                    configurationSheet.getRow(currentRow).getCell(2).setCellValue(landscapeItem.getOrderNum());
                    configurationSheet.getRow(currentRow).getCell(3).setCellValue(landscapeItem.getSystemDescription());
                    configurationSheet.getRow(currentRow).getCell(4).setCellValue(landscapeItemIdToCpiExternalConfigurationMap.getValue());

                    currentRow++;
                }
            }
        }

        // Same at-least-one-row test as the flow description sheet.
        if (currentRow > firstRow + 1) {
            configurationSheet.removeRow(configurationSheet.getRow(firstRow));
            configurationSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Lists each object reached through the iflow's child links with its type title and stored
     * file name; a resource whose payload entry is missing aborts the whole document.
     */
    private void fillResourcesSheet(XSSFSheet resourcesSheet, TrackedObject trackedObject, String organizationId, boolean batchMode) throws IOException {
        int firstRow = 4;
        int currentRow = 5;

        List<String> resourcesIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(resourcesIds);
        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        for (TrackedObject resource : resources) {
            // Each resource's payload entry is fetched only to read its file name with extension.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(resource.getPayloadId(), batchMode);
            if (blobStoreEntry == null) {
                throw new ApplicationException(String.format("Payload with id %s not found", resource.getPayloadId()));
            }

            resourcesSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            resourcesSheet.getRow(currentRow).getCell(0).setCellValue(resource.getObjectType().getTitle());
            resourcesSheet.getRow(currentRow).getCell(1).setCellValue(blobStoreEntry.getNameWithExtension());
            resourcesSheet.getRow(currentRow).getCell(2).setCellValue(IrtUtils.getFormattedDate(trackedObject.getLastChangeDate(), "yyyy-MM-dd HH:mm a"));

            currentRow++;
        }

        if (CollectionUtils.isNotEmpty(resources)) {
            resourcesSheet.removeRow(resourcesSheet.getRow(firstRow));
            resourcesSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Append the sheet for each Message Mapping that is linked with current IFlow.
     */
    private void fillMessageMappingSheets(TrackedObject trackedObject, XSSFWorkbook scenarioDocumentationDocument, String organizationId, boolean batchMode) {
        // Only MAPPING children whose name ends in ".mmap" get a sheet: "Orders.mmap" qualifies,
        // while a MAPPING child named "Orders.xsl" does not.
        List<TrackedObject> messageMappings = trackedObject.getChildObjects()
            .stream()
            .filter(currentTrackedObject ->
                TrackedObjectType.MAPPING.equals(currentTrackedObject.getObjectType()) && currentTrackedObject.getName().endsWith(".mmap")
            )
            .collect(Collectors.toList());

        // cloneSheet appends at the end, so with the prototype at index 6 as the last template
        // sheet, the first clone lands at 7, the next at 8, and so on; this counter follows that
        // position for renaming.
        int index = MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX + 1;
        for (TrackedObject messageMapping : messageMappings) {
            // Each mapping's payload is looked up by id within the organisation, and its
            // decompressed bytes go to the report builder.
            BlobStoreEntry messageMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(messageMapping.getPayloadId(), organizationId, batchMode);
            byte[] messageMappingPayload = messageMappingBlobStoreEntry.getDecompressedPayload();
            fillMessageMappingSheet(scenarioDocumentationDocument, messageMapping, messageMappingPayload, index);

            index++;
        }

        // Deleting the prototype shifts every clone down by one, so the first mapping sheet ends
        // up at index 6; with no mappings, only the prototype is removed.
        scenarioDocumentationDocument.removeSheetAt(MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX);
    }

    /**
     * Clones the prototype, renames the clone and fills it; index must be where cloneSheet placed
     * the clone, because setSheetName renames by position.
     */
    private void fillMessageMappingSheet(XSSFWorkbook scenarioDocumentationDocument, TrackedObject messageMapping, byte[] messageMappingPayload, int index) {
        XSSFSheet messageMappingSheet = scenarioDocumentationDocument.cloneSheet(MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX);
        // The new sheet name comes from ReportNameProvider, given the workbook and the mapping's
        // name.
        scenarioDocumentationDocument.setSheetName(
            index,
            ReportNameProvider.getNameOfNewSheetFromMessageMappingName(scenarioDocumentationDocument, messageMapping.getName())
        );

        MessageMappingExcelReportBuilder.buildReportForOneMessageMapping(messageMappingSheet, messageMapping, messageMappingPayload);
    }

    /**
     * Returns the name of the Participant at the source end, or otherwise the target end; if the
     * source is not a Participant and the target is not one either, the cast fails.
     */
    private String getChannelName(MessageFlow messageFlow) {
        Participant participant;
        if (messageFlow.getSource() instanceof Participant) {
            participant = (Participant) messageFlow.getSource();
        } else {
            participant = (Participant) messageFlow.getTarget();
        }
        return participant.getName();
    }

    /**
     * Collects the ids of this object's versions up to the documented one, plus selected versions
     * of objects linked to them, then returns the organisation's tickets attached to any of those
     * ids.
     */
    private List<Ticket> getTicketRelatedWithTrackedObject(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        // Groups already handled; it starts with the iflow's own group, so the iflow's versions
        // are never searched again as linked children.
        Set<String> processedGroupIds = new HashSet<>();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        List<TrackedObject> allVersionsTrackedObject = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        processedGroupIds.add(trackedObject.getGroupId());

        // first (oldest) version of tracked object for this object groupId
        Date firstTrackedObjectVersionCreationDate = trackedObject.getCreationDate();
        // Example: versions created at t1, t3 and t5, documenting the one at t3, give t1 as the
        // cut-off; linked-object versions older than t1 are ignored below.
        for (TrackedObject object : allVersionsTrackedObject) {
            if (object.getCreationDate().before(firstTrackedObjectVersionCreationDate)) {
                firstTrackedObjectVersionCreationDate = object.getCreationDate();
            }
        }

        Set<String> trackedObjectIds = new HashSet<>();
        // Versions are handled in the DAO's result order; any version created after the documented
        // one is skipped, so documenting an older version ignores later changes.
        for (TrackedObject trackedObjectVersion : allVersionsTrackedObject) {
            // Reset for each version; it records the groups in which a version found in childIds
            // has already been met during this pass.
            Set<String> groupIdsCurrentVersions = new HashSet<>();
            if (trackedObjectVersion.getCreationDate().after(trackedObject.getCreationDate())) {
                continue;
            }
            trackedObjectIds.add(trackedObjectVersion.getId());

            // get all objects which have links with current tracked object
            Set<String> childIds = new HashSet<>();
            childIds.add(trackedObjectVersion.getId());
            // The walk starts from the current version, so each version collects its own set of
            // linked children.
            getAllChildIds(trackedObjectVersion.getId(), childIds, batchMode);

            // get all groups with its link
            List<String> childGroupIds = trackedObjectDao.getGroupIdsByObjectIds(new ArrayList<>(childIds), batchMode);

            // get only difference of currents childGroups and processed childGroups
            Set<String> groupIds = new HashSet<>(SetUtils.difference(new HashSet<>(childGroupIds), processedGroupIds));

            // search all versions of objects which are contained in other groups
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            // Groups handled for an earlier version are excluded, so each linked group is searched
            // at most once per call, and the version handled first claims it.
            trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
            List<TrackedObject> allVersionsChildObject = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // Sorted newest first, so within a group the linked version is met before its older
            // siblings.
            allVersionsChildObject.sort((object1, object2) -> -1 * object1.getCreationDate().compareTo(object2.getCreationDate()));

            // for each group: we should take only the latest version of object and all versions which are older then the oldest version of tracker object
            for (TrackedObject child : allVersionsChildObject) {
                //skip versions which are older then the first version of tracked object
                if (child.getCreationDate().before(firstTrackedObjectVersionCreationDate)) {
                    continue;
                }
                //only the latest version of objects that are related(could be indirectly) with the current version of tracked object
                if (!childIds.contains(child.getId()) && !groupIdsCurrentVersions.contains(child.getGroupId())) {
                    // Example: group B has versions at t5, t4, t2 and t0, the linked one is t4,
                    // and the cut-off is t1. t5 is skipped (not linked, group not yet seen); t4 is
                    // added and B is recorded; t2 is added as an older version of B; t0 falls
                    // before the cut-off. Versions newer than the linked one are never added.
                    continue;
                }
                if (childIds.contains(child.getId())) {
                    trackedObjectIds.add(child.getId());
                    if (!groupIdsCurrentVersions.contains(child.getGroupId())) {
                        groupIdsCurrentVersions.add(child.getGroupId());
                    }
                }
                if (!childIds.contains(child.getId()) && groupIdsCurrentVersions.contains(child.getGroupId())) {
                    trackedObjectIds.add(child.getId());
                }
            }
            allVersionsChildObject = null;
            // All linked groups are recorded, so handling a later version does not search them
            // again.
            processedGroupIds.addAll(childGroupIds);
        }
        // Tickets are looked up for all collected ids at once; the overview loop skips any ticket
        // that appears more than once.
        return ticketDao.getTicketsByTrackedObjectIdsAndOrganizationId(organizationId, new ArrayList<>(trackedObjectIds), batchMode);
    }

    /**
     * Depth-first walk over child links that adds every reachable object id to childIds. The set
     * doubles as the visited set, so shared children and link cycles are expanded only once;
     * recursion depth grows with the longest link chain.
     */
    private void getAllChildIds(String parentId, Set<String> childIds, boolean batchMode) {
        List<String> objectIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);

        for (String objectId : objectIds) {
            if (!childIds.contains(objectId)) {
                childIds.add(objectId);
                getAllChildIds(objectId, childIds, batchMode);
            }
        }
    }

    /**
     * Only exact, case-sensitive values are matched. HTTPS and XI are recognised only for senders,
     * and HTTP only for receivers. Every other combination, including a direction other than
     * Sender or Receiver, yields an empty string.
     */
    private String getTriggerForChannel(String direction, String adapterType, Map<String, String> properties) {
        if (direction.equals("Sender")) {
            switch (adapterType) {
                case "ProcessDirect":
                    return getTriggerForProcessDirectChannel(properties);
                case "HTTPS":
                    return getTriggerForHttpsSenderChannel(properties);
                case "SOAP":
                    return getTriggerForSoapChannel(properties);
                case "Mail":
                    return getTriggerForMailSenderChannel(properties);
                case "IDOC":
                    return getTriggerForIDocChannel(properties);
                case "XI":
                    return getTriggerForXIChannel(properties);
                case "JMS":
                    return getTriggerForJmsSenderChannel(properties);
                default:
                    return "";
            }
        } else if (direction.equals("Receiver")) {
            switch (adapterType) {
                case "ProcessDirect":
                    return getTriggerForProcessDirectChannel(properties);
                case "HTTP":
                    return getTriggerForHttpReceiverChannel(properties);
                case "Mail":
                    return getTriggerForMailReceiverChannel(properties);
                case "SOAP":
                    return getTriggerForSoapChannel(properties);
                case "IDOC":
                    return getTriggerForIDocChannel(properties);
                case "JMS":
                    return getTriggerForJmsReceiverChannel(properties);
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * ProcessDirect reads the same address property for both directions.
     */
    private String getTriggerForProcessDirectChannel(Map<String, String> properties) {
        return properties.getOrDefault("address", "");
    }

    private String getTriggerForHttpsSenderChannel(Map<String, String> properties) {
        return properties.getOrDefault("urlPath", "");
    }

    /**
     * Example: POST, /orders and id=1 give "POST /orders?id=1"; missing properties become empty,
     * so with no query the result still ends in "?".
     */
    private String getTriggerForHttpReceiverChannel(Map<String, String> properties) {
        return String.format("%s %s?%s",
            properties.getOrDefault("httpMethod", ""),
            properties.getOrDefault("httpAddressWithoutQuery", ""),
            properties.getOrDefault("httpAddressQuery", "")
        );
    }

    /**
     * Example: server S, sender F and recipient T give "server: S, from F, to T".
     */
    private String getTriggerForMailReceiverChannel(Map<String, String> properties) {
        return String.format("server: %s, from %s, to %s",
            properties.getOrDefault("server", ""),
            properties.getOrDefault("from", ""),
            properties.getOrDefault("to", "")
        );
    }

    /**
     * Sender mail lists the transport protocol, then the server, separated by a comma and space.
     */
    private String getTriggerForMailSenderChannel(Map<String, String> properties) {
        return String.format("%s, %s",
            properties.getOrDefault("TransportProtocol", ""),
            properties.getOrDefault("server", "")
        );
    }

    /**
     * SOAP and IDOC share the same form: message protocol, then address.
     */
    private String getTriggerForSoapChannel(Map<String, String> properties) {
        return String.format("%s, %s",
            properties.getOrDefault("MessageProtocol", ""),
            properties.getOrDefault("address", "")
        );
    }

    private String getTriggerForIDocChannel(Map<String, String> properties) {
        return String.format("%s, %s",
            properties.getOrDefault("MessageProtocol", ""),
            properties.getOrDefault("address", "")
        );
    }

    /**
     * XI reads the inbound address property; it is matched only for sender channels.
     */
    private String getTriggerForXIChannel(Map<String, String> properties) {
        return String.format("%s, %s",
            properties.getOrDefault("MessageProtocol", ""),
            properties.getOrDefault("Address_inbound", "")
        );
    }

    /**
     * Sender JMS channels show the inbound queue name; receiver ones use the outbound queue
     * property below.
     */
    private String getTriggerForJmsSenderChannel(Map<String, String> properties) {
        return properties.getOrDefault("QueueName_inbound", "");
    }

    private String getTriggerForJmsReceiverChannel(Map<String, String> properties) {
        return properties.getOrDefault("QueueName_outbound", "");
    }

    /**
     * Numbers the steps of one container as hierarchical lists. A straight path counts 1, 2, 3;
     * each branch of a split gets the split's number plus a branch index and a 1; a join steps
     * back out. Example: S→A→G, G→B, G→C, B→J, C→J, J→E gives S [1], A [2], G [3], B [3,1,1], C
     * [3,2,1], J [4], E [5], with the B and C indices following set order.
     */
    private List<PairOfStrings> getListOfPairOfStepIdAndOrder(ArrayList<FlowElement> flowElements, BpmnModelInstance bpmnModelInstance) {
        Map<String, Node> flowIdToFlowNodeMap = getFlowIdToFlowNodeMap(flowElements, bpmnModelInstance);
        markAndDetachOrphanNodesFromGraph(flowIdToFlowNodeMap);

        topologicalSorting(flowIdToFlowNodeMap);

        List<PairOfStrings> listOfPairOfStepIdAndOrder = new ArrayList<>();

        ArrayList<Node> nodes = new ArrayList<>(flowIdToFlowNodeMap.values());
        // Topological order means that, in an acyclic graph, every predecessor is numbered before
        // a node reads its number.
        nodes.sort(Comparator.comparingInt(Node::getOrderNumber));
        for (Node node : nodes) {
            // The shortest predecessor list is used, so at a join the least nested branch decides.
            List<Integer> previousNumber = getPreviousNumber(node, flowIdToFlowNodeMap);
            // if not previous node it means that it is a start node or orphan node
            if (previousNumber == null) {
                node.getComplexOrderNumber().add(1);
                continue;
            }

            //if existed, has related only one element, only not-separated lines and the current node has already have some order
            if (node.getRelatedPreviousNodeIds().size() == 1
                && node.getRelatedNextNodeIds().size() < 2
                && node.getComplexOrderNumber().size() > 0) {
                continue;
            }

            //if exist, has related only one element and order is empty
            //so it should take parentOrder and +1 its the last number
            if (node.getRelatedPreviousNodeIds().size() == 1
                && node.getComplexOrderNumber().size() == 0) {
                // Copies all elements but the last and increments the last one: a predecessor with
                // [3,1,1] gives [3,1,2], the next step on the same branch.
                for (int ind = 0; ind < previousNumber.size() - 1; ind++) {
                    node.getComplexOrderNumber().add(previousNumber.get(ind));
                }
                node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 1) + 1);
            }

            //if exist has more than one relative element and order is empty
            if (node.getRelatedPreviousNodeIds().size() > 1
                && node.getComplexOrderNumber().size() == 0) {
                // A join whose shortest predecessor has fewer than three numbers simply follows
                // it, so [2] gives [3]. Otherwise the branch index and in-branch counter are
                // dropped and the outer number incremented: [3,1,2] gives [4], and [5,1,1,2,1]
                // gives [5,1,2].
                if (previousNumber.size() < 3) {
                    for (int ind = 0; ind < previousNumber.size() - 1; ind++) {
                        node.getComplexOrderNumber().add(previousNumber.get(ind));
                    }
                    node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 1) + 1);
                } else {
                    for (int ind = 0; ind < previousNumber.size() - 3; ind++) {
                        node.getComplexOrderNumber().add(previousNumber.get(ind));
                    }
                    node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 3) + 1);
                }
            } else if (node.getRelatedPreviousNodeIds().size() > 1
                && node.getComplexOrderNumber().size() > 0) {
                // A join already numbered as a direct branch target of a split is renumbered from
                // its shortest predecessor. With G [3]→J and G→B→J, J first receives [3,2,1] and
                // is reset to [4].
                node.setComplexOrderNumber(new ArrayList<>());
                for (int ind = 0; ind < previousNumber.size() - 1; ind++) {
                    node.getComplexOrderNumber().add(previousNumber.get(ind));
                }
                node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 1) + 1);
            }

            //if current has more related elements than one
            if (node.getRelatedNextNodeIds().size() > 1) {
                List<String> orderedNodeIsForNextBranches = getOrderedNodeIsForNextBranches(node, flowIdToFlowNodeMap);
                for (int ind = 0; ind < orderedNodeIsForNextBranches.size(); ind++) {
                    Node nextNode = flowIdToFlowNodeMap.getOrDefault(orderedNodeIsForNextBranches.get(ind), null);
                    if (nextNode == null) {
                        throw new ApplicationException(String.format("Flow element with id %s wasn't found!", orderedNodeIsForNextBranches.get(ind)));
                    }

                    for (int innerInd = 0; innerInd < node.getComplexOrderNumber().size(); innerInd++) {
                        nextNode.getComplexOrderNumber().add(node.getComplexOrderNumber().get(innerInd));
                    }
                    // Branch indices start at 1 in the order returned by
                    // getOrderedNodeIsForNextBranches; the trailing 1 marks the first step inside
                    // that branch.
                    nextNode.getComplexOrderNumber().add(ind + 1);
                    nextNode.getComplexOrderNumber().add(1);
                }
            }
        }

        for (Node node : nodes) {
            // Orphans are still listed, but their order is reported as NOT_SUPPORTED; the string
            // form of the list comes from Node.
            String order = node.isOrphan() ? "NOT_SUPPORTED" : node.getStringComplexOrderNumber();
            listOfPairOfStepIdAndOrder.add(new PairOfStrings(node.getNodeId(), order));
        }

        return listOfPairOfStepIdAndOrder;
    }

    /**
     * A node that is not a start event and has no incoming sequence flow is an orphan. It is
     * flagged and cut from its successors in both directions, so it neither starts a branch nor
     * counts as anyone's predecessor.
     */
    private void markAndDetachOrphanNodesFromGraph(Map<String, Node> flowIdToFlowNodeMap) {

        for (Node node : flowIdToFlowNodeMap.values()) {
            boolean hasNoParents = node.getRelatedPreviousNodeIds().isEmpty();
            boolean isNotStartElement = !node.isStartElement();
            if (isNotStartElement && hasNoParents) {
                log.debug("orphan node={} spotted", node);

                node.setOrphan(true);

                //detach orphan node childrenIds from orphan node
                Set<String> childNodeIdsCopy = new HashSet<>(node.getRelatedNextNodeIds());
                for (String childNodeId : childNodeIdsCopy) {
                    Node childNode = flowIdToFlowNodeMap.get(childNodeId);
                    if (childNode != null && childNode.getRelatedPreviousNodeIds() != null) {
                        childNode.getRelatedPreviousNodeIds().remove(node.getNodeId());
                    }
                }

                //dettach children from orphan node
                node.getRelatedNextNodeIds().clear();
            }
        }
    }

    /**
     * Iterative depth-first search from the first start event found in map order. A node is
     * numbered when it has no unvisited successor left, counting down from the total node count.
     * Example S→A→B: B gets 3, A 2, S 1, so each node is numbered lower than the nodes it reaches.
     * Nodes never reached get no number here.
     */
    private void topologicalSorting(Map<String, Node> flowIdToFlowNodeMap) {
        Stack<Node> nodeStack = new Stack<>();
        int currentNumber = flowIdToFlowNodeMap.values().size();

        String currentNodeId = null;
        for (Node node : flowIdToFlowNodeMap.values()) {
            if (node.isStartElement()) {
                currentNodeId = node.getNodeId();
                break;
            }
        }
        // A container without any start event, such as a sub-process lacking one, makes the whole
        // build fail.
        if (currentNodeId == null) {
            throw new ApplicationException("Start element wasn't found!");
        }
        flowIdToFlowNodeMap.get(currentNodeId).setVisited(true);
        nodeStack.push(flowIdToFlowNodeMap.get(currentNodeId));

        while (!nodeStack.isEmpty()) {
            currentNodeId = nodeStack.peek().getNodeId();
            // Successors are tried in set iteration order, which decides which sibling branch is
            // finished, and numbered, first.
            String nextNodeId = getNonVisitedChildNode(currentNodeId, flowIdToFlowNodeMap);

            if (nextNodeId == null) {
                nodeStack.pop().setOrderNumber(currentNumber);
                currentNumber--;
            } else {
                flowIdToFlowNodeMap.get(nextNodeId).setVisited(true);
                nodeStack.push(flowIdToFlowNodeMap.get(nextNodeId));
            }
        }
    }

    /**
     * Create map with flow element id (e.g. StartEvent_2) as key and Node dto as Value.
     */
    private Map<String, Node> getFlowIdToFlowNodeMap(ArrayList<FlowElement> flowElements, BpmnModelInstance bpmnModelInstance) {
        // Builds the graph for one container: every flow element other than sequence flows and
        // sub-processes becomes a Node, and each sequence flow adds a forward link on its source
        // and a backward link on its target.
        Map<String, Node> flowIdToFlowNodeMap = new HashMap<>();

        // Element types are compared with types registered under the BPMN 2.0 model namespace, the
        // same way fillFlowDescriptionSheet finds sub-processes.
        ModelElementType sequenceFlowElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "sequenceFlow");
        ModelElementType subProcessElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).<SubProcess>registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "subProcess");
        ModelElementType startEventElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "startEvent");

        List<FlowElement> sequenceFlows = new ArrayList<>();
        for (FlowElement flowElement : flowElements) {
            // sub-processes are handled separately
            if (flowElement.getElementType().equals(subProcessElementType)) {
                continue;
            }

            if (flowElement.getElementType().equals(sequenceFlowElementType)) {
                sequenceFlows.add(flowElement);
            } else {
                Node flowNode = new Node();
                flowNode.setNodeId(flowElement.getId());
                // Only startEvent elements are flagged; the depth-first search is rooted at one of
                // them, and orphan detection exempts them all.
                flowNode.setStartElement(flowElement.getElementType().equals(startEventElementType));
                flowIdToFlowNodeMap.put(flowElement.getId(), flowNode);
            }
        }

        // mark next nodes and previous nodes
        for (FlowElement flowElement : sequenceFlows) {
            String sourceRef = flowElement.getAttributeValue("sourceRef");
            String targetRef = flowElement.getAttributeValue("targetRef");

            // Both ends must be nodes of this container, so a sequence flow touching a sub-process
            // element, which is not put in the map, is rejected too.
            if (!flowIdToFlowNodeMap.containsKey(sourceRef)) {
                throw new ApplicationException(String.format("Flow element with id %s wasn't found!", sourceRef));
            }
            flowIdToFlowNodeMap.get(sourceRef).getRelatedNextNodeIds().add(targetRef);

            if (!flowIdToFlowNodeMap.containsKey(targetRef)) {
                throw new ApplicationException(String.format("Flow element with id %s wasn't found!", targetRef));
            }
            flowIdToFlowNodeMap.get(targetRef).getRelatedPreviousNodeIds().add(sourceRef);
        }
        return flowIdToFlowNodeMap;
    }

    /**
     * Returns the first successor not yet visited, or null once all have been; every successor id
     * is in the map because getFlowIdToFlowNodeMap rejects unknown ends.
     */
    private String getNonVisitedChildNode(String currentNodeId, Map<String, Node> flowIdToFlowNodeMap) {
        for (String nodeId : flowIdToFlowNodeMap.get(currentNodeId).getRelatedNextNodeIds()) {
            if (!flowIdToFlowNodeMap.get(nodeId).isVisited()) {
                return nodeId;
            }
        }
        return null;
    }

    /**
     * Collects successors that have no number yet. Single-predecessor ones go to the front and
     * multi-predecessor ones (joins) to the back, so joins get the highest branch indices;
     * inserting at the front reverses the order among the single-predecessor ones.
     */
    private List<String> getOrderedNodeIsForNextBranches(Node currentNode, Map<String, Node> flowIdToFlowNodeMap) {
        LinkedList<String> orderedNodeIds = new LinkedList<>();

        for (String nodeId : currentNode.getRelatedNextNodeIds()) {
            Node node = flowIdToFlowNodeMap.getOrDefault(nodeId, null);
            if (node == null) {
                throw new ApplicationException(String.format("Flow element with id %s wasn't found!", nodeId));
            }

            if (node.getComplexOrderNumber().size() > 0) {
                continue;
            }

            if (node.getRelatedPreviousNodeIds().size() == 1) {
                orderedNodeIds.addFirst(nodeId);
            } else {
                orderedNodeIds.addLast(nodeId);
            }
        }

        return new ArrayList<>(orderedNodeIds);
    }

    /**
     * Returns null for a node without predecessors; otherwise the list of the predecessor with the
     * fewest elements, keeping the first one met on a tie. Example: predecessors with [3,1,1] and
     * [3] give [3].
     */
    private List<Integer> getPreviousNumber(Node currentNode, Map<String, Node> flowIdToFlowNodeMap) {
        if (currentNode.getRelatedPreviousNodeIds().size() == 0) {
            return null;
        }

        Iterator<String> relatedPreviousNodeIdsIterator = currentNode.getRelatedPreviousNodeIds().iterator();
        String nodeId = relatedPreviousNodeIdsIterator.next();
        Node node = flowIdToFlowNodeMap.getOrDefault(nodeId, null);
        if (node == null) {
            throw new ApplicationException(String.format("Flow element with id %s wasn't found!", nodeId));
        }
        List<Integer> previousNumber = node.getComplexOrderNumber();
        while (relatedPreviousNodeIdsIterator.hasNext()) {
            nodeId = relatedPreviousNodeIdsIterator.next();
            node = flowIdToFlowNodeMap.getOrDefault(nodeId, null);
            if (node == null) {
                throw new ApplicationException(String.format("Flow element with id %s wasn't found!", nodeId));
            }
            if (node.getComplexOrderNumber().size() < previousNumber.size()) {
                previousNumber = node.getComplexOrderNumber();
            }
        }

        return previousNumber;
    }

    /**
     * Fill the AI Documentation sheet with data from the IflowDocumentation entity.
     * If no documentation exists, it is not in COMPLETED status or its text is blank, the sheet is not added.
     *
     * @param workbook        the Excel workbook
     * @param trackedObject   the tracked object of iflow type
     * @param organizationId  the organization id
     */
    private void fillAiDocumentationSheet(XSSFWorkbook workbook, TrackedObject trackedObject, String organizationId) {
        // Any failure here, from the lookup to JSON parsing, is logged at warn and ignored, so
        // this step cannot stop the main document from being produced.
        try {
            IflowDocumentation iflowDocumentation = iflowDocumentationDao.findByTrackedObjectId(
                trackedObject.getId(),
                trackedObject.getAgentId(),
                organizationId
            );

            if (iflowDocumentation == null
                || iflowDocumentation.getStatus() != IflowDocumentationStatus.COMPLETED
                || StringUtils.isBlank(iflowDocumentation.getDocumentationText())) {
                return;
            }

            // Create AI Documentation sheet at the end of the workbook
            XSSFSheet aiDocumentationSheet = workbook.createSheet("AI Documentation");

            // Create styles
            CellStyle keyCellStyle = workbook.createCellStyle();
            // The font and both styles are created once and shared by every row rather than
            // created per cell.
            Font boldFont = workbook.createFont();
            boldFont.setBold(true);
            keyCellStyle.setFont(boldFont);
            keyCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

            CellStyle valueCellStyle = workbook.createCellStyle();
            valueCellStyle.setWrapText(true);
            valueCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

            // Parse JSON documentation text
            String documentationText = iflowDocumentation.getDocumentationText();
            // Text wrapped in a Markdown code fence is unwrapped first: "```json", a newline, the
            // object, a newline and "```" reduce to just the object. Only a fence at the very
            // start triggers this, and the closing fence is stripped only at the very end.
            String jsonText = documentationText.trim();
            if (jsonText.startsWith("```")) {
                jsonText = jsonText.replaceFirst("```[a-zA-Z]*\\s*", "");
                jsonText = jsonText.replaceFirst("\\s*```$", "");
            }

            ObjectMapper objectMapper = new ObjectMapper();
            // The unwrapped text must be a JSON document; a parse error lands in the catch below.
            JsonNode rootNode = objectMapper.readTree(jsonText);

            int rowIndex = 0;
            // Each top-level property becomes one row, in document order, with the key in column 0
            // and the value in column 1.
            Iterator<Map.Entry<String, JsonNode>> fields = rootNode.properties().iterator();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                Row row = aiDocumentationSheet.createRow(rowIndex);

                // Key cell
                Cell keyCell = row.createCell(0);
                // Keys become readable labels, for example businessCase becomes "Business Case".
                keyCell.setCellValue(camelCaseToLabel(field.getKey()));
                keyCell.setCellStyle(keyCellStyle);

                // Value cell
                Cell valueCell = row.createCell(1);
                valueCell.setCellStyle(valueCellStyle);

                JsonNode valueNode = field.getValue();
                // Array values are joined with "; ", so ["SFTP","HTTP"] becomes "SFTP; HTTP";
                // other values are read with asString and an empty default.
                if (valueNode.isArray()) {
                    List<String> items = new ArrayList<>();
                    for (JsonNode item : valueNode) {
                        items.add(item.asString(""));
                    }
                    valueCell.setCellValue(String.join("; ", items));
                } else {
                    valueCell.setCellValue(valueNode.asString(""));
                }

                rowIndex++;
            }

            // Set column widths for readability
            aiDocumentationSheet.setColumnWidth(0, 10000);
            // POI column widths are in 1/256ths of a character width, so the value column is two
            // and a half times as wide as the key column.
            aiDocumentationSheet.setColumnWidth(1, 25000);

        } catch (Exception exception) {
            log.warn("#fillAiDocumentationSheet: failed to add AI documentation sheet for trackedObjectId={}, skipping. Error={}",
                trackedObject.getId(), exception.getMessage());
        }
    }

    /**
     * Convert HTML text into readable plain text.
     */
    private String convertHtmlToDisplayText(String html) {
        // Null yields an empty string; otherwise a fixed chain of regex replacements runs,
        // case-insensitive for tags.
        if (html == null) {
            return "";
        }

        // Order matters: closing block tags become newlines and list items get their bullet before
        // the catch-all tag removal, and entities are decoded only after all tags are gone, so
        // "&lt;b&gt;" survives as the literal text "<b>". Example: "<ul><li>A</li><li> </li></ul>"
        // loses the empty item and becomes "• A" after trimming.
        return html
            // Remove carriage returns
            .replace("\r", "")
            // Remove empty list items
            .replaceAll("(?i)<li>\\s*</li>", "")
            // Line breaks
            .replaceAll("(?i)<br\\s*/?>", "\n")
            // Paragraphs become newline
            .replaceAll("(?i)</p>", "\n")
            .replaceAll("(?i)<p[^>]*>", "")
            // Divs become newline
            .replaceAll("(?i)</div>", "\n")
            .replaceAll("(?i)<div[^>]*>", "")
            // Headers
            .replaceAll("(?i)</h[1-6]>", "\n")
            .replaceAll("(?i)<h[1-6][^>]*>", "")
            // List items get bullet prefix
            .replaceAll("(?i)<li[^>]*>", "\u2022 ")
            .replaceAll("(?i)</li>", "\n")
            // Lists
            .replaceAll("(?i)<ul[^>]*>", "")
            .replaceAll("(?i)</ul>", "")
            .replaceAll("(?i)<ol[^>]*>", "")
            .replaceAll("(?i)</ol>", "")
            // Bold/strong
            .replaceAll("(?i)<strong[^>]*>", "")
            .replaceAll("(?i)</strong>", "")
            .replaceAll("(?i)<b[^>]*>", "")
            .replaceAll("(?i)</b>", "")
            // Remove all remaining HTML tags
            .replaceAll("(?i)<[^>]+>", "")
            // Decode HTML entities
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
            // Clean up lines that have only bullet + whitespace (empty bullet list items)
            .replaceAll("(?m)^[ \\t]*\u2022[ \\t]*$", "")
            // Clean up lines that have only whitespace
            .replaceAll("(?m)^[ \\t]+$", "")
            // Remove multiple consecutive newlines (with optional whitespace between)
            .replaceAll("\\n\\s*\\n+", "\n\n")
            .trim();
    }

    /**
     * Convert camelCase to Title Case label (e.g., "businessCase" to "Business Case")
     */
    private static String camelCaseToLabel(String camelCase) {
        if (camelCase == null || camelCase.isEmpty()) {
            return "";
        }
        // A space is inserted only between a lowercase letter and the following uppercase one,
        // then the first character is uppercased: "inputSystemID" becomes "Input SystemID", and
        // underscores and digits are left untouched.
        String spaced = camelCase.replaceAll("([a-z])([A-Z])", "$1 $2");
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /**
     * The ImageIO default registry is shared by the whole process; each construction of this
     * service registers a new provider instance in it.
     */
    private void prepareRegistryWithJPEGWriter() {
        IIORegistry iioRegistry = IIORegistry.getDefaultInstance();
        iioRegistry.registerServiceProvider(new JPEGImageWriterSpi());
    }
}
