/*
 * Runs ObjectAccessBeanClient against a PiStandInSystem that is started on localhost port 50004
 * before each test and stopped after it. The client is pointed at StandInInitialContextFactory,
 * and agent() builds a PI agent with that same JMS port, the user added in setup and a chosen
 * password. One test stores a channel, resolves its key, reads it, opens it for edit and writes
 * new content under a changelist; the other checks that a wrong password and an object type
 * outside the user's application both end in RemoteEjbAccessException.
 */
package com.garravan.irt.pro.ejbclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.guid.GUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.pi.PiStandInSystem;
import standin.pi.StandInInitialContextFactory;

/**
 * Runs ObjectAccessBeanClient against the stand-in PI system of stubs/ on this machine.
 */
class ObjectAccessBeanClientTest {

    private static final GUID CHANNEL_ID = GUID.parseGUID("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9");

    private PiStandInSystem piSystem;
    private ObjectAccessBeanClient client;

    @BeforeEach
    void startPiStandIn() {
        // The port must equal the JMS port that agent() sets, otherwise the client would look for
        // the system elsewhere.
        piSystem = PiStandInSystem.start("localhost", 50004);
        // The user gets only DIRECTORY_APPLICATION, which is why the DATA_TYPE lookup below is
        // refused.
        piSystem.addUser("pi-user", "pi-password", PiStandInSystem.DIRECTORY_APPLICATION);
        client = new ObjectAccessBeanClient();
        client.setInitialContextFactory(StandInInitialContextFactory.class.getName());
    }

    @AfterEach
    void stopPiStandIn() {
        piSystem.stop();
    }

    @Test
    void readsEditsAndUpdatesAChannelStoredInTheStandIn() {
        XiKey storedKey = new XiKey(CHANNEL_ID, XiTypeId.CHANNEL);
        // The channel is stored before any client call, so getXiKey has something to resolve.
        piSystem.directory().put(storedKey, "<channel>v1</channel>");
        Agent agent = agent("pi-password");

        // The hex form of the GUID resolves to the same key that was stored.
        XiKey key = client.getXiKey(CHANNEL_ID.toHexString(), TrackedObjectType.CHANNEL, agent);
        assertThat(key).isEqualTo(storedKey);
        assertThat(client.read(new XiReference(key, null), RegistryType.INTEGRATION_DIRECTORY, agent).xiObject().content())
            .isEqualTo("<channel>v1</channel>");

        // The object opened for edit is written back with new content; the directory keeps that
        // version as in edit, together with the changelist id.
        XiObject opened = client.edit(new XiReference(key, null), RegistryType.INTEGRATION_DIRECTORY, agent).xiObject();
        GUID changelistId = GUID.parseHexGUID("00112233445566778899AABBCCDDEEFF");
        client.update(opened.withContent("<channel>v2</channel>"), changelistId, RegistryType.INTEGRATION_DIRECTORY, agent);

        assertThat(piSystem.directory().inEdit(key).content()).isEqualTo("<channel>v2</channel>");
        assertThat(piSystem.directory().changelist(key)).isEqualTo(changelistId);
    }

    @Test
    void wrapsTheStandInsRefusals() {
        // Here the GUID is given in dashed form; the refusal comes from the wrong password.
        assertThatThrownBy(() -> client.getXiKey(CHANNEL_ID.toDashedString(), TrackedObjectType.CHANNEL, agent("wrong")))
            .isInstanceOf(RemoteEjbAccessException.class)
            .hasMessageContaining("Wrong user or password");
        // A DATA_TYPE lookup goes to the repository, which this user's application may not use.
        assertThatThrownBy(() -> client.getXiKey(CHANNEL_ID.toHexString(), TrackedObjectType.DATA_TYPE, agent("pi-password")))
            .isInstanceOf(RemoteEjbAccessException.class)
            .hasMessageContaining("may not use sap.com/com.sap.xi.repository");
    }

    /**
     * The password is set as given, unencrypted, and the additional data carries only the JMS
     * port.
     */
    private static Agent agent(String password) {
        Agent agent = new Agent();
        agent.setSystemId("PI1");
        agent.setHost("localhost");
        agent.setUsername("pi-user");
        agent.setPassword(password);
        agent.setDeserializedAdditionalData(new Agent.AdditionalData());
        agent.getDeserializedAdditionalData().setJmsPort(50004);
        return agent;
    }
}
