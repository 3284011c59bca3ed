/*
 * Runs a NanoHTTPD server on the device's Wi-Fi address so that a client on the same network can
 * drive a payment terminal through JSON endpoints under /v1. startServer checks Wi-Fi, the shared
 * started flag and the port range before it listens; stopServer stops the server and unregisters
 * the network receiver. serve checks headers and passes charges and cancels to the
 * TerminalListener, holding each charge request until the listener answers through a
 * TMPaymentListener. Each IP or SSID read, including reads fired by Wi-Fi broadcasts, caches the
 * value under a Global key and notifies the listener when it changes. Every response is a
 * WebServerResponse serialized by Gson, with CORS headers added.
 */
package sr.pago.sdk.webserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.srpago.sdkentities.reader.SrPagoDefinitions;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.TMPaymentListener;
import sr.pago.sdk.interfaces.TerminalListener;
import sr.pago.sdk.model.TerminalChargeRS;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.Logger;

/**
 * T is the type of the detail carried in responses; serve only fills it with a JsonObject from the
 * status endpoint, through an unchecked cast.
 */
public class AndroidWebServer<T> extends NanoHTTPD {
    private Context appContext;
    private WifiManager wifiManager;
    /**
     * Static, so every instance in the process shares one started state: once any instance has
     * started, a second server object gets ALREADY_STARTED.
     */
    private static boolean isStarted = false;
    private static final String TAG = "AndroidWebServer";
    private TerminalListener terminalListener;
    private Handler handler;
    private ExecutorService backgroundExecutor;
    private BroadcastReceiver broadcastReceiverNetworkState;

    public AndroidWebServer(int port, Context appContext) {
        super(port);
        this.appContext = appContext;
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, such as the main thread.
        handler = new Handler();
        wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registers the Wi-Fi receiver as soon as the object exists, before the server starts; it
        // stays registered until stopServer runs on a started server.
        initBroadcastReceiverNetworkStateChanged();
    }

    /*
     * Setter del terminalListener
     * */
    public void setTerminalListener(TerminalListener terminalListener) {
        this.terminalListener = terminalListener;
    }

    /*
     * Custom startServer, con validaciones
     * */
    public void startServer(int port) {
        // The checks run in a fixed order and only the first one that fails is reported: no Wi-Fi,
        // then already started, then the port range. The port argument is only range-checked and
        // passed to onTerminalModeStarted; the socket binds to the port given to the constructor.
        if (isConnectedInWifi()) {
            if (!isStarted) {
                // Accepts 1001 to 9998: 8080 passes, while 1000 and 9999 give INVALID_PORT.
                if (port > 1000 && port < 9999) {
                    try {
                        // Any exception from binding, such as a port already in use, is reported
                        // as PORT_UNAVAILABLE, and isStarted stays false.
                        super.start();
                        isStarted = true;
                        // The argument is evaluated first, and getIpAccess runs change detection,
                        // so onIpUpdated may fire just before onTerminalModeStarted.
                        terminalListener.onTerminalModeStarted(getIpAccess(), port);
                    } catch (Exception e) {
                        e.printStackTrace();
                        terminalListener.onError(SrPagoDefinitions.TerminalError.PORT_UNAVAILABLE);
                    }
                } else {
                    terminalListener.onError(SrPagoDefinitions.TerminalError.INVALID_PORT);
                }
            } else {
                terminalListener.onError(SrPagoDefinitions.TerminalError.ALREADY_STARTED);
            }
        } else {
            terminalListener.onError(SrPagoDefinitions.TerminalError.NO_WIFI);
        }
    }

