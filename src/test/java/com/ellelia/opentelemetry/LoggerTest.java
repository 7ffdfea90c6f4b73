/*
 * Tests Logger in two ways: how the level property text maps to a Level, and how a hold keeps the
 * first hundred entries and reports how many it dropped once configure writes them to a file.
 */
package com.ellelia.opentelemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

   @Test
   void levelPropertyParsing() {
      // null gives ERROR and "2" gives WARN, while the numbers "9" and "0" and a non-number all
      // fall to DEBUG.
      assertSame( Logger.Level.ERROR, Logger.Level.getLevel( null ) );
      assertSame( Logger.Level.WARN, Logger.Level.getLevel( "2" ) );
      assertSame( Logger.Level.DEBUG, Logger.Level.getLevel( "9" ) );
      assertSame( Logger.Level.DEBUG, Logger.Level.getLevel( "0" ) );
      assertSame( Logger.Level.DEBUG, Logger.Level.getLevel( "verbose" ) );
   }

   @Test
   void onHoldKeepsHundredEntriesAndCountsTheRest( @TempDir Path logs ) throws IOException {
      System.clearProperty( IConstants.JTEST_AGENT_COVERAGE_OUT_PROPERTY );
      // Leaves any earlier hold, so onHold starts an empty buffer.
      Logger.configure( "unused-" );
      Logger.onHold();
      // There are 102 errors against a buffer of 100, so entries 0 to 99 are kept and entries 100
      // and 101 are counted.
      for( int i = 0; i < 102; i++ ) {
         Logger.error( "entry " + i );
      }
      System.setProperty( IConstants.JTEST_AGENT_COVERAGE_OUT_PROPERTY, logs.toString() );
      try {
         // With the folder set, configure opens one file with this prefix and writes the held
         // entries into it.
         Logger.configure( "otel-extension-logs-" );
      } finally {
         // The property is cleared in finally so later tests never see this folder.
         System.clearProperty( IConstants.JTEST_AGENT_COVERAGE_OUT_PROPERTY );
      }
      List<String> lines = Files.readAllLines( logFile( logs ) );
      // The file holds 100 entries plus one line giving the skipped count.
      assertEquals( 101, lines.size() );
      assertTrue( lines.get( 99 ).contains( "entry 99" ) );
      // Two errors and configure's own path message arrive while the buffer is full.
      assertTrue( lines.get( 100 ).contains( "Skipped entries: 3" ) );
   }

   /** The one log file that Logger.configure opened in the folder. */
   static Path logFile( Path folder ) {
      // Files are filtered by the prefix configure was given, and exactly one match is required.
      File[] files = folder.toFile().listFiles( ( dir, name ) -> name.startsWith( "otel-extension-logs-" ) );
      assertEquals( 1, files.length );
      return files[0].toPath();
   }
}
