package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication.ReceiverCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.SenderCommunicationHandler;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Runs the conversion of an ICO: the sender stage, then one branch per receiver interface rule of each receiver,
 * each going through the receiver stage. Every stage adds its steps to the same graph.
 */
@RequiredArgsConstructor
public class ConversionProcessor {

    private final List<ConversionHandler> handlers;
    private final boolean splitByReceiverInterfaceRules;

    /**
     * The full conversion: sender, then the receivers.
     */
    public static ConversionProcessor build() {
        return new ConversionProcessor(List.of(new SenderCommunicationHandler(), new ReceiverCommunicationHandler()), true);
    }

    /**
     * The pipeline inbound profiles: the sender processing ends in a single end event, no receiver branches.
     */
    public static ConversionProcessor buildForPipelineInboundProfile() {
        return new ConversionProcessor(List.of(new SenderCommunicationHandler(), new ReceiverCommunicationHandler()), false);
    }

    public MainProcessConversionResult convert(ConversionInputData conversionInputData) {
        MainProcessConversionResult result = new MainProcessConversionResult();
        List<ConversionInputData> inputs = List.of(conversionInputData);
        for (int i = 0; i < handlers.size(); i++) {
            if (i > 0 && splitByReceiverInterfaceRules) {
                inputs = splitByRoutes(inputs);
            }
            List<ConversionInputData> nextInputs = new ArrayList<>();
            for (ConversionInputData input : inputs) {
                nextInputs.addAll(handlers.get(i).handle(result, input));
            }
            inputs = nextInputs;
        }
        return result;
    }

    private List<ConversionInputData> splitByRoutes(List<ConversionInputData> inputs) {
        List<ConversionInputData> routes = new ArrayList<>();
        for (ConversionInputData input : inputs) {
            List<ReceiverInterfaces> receiverInterfacesList = input.getIntegratedConfiguration().getReceiverInterfaces();
            if (receiverInterfacesList == null) {
                continue;
            }
            for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
                for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterfaces.getReceiverInterfaceRule()) {
                    for (DesignObjectID receiverInterface : rule.getInterface()) {
                        routes.add(new ConversionInputData(input)
                            .withRoute(receiverInterfaces.getReceiver(), receiverInterface, rule, rule.getMapping()));
                    }
                }
            }
        }
        return routes;
    }
}
