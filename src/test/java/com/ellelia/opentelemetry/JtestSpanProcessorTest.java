/*
 * Checks the span processor that the autoconfigured SDK picks up by swapping the two public static
 * handler fields on VMID and StubNotFoundException for Recorder objects, then reading what spans
 * send to them. installRecorders must run before startSdk, because each test builds its SDK only
 * after the recorders, the Logger reset and the output folder are in place. restoreHandlers closes
 * the SDK first, so any end sent on shutdown still reaches the recorders, and only then puts the
 * saved handlers back. span gives each span its parent baggage and thread.id attribute, and the
 * assertions compare the maps the recorders kept.
 */
package com.ellelia.opentelemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.trace.ReadableSpan;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.StubNotFoundException;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds the SDK as the Java agent does, so AutoConfiguredOpenTelemetrySdk finds the provider. The
 * coverage agent stand-in (surefire argLine) added the fields; each test puts recorders in the
 * handler fields.
 */
class JtestSpanProcessorTest {

   /**
    * Shared by all test instances: each test and each worker thread in the concurrency test takes
    * the next value by pre-increment, so the first test gets 1001 and no two sessions share an id.
    */
   private static long _lastThreadId = 1000;

   /** The thread.id that the Java agent would set; one per test, as open counts are static. */
   private final long _threadId = ++_lastThreadId;
   /**
    * Start notices go to _starts and end notices to _ends, one map per call.
    */
   private final Recorder _starts = new Recorder();
   private final Recorder _ends = new Recorder();
   /**
    * The fields, and the handlers they held before the test, are saved so restoreHandlers can put
    * them back.
    */
   private Field _startField;
   private Field _endField;
   private Object _startHandler;
   private Object _endHandler;
   private OpenTelemetrySdk _sdk;
   private Tracer _tracer;

   @TempDir
   Path _logs;

   @BeforeEach
   void installRecorders() throws Exception {
      // getField finds only public fields and throws NoSuchFieldException when the JVM started
      // without these fields, so every test fails here in that case.
      _startField = VMID.class.getField( "__startsession_handler" );
      _endField = StubNotFoundException.class.getField( "__endsession_handler" );
      _startHandler = _startField.get( null );
      _endHandler = _endField.get( null );
      // The target is null because the fields are static.
      _startField.set( null, _starts );
      _endField.set( null, _ends );
      // Leaves any earlier hold and file, so each test starts from an empty buffer.
      Logger.configure( "unused-" );
      // Logger writes its file under this folder, which is where LoggerTest.logFile looks for it.
      System.setProperty( IConstants.JTEST_AGENT_COVERAGE_OUT_PROPERTY, _logs.toString() );
   }

   @AfterEach
   void restoreHandlers() throws Exception {
      // This is null when the SDK was never started or when a test closed it and cleared the field
      // itself.
      if( _sdk != null ) {
         _sdk.close();
      }
      System.clearProperty( IConstants.JTEST_AGENT_COVERAGE_OUT_PROPERTY );
      // This runs after close, so an end sent on shutdown reaches the recorders rather than the
      // saved handlers.
      _startField.set( null, _startHandler );
      _endField.set( null, _endHandler );
   }

   private void startSdk() {
      Map<String, String> properties = new HashMap<>();
      // With no exporters, spans are only processed and never exported.
      properties.put( "otel.traces.exporter", "none" );
      properties.put( "otel.metrics.exporter", "none" );
      properties.put( "otel.logs.exporter", "none" );
      // The shutdown hook is disabled because restoreHandlers closes the SDK at the end of each
      // test.
      _sdk = AutoConfiguredOpenTelemetrySdk.builder().addPropertiesSupplier( () -> properties )
            .disableShutdownHook().build().getOpenTelemetrySdk();
      _tracer = _sdk.getTracer( "test" );
   }

   /** A span on this test's thread whose parent context carries the test operator in baggage. */
   private SpanBuilder span( String name, SpanKind kind, String testOperatorId ) {
      // Building from Context.root keeps whatever context is current on the thread out of the
      // parent, so the parent's baggage holds only test-operator-id.
      Context parent = Context.root().with( Baggage.builder().put( "test-operator-id", testOperatorId ).build() );
      return _tracer.spanBuilder( name ).setSpanKind( kind ).setParent( parent )
            .setAttribute( IConstants.SPAN_THREAD_ID, _threadId );
   }

