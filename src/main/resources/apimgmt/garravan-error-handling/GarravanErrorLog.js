// Builds the error log entry of a failed call: the key is the message id with a time stamp, the
// value a JSON document with the proxy, the request and the error.
var messageId = context.getVariable("messageid") || "";
var timestamp = new Date().toISOString();
var entry = {
    timestamp: timestamp,
    apiProxy: context.getVariable("apiproxy.name"),
    proxyBasePath: context.getVariable("proxy.basepath"),
    requestVerb: context.getVariable("request.verb"),
    requestPath: context.getVariable("request.path"),
    targetUrl: context.getVariable("target.url"),
    statusCode: context.getVariable("error.status.code") || context.getVariable("response.status.code"),
    reasonPhrase: context.getVariable("error.reason.phrase"),
    errorMessage: context.getVariable("error.message") || context.getVariable("error.content"),
    faultName: context.getVariable("fault.name"),
    client: context.getVariable("client.ip"),
    messageId: messageId
};
context.setVariable("garravan.error.key", timestamp + "_" + messageId);
context.setVariable("garravan.error.value", JSON.stringify(entry));
