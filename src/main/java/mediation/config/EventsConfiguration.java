package mediation.config;

/**
 * The analytics events configuration: "enabled", and false under the id of each disabled event.
 */
public class EventsConfiguration extends Configuration {
}
