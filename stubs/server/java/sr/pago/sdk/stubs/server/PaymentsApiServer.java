// Stand-in for the payments API backend that the SDK talks to (see the class comment).
package sr.pago.sdk.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's payments API backend, run on 127.0.0.1 by tests and the example app.
 * It serves the endpoints the SDK's Repository calls and computes every answer from the request:
 * server time, instalment promotions (equal monthly payments without interest, with the
 * merchant's commission from a rate table per plan), encrypted card payments (decrypted with the
 * private key matching Encryptor's public key, then checked for token, amount, Luhn and
 * expiry), signatures and reversals (refunds) of the payments it approved, and payment-token
 * lookups from payment_tokens.json. Every error body is
 * {"success":false,"error":{"code","description","detail":{"message"}}}: an HTTP 4xx for the card
 * payment and unknown paths, HTTP 200 for the other endpoints.
 */
public final class PaymentsApiServer extends LoopbackServer {

    private static final int[] PLAN_MONTHS = {3, 6, 9, 12};
    private static final String[] PLAN_RATES = {"4.5", "7.5", "10", "12.5"};
    private static final String CASH_RATE = "0";
    private static final Pattern PAN = Pattern.compile("^;?(\\d{12,19})F*(?=$|[=D?])(?:[=D](\\d{2})(\\d{2}))?");
    private static final Pattern REVERSAL = Pattern.compile("/v1/operations/apply-reversal/([^/]+)/system");

    private static final Gson GSON = new Gson();

    private final PrivateKey privateKey;
    private final String bearerToken;
    private final String appKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> transactions = new ConcurrentHashMap<>();
    private volatile Clock clock = Clock.systemDefaultZone();
    private volatile JsonObject lastPaymentRequest;