   @Test
   void providerAddsProcessorThatCopiesBaggageOntoSpans() {
      // Clearing it first lets the next assertion prove that this startSdk set the property.
      System.clearProperty( IConstants.JTEST_OTEL_EXT_STARTED_PROPERTY );
      startSdk();
      assertEquals( "true", System.getProperty( IConstants.JTEST_OTEL_EXT_STARTED_PROPERTY ) );
      assertTrue( _sdk.getSdkTracerProvider().toString().contains( "JtestSpanProcessor" ) );

      // The current context carries team=blue, while the explicit parent holds only
      // test-operator-id; the assertions expect both on the span, the operator under
      // SPAN_TEST_OPERATOR_ID and team under the http.request.baggage. prefix.
      try( Scope ignored = Baggage.builder().put( "team", "blue" ).build().makeCurrent() ) {
         ReadableSpan span = (ReadableSpan) span( "GET /", SpanKind.SERVER, "op-1" ).startSpan();
         assertEquals( "op-1", span.getAttribute( AttributeKey.stringKey( IConstants.SPAN_TEST_OPERATOR_ID ) ) );
         assertEquals( "blue", span.getAttribute( AttributeKey.stringKey( "http.request.baggage.team" ) ) );
         ( (Span) span ).end();
      }
   }

   @Test
   void detectionConfiguresLoggerAndReplaysHeldEntries() throws Exception {
      startSdk();
      // Entries stay held until the first span runs detection.
      assertTrue( Logger.isOnHold() );
      span( "GET /", SpanKind.SERVER, "op-1" ).startSpan().end();

      assertFalse( Logger.isOnHold() );
      String log = new String( Files.readAllBytes( LoggerTest.logFile( _logs ) ) );
      assertTrue( log.contains( "Starting Jtest Extension for OpenTelemetry" ) );
      assertTrue( log.contains( "Jtest agent notification is enabled" ) );
      // One SERVER span was started, so there is one start notice.
      assertEquals( 1, _starts._maps.size() );
   }

   @Test
   void missingHandlerLeavesNotificationOffAndLoggerOnHold() throws Exception {
      // Only the end handler is cleared, yet no start is sent either, so notification needs both
      // handlers present.
      _endField.set( null, null );
      startSdk();
      span( "GET /", SpanKind.SERVER, "op-1" ).startSpan().end();

      assertTrue( Logger.isOnHold() );
      assertTrue( _starts._maps.isEmpty() );
   }

   @Test
   void threadSessionStartsOnFirstSpanAndEndsOnLast() {
      startSdk();
      Span first = span( "GET /a", SpanKind.SERVER, "op-1" ).setAttribute( "http.url", "http://host/a" ).startSpan();
      Map<String, String> expected = new HashMap<>();
      expected.put( IConstants.JSPAN_THREAD_ID, String.valueOf( _threadId ) );
      expected.put( IConstants.JSPAN_TEST_OPERATOR_ID, "op-1" );
      expected.put( IConstants.JSPAN_HTTP_URL, "http://host/a" );
      expected.put( IConstants.JSPAN_METHOD_NAME, "GET /a" );
      // The start map carries the thread id as a string, the operator from baggage, http.url, and
      // the span name as the method name.
      assertEquals( Arrays.asList( expected ), _starts._maps );

      // A nested span sends a start only when the test operator changes.
      Span nested = span( "nested", SpanKind.SERVER, "op-1" ).startSpan();
      // nested keeps op-1 and sends nothing; other switches to op-2 and sends a second start.
      Span other = span( "other", SpanKind.SERVER, "op-2" ).startSpan();
      assertEquals( Arrays.asList( "op-1", "op-2" ), _starts.values( IConstants.JSPAN_TEST_OPERATOR_ID ) );

      // Spans end innermost first, and no end is sent while first is still open; ending first
      // sends one end carrying its name.
      other.end();
      nested.end();
      assertTrue( _ends._maps.isEmpty() );
      first.end();
      assertEquals( Arrays.asList( "GET /a" ), _ends.values( IConstants.JSPAN_METHOD_NAME ) );
   }

