/*
 * Tracks, per thread, how many filtered spans are open and which test operator id they carry, and
 * reports session starts and ends to handler objects found at runtime. On span start, baggage is
 * stamped onto the span, and on the first span the processor looks for the handlers; without them
 * nothing is counted. registerSpanAction keeps the shared static maps under one lock. The first
 * start on a thread, or a start with a different operator, sends a session start, and the end that
 * drops the count to zero sends a session end.
 */
package com.ellelia.opentelemetry;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

import java.lang.annotation.IncompleteAnnotationException;
import java.rmi.StubNotFoundException;
import java.rmi.dgc.VMID;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * OpenTelemetry processor, used by Jtest Extension for OpenTelemetry to capture spans on server side
 */
public class JtestSpanProcessor implements SpanProcessor {
   //Special field to detect if extension is running in Jtest coverage env
   private static final String OTEL_EXTENSION_COMMUNICATION = "__otelExtensionCommunication";
   private static final String START_SESSION_HANDLER = "__startsession_handler";
   private static final String END_SESSION_HANDLER = "__endsession_handler";
   private static final String OBJECT_ID_SESSION_END = "otel.extension.session.end";
   private static final String OBJECT_ID_SESSION_START = "otel.extension.session.start";

   /**
    * Static, so every processor instance in the JVM shares the counts, guarded by synchronizing on
    * this map. Each present thread id maps to its number of open filtered spans, which is always
    * at least 1.
    */
   private static final TreeMap< Long, Long > _threadIdToOpenedSpansCount = new TreeMap< >();
   /**
    * Last announced operator id per thread, updated under the count map's lock; entries are not
    * removed when a count reaches zero, so the next first span on that thread overwrites them.
    */
   private static final TreeMap< Long, String > _threadIdToAssignedOperator = new TreeMap< >();
   private static final List<String> EXCLUDED_URLS_PARTS = Collections.singletonList("/eureka/");

   private Object _notifyStartSessionHandler;
   private Object _notifyEndSessionHandler;
   /**
    * Stays false until checkIfNotifyJtestCoverageAgent finds both handlers; while it is false,
    * notifications and counting do nothing.
    */
   private boolean _notifyAgent;
   private long _mainThreadId;
   private boolean _isInitialized = false;

   JtestSpanProcessor(){
      Logger.onHold();
      Logger.info("Starting Jtest Extension for OpenTelemetry");

      // Puts a count of 1 for the constructing thread, so spans on that thread take the nested
      // branch of registerSpanAction and never bring the count to zero.
      registerMainThread();
      System.setProperty( IConstants.JTEST_OTEL_EXT_STARTED_PROPERTY, "true" );
   }

   void checkIfNotifyJtestCoverageAgent() {
      // Notification is enabled only when Utils.getStaticClassField returns non-null for the
      // marker on IncompleteAnnotationException and for both handlers on VMID and
      // StubNotFoundException; any other outcome falls through to false.
      if( Utils.getStaticClassField( IncompleteAnnotationException.class, OTEL_EXTENSION_COMMUNICATION ) != null ) {
         Logger.debug( "Found " + OTEL_EXTENSION_COMMUNICATION + " field" );

         _notifyStartSessionHandler = Utils.getStaticClassField( VMID.class, START_SESSION_HANDLER );
         _notifyEndSessionHandler = Utils.getStaticClassField( StubNotFoundException.class, END_SESSION_HANDLER );
         if( _notifyStartSessionHandler != null && _notifyEndSessionHandler != null ) {
            _notifyAgent = true;
            Logger.debug( "Jtest agent notification is enabled" );
            return;
         }
         if( _notifyStartSessionHandler == null ) {
            Logger.debug( "notifyStartSessionHandler is null" );
         }
         if( _notifyEndSessionHandler == null ) {
            Logger.debug( "notifyEndSessionHandler is null" );
         }
      }

      // Default value
      _notifyAgent = false;
      Logger.debug( "Jtest agent notification is disabled" );
   }

   @Override
   public boolean isStartRequired(){
      return true;
   }

   @Override
   public boolean isEndRequired(){
      return true;
   }

   /**
    * This method will be invoked on every span start on server side
    * @param span - Jtest Extension for OpenTelemetry wraps this span as JtestExtendedSpan object
    */
   @Override
   public synchronized void onStart( Context parentContext, ReadWriteSpan span ) {
      // The operator id comes from the parent context's baggage, while the loop below copies the
      // current baggage under the same prefixed key, so the loop's value wins when both hold
      // test-operator-id.
      setTestOperatorIdAttribute( parentContext, span );

      // Each baggage entry becomes a span attribute with BAGGAGE_FIELD_PREFIX, e.g. key
      // test-operator-id becomes http.request.baggage.test-operator-id.
      Baggage.current().asMap().forEach(
         ( baggageKey, baggageEntry ) -> span.setAttribute( IConstants.buildBaggageKey( baggageKey ),
            baggageEntry.getValue() )
      );

      // Detection runs once, on the first span; onStart is synchronized, so concurrent first spans
      // wait for it. Until then the span is not counted.
      if( isNotifyAgentEnabled() ) {
         if( matchesSpanFilter( span ) ) {
            registerSpanAction( span, OBJECT_ID_SESSION_START, SpanActions.SPAN_STARTED );
         }
      } else if( !_isInitialized ) {
         // Logger.configure is called only here, so when notification is disabled the logger stays
         // on hold, buffering up to 100 entries.
         checkIfNotifyJtestCoverageAgent();
         if( isNotifyAgentEnabled() ) {
            Logger.configure( "otel-extension-logs-" );
         }
         _isInitialized = true;
         // The single re-entry handles the current span with detection done: with notification on,
         // the span is filtered and counted; otherwise the call only re-applies the attributes,
         // since _isInitialized is now true.
         onStart( parentContext, span );
      }
   }

