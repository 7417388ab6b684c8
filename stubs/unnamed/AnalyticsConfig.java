// Stand-in for the outside analytics SDK's configuration object, passed to Analytics.init by
// AppContext with its defaults.
package unnamed;

public class AnalyticsConfig {
}
