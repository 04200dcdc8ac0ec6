/*
 * Serves the /auth/ and /amigo/ routes of a StubServer from memory, behind synchronized methods,
 * so request handlers and test helpers such as lastMessage, followVerificationLink and
 * guardianApproves share one consistent state. Codes are random six-digit numbers kept per e-mail,
 * or per user id and kind. They are "sent" by recording them in the messages map, and a successful
 * confirm removes them, so each code works once. Tokens are random UUIDs mapped to their user. A
 * refresh consumes its refresh token and returns a fresh pair, and the expire methods clear the
 * maps to act like server-side expiry. Every /auth/ route after token/revoke, and every /amigo/
 * route, needs a known Bearer access token or gets 401 INVALID_TOKEN. All errors share one JSON
 * shape of status, type, message and hint.
 */
package se.norsazo.duo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Plain stand-in for the Uno sign-in service and the Amigo profile service: it keeps users, the
 * codes it "sends" (by e-mail or SMS, readable through {@link #lastMessage}), tokens, guardian
 * approvals and profiles in memory, so that the app's login, signup and account flows run.
 * A Google ID token is the stand-in account picker's "google-id-token:" + e-mail.
 */
public class AuthStub {
    public static final String GOOGLE_TOKEN_PREFIX = "google-id-token:";
    /** The latest terms version; users who accepted an older one must accept again. */
    public volatile int termsVersion = 3;

    public static class User {
        public final String id = UUID.randomUUID().toString();
        public int termsVersion;
        public String email;
        public boolean emailVerified;
        public String phone;
        public boolean phoneVerified;
        public String google;
        public Integer birthYear;
        public String guardianState = "not-found";
        public String guardianEmail;
        public Map<String, String> profile;
        /** Every achievement the app sent to unlock (its JSON), repeats included. */
        public final List<String> achievements = new java.util.concurrent.CopyOnWriteArrayList<>();
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    public final List<User> users = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, String> messages = new LinkedHashMap<>();
    private final Map<String, String[]> loginCodes = new LinkedHashMap<>(); // e-mail -> {code, challenge}
    private final Map<String, String> pendingCodes = new LinkedHashMap<>();   // userId:kind -> code
    private final Map<String, String> pendingEmail = new LinkedHashMap<>();   // userId -> new e-mail
    private final Map<String, User> accessTokens = new LinkedHashMap<>();
    private final Map<String, User> refreshTokens = new LinkedHashMap<>();

    public AuthStub(StubServer server) {
        server.route("/auth/", request -> handle(request, request.getPath().substring("/auth/".length())));
        server.route("/amigo/", request -> amigo(request, request.getPath().substring("/amigo/".length())));
    }

    /** The last code the service sent to this e-mail address or phone number. */
    public synchronized String lastMessage(String to) {
        return messages.get(to);
    }

    public synchronized User user(String email) {
        for (User user : users) {
            if (email.equals(user.email) || email.equals(user.google)) return user;
        }
        return null;
    }

    /** The user whose access token this is, or null. */
    public synchronized User userOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    /** Makes every access token unknown, as when they expire. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Makes every refresh token unknown, as when the session has ended on the server. */
    public synchronized void expireRefreshTokens() {
        refreshTokens.clear();
    }

    private synchronized MockResponse handle(RecordedRequest request, String path) {
        String method = request.getMethod();
        JsonObject body = parse(request);
        if (path.equals("terms")) {
            return StubServer.json("{\"version\":" + termsVersion + ",\"elements\":[{\"type\":\"h1\",\"children\":null,\"content\":\"Villkor version "
                    + termsVersion + "\"},{\"type\":\"p\",\"children\":null,\"content\":\"Du ansvarar för ditt konto.\"}]}");
        }
        if (path.equals("login/email")) {
            String email = str(body, "email");
            if (!validEmail(email)) return error(400, "INVALID_EMAIL_FORMAT");
            if (user(email) == null) return error(404, "USER_NOT_FOUND");
            sendLoginCode(email, str(body, "challenge"));
            return StubServer.json("{\"message\":\"sent\"}");
        }
        if (path.equals("login/email/confirm")) {
            String email = str(body, "email");
            String[] sent = loginCodes.get(email);
            if (sent == null || !sent[0].equals(str(body, "code")) || !challengeMatches(sent[1], str(body, "challengeVerifier"))) {
                return error(400, "INVALID_SECRET");
            }
            loginCodes.remove(email);
            User user = user(email);
            user.emailVerified = true;
            return tokens(user);
        }
        if (path.equals("login/google") || path.equals("registration/google")) {
            String token = str(body, "externalToken");
            // A real Google ID token is a signed JWT that a server checks against Google's keys.
            // Here any string that starts with GOOGLE_TOKEN_PREFIX is accepted, and the rest of it
            // is taken as the account's e-mail, with no signature, audience or expiry check.
            if (token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) return error(400, "INVALID_EXTERNAL_TOKEN");
            String googleEmail = token.substring(GOOGLE_TOKEN_PREFIX.length());
            User byGoogle = null;
            for (User user : users) if (googleEmail.equals(user.google)) byGoogle = user;
            if (path.startsWith("login")) return byGoogle == null ? error(404, "USER_NOT_FOUND") : tokens(byGoogle);
            if (byGoogle != null) return error(409, "SOCIAL_ID_ALREADY_EXISTS");
            if (user(googleEmail) != null) return error(409, "EMAIL_ALREADY_EXISTS");
            if (body.get("approvedTermsVersion").getAsInt() != termsVersion) return error(400, "INVALID_TERMS_VERSION");
            User user = new User();
            user.email = googleEmail;
            user.emailVerified = true;
            user.google = googleEmail;
            user.termsVersion = termsVersion;
            users.add(user);
            return tokens(user);
        }
        if (path.equals("registration/email")) {
            String email = str(body, "email");
            if (!validEmail(email)) return error(400, "INVALID_EMAIL_FORMAT");
            if (body.get("approvedTermsVersion").getAsInt() != termsVersion) return error(400, "INVALID_TERMS_VERSION");
            if (user(email) != null) return error(409, "EMAIL_ALREADY_EXISTS");
            User user = new User();
            user.email = email;
            user.termsVersion = termsVersion;
            users.add(user);
            sendLoginCode(email, str(body, "challenge"));
            return StubServer.json("{\"message\":\"sent\"}");
        }
        if (path.equals("token/refresh")) {
            User user = refreshTokens.remove(str(body, "refreshToken"));
            return user == null ? error(401, "INVALID_TOKEN") : tokens(user);
        }
        if (path.equals("token/revoke")) {
            refreshTokens.remove(str(body, "refreshToken"));
            return new MockResponse().setResponseCode(204);
        }
        User user = accessTokens.get(String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
        if (user == null) return error(401, "INVALID_TOKEN");
        if (path.startsWith("token/id")) {
            if (user.termsVersion < termsVersion) return error(403, "ACCEPTED_TERMS_OUTDATED");
            return StubServer.json("{\"idToken\":\"id-" + user.id + "\"}");
        }
        if (path.equals("users/me/")) {
            if (user.termsVersion < termsVersion) return error(403, "ACCEPTED_TERMS_OUTDATED");
            return StubServer.json(userJson(user));
        }
        if (path.equals("users/me/terms/status")) {
            return StubServer.json("{\"latestTermsVersion\":" + termsVersion + ",\"isLatest\":" + (user.termsVersion == termsVersion) + "}");
        }
        if (path.equals("users/me/terms")) {
            int version = body.get("approvedTermsVersion").getAsInt();
            if (version != termsVersion) return error(400, "INVALID_TERMS_VERSION");
            user.termsVersion = version;
            return new MockResponse().setResponseCode(204);
        }
        if (path.equals("users/me/email/resendVerification")) {
            if (user.emailVerified) return error(409, "EMAIL_ALREADY_VERIFIED");
            send(user.email, code(user, "email"));
            return StubServer.json("{\"message\":\"sent\"}");
        }
        if (path.equals("users/me/email") && method.equals("PATCH")) {
            String email = str(body, "email");
            if (!validEmail(email)) return error(400, "INVALID_EMAIL_FORMAT");
            if (user(email) != null) return error(409, "EMAIL_ALREADY_EXISTS");
            pendingEmail.put(user.id, email);
            send(email, code(user, "change"));
            return StubServer.json("{\"message\":\"sent\"}");
        }
        if (path.equals("users/me/email/confirmChange")) {
            if (!String.valueOf(str(body, "code")).equals(pendingCodes.get(user.id + ":change"))) return error(400, "INVALID_CODE");
            pendingCodes.remove(user.id + ":change");
            user.email = pendingEmail.remove(user.id);
            user.emailVerified = true;
            return StubServer.json("{\"message\":\"changed\"}");
        }
        if (path.equals("users/me/phone")) {
            String phone = str(body, "phone");
            if (phone == null || !phone.matches("07\\d{8}")) return error(400, "INVALID_PHONE_FORMAT");
            if (user.phoneVerified) return error(409, "PHONE_ALREADY_ADDED");
            user.phone = phone;
            send(phone, code(user, "phone"));
            return StubServer.json("{\"message\":\"sent\"}");
        }
        if (path.equals("users/me/phone/confirm")) {
            if (!String.valueOf(str(body, "code")).equals(pendingCodes.get(user.id + ":phone"))) return error(400, "INVALID_CODE");
            pendingCodes.remove(user.id + ":phone");
            user.phoneVerified = true;
            return new MockResponse().setResponseCode(204);
        }
        if (path.equals("users/me/google")) {
            if (method.equals("DELETE")) {
                user.google = null;
                return new MockResponse().setResponseCode(204);
            }
            String token = str(body, "externalToken");
            if (token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) return error(400, "INVALID_EXTERNAL_TOKEN");
            String googleEmail = token.substring(GOOGLE_TOKEN_PREFIX.length());
            for (User other : users) if (other != user && googleEmail.equals(other.google)) return error(409, "SOCIAL_ID_ALREADY_EXISTS");
            user.google = googleEmail;
            return new MockResponse().setResponseCode(204);
        }
        if (path.equals("guardian-approval/check")) {
            user.birthYear = body.get("birthYear").getAsInt();
            boolean child = java.time.Year.now().getValue() - user.birthYear < 13;
            user.guardianState = !child ? "not-needed" : user.guardianEmail != null ? user.guardianState : "needed";
            return StubServer.json("{\"state\":\"" + user.guardianState + "\"}");
        }
        if (path.equals("guardian-approval/request")) {
            String guardian = str(body, "guardianEmail");
            if (!validEmail(guardian)) return error(400, "INVALID_EMAIL_FORMAT");
            user.guardianEmail = guardian;
            user.guardianState = "pending";
            send(guardian, "approve:" + user.id);
            return StubServer.json(guardianJson(user));
        }
        if (path.equals("guardian-approval/")) {
            return StubServer.json(guardianJson(user));
        }
        return error(404, "NOT_FOUND");
    }

    /** The user follows the link in the last verification mail sent to this address. */
    public synchronized void followVerificationLink(String email) {
        User user = user(email);
        if (user != null && pendingCodes.remove(user.id + ":email") != null) user.emailVerified = true;
    }

    /** A guardian answers the request mail with yes. */
    public synchronized void guardianApproves(String guardianEmail) {
        for (User user : users) if (guardianEmail.equals(user.guardianEmail)) user.guardianState = "approved";
    }

    private synchronized MockResponse amigo(RecordedRequest request, String path) {
        User user = accessTokens.get(String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
        if (user == null) return error(401, "INVALID_TOKEN");
        JsonObject body = parse(request);
        if (path.equals("amigo/v3/users/me/profile")) {
            switch (request.getMethod()) {
                case "GET":
                    return user.profile == null ? error(404, "NOT_FOUND") : StubServer.json(gson.toJson(user.profile));
                case "PUT":
                    if (user.profile == null) {
                        user.profile = new LinkedHashMap<>();
                        user.profile.put("username", "user" + user.id.substring(0, 6));
                        user.profile.put("birthYear", user.birthYear == null ? null : String.valueOf(user.birthYear));
                    }
                    return StubServer.json(gson.toJson(user.profile));
                default:
                    String username = str(body, "username");
                    if (username != null && username.trim().isEmpty()) return error(400, "BAD_REQUEST");
                    for (User other : users) {
                        if (other != user && other.profile != null && username != null && username.equals(other.profile.get("username"))) {
                            return error(409, "USERNAME_ALREADY_TAKEN");
                        }
                    }
                    if (user.profile == null) user.profile = new LinkedHashMap<>();
                    for (String key : body.keySet()) {
                        if (!body.get(key).isJsonNull()) user.profile.put(key, body.get(key).getAsString());
                    }
                    return StubServer.json(gson.toJson(user.profile));
            }
        }
        if (path.equals("amigo/v3/users/me/achievements")) {
            // 201 when the achievement is new to the user, 200 when it was unlocked before
            boolean created = !user.achievements.contains(body.toString());
            user.achievements.add(body.toString());
            return StubServer.json("{\"data\":" + (body.size() == 0 ? "{}" : body.toString()) + "}").setResponseCode(created ? 201 : 200);
        }
        if (path.startsWith("demographics")) {
            if (user.profile == null) return error(404, "NOT_FOUND");
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> entry : user.profile.entrySet()) {
                if (entry.getValue() == null) continue;
                list.append(list.length() == 0 ? "" : ",").append("{\"prop\":").append(gson.toJson(entry.getKey()))
                        .append(",\"value\":").append(gson.toJson(entry.getValue())).append('}');
            }
            return StubServer.json("{\"demographics\":[" + list + "]}");
        }
        return error(404, "NOT_FOUND");
    }

    private void sendLoginCode(String email, String challenge) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        loginCodes.put(email, new String[]{code, challenge});
        send(email, code);
    }

    private String code(User user, String kind) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(user.id + ":" + kind, code);
        return code;
    }

    private void send(String to, String message) {
        messages.put(to, message);
    }

    /** A login started with a challenge is confirmed only with the verifier it was made from. */
    private static boolean challengeMatches(String challenge, String verifier) {
        if (challenge == null) return true;
        if (verifier == null) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).equals(URLDecoder.decode(challenge, "UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    private MockResponse tokens(User user) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return StubServer.json("{\"accessToken\":\"" + access + "\",\"refreshToken\":\"" + refresh + "\"}");
    }

    private String userJson(User user) {
        List<String> accounts = new ArrayList<>();
        if (user.email != null) accounts.add(account("email", user.email, user.emailVerified));
        if (user.phone != null) accounts.add(account("phone", user.phone, user.phoneVerified));
        if (user.google != null) accounts.add(account("google", user.google, true));
        return "{\"userId\":\"" + user.id + "\",\"termsVersion\":" + user.termsVersion + ",\"accounts\":[" + String.join(",", accounts) + "]}";
    }

    private String account(String type, String value, boolean verified) {
        return "{\"type\":\"" + type + "\",\"value\":" + gson.toJson(value) + ",\"verified\":" + verified + "}";
    }

    private String guardianJson(User user) {
        return "{\"state\":\"" + user.guardianState + "\",\"userEmail\":" + gson.toJson(user.email)
                + ",\"guardianEmail\":" + gson.toJson(user.guardianEmail) + "}";
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static JsonObject parse(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        try {
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static MockResponse error(int status, String type) {
        return StubServer.json("{\"status\":" + status + ",\"type\":\"" + type + "\",\"message\":\"" + type + "\",\"hint\":null}")
                .setResponseCode(status);
    }
}