   void setTestOperatorIdAttribute( Context parentContext, ReadWriteSpan span ) {
      if( parentContext != null ) {
         String testOperatorId = Baggage.fromContext( parentContext ).getEntryValue( "test-operator-id" );
         if( testOperatorId != null ) {
            span.setAttribute( IConstants.SPAN_TEST_OPERATOR_ID, testOperatorId );
         }
      }
   }

   /**
    * This method will be invoked on every span completed on server side
    * @param span - Jtest Extension for OpenTelemetry wraps this span as JtestExtendedSpan object
    */
   @Override
   public void onEnd( ReadableSpan span ) {
      // Not synchronized like onStart; registerSpanAction takes the map lock itself, so ends from
      // many threads can arrive here at once.
      if( isNotifyAgentEnabled() ) {
         if( matchesSpanFilter( span ) ) {
            registerSpanAction( span, OBJECT_ID_SESSION_END, SpanActions.SPAN_FINISHED );
         }
      }
   }

   //Jtest Coverage Agent method calls
   void notifyJtestAgentSessionStarted( JtestExtendedSpan jtestExtendedSpan ) {
      notifyJtestAgent( _notifyStartSessionHandler, OBJECT_ID_SESSION_START, jtestExtendedSpan );
   }

   //Jtest Coverage Agent method calls
   void notifyJtestAgentSessionEnded( JtestExtendedSpan jtestExtendedSpan ) {
      notifyJtestAgent( _notifyEndSessionHandler, OBJECT_ID_SESSION_END, jtestExtendedSpan );
   }

   void notifyJtestAgentSessionStarted( Long threadId ) {
      JtestExtendedSpan jtestExtendedSpan = new JtestExtendedSpan( OBJECT_ID_SESSION_START, threadId );
      notifyJtestAgentSessionStarted( jtestExtendedSpan );
   }

   private void notifyJtestAgentSessionEnded( Long threadId) {
      JtestExtendedSpan jtestExtendedSpan = new JtestExtendedSpan( OBJECT_ID_SESSION_END, threadId );
      notifyJtestAgentSessionEnded( jtestExtendedSpan );
   }

   /**
    * Does nothing while notification is disabled, so callers need no check of their own.
    */
   void notifyJtestAgent( Object notifyHandler, String objectIdentifier, JtestExtendedSpan jtestExtendedSpan ) {
      if( isNotifyAgentEnabled() ) {
         Logger.debug( "Notifying jtest agent about " + objectIdentifier +
                       " and span data: " + jtestExtendedSpan.toString() );
         // The agent's handler receives the span wrapped in an array through equals()
         notifyHandler.equals( new Object[] { jtestExtendedSpan } );
      }
   }

