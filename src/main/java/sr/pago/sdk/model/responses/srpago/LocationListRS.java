package sr.pago.sdk.model.responses.srpago;

/**
 * Result of a location list request.
 */
public class LocationListRS {
}
