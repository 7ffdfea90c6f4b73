package com.ellelia.opentelemetry;

/**
 * Set of constants
 */
public interface IConstants {
   /** Baggage field keys default prefix */
   public static final String BAGGAGE_FIELD_PREFIX = "http.request.baggage.";

   /** Openetelemetry span attribute name for threadId */
   public static final String SPAN_THREAD_ID = "thread.id";

   /** Openetelemetry span attribute name for TestOperatorId */
   public static final String SPAN_TEST_OPERATOR_ID = buildBaggageKey("test-operator-id");

   /** Openetelemetry span attribute name for HttpUrl */
   public static final String SPAN_HTTP_URL = "http.url";

   /** Openetelemetry span attribute name for service name */
   public static final String SPAN_SERVICE_NAME = "service.name";

   /** Jtest internal attribute name for excluded spans */
   public static final String JSPAN_EXCLUDED = "excluded";

   /** Jtest internal attribute name for span method name */
   public static final String JSPAN_METHOD_NAME = "method.name";

   /** Jtest internal attribute name for thread.id */
   public static final String JSPAN_THREAD_ID = "thread.id";

   /**
    * Prefixes a baggage key to form its span attribute name, e.g. "test-operator-id" becomes
    * "http.request.baggage.test-operator-id". The prefix is a compile-time constant, so field
    * initializers that call this method always see it.
    */
   public static String buildBaggageKey( String key_ ) {
      return BAGGAGE_FIELD_PREFIX + key_;
   }

   /** Jtest internal attribute name for TestOperatorId */
   public static final String JSPAN_TEST_OPERATOR_ID = SPAN_TEST_OPERATOR_ID;

   /** Jtest internal attribute name for HttpUrl */
   public static final String JSPAN_HTTP_URL = "http.url";

   /** Runtime property which indicates that Jtest Extension for OpenTelemetry has been already started */
   public static final String JTEST_OTEL_EXT_STARTED_PROPERTY = "RUNTIME.JTEST.OTEL.EXT.STARTED";

   /** Runtime property which indicates path to logs from Jtest Extension for OpenTelemetry in test env */
   public static final String JTEST_AGENT_COVERAGE_OUT_PROPERTY = "RUNTIME.JTEST.COVERAGE.OUT";

   /** Runtime property for debug logs */
   public static final String JTEST_AGENT_DEBUG_PROPERTY = "jtest.agent.debug";

   /** Runtime property for logs in the console */
   public static final String JTEST_AGENT_ENABLE_CONSOLE_LOGGER_PROPERTY = "jtest.agent.enableConsoleLogger";

}
