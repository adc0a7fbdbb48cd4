/*
 * Sends push notifications to all registered devices of a user through the FCM HTTP endpoint, and
 * prunes device tokens the service rejects. A public method finds the user by login name or id.
 * The private sendMessageToUser then loads the user's UserData, posts one request per device token
 * and counts the successes. Devices whose response carries an error code in API_ERRORS are
 * collected and, after the loop, removed from the stored token map through
 * UserDataUpdateManagerBean. The caller gets back a summary message, which is also logged, or null
 * when no user is found.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.mobile.MobileNotificationManager;
import hu.pridatra.webdp.api.mobile.MobileNotificationManagerRemote;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.user.UserDataUpdateManagerBean;
import hu.pridatra.webdp.ejb.user.UserManagerBean;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile projektekhez tartozó üzenetküldési szolgáltatások
 */

@Stateless
@Local(MobileNotificationManager.class)
@Remote(MobileNotificationManagerRemote.class)
public class MobileNotificationManagerBean implements MobileNotificationManager {

    private static final Logger logger = LoggerFactory.getLogger(MobileNotificationManagerBean.class);

    /**
     * Response error codes that mark a device token as unusable; they are collected in API_ERRORS.
     */
    public static final String ERROR_CODE__INVALID_REGISTRATION = "InvalidRegistration";
    public static final String ERROR_CODE__NOT_REGISTERED = "NotRegistered";

    public static Set<String> API_ERRORS = Sets.newHashSet(ERROR_CODE__INVALID_REGISTRATION, ERROR_CODE__NOT_REGISTERED);

    private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Endpoint read from the fcm_url property, with the public FCM send address as default.
     */
    private static final String FCM_URL = ApplicationProperties.getProperty("fcm_url", "https://fcm.googleapis.com/fcm/send");
    /**
     * Has no default; sendMessageToDevice checks it before each request.
     */
    private static final String FCM_API_KEY = ApplicationProperties.getProperty("fcm_api_key");

    @EJB
    private UserManager userManager;

    @EJB
    private UserDataUpdateManagerBean userDataUpdateManagerBean;

    @Override
    public String sendMessageToUser(String userName, String title, String body, Map<String, Object> data) {
        User user = userManager.findUserByLoginName(userName);
        // The private overload takes the body before the title, so the arguments are reordered
        // here. Passing them in public order would swap title and body.
        return sendMessageToUser(user, body, title, data);
    }

    @Override
    public String sendMessageToUser(Long userId, String title, String body, Map<String, Object> data) {
        User user = userManager.findUserById(userId);
        return sendMessageToUser(user, body, title, data);
    }

    /**
     * Returns null for a missing user. Otherwise it returns a message that names the user and
     * tells whether any device got the message.
     */
    private String sendMessageToUser(User user, final String message, String title, Map<String, Object> data) {
        String feedBackMessage;

        if (user != null) {
            UserData userData = userManager.findUserDataByUser(user);
            // Attaches the freshly loaded UserData so the token map read below is current.
            user.setUserData(userData);

            if (userData != null && user.getUserData().getDeviceTokens() != null && !user.getUserData().getDeviceTokens().isEmpty()) {

                final Set<String> invalidDevices = new HashSet<>();

                int noOfSuccessFullSendings = 0;

                for (Map.Entry<String, String> deviceIdAndToken : user.getUserData().getDeviceTokens().entrySet()) {
                    // An exception from one device propagates out of this loop, so later devices
                    // are not tried and no tokens are pruned.
                    boolean success = sendMessageToDevice(user, deviceIdAndToken.getKey(), deviceIdAndToken.getValue(), title, message, data);

                    // Only API_ERRORS rejections return false; any other failed send counts as a
                    // success here.
                    if (!success) {
                        invalidDevices.add(deviceIdAndToken.getKey());

                    } else {
                        noOfSuccessFullSendings++;
                    }
                }


                // Example: three tokens with two successes give "Message sent to user 'u1' ({2}
                // device)".
                if (noOfSuccessFullSendings > 0) {
                    feedBackMessage = "Message sent to user '" + user.getLoginName() + "' (" + "{" + noOfSuccessFullSendings + "} device)";
                } else {
                    feedBackMessage = "Couldn't send message to user '" + user.getLoginName() + "'";
                }


                if (!invalidDevices.isEmpty()) {
                    // drop the tokens of devices that the push service rejected
                    userDataUpdateManagerBean.updateUserData(user, new UserManagerBean.UserDataUpdate() {
                        @Override
                        public UserData update(UserData userData) {

                            // Edits the UserData handed to the callback by the update manager, not
                            // the copy loaded above, and removes only the rejected device ids.
                            Map<String, String> deviceTokens = userData.getDeviceTokens();
                            for (String deviceId : invalidDevices) {
                                deviceTokens.remove(deviceId);
                            }
                            userData.setDeviceTokens(deviceTokens);
                            return userData;
                        }
                    });
                }

            } else {
                feedBackMessage = "User '" + user.getLoginName() + "' has no registered devices";
            }
            logger.info(feedBackMessage);
            return feedBackMessage;

        } else {
            return null;
        }
    }

    /**
     * Returns false only when the response reports one failure whose results include an API_ERRORS
     * code. Every other response returns true, and any exception is wrapped in BaseException.
     */
    private boolean sendMessageToDevice(User user, String deviceId, String deviceToken, String title, String message, Map<String, Object> data) {
        Assert.notNull(FCM_API_KEY, "FCM_API_KEY must be not null");

        CloseableHttpClient httpclient = null;
        try {
            // Creates a new client per device, closed in the outer finally.
            httpclient = HttpClients.createDefault();
            HttpPost post = new HttpPost(FCM_URL);
            post.setHeader("Authorization", "key=" + FCM_API_KEY);

            Map<String, Object> body = new HashMap<>();
            Map<String, Object> notification = new HashMap<>();
            notification.put("title", title);
            notification.put("body", message);

            // The resulting JSON is {"to": token, "notification": {"title", "body"}, "data": ...},
            // with data left out when it is null or empty.
            body.put("to", deviceToken);
            body.put("notification", notification);

            if (data != null && !data.isEmpty()) {
                body.put("data", data);
            }

            StringEntity entity = new StringEntity(objectMapper.writeValueAsString(body), "UTF-8");
            entity.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            post.setEntity(entity);

            CloseableHttpResponse response = httpclient.execute(post);
            try {
                String rawResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                Map<String, Object> resultMap = objectMapper.readValue(rawResult, Map.class);
                // Jackson reads small JSON integers as Integer, so this matches a failure count of
                // exactly 1. A count of 0 skips the error check.
                if (Objects.equals(resultMap.get("failure"), 1)) {
                    logger.warn("Failed to send message: {}", rawResult);

                    boolean deleteToken = false;

                    // an invalid or unregistered token marks the device as unusable
                    List<Map<String, Object>> errors = (List) resultMap.get("results");
                    // Returns at the first result carrying a listed code; other codes fall through
                    // to the info log and true.
                    for (Map<String, Object> errorResult : errors) {
                        if (API_ERRORS.contains(errorResult.get("error"))) {
                            return false;
                        }
                    }
                }
                logger.info(resultMap.toString());
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Any exception from the try block, including JSON and HTTP errors, is rethrown as
            // BaseException.
            throw new BaseException(e);
        } finally {
            try {
                if (httpclient != null) {
                    httpclient.close();
                }
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        return true;
    }
}