    public void stopServer() {
        // Does nothing when the server is not started, so the receiver registered by the
        // constructor is released only after a successful start.
        if (isStarted) {
            super.stop();
            isStarted = false;
            if (broadcastReceiverNetworkState != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; catching it keeps a repeated stop from crashing.
                    appContext.unregisterReceiver(broadcastReceiverNetworkState);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /*
     * isStarted
     * */
    public boolean isServerStarted() {
        return isStarted;
    }

    public void updateTerminalListener(TerminalListener terminalListener) {
        this.terminalListener = terminalListener;
    }

    /**
     * Reading the IP also runs ipChanged, so this getter can notify onIpUpdated.
     */
    public String getIp() {
        return getIpAccess();
    }

    /**
     * Reading the SSID also runs ssidChanged, so this getter can notify onSsidUpdated.
     */
    public String getWifiSsid() {
        return getSSID();
    }

    /**
     * Routes by exact URI match (NanoHTTPD leaves the query string out of getUri), so a trailing
     * slash or any other path falls to the default BAD_REQUEST branch.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Logger.logDebug(TAG, "getMethod() " + session.getMethod() + "]");
        Logger.logDebug(TAG, "getUri() " + session.getUri() + "]");
        Logger.logDebug(TAG, "getHeaders() " + session.getHeaders() + "]");

        // /v1/connect is answered before the header check, so a client can test reachability
        // without credentials. GET returns success true; any other method returns an empty object,
        // because Gson drops null fields by default.
        if (session.getUri().equals("/v1/connect")) {
            if (session.getMethod().equals(Method.GET))
                return buildResponse(Response.Status.OK, true, null, null, null);
            else
                return buildResponse(Response.Status.OK, null, null, null, null);
        }

        // OPTIONS is exempt because browsers send CORS preflights without the custom headers.
        if (!validateHeaders(session.getHeaders()) && !session.getMethod().equals(Method.OPTIONS))
            return buildResponse(Response.Status.BAD_REQUEST, false, "BAD_HEADERS", "Faltan headers o son inv\u00e1lidos", null);

        switch (session.getUri()) {
            case "/v1/charge":
                if (Method.POST.equals(session.getMethod())) {
                    // Init parsing que obtendra el json recibido.
                    Map<String, String> files = new HashMap<>();
                    // A one-slot array lets the anonymous callback hand its Response back to this
                    // thread, since a captured local must be effectively final.
                    final Response[] responsearray = new Response[1];
                    try {
                        // For a POST body that is not form-encoded, NanoHTTPD's parseBody stores
                        // the raw text under the key postData.
                        session.parseBody(files);
                        String stringBody = files.get("postData");
                        Logger.logDebug(TAG, "Body -> " + stringBody);
                        Gson gson = new Gson();
                        TerminalChargeRS terminalChargeRS = gson.fromJson(stringBody, TerminalChargeRS.class);
                        // Un latch nuevo por cada cobro para esperar la respuesta del listener.
                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        // Only the token from the parsed body is passed on. The listener decides
                        // whether to start the payment and must call one of the two callbacks to
                        // release this request.
                        terminalListener.onPaymentReceived(terminalChargeRS.getToken(), new TMPaymentListener() {
                            @Override
                            public void onPaymentAccepted() {
                                Logger.logWarning(TAG, "onPaymentAccepted");
                                responsearray[0] = buildResponse(Response.Status.OK, true, "PAYMENT_PROCESS_STARTED", "Pago iniciado", null);
                                Logger.logWarning(TAG, "onPaymentAccepted -> created response");
                                countDownLatch.countDown();
                                Logger.logWarning(TAG, "onPaymentAccepted -> countedDown");
                            }

                            @Override
                            public void onPaymentDeclined(SrPagoDefinitions.TerminalError status) {
                                Logger.logWarning(TAG, "onPaymentDeclined");
                                // A decline still returns HTTP 200; the refusal is carried as
                                // success false, with the TerminalError name as the code.
                                responsearray[0] = buildResponse(Response.Status.OK, false, status.name(), null, null);
                                Logger.logWarning(TAG, "onPaymentDeclined -> created response");
                                countDownLatch.countDown();
                                Logger.logWarning(TAG, "onPaymentDeclined -> countedDown");
                            }
                        });
                        Logger.logWarning(TAG, "charge -> about to await");
                        // Blocks this NanoHTTPD worker thread until a callback counts the latch
                        // down; an interrupt ends in the BAD_REQUEST reply below.
                        countDownLatch.await();
                        Logger.logWarning(TAG, "charge -> about to return");
                        return responsearray[0];
                    } catch (IOException | ResponseException | InterruptedException ex) {
                        return buildResponse(Response.Status.BAD_REQUEST, false, "BAD_REQUEST", "Error en el cuerpo de la petici\u00f3n", null);
                    }
                } else if (Method.OPTIONS.equals(session.getMethod()))
                    return buildResponse(Response.Status.OK, null, null, null, null);
                else
                    return buildResponse(Response.Status.BAD_REQUEST, false, "BAD_REQUEST", "El servicio no existe", null);

            case "/v1/cancel":
                if (Method.GET.equals(session.getMethod())) {
                    // The listener is notified and PAYMENT_CANCELED is returned at once, without
                    // waiting for any outcome.
                    terminalListener.onCancelPayment();
                    return buildResponse(Response.Status.OK, true, "PAYMENT_CANCELED", "Pago cancelado", null);
                } else if (Method.OPTIONS.equals(session.getMethod()))
                    return buildResponse(Response.Status.OK, null, null, null, null);
                else
                    return buildResponse(Response.Status.BAD_REQUEST, false, "BAD_REQUEST", "El servicio no existe", null);
            case "/v1/status":
                if (Method.GET.equals(session.getMethod())) {
                    // Reports the SDK's last recorded status and transaction, not anything tied to
                    // this client's own request.
                    SrPagoDefinitions.Status status = SrPagoTP.getInstance().getLastStatus();
                    String transaction = SrPagoTP.getInstance().getLastTransaction();
                    Gson gson = new Gson();
                    JsonObject jsonRecip = null;
                    // Extracts result.recipe from the stored transaction JSON. A null or malformed
                    // transaction, a missing key or a value that is not an object all end in the
                    // catch and leave the detail null.
                    try {
                        JsonObject jsonObject = gson.fromJson(transaction, JsonObject.class);
                        JsonObject jsonResult = (JsonObject) jsonObject.get("result");
                        jsonRecip = (JsonObject) jsonResult.get("recipe");
                    } catch (Exception ex) {
                        jsonRecip = null;
                    }
                    // ON_PAYMENT_ERROR gives success false with the reader's error message,
                    // ON_PAYMENT_SUCCESS gives success true with the recipe as detail, any other
                    // status gives just its name, and no status yet gives READER_READY.
                    if (status != null) {
                        switch (status) {
                            case ON_PAYMENT_ERROR:
                                return buildResponse(Response.Status.OK, false, status.name(), SrPagoTP.getInstance().getReader().getErrorMessage(), null);
                            case ON_PAYMENT_SUCCESS:
                                return buildResponse(Response.Status.OK, true, status.name(), "Pago aprobado", (T) jsonRecip);
                            default:
                                return buildResponse(Response.Status.OK, true, status.name(), null, null);
                        }
                    } else {
                        return buildResponse(Response.Status.OK, true, "READER_READY", null, null);
                    }
                } else if (Method.OPTIONS.equals(session.getMethod()))
                    return buildResponse(Response.Status.OK, null, null, null, null);
                else
                    return buildResponse(Response.Status.BAD_REQUEST, false, "BAD_REQUEST", "El servicio no existe", null);

            default:
                return buildResponse(Response.Status.BAD_REQUEST, false, "BAD_REQUEST", "El servicio no existe", null);
        }
    }

    /*
     * Regresar un response con el formato requerido.
     * */
    private Response buildResponse(Response.Status status, Boolean success, String code, String message, T detail) {
        // Puts code, message and detail under result when success is true and under error when it
        // is false, then sends the JSON at fixed length. For example, (OK, false, "BAD_HEADERS",
        // msg, null) yields {"success":false,"error":{"code":"BAD_HEADERS","message":msg}}.
        return setHeaders(newFixedLengthResponse(status, "application/json", responseObjToJson(new WebServerResponse<>(success, code, message, detail))));
    }

    /*
     * Convertir el objeto de respuesta en json
     * */
    private String responseObjToJson(WebServerResponse webServerResponse) {
        // A default Gson omits null fields and ignores @Expose, so absent parts do not appear in
        // the JSON.
        Gson gson = new Gson();
        return gson.toJson(webServerResponse);
    }

    /*
     * Setear los headers que necesitan las respuestas.
     * */
    private Response setHeaders(Response response) {
        // Every response gets these headers, preflight answers included, so a browser page on any
        // origin can call the endpoints; Max-Age lets the browser cache a preflight for 1000
        // seconds.
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
        response.addHeader("Access-Control-Max-Age", "1000");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Accept, X-Requested-With, Session, Authorization, X-User-Agent");
        Logger.logWarning(TAG, "setHeaders -> returning");
        return response;
    }

    /*
     * Validar que contenga todos los headers requeridos para realizar la petición
     * */
    private boolean validateHeaders(Map<String, String> headers) {
        // Only the presence of each header is checked, not its value. The keys are lowercase to
        // match NanoHTTPD's normalized header names.
        return headers.containsKey("content-type") && headers.containsKey("authorization") && headers.containsKey("x-user-agent");
    }

    /*
     * Obtener la IpAddress de la conexión Wifi.
     * */
    private String getIpAccess() {
        // WifiInfo gives the IPv4 address as an int with the first octet in the lowest byte, so
        // the bytes are read from low to high, and & 0xff drops sign-extended bits. Example:
        // 0x0A01A8C0 gives 192.168.1.10.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String formatedIpAddress = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        Logger.logDebug(TAG, "getIpAccess -> " + formatedIpAddress);
        // Runs change detection on every read, so any caller of getIpAccess may trigger
        // onIpUpdated.
        ipChanged(formatedIpAddress);
        return formatedIpAddress;
    }

    /*
     * Se encarga de comparar el valor del ip pasado por parametro, si no es igual al anterior
     * entonces se modificará el valor almacenado y se notificara al listener
     * */
    private void ipChanged(String newIp) {
        // Compares the new IP with the value last stored under key_terminal_ip, so repeated reads
        // of the same address notify the listener only once.
        if (!newIp.equals(Global.getStringKey(appContext, "key_terminal_ip"))) {
            Global.setStringKey(appContext, "key_terminal_ip", newIp);
            terminalListener.onIpUpdated(newIp);
        }
    }

    /*
     * Obtener la Ssid del la conexión Wifi
     * */
    private String getSSID() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        Logger.logDebug(TAG, "getSSID -> " + ssid);
        ssidChanged(ssid);
        return ssid;
    }

    /*
     * Se encarga de comparar el valor del la Ssid pasado por parametro, si no es igual al anterior
     * entonces se modificará el valor almacenado y se notificara al listener
     * */
    private void ssidChanged(String ssid) {
        // Same pattern as ipChanged, keyed on key_terminal_device_ssid, so the listener hears each
        // new network name once.
        if (!ssid.equals(Global.getStringKey(appContext, "key_terminal_device_ssid"))) {
            Global.setStringKey(appContext, "key_terminal_device_ssid", ssid);
            terminalListener.onSsidUpdated(ssid);
        }
    }

    /*
     * Verificar que este conectado a una red Wifi
     * */
    private boolean isConnectedInWifi() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // All five conditions must hold: an active network that is available and connected, Wi-Fi
        // switched on, and WIFI as the active network's type name. A device on mobile data with
        // Wi-Fi enabled therefore fails.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected() && wifiManager.isWifiEnabled() && netInfo.getTypeName().equals("WIFI"))
            return true;
        return false;
    }

    /*
     * Este metodo se encarga de inicializar los objetos necesarios para poder
     * hacer la escucha de los cambios en la conectividad Wifi.
     * */
    private void initBroadcastReceiverNetworkStateChanged() {
        IntentFilter filters = new IntentFilter();
        // Covers the Wi-Fi radio turning on or off and changes in connection state, either of
        // which can change the address or the network name.
        filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filters.addAction("android.net.wifi.STATE_CHANGE");
        broadcastReceiverNetworkState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reading both values runs ipChanged and ssidChanged, which push any new value
                // to the listener; a receiver registered this way runs on the main thread.
                getIpAccess();
                getSSID();
            }
        };
        appContext.registerReceiver(broadcastReceiverNetworkState, filters);
    }

    private void runOnUiThread(Runnable runnable) {
        // Posts to the Looper of the thread that constructed this object.
        handler.post(runnable);
    }

    private void runInBackground(Runnable runnable) {
        backgroundExecutor.submit(runnable);
    }
}
