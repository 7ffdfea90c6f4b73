/*
 * Wraps span data for the coverage agent's session handlers as a flat map of four string entries
 * (thread id, test operator id, URL and span name) plus an identifier that toString returns. One
 * constructor reads a live span; the other builds a thread-only entry whose other three values are
 * null.
 */
package com.ellelia.opentelemetry;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.trace.ReadableSpan;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JtestExtendedSpan {
   /**
    * Attributes named here are read with a long key and turned into text; every other name is read
    * as a string attribute.
    */
   private static final List<String> NUMERIC_ATTRIBUTE_NAMES = Collections.singletonList(IConstants.SPAN_THREAD_ID);

   private final String _objectIdentifier;
   private final Map<String, String> _spanAttributesMap;
   private final Long _threadId;

   public JtestExtendedSpan( String objectIdentifier, ReadableSpan span ){
      _objectIdentifier = objectIdentifier;
      // Stays null when the span has no long thread.id attribute, and
      // JtestSpanProcessor.registerSpanAction then skips the span.
      _threadId = span.getAttribute(AttributeKey.longKey( IConstants.SPAN_THREAD_ID ));
      _spanAttributesMap = collectAttributesFromSpan( span, _threadId );
   }

   public JtestExtendedSpan(String objectIdentifier, Long threadId ){
      _objectIdentifier = objectIdentifier;
      _threadId = threadId;
      _spanAttributesMap = fillSpanOnlyWithThreadId( _threadId );
   }

   @Override
   public String toString() {
      return _objectIdentifier;
   }

   public Map<String, String> getSpanAsMap(){
      Logger.debug( "Jtest Agent invoked getSpanAsMap() method on the following span:\n" + _spanAttributesMap.toString() );
      return _spanAttributesMap;
   }

   public Long getThreadId() {
      return _threadId;
   }

   private static String getAttribute(ReadableSpan span, String attributeName ){
      String value;

      if ( NUMERIC_ATTRIBUTE_NAMES.contains(attributeName)) {
         // String.valueOf takes the Object overload, so a missing attribute becomes the text
         // "null", not a null reference.
         value = String.valueOf( span.getAttribute( AttributeKey.longKey( attributeName )));
      } else {
         value = String.valueOf( span.getAttribute( AttributeKey.stringKey( attributeName )));
      }

      return value;
   }

   private static Map<String, String> collectAttributesFromSpan( ReadableSpan span, Long threadId ){
      Map<String, String> result = new HashMap<>();
      result.put( IConstants.JSPAN_THREAD_ID , String.valueOf( threadId) );
      // Absent attributes are stored as the text "null", unlike fillSpanOnlyWithThreadId, which
      // stores real nulls, so code comparing operator ids sees that text.
      result.put( IConstants.JSPAN_TEST_OPERATOR_ID , getAttribute( span, IConstants.SPAN_TEST_OPERATOR_ID ) );
      result.put( IConstants.JSPAN_HTTP_URL , getAttribute( span, IConstants.SPAN_HTTP_URL ) );
      result.put( IConstants.JSPAN_METHOD_NAME , span.getName() );

      return result;
   }

   /**
    * Used for the main-thread start and end events, where no span exists; a null threadId becomes
    * the text "null".
    */
   private static Map<String, String> fillSpanOnlyWithThreadId( Long threadId ) {
      Map<String, String> result = new HashMap<>();
      result.put( IConstants.JSPAN_THREAD_ID, String.valueOf( threadId ) );
      result.put( IConstants.JSPAN_TEST_OPERATOR_ID, null );
      result.put( IConstants.JSPAN_HTTP_URL, null );
      result.put( IConstants.JSPAN_METHOD_NAME, null );

      return result;
   }
}
