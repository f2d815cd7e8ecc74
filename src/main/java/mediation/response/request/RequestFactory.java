package mediation.response.request;

/**
 * Handed to the mediate response parser, which keeps it.
 */
public class RequestFactory {
}