   @Test
   void concurrentRequestThreadsEachGetEveryStartAndEnd() throws Exception {
      startSdk();
      List<Thread> threads = new ArrayList<>();
      for( int t = 0; t < 8; t++ ) {
         // Each worker gets its own id, so the eight sessions never share an open count.
         long threadId = ++_lastThreadId;
         threads.add( new Thread( () -> {
            // Each thread starts and ends its spans one at a time, so each span sends one start
            // and one end: 8 threads times 2000 spans gives 16000 of each.
            for( int i = 0; i < 2000; i++ ) {
               _tracer.spanBuilder( "GET /" ).setSpanKind( SpanKind.SERVER )
                     .setAttribute( IConstants.SPAN_THREAD_ID, threadId ).startSpan().end();
            }
         } ) );
      }
      for( Thread thread : threads ) {
         // Daemon threads and the 20-second join limit keep a stuck worker from hanging the JVM or
         // the test.
         thread.setDaemon( true );
         thread.start();
      }
      for( Thread thread : threads ) {
         thread.join( 20000 );
      }
      assertEquals( 16000, _starts._maps.size() );
      assertEquals( 16000, _ends._maps.size() );
   }

   @Test
   void spanWithoutThreadIdAndEndWithoutStartSendNothing() {
      startSdk();
      // The span has no thread id when it starts, so no start is sent.
      Span span = _tracer.spanBuilder( "GET /" ).setSpanKind( SpanKind.SERVER ).startSpan();
      // Its end now names a thread that never started.
      span.setAttribute( IConstants.SPAN_THREAD_ID, _threadId );
      span.end();

      assertTrue( _starts._maps.isEmpty() );
      assertTrue( _ends._maps.isEmpty() );
   }

   @Test
   void filterPassesServerSkipsEurekaClientAndExcludedSpans() {
      startSdk();
      span( "server", SpanKind.SERVER, "op-1" ).startSpan().end();
      // A CLIENT span with this eureka URL gets JSPAN_EXCLUDED set to true when it starts, and it
      // sends nothing.
      ReadableSpan eureka = (ReadableSpan) span( "eureka", SpanKind.CLIENT, "op-1" )
            .setAttribute( "http.url", "http://registry/eureka/apps" ).startSpan();
      assertEquals( true, eureka.getAttribute( AttributeKey.booleanKey( IConstants.JSPAN_EXCLUDED ) ) );
      ( (Span) eureka ).end();
      span( "client", SpanKind.CLIENT, "op-1" ).setAttribute( "http.url", "http://api/orders" ).startSpan().end();
      // An explicit JSPAN_EXCLUDED attribute makes this INTERNAL span send nothing.
      span( "excluded", SpanKind.INTERNAL, "op-1" ).setAttribute( IConstants.JSPAN_EXCLUDED, true ).startSpan().end();

      // Only the SERVER span and the plain CLIENT span reach the recorders, for starts and ends
      // alike.
      assertEquals( Arrays.asList( "server", "client" ), _starts.values( IConstants.JSPAN_METHOD_NAME ) );
      assertEquals( Arrays.asList( "server", "client" ), _ends.values( IConstants.JSPAN_METHOD_NAME ) );
   }

   @Test
   void shutdownEndsMainThreadSession() {
      startSdk();
      // Detection runs on the first span.
      _tracer.spanBuilder( "GET /" ).startSpan().end();
      // Closing the SDK ends the calling thread's session, which produces one end carrying this
      // thread's id and no method name.
      _sdk.close();
      // The field is cleared so restoreHandlers does not close the SDK again.
      _sdk = null;

      assertEquals( 1, _ends._maps.size() );
      assertEquals( String.valueOf( Thread.currentThread().getId() ), _ends._maps.get( 0 ).get( IConstants.JSPAN_THREAD_ID ) );
      assertNull( _ends._maps.get( 0 ).get( IConstants.JSPAN_METHOD_NAME ) );
   }

   /** Stands where the coverage agent's handler is and keeps each span map it is sent. */
   static class Recorder {
      /**
       * The list is synchronized because the concurrency test's worker threads add maps at the
       * same time.
       */
      final List<Map<String, String>> _maps = Collections.synchronizedList( new ArrayList<>() );

      @Override
      public boolean equals( Object argument ) {
         // The argument must be an Object[] whose first element is a JtestExtendedSpan, or the
         // casts throw; the span's map is kept and false is returned.
         _maps.add( ( (JtestExtendedSpan) ( (Object[]) argument )[0] ).getSpanAsMap() );
         return false;
      }

      @Override
      public int hashCode() {
         // The hash is constant, and equals never reports two objects equal.
         return 0;
      }

      List<String> values( String key ) {
         // Values come back in arrival order, with null for any map that lacks the key.
         return _maps.stream().map( map -> map.get( key ) ).collect( Collectors.toList() );
      }
   }
}
