/*
 * Describes a card reader and its host device as a flat set of string and boolean fields. Values
 * go in one by one through setters, and only getDeviceId and getFirmwareVersion read them back.
 * Gson maps each field to the JSON key in its SerializedName annotation, so the wire names come
 * from those annotations and not from field or method names. toString builds a separate JSON-like
 * text by hand from the same fields. No call order is required: any field left unset stays null,
 * or false for the booleans.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Relies on the implicit no-argument constructor, so a fresh instance starts with every String
 * null and every boolean false until a setter or Gson assigns it.
 */
public class Reader {

    /**
     * Keys keep the exact casing of the annotations, which mixes styles such as TerminalModel,
     * brand and OSVersion. Changing an annotation string changes the key in serialized output but
     * leaves the Java field and its setter as they are.
     */
    @SerializedName("TerminalModel")
    @Expose
    private String terminalModel;
    @SerializedName("firmwareVersion")
    @Expose
    private String firmwareVersion;
    @SerializedName("brand")
    @Expose
    private String brand;
    @SerializedName("AppName")
    @Expose
    private String appName;
    @SerializedName("OSVersion")
    @Expose
    private String osVersion;
    @SerializedName("MagCapable")
    @Expose
    private String magCapable;
    @SerializedName("IccCapable")
    @Expose
    private String iccCapable;
    @SerializedName("OSName")
    @Expose
    private String osName;
    @SerializedName("uid")
    @Expose
    private String uid;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("AppSOName")
    @Expose
    private String appSoName;
    @SerializedName("ScreenSize")
    @Expose
    private String screenSize;
    /**
     * Primitive booleans cannot be null, so updateWorkKeyFlag and the other flags below are always
     * written as true or false. A false means either an explicit false or a setter that was never
     * called.
     */
    @SerializedName("updateWorkKeyFlag")
    @Expose
    private boolean updateWorkKeyFlag;
    @SerializedName("isKeyboard")
    @Expose
    private boolean isKeyboard;
    @SerializedName("batteryPercentage")
    @Expose
    private String batteryPercentage;
    @SerializedName("bootloaderVersion")
    @Expose
    private String bootloaderVersion;
    @SerializedName("batteryLevel")
    @Expose
    private String batteryLevel;
    @SerializedName("isCharging")
    @Expose
    private boolean isCharging;
    /**
     * The field name sUB differs from its key only in case; Gson writes and reads it under SUB.
     */
    @SerializedName("SUB")
    @Expose
    private String sUB;
    @SerializedName("isSupportedTrack2")
    @Expose
    private boolean isSupportedTrack2;
    @SerializedName("Voltage")
    @Expose
    private String voltage;
    /**
     * pCIHardwareVersion and its firmware counterpart below use keys with an underscore,
     * PCI_hardwareVersion and PCI_firmwareVersion, unlike their field names.
     */
    @SerializedName("PCI_hardwareVersion")
    @Expose
    private String pCIHardwareVersion;
    @SerializedName("isSupportedTrack3")
    @Expose
    private boolean isSupportedTrack3;
    @SerializedName("PCI_firmwareVersion")
    @Expose
    private String pCIFirmwareVersion;
    @SerializedName("hardwareVersion")
    @Expose
    private String hardwareVersion;
    @SerializedName("isSupportedTrack1")
    @Expose
    private boolean isSupportedTrack1;
    @SerializedName("isUsbConnected")
    @Expose
    private boolean isUsbConnected;
    @SerializedName("isSupportedNfc")
    @Expose
    private boolean isSupportedNfc;
    /**
     * trackKsn, pinKsn and emvKsn are stored and printed exactly as given, with no length or
     * format check in this class.
     */
    @SerializedName("trackKsn")
    @Expose
    private String trackKsn;
    @SerializedName("pinKsn")
    @Expose
    private String pinKsn;
    @SerializedName("emvKsn")
    @Expose
    private String emvKsn;
    @SerializedName("productId")
    @Expose
    private String productId;
    /**
     * deviceId, like firmwareVersion, has both a setter and a getter, so it can be read back after
     * it is set.
     */
    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    /**
     * Each setter only assigns its argument: null is accepted for the String fields, and no value
     * is trimmed or validated.
     */
    public void setTerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setMagCapable(String magCapable) {
        this.magCapable = magCapable;
    }