   /**
    * Example on thread 7 with operator op1: span A starts (no count, set to 1, session start),
    * nested span B starts (count 2, same operator, no notification), B ends (count 1), and A ends
    * (entry removed, session end).
    */
   void registerSpanAction( ReadableSpan span, String objectIdentifier, SpanActions spanAction ) {
      JtestExtendedSpan jtestExtendedSpan = createParasoftExtendedSpan( span, objectIdentifier );

      Long currentSpanThreadId = jtestExtendedSpan.getThreadId();
      if ( currentSpanThreadId == null ){
         return;
      }

      // The maps are static and spans end on many threads, so every read and update holds this lock.
      synchronized( _threadIdToOpenedSpansCount ) {
         Long spansOnThreadCount = _threadIdToOpenedSpansCount.get( currentSpanThreadId );

         if ( spanAction == SpanActions.SPAN_STARTED ){
            Logger.debug( "Span started: " + span.toSpanData().getSpanId() );
            // For a span without an operator id this is the text "null", so two operator-less
            // spans compare equal.
            String actualTestOperatorId = jtestExtendedSpan.getSpanAsMap().get( IConstants.JSPAN_TEST_OPERATOR_ID );
            if ( spansOnThreadCount == null ) {
               Logger.debug( "Registering new thread.id=" + currentSpanThreadId );
               _threadIdToOpenedSpansCount.put( currentSpanThreadId, 1L );
               _threadIdToAssignedOperator.put( currentSpanThreadId, actualTestOperatorId );
               notifyJtestAgentSessionStarted( jtestExtendedSpan );
            } else {
               // A nested span sends a start only when its test operator differs from the recorded one.
               String previousTestOperatorId = _threadIdToAssignedOperator.get( currentSpanThreadId );

               // A null previous value occurs on the constructor's thread, which has a count but
               // no operator entry, so its first span there sends a start.
               if( previousTestOperatorId == null || !previousTestOperatorId.equals( actualTestOperatorId ) ) {
                  notifyJtestAgentSessionStarted( jtestExtendedSpan );
                  _threadIdToAssignedOperator.put( currentSpanThreadId, actualTestOperatorId );
               }

               Logger.debug( "Incrementing spans count for thread.id=" + currentSpanThreadId
                             + ", new count=" + (spansOnThreadCount + 1L) );
               _threadIdToOpenedSpansCount.replace( currentSpanThreadId, spansOnThreadCount + 1L );
            }
         } else {
            Logger.debug( "Span finished: " + span.toSpanData().getSpanId() );
            // An end on a thread with no count entry, such as one whose entry was already removed,
            // only logs.
            if ( spansOnThreadCount == null ){
               Logger.debug( "Cannot decrement unregistered thread.id=" + currentSpanThreadId );
            } else if ( spansOnThreadCount > 1 ) {
               Logger.debug( "Decrementing spans count for thread.id=" + currentSpanThreadId
                             + ", new count=" + (spansOnThreadCount - 1L) );
               _threadIdToOpenedSpansCount.replace( currentSpanThreadId, spansOnThreadCount - 1L );
            } else {
               Logger.debug( "Unregistering thread.id=" + currentSpanThreadId );
               // The count was 1, so this is the outermost span on the thread: its entry is
               // removed and the session end carries this span's data.
               _threadIdToOpenedSpansCount.remove( currentSpanThreadId );
               notifyJtestAgentSessionEnded( jtestExtendedSpan );
            }
         }
      }
   }

   private void registerMainThread() {
      _mainThreadId = Thread.currentThread().getId();
      Logger.debug( "Registering main thread.id=" + _mainThreadId );

      synchronized( _threadIdToOpenedSpansCount ) {
         _threadIdToOpenedSpansCount.put( _mainThreadId, 1L );
      }
      notifyJtestAgentSessionStarted( _mainThreadId );
   }

   /**
    * Removes the entry whatever its count, then sends a thread-only end event, which goes out only
    * when notification is enabled.
    */
   private void unregisterMainThread() {
      Logger.debug( "Unregistering main thread.id=" + _mainThreadId );
      synchronized( _threadIdToOpenedSpansCount ) {
         _threadIdToOpenedSpansCount.remove( _mainThreadId );
      }
      notifyJtestAgentSessionEnded( _mainThreadId );
   }

   /**
    * SERVER spans always pass. CLIENT spans fail when their http.url contains an excluded part and
    * pass otherwise, even without a URL. Every other kind fails only when it carries the excluded
    * attribute.
    */
   boolean matchesSpanFilter( ReadableSpan span ) {
      if( span.getKind() == SpanKind.SERVER ) {
         return true;
      }else if( span.getKind() == SpanKind.CLIENT ) {
         String sURL = span.getAttribute(AttributeKey.stringKey( IConstants.SPAN_HTTP_URL ));
         if( sURL != null && isUrlExcluded( sURL ) ) {
            // Only a writable span, as given to onStart, gets the excluded mark; at end the URL
            // check alone repeats the decision.
            if (span instanceof ReadWriteSpan) {
               ((ReadWriteSpan) span).setAttribute( IConstants.JSPAN_EXCLUDED, true);
            }
            Logger.debug( "Skipping span from excluded urls: " + sURL + " request. Jtest notification is skipped" );
            return false;
         }
      } else {
         // Any value of the excluded attribute, true or false, excludes the span.
         if( span.getAttribute(AttributeKey.booleanKey( IConstants.JSPAN_EXCLUDED ))!= null ) {
            Logger.debug( "Skipping span with excluded attribute: " + span.getName() + " request. Jtest notification is skipped" );
            return false;
         }
      }
      return true;
   }

   public JtestExtendedSpan createParasoftExtendedSpan( ReadableSpan span, String objectIdentifier ) {
      return new JtestExtendedSpan( objectIdentifier, span );
   }

   public boolean isUrlExcluded( String url ) {
      for( String excludedUrl : EXCLUDED_URLS_PARTS ) {
         if( url.contains( excludedUrl ) ) {
            return true;
         }
      }
      return false;
   }

   public boolean isNotifyAgentEnabled(){
      return _notifyAgent;
   }

   public boolean isInitialized(){
      return _isInitialized;
   }

   @Override
   public CompletableResultCode shutdown() {
      unregisterMainThread();
      return CompletableResultCode.ofSuccess();
   }

   @Override
   public CompletableResultCode forceFlush() {
      return CompletableResultCode.ofSuccess();
   }
}