    /**
     * @param bearerToken the session token accepted as "Bearer token" (the one in the account table)
     * @param appToken    with appSecret, the application credentials expected by /v1/configuration
     *                    as "token secret"
     */
    public PaymentsApiServer(String bearerToken, String appToken, String appSecret) throws IOException, GeneralSecurityException {
        this.bearerToken = bearerToken;
        this.appKey = appToken + " " + appSecret;
        try (InputStream in = PaymentsApiServer.class.getResourceAsStream("payments_api_private_key.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        }
    }

    /** The server's clock, used for /v1/configuration, receipt timestamps and card expiry. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The last decrypted card payment body (the SDK's TpPayment JSON), or null. */
    public JsonObject getLastPaymentRequest() {
        return lastPaymentRequest;
    }

    /**
     * An approved transaction by its id: {"result": the CardPaymentResult JSON, "reversed": bool,
     * "signature": Base64 image once uploaded}, or null if the server never approved it.
     */
    public JsonObject getTransaction(String transactionId) {
        JsonObject record = transactions.get(transactionId);
        return record == null ? null : record.deepCopy();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher reversal = REVERSAL.matcher(path);
        boolean cardPayment = method.equals("POST") && path.equals("/v1/payment/card");
        int status = 200;
        JsonObject body;
        try {
            if (cardPayment) {
                body = payment(exchange);
            } else if (method.equals("GET") && path.equals("/v1/configuration")) {
                body = configuration(exchange);
            } else if (method.equals("GET") && path.startsWith("/v1/partial-payment/promotion/")) {
                body = promotions(exchange, path.substring("/v1/partial-payment/promotion/".length()).split("/"));
            } else if (method.equals("POST") && path.equals("/v1/payment/signature")) {
                body = signature(exchange);
            } else if (method.equals("GET") && reversal.matches()) {
                body = reversal(exchange, reversal.group(1));
            } else if (method.equals("GET") && path.startsWith("/v1/payment/token/")) {
                body = paymentToken(exchange, path.substring("/v1/payment/token/".length()));
            } else {
                status = 404;
                body = new ApiError(404, "NOT_FOUND", "Recurso no encontrado", method + " " + path + " no existe").body;
            }
        } catch (ApiError e) {
            // Card payment errors go out as HTTP errors, which the SDK parses as CardPaymentError.
            // The other endpoints answer 200 with success false: the SDK reads that as Failure and
            // reports it through onError(code, message), the only error path their callers handle.
            status = cardPayment ? e.status : 200;
            body = e.body;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject configuration(HttpExchange exchange) throws ApiError {
        requireAuthorization(exchange, appKey);
        return success(json("currentDate", ZonedDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
    }

    private JsonObject promotions(HttpExchange exchange, String[] params) throws ApiError {
        requireBearer(exchange);
        if (params.length != 2 || !params[0].matches("\\d{6}")) {
            throw new ApiError(400, "INVALID_REQUEST", "Solicitud no válida", "Se esperaba el BIN de 6 dígitos y el monto");
        }
        BigDecimal amount = positiveAmount(params[1]);
        JsonArray promotions = new JsonArray();
        for (int i = 0; i < PLAN_MONTHS.length; i++) {
            BigDecimal rate = new BigDecimal(PLAN_RATES[i]);
            BigDecimal perMonth = amount.divide(BigDecimal.valueOf(PLAN_MONTHS[i]), 2, RoundingMode.HALF_UP);
            promotions.add(json("months", PLAN_MONTHS[i], "rate", rate, "amount", perMonth.toPlainString(), "promotionId", PLAN_MONTHS[i]));
        }
        return success(json("binInfo", json("cardBrand", brand(params[0])), "promotions", promotions,
                "cash", json("type", "cash", "fixed", "0.00", "variable", CASH_RATE, "detail", "Pago de contado")));
    }

    private JsonObject payment(HttpExchange exchange) throws ApiError {
        requireBearer(exchange);
        JsonObject request = readJson(exchange);
        JsonObject payment;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] key = rsa.doFinal(Base64.getMimeDecoder().decode(string(request, "key")));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
            byte[] json = aes.doFinal(Base64.getMimeDecoder().decode(string(request, "data")));
            payment = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new ApiError(400, "INVALID_REQUEST", "Solicitud no válida", "No se pudo descifrar el pago");
        }
        lastPaymentRequest = payment;

        JsonObject card = object(payment, "card");
        JsonObject details = object(payment, "payment");
        JsonObject total = object(payment, "total");
        positiveAmount(string(total, "amount"));
        int months = parseMonths(string(payment, "months"));
        Map<String, String> tlv = parseTlv(string(payment, "emv"));
        String arqc = tlv.get("9F26");

        // The number comes from the first source that holds one; the expiry from the first that
        // carries it (a track's YYMM), else from tag 5F24. Swiped tracks arrive Base64-encoded
        // (Newland) or as read (QPOS/BBPOS).
        Matcher pan = null;
        String expiry = tlv.get("5F24");
        String track2 = string(object(payment, "msr"), "msr_2");
        for (String source : new String[]{string(card, "number"), decoded(track2), track2, tlv.get("57"), tlv.get("5A")}) {
            Matcher matcher = PAN.matcher(source == null ? "" : source);
            if (matcher.lookingAt()) {
                pan = pan == null ? matcher : pan;
                if (matcher.group(2) != null) {
                    expiry = matcher.group(2) + matcher.group(3);
                    break;
                }
            }
        }
        if (pan == null || !luhn(pan.group(1))) {
            throw decline("INVALID_CARD", "El número de tarjeta no es válido", arqc);
        }
        String number = pan.group(1);
        String month = string(card, "expiration_month");
        String year = string(card, "expiration_year");
        if (month == null || year == null) {
            year = expiry == null ? null : expiry.substring(0, 2);
            month = expiry == null ? null : expiry.substring(2, 4);
        }
        if (month == null || year == null || !month.matches("0[1-9]|1[0-2]") || !year.matches("\\d{2}|\\d{4}")
                || YearMonth.of(Integer.parseInt(year.length() == 2 ? "20" + year : year), Integer.parseInt(month)).isBefore(YearMonth.now(clock))) {
            throw decline("EXPIRED_CARD", "La tarjeta está vencida o su vigencia no es válida", arqc);
        }

        String transactionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String authorizationCode = String.format("%06d", random.nextInt(1_000_000));
        String brand = brand(number);
        String masked = "*".repeat(number.length() - 4) + number.substring(number.length() - 4);
        String method = string(card, "method");
        String cryptogramType = arqc == null ? null : "ARQC";
        JsonObject receipt = json(
                "transaction", transactionId,
                "timestamp", ZonedDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")),
                "payment_method", method,
                "authorization_code", authorizationCode,
                "status", "approved",
                "reference", json("description", string(object(details, "reference"), "description")),
                "card", json("number", masked, "holder_name", string(card, "holder_name"), "label", brand),
                "total", total,
                "tip", details.has("tip") ? details.get("tip") : json("amount", "0.00", "currency", string(total, "currency")),
                "origin", payment.has("origin") ? payment.get("origin") : details.get("origin"),
                "affiliation", string(object(payment, "affiliated"), "user"),
                "ARQC", arqc,
                "cryptogram_type", cryptogramType,
                "AID", tlv.getOrDefault("4F", tlv.getOrDefault("84", tlv.get("9F06"))),
                "transaction_type", months > 1 ? "sale_" + months + "_months" : "sale");
        JsonObject result = json(
                "token", UUID.randomUUID().toString(),
                "status", true,
                "method", method,
                "autorization_code", authorizationCode,
                "cryptogram_type", cryptogramType,
                "cryptogram_value", arqc,
                "card", masked,
                "recipe", receipt,
                "card_type", string(card, "type") != null ? string(card, "type") : brand,
                "emv_response", issuerResponse(arqc, "00"),
                "operation_id", transactionId);
        transactions.put(transactionId, json("result", result, "reversed", false));
        return success(result);
    }

    private JsonObject signature(HttpExchange exchange) throws ApiError {
        requireBearer(exchange);
        JsonObject request = readJson(exchange);
        JsonObject record = approvedTransaction(string(request, "operation"));
        if (!record.getAsJsonObject("result").get("token").getAsString().equals(string(request, "token"))) {
            throw new ApiError(404, "TRANSACTION_NOT_FOUND", "Transacción no encontrada", "El token no corresponde a la transacción");
        }
        String image = string(request, "image");
        try {
            if (image == null || Base64.getMimeDecoder().decode(image).length == 0) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "INVALID_SIGNATURE", "Firma no válida", "La imagen de la firma no es Base64 válido");
        }
        record.addProperty("signature", image.replaceAll("\\s+", ""));
        return success(null);
    }

    private JsonObject reversal(HttpExchange exchange, String transactionId) throws ApiError {
        requireBearer(exchange);
        JsonObject record = approvedTransaction(transactionId);
        if (record.get("reversed").getAsBoolean()) {
            throw new ApiError(400, "ALREADY_REVERSED", "Transacción ya cancelada", "La transacción " + transactionId + " ya fue cancelada");
        }
        record.addProperty("reversed", true);
        return success(null);
    }

    /** The payment behind a QR or NFC payment token, from payment_tokens.json, as a flat success body. */
    private JsonObject paymentToken(HttpExchange exchange, String token) throws ApiError, IOException {
        requireBearer(exchange);
        JsonObject tokens;
        try (InputStream in = PaymentsApiServer.class.getResourceAsStream("payment_tokens.json")) {
            tokens = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (!tokens.has(token)) {
            throw new ApiError(404, "TOKEN_NOT_FOUND", "Token no encontrado", "No existe el token de pago " + token);
        }
        JsonObject info = json("success", true, "token", token);
        tokens.getAsJsonObject(token).entrySet().forEach(entry -> info.add(entry.getKey(), entry.getValue()));
        return info;
    }

    private JsonObject approvedTransaction(String transactionId) throws ApiError {
        JsonObject record = transactionId == null ? null : transactions.get(transactionId);
        if (record == null) {
            throw new ApiError(404, "TRANSACTION_NOT_FOUND", "Transacción no encontrada", "No existe la transacción " + transactionId);
        }
        return record;
    }

    private void requireBearer(HttpExchange exchange) throws ApiError {
        requireAuthorization(exchange, "Bearer " + bearerToken);
    }

    private void requireAuthorization(HttpExchange exchange, String expected) throws ApiError {
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new ApiError(401, "INVALID_TOKEN", "No autorizado", "Las credenciales enviadas no son válidas");
        }
    }

    private JsonObject readJson(HttpExchange exchange) throws ApiError {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new ApiError(400, "INVALID_REQUEST", "Solicitud no válida", "El cuerpo no es un JSON válido");
        }
    }

    private static BigDecimal positiveAmount(String value) throws ApiError {
        try {
            BigDecimal amount = new BigDecimal(value);
            if (amount.signum() > 0) return amount;
        } catch (RuntimeException ignored) {
        }
        throw new ApiError(400, "INVALID_AMOUNT", "Monto no válido", "El monto debe ser mayor a cero");
    }

    private static int parseMonths(String value) throws ApiError {
        int months = value == null || !value.matches("\\d{1,2}") ? -1 : Integer.parseInt(value);
        if (months == 0 || months == 1 || Arrays.stream(PLAN_MONTHS).anyMatch(plan -> plan == months)) return months;
        throw new ApiError(400, "INVALID_MONTHS", "Plazo no válido", "No hay promoción a " + value + " meses");
    }

    private ApiError decline(String code, String message, String arqc) {
        ApiError error = new ApiError(400, code, "Transacción rechazada", message);
        error.body.getAsJsonObject("error").getAsJsonObject("detail").addProperty("emv_response", issuerResponse(arqc, "05"));
        return error;
    }

    /** Issuer authentication data for tag 91: an 8-byte ARPC derived from the ARQC, then the response code. */
    private static String issuerResponse(String arqc, String responseCode) {
        if (arqc == null) return null;
        try {
            // The 8-byte ARPC is the first 8 bytes of a SHA-256 digest of the ARQC hex and the
            // response code, unlike EMV issuers, which derive it from the ARQC with a key shared
            // with the card. A card that checks issuer authentication will therefore not find this
            // value valid, although the layout (8-byte ARPC, then the 2-byte response code)
            // follows tag 91.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((arqc + responseCode).getBytes(StandardCharsets.US_ASCII));
            HexFormat hex = HexFormat.of().withUpperCase();
            return hex.formatHex(digest, 0, 8) + hex.formatHex(responseCode.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Flattens BER-TLV hex (descending into constructed tags) into tag -> value hex. */
    private static Map<String, String> parseTlv(String hex) {
        Map<String, String> tags = new HashMap<>();
        if (hex == null) return tags;
        hex = hex.toUpperCase();
        int i = 0;
        try {
            while (i + 4 <= hex.length()) {
                int tagStart = i;
                boolean constructed = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x20) != 0;
                if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                    do i += 2; while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0);
                }
                String tag = hex.substring(tagStart, i += 2);
                int length = Integer.parseInt(hex.substring(i, i += 2), 16);
                if (length > 0x80) {
                    int bytes = length & 0x7F;
                    length = Integer.parseInt(hex.substring(i, i += bytes * 2), 16);
                }
                if (!constructed) tags.put(tag, hex.substring(i, i + length * 2));
                else tags.putAll(parseTlv(hex.substring(i, i + length * 2)));
                i += length * 2;
            }
        } catch (RuntimeException ignored) {
            // A truncated blob keeps the tags read so far.
        }
        return tags;
    }

    private static String decoded(String base64) {
        try {
            return base64 == null ? null : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.US_ASCII);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1 && (digit *= 2) > 9) digit -= 9;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (two == 34 || two == 37) return "AMEX";
        if (number.startsWith("4")) return "VISA";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MASTERCARD";
        return "OTRA";
    }

    private static JsonObject object(JsonObject parent, String name) {
        return parent.has(name) && parent.get(name).isJsonObject() ? parent.getAsJsonObject(name) : new JsonObject();
    }

    private static String string(JsonObject parent, String name) {
        return parent.has(name) && parent.get(name).isJsonPrimitive() ? parent.get(name).getAsString() : null;
    }

    private static JsonObject success(JsonObject result) {
        return result == null ? json("success", true) : json("success", true, "result", result);
    }

    /** Builds a JSON object from name/value pairs; values may be JSON elements, strings, numbers, booleans or null. */
    private static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static final class ApiError extends Exception {
        final int status;
        final JsonObject body;

        ApiError(int status, String code, String description, String message) {
            super(message);
            this.status = status;
            body = json("success", false, "error", json("code", code, "description", description, "detail", json("message", message)));
        }
    }
}
