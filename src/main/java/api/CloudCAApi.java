package api;

import bo.CloudCA.CredentialsListResponseBO;
import bo.CloudCA.LoginResponseBO;
import bo.CloudCA.SignHashRequestBO;
import bo.CloudCA.SignHashResponseBO;
import bo.ConfigConnectNetwork;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client of the remote signing server. Errors come back OAuth2-style in {@code error} /
 * {@code error_description}; null means no usable answer. The network settings argument is
 * accepted and not used.
 */
public class CloudCAApi {
    private static final Logger logger = LogManager.getLogger(CloudCAApi.class);

    public static LoginResponseBO login(String userId, String url, String clientId, String clientSecret, String profile, int timeout,
            ConfigConnectNetwork configConnectNetwork) {
        LoginResponseBO result = MySignApi.call("POST", url + "/api/oauth2/token", MySignApi.body("client_id", clientId,
                "client_secret", clientSecret, "profile", profile, "user_id", userId), null, timeout, LoginResponseBO.class);
        // An answer with neither a token nor an error would pass the caller's check.
        if (result != null && result.access_token == null && result.error == null && result.error_description == null) return null;
        return result;
    }

    public static CredentialsListResponseBO getCredentialsList(String clientId, String clientSecret, String profile, String userId,
            String accessToken, String url, int timeout, ConfigConnectNetwork configConnectNetwork) {
        return MySignApi.call("POST", url + "/api/credentials/list", MySignApi.body("client_id", clientId,
                "client_secret", clientSecret, "profile", profile, "user_id", userId), accessToken, timeout, CredentialsListResponseBO.class);
    }

    /**
     * Sends each request, then waits (until timeout ms have passed) for the user to approve each
     * transaction. Returns one answer per request, in order, or null when any of them failed.
     */
    public static List<SignHashResponseBO> signHashAsync(List<SignHashRequestBO> requests, String url, String accessToken, int timeout,
            ConfigConnectNetwork configConnectNetwork) {
        long deadline = System.currentTimeMillis() + timeout;
        List<String> ids = new ArrayList<>();
        for (SignHashRequestBO request : requests) {
            HttpResponse<String> response = MySignApi.send("POST", url + "/api/signatures/signHash", request, accessToken, timeout);
            SignHashResponseBO answer = response == null || response.statusCode() / 100 != 2 ? null
                    : MySignApi.parse(response.body(), SignHashResponseBO.class);
            if (answer == null || answer.transactionId == null) {
                logger.error("signHash refused: " + (response == null ? "no answer" : response.statusCode() + " " + response.body()));
                return null;
            }
            ids.add(answer.transactionId);
        }
        List<SignHashResponseBO> results = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            SignHashResponseBO done = null;
            while (done == null) {
                long left = deadline - System.currentTimeMillis();
                HttpResponse<String> response = MySignApi.send("GET", url + "/api/signatures/signHash/"
                        + URLEncoder.encode(ids.get(i), StandardCharsets.UTF_8), null, accessToken, (int) Math.max(left, 1000));
                if (response == null || (response.statusCode() != 200 && response.statusCode() != 202)) {
                    logger.error("signHash " + ids.get(i) + " failed: " + (response == null ? "no answer" : response.statusCode()));
                    return null;
                }
                if (response.statusCode() == 200) {
                    done = MySignApi.parse(response.body(), SignHashResponseBO.class);
                    if (done == null || done.signatures == null || done.signatures.length != requests.get(i).numSignatures) return null;
                    if (done.transactionId == null) done.transactionId = ids.get(i);
                } else {
                    left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        logger.error("signHash " + ids.get(i) + " not approved in time");
                        return null;
                    }
                    try {
                        Thread.sleep(Math.min(1000, left));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
            results.add(done);
        }
        return results;
    }
}
