package sr.pago.sdk.model.responses.srpago;

/**
 * Result of a terminal registration.
 */
public class TerminalRegister {
}
