/*
 * Part of the SAP PI/PO system stand-in, not a stand-in itself: the object access EJB stand-ins' way
 * to a PI stand-in in another process (the stand-ins started by their own command). The calls of
 * the P4 port go as JSON over HTTP to the PiHttpStandIn at the address, which answers from the
 * registries of its PiStandInSystem.
 */
package standin.pi;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.guid.GUID;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import standin.http.Exchanges;

/**
 * The object access of one registry of the PI stand-in at host:port, for the user whose basic
 * authentication it sends.
 */
final class RemoteObjectAccess implements ObjectAccess {

    static final String PATH = "/objectaccess";
    private static final Set<String> APPLICATIONS = Set.of(PiStandInSystem.DIRECTORY_APPLICATION, PiStandInSystem.REPOSITORY_APPLICATION);
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String address;
    private final String application;
    private final String authorization;

    private RemoteObjectAccess(String address, String application, String authorization) {
        this.address = address;
        this.application = application;
        this.authorization = authorization;
    }

    /**
     * Logs the user on at the PI stand-in of the address; its registries are then opened there.
     */
    static StandInInitialContextFactory.Registries logon(String address, Object principal, Object credentials) throws NamingException {
        if (principal == null || credentials == null) {
            throw new AuthenticationException("No user or password for " + address);
        }
        String authorization = "Basic " + Base64.getEncoder().encodeToString((principal + ":" + credentials).getBytes(StandardCharsets.UTF_8));
        int status = send(address, authorization, "GET", "/dir/start/index.jsp", null).statusCode();
        if (status == 401) {
            throw new AuthenticationException("Wrong user or password for " + principal + " at " + address);
        }
        if (status != 200) {
            throw new CommunicationException("No PI system reachable at " + address + " (HTTP " + status + ")");
        }
        return application -> {
            if (!APPLICATIONS.contains(application)) {
                return null;
            }
            ObjectNode request = Exchanges.JSON.createObjectNode().put("application", application).put("operation", "open");
            if (send(address, authorization, "POST", PATH, request).statusCode() == 403) {
                throw new NoPermissionException(principal + " may not use " + application);
            }
            return new RemoteObjectAccess(address, application, authorization);
        };
    }

    @Override
    public XiKey key(GUID objectId, XiTypeId typeId) throws ObjectAccessException {
        JsonNode answer = call(request("getXiKey", new XiKey(objectId, typeId), null));
        return new XiKey(GUID.parseHexGUID(answer.path("objectId").asString()), XiTypeId.valueOf(answer.path("typeId").asString()));
    }

    @Override
    public XiObject read(XiReference reference) throws ObjectAccessException {
        return object(call(request("read", reference.key(), reference.versionId())));
    }

    @Override
    public XiObject edit(XiReference reference, String user, List<String> warnings) throws ObjectAccessException {
        JsonNode answer = call(request("edit", reference.key(), reference.versionId()));
        answer.path("warnings").forEach(warning -> warnings.add(warning.asString()));
        return object(answer);
    }

    @Override
    public XiObject update(XiObject xiObject, GUID changelistId, String user) throws ObjectAccessException {
        ObjectNode request = request("update", xiObject.reference().key(), xiObject.reference().versionId()).put("content", xiObject.content());
        return object(call(changelistId == null ? request : request.put("changelistId", changelistId.toHexString())));
    }

    private ObjectNode request(String operation, XiKey key, GUID versionId) {
        return Exchanges.JSON.createObjectNode().put("application", application).put("operation", operation)
            .put("objectId", key.objectId().toHexString()).put("typeId", key.typeId().name())
            .put("versionId", versionId == null ? null : versionId.toHexString());
    }

    /**
     * Sends the call; an answer other than 200 is the stand-in's ObjectAccessException.
     */
    private JsonNode call(ObjectNode request) throws ObjectAccessException {
        HttpResponse<String> response;
        try {
            response = send(address, authorization, "POST", PATH, request);
        } catch (NamingException ex) {
            throw new ObjectAccessException(ex.getMessage(), List.of());
        }
        JsonNode answer = Exchanges.JSON.readTree(response.body());
        if (response.statusCode() != 200) {
            List<String> details = new ArrayList<>();
            answer.path("details").forEach(detail -> details.add(detail.asString()));
            throw new ObjectAccessException(answer.path("message").asString("HTTP " + response.statusCode()), details);
        }
        return answer;
    }

    private static XiObject object(JsonNode answer) {
        XiKey key = new XiKey(GUID.parseHexGUID(answer.path("objectId").asString()), XiTypeId.valueOf(answer.path("typeId").asString()));
        return new XiObject(new XiReference(key, GUID.parseHexGUID(answer.path("versionId").asString())), answer.path("content").asString());
    }

    private static HttpResponse<String> send(String address, String authorization, String method, String path, JsonNode body) throws NamingException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + address + path)).header("Authorization", authorization)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        try {
            return HTTP.send(request.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException ex) {
            CommunicationException failure = new CommunicationException("No PI system reachable at " + address);
            failure.setRootCause(ex);
            throw failure;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new CommunicationException("Interrupted while calling the PI system at " + address);
        }
    }
}