    public void setIccCapable(String iccCapable) {
        this.iccCapable = iccCapable;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAppSoName(String appSoName) {
        this.appSoName = appSoName;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public void setUpdateWorkKeyFlag(boolean updateWorkKeyFlag) {
        this.updateWorkKeyFlag = updateWorkKeyFlag;
    }

    /**
     * The isKeyboard field keeps its is prefix in the JSON key because Gson serializes fields, not
     * accessor names, so the setter's name has no effect on the output.
     */
    public void setIsKeyboard(boolean keyboard) {
        isKeyboard = keyboard;
    }

    public void setBatteryPercentage(String batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setIsCharging(boolean charging) {
        isCharging = charging;
    }

    public void setsUB(String sUB) {
        this.sUB = sUB;
    }

    /**
     * Same pattern as the keyboard and charging flags: the stored field is isSupportedTrack2, and
     * that is also its JSON key.
     */
    public void setSupportedTrack2(boolean supportedTrack2) {
        isSupportedTrack2 = supportedTrack2;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public void setpCIHardwareVersion(String pCIHardwareVersion) {
        this.pCIHardwareVersion = pCIHardwareVersion;
    }

    public void setSupportedTrack3(boolean supportedTrack3) {
        isSupportedTrack3 = supportedTrack3;
    }

    public void setpCIFirmwareVersion(String pCIFirmwareVersion) {
        this.pCIFirmwareVersion = pCIFirmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSupportedTrack1(boolean supportedTrack1) {
        isSupportedTrack1 = supportedTrack1;
    }

    public void setUsbConnected(boolean usbConnected) {
        isUsbConnected = usbConnected;
    }

    public void setSupportedNfc(boolean supportedNfc) {
        isSupportedNfc = supportedNfc;
    }

    public void setTrackKsn(String trackKsn) {
        this.trackKsn = trackKsn;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }

    public void setEmvKsn(String emvKsn) {
        this.emvKsn = emvKsn;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Returns whatever was last set or deserialized, or null if neither happened.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Concatenates the fields into text shaped like a JSON object, using Java field names as keys
     * rather than the SerializedName keys, for example terminalModel rather than TerminalModel and
     * sUB rather than SUB. A non-null String is wrapped in double quotes, a null String becomes
     * the bare word null, and booleans print unquoted. For example, brand set to X1 with uid unset
     * yields "brand" : "X1" and "uid" : null.
     */
    @Override
    public String toString() {
        return "{" +
                "\"terminalModel\" : "  +  (terminalModel==null?null:"\"" + terminalModel + "\"")  + "," +
                "\"firmwareVersion\" : "  +  (firmwareVersion==null?null:"\"" + firmwareVersion + "\"")  + "," +
                "\"brand\" : "  +  (brand==null?null:"\"" + brand + "\"")  + "," +
                "\"appName\" : "  +  (appName==null?null:"\"" + appName + "\"")  + "," +
                "\"osVersion\" : "  +  (osVersion==null?null:"\"" + osVersion + "\"")  + "," +
                "\"magCapable\" : "  +  (magCapable==null?null:"\"" + magCapable + "\"")  + "," +
                "\"iccCapable\" : "  +  (iccCapable==null?null:"\"" + iccCapable + "\"")  + "," +
                "\"osName\" : "  +  (osName==null?null:"\"" + osName + "\"")  + "," +
                "\"uid\" : "  +  (uid==null?null:"\"" + uid + "\"")  + "," +
                "\"type\" : "  +  (type==null?null:"\"" + type + "\"")  + "," +
                "\"appSoName\" : "  +  (appSoName==null?null:"\"" + appSoName + "\"")  + "," +
                "\"screenSize\" : "  +  (screenSize==null?null:"\"" + screenSize + "\"")  + "," +
                "\"updateWorkKeyFlag\" : "  +  updateWorkKeyFlag   + "," +
                "\"isKeyboard\" : "  +  isKeyboard   + "," +
                "\"batteryPercentage\" : "  +  (batteryPercentage==null?null:"\"" + batteryPercentage + "\"")  + "," +
                "\"bootloaderVersion\" : "  +  (bootloaderVersion==null?null:"\"" + bootloaderVersion + "\"")  + "," +
                "\"isCharging\" : "  +  isCharging   + "," +
                "\"sUB\" : "  +  (sUB==null?null:"\"" + sUB + "\"")  + "," +
                "\"isSupportedTrack2\" : "  +  isSupportedTrack2   + "," +
                "\"voltage\" : "  +  (voltage==null?null:"\"" + voltage + "\"")  + "," +
                "\"pCIHardwareVersion\" : "  +  (pCIHardwareVersion==null?null:"\"" + pCIHardwareVersion + "\"")  + "," +
                "\"isSupportedTrack3\" : "  +  isSupportedTrack3   + "," +
                "\"pCIFirmwareVersion\" : "  +  (pCIFirmwareVersion==null?null:"\"" + pCIFirmwareVersion + "\"")  + "," +
                "\"hardwareVersion\" : "  +  (hardwareVersion==null?null:"\"" + hardwareVersion + "\"")  + "," +
                "\"isSupportedTrack1\" : "  +  isSupportedTrack1   + "," +
                "\"isUsbConnected\" : "  +  isUsbConnected   + "," +
                "\"isSupportedNfc\" : "  +  isSupportedNfc   + "," +
                "\"trackKsn\" : "  +  (trackKsn==null?null:"\"" + trackKsn + "\"")  + "," +
                "\"pinKsn\" : "  +  (pinKsn==null?null:"\"" + pinKsn + "\"")  + "," +
                "\"emvKsn\" : "  +  (emvKsn==null?null:"\"" + emvKsn + "\"")  + "," +
                "\"productId\" : "  +  (productId==null?null:"\"" + productId + "\"")  + "}";
    }
}
