/*
 * Provides static logging with a numeric verbosity threshold and a swappable consumer that
 * receives every message passing it. onHold swaps in a bounded buffer. configure later picks a
 * file, console or discarding consumer, forces debug level and replays the buffer into it. The
 * threshold starts from the LOG.LEVEL property, and error messages skip the check.
 */
package com.ellelia.opentelemetry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extension logger.
 */
public class Logger {

   /**
    * Higher numbers log more, and a message is written when its level number is at most this
    * value. Example: LOG.LEVEL=2 selects WARN, so warn and error are written and debug and info
    * are dropped; an unset property gives ERROR.
    */
   private static int _iLogLevel = Level.getLevel( System.getProperty( "LOG.LEVEL" ) ).getLevel();

   private static ILogEventConsumer _consumer = SystemOutputConsumer.getInstance();

   public static void enableDebugLevel(){
      _iLogLevel = Level.DEBUG.getLevel();
   }

   public static void onHold(){
      if( isOnHold() ){
         return;
      }
      // A second call keeps the existing buffer rather than discarding its entries.
      _consumer = new OnHoldConsumer();
   }

   public static boolean isOnHold(){
      return _consumer instanceof OnHoldConsumer;
   }

   /**
    * Always switches to debug level. Output goes to the file when one was opened and the console
    * property is not "true". It goes to the console when that property is "true", and no file is
    * opened then. Otherwise messages are discarded.
    */
   public static void configure( String filePrefix ){
      // Runs before enableDebugLevel, so the info message inside createLogFile is filtered at the
      // earlier level and, while on hold, goes into the buffer.
      File file = createLogFile( filePrefix );
      boolean bEnableConsoleLogger = Boolean.parseBoolean( System.getProperty( IConstants.JTEST_AGENT_ENABLE_CONSOLE_LOGGER_PROPERTY ) );

      ILogEventConsumer previous = _consumer;
      ILogEventConsumer foConsumer = null;

      enableDebugLevel();

      try{
         // A file that cannot be opened prints its stack trace and leaves foConsumer null, and
         // with the console property off, messages are then discarded.
         if( file != null && !bEnableConsoleLogger ){
            foConsumer = new FileOutputConsumer( file.getPath() );
         }
      } catch( FileNotFoundException e ){
         e.printStackTrace();
      }

      if ( foConsumer != null ) {
         _consumer = foConsumer;
      }
      else if ( bEnableConsoleLogger ) {
         _consumer = SystemOutputConsumer.getInstance();
      }
      else {
         _consumer = _EMPTY_OUTPUT_CONSUMER;
      }

      // Replay comes after the switch, so buffered entries reach the new consumer in their
      // original order, followed by a count of skipped ones.
      if( previous instanceof OnHoldConsumer ){
         ((OnHoldConsumer) previous).flush( _consumer );
      }
   }

   protected static File createLogFile( String fileNamePrefix ) {
      String pathToLogsDirectory = System.getProperty( IConstants.JTEST_AGENT_COVERAGE_OUT_PROPERTY );

      if( pathToLogsDirectory != null && !pathToLogsDirectory.isEmpty() ) {
         // The name is the prefix followed by System.currentTimeMillis(), inside the directory
         // named by the coverage-out property; an unset or empty property yields null.
         Path logFilePath = Paths.get( pathToLogsDirectory, fileNamePrefix + System.currentTimeMillis() );
         info( "Path to logs from Jtest Extension for OpenTelemetry: " + pathToLogsDirectory );
         return logFilePath.toFile();
      }
      return null;
   }

   public static void debug( String sMessage ){
      if( !shouldLog( Level.DEBUG ) ){
         return;
      }
      _consumer.log( sMessage, Level.DEBUG );
   }

   public static void info( String sMessage ){
      if( !shouldLog( Level.INFO ) ){
         return;
      }
      _consumer.log( sMessage, Level.INFO );
   }

   public static void warn( String sMessage ){
      if( !shouldLog( Level.WARN ) ){
         return;
      }
      _consumer.log( sMessage, Level.WARN );
   }

   /**
    * Errors bypass shouldLog, so they reach the consumer at every threshold.
    */
   public static void error( String sMessage ){
      _consumer.log( sMessage, Level.ERROR );
   }

   public static void error( Throwable t ){
      error( getStacktrace( t ) );
   }

   private static String getStacktrace( Throwable t ){
      ByteArrayOutputStream baos = null;
      PrintStream ps = null;
      try{
         baos = new ByteArrayOutputStream();
         ps = new PrintStream( baos  );
         t.printStackTrace( ps );
         // Decodes with the platform default charset, the same one the PrintStream used to encode
         // the trace.
         return new String( baos.toByteArray() );
      } finally{
         Utils.close( ps );
         Utils.close( baos );
      }
   }

   private static boolean shouldLog( Level level ){
      return level.getLevel() <= _iLogLevel;
   }

   public static final class Level {

      public static final Level DEBUG = new Level( 4, "DEBUG" );

      public static final Level INFO = new Level( 3, "INFO" );

      public static final Level WARN = new Level( 2, "WARN" );

      public static final Level ERROR = new Level( 1, "ERROR" );

      public static final Level MESSAGE = new Level( 0, "MSG" );

      private final int _level;

      private final String _sLabel;

      /**
       * MESSAGE is left out, so getLevel never returns it.
       */
      private static final Level[] _aAll = { DEBUG, INFO, WARN, ERROR };

      private Level( int level, String sLabel ){
         _level = level;
         _sLabel = sLabel;
      }

      public String getLabel() {
         return _sLabel;
      }

      public int getLevel(){
         return _level;
      }

      /**
       * Parsing: null gives ERROR; 1, 2 and 3 give ERROR, WARN and INFO; non-numeric text, numbers
       * of 4 or more, and numbers of 0 or below give DEBUG.
       */
      public static Level getLevel( String sLevel ){
         if( sLevel == null ){
            return ERROR;
         }

         try{
            int iLevel = Integer.parseInt( sLevel );
            if( DEBUG.getLevel() <= iLevel ){
               return DEBUG;
            }

            for( int idx = 0; idx < _aAll.length; idx++ ){
               Level toCheck = _aAll[idx];
               if( toCheck.getLevel() == iLevel ){
                  return toCheck;
               }
            }
         } catch( NumberFormatException e ){
            /* Ignore */
         }

         return DEBUG;
      }

   }

   public interface ILogEventConsumer{
      void log( String sMessage, Level level );

   }

   private static class LogEntry{

      public final Level _level;
      public final String _sMessage;

      private LogEntry( String sMessage, Level level ){
         _level = level;
         _sMessage = sMessage;
      }

      @Override
      public String toString(){
         return "LogEntry: "+ _level._sLabel + ", " + _sMessage;
      }
   }

   /**
    * Buffers entries until configure replays them; once 100 are held, later entries are only
    * counted.
    */
   private static class OnHoldConsumer implements ILogEventConsumer{

      private final ArrayList<LogEntry> _history = new ArrayList<>();
      private int _iSkipped = 0;

      private final static int _HISTORY_SIZE_LIMIT = 100;

      @Override
      public void log( String sMessage, Level level ){
         if( _history.size() >= _HISTORY_SIZE_LIMIT ){
            _iSkipped++;
            return;
         }

         _history.add( new LogEntry( sMessage, level ) );
      }

      public void flush( ILogEventConsumer consumer ){
         while( !_history.isEmpty() ){
            // Takes from the head, so entries replay oldest first and the buffer ends empty.
            LogEntry entry = _history.remove( 0 );
            consumer.log( entry._sMessage, entry._level );
         }

         if( _iSkipped > 0 ){
            consumer.log( "Skipped entries: " + _iSkipped, Level.WARN );
         }
      }
   }

   private static class SystemOutputConsumer implements ILogEventConsumer{

      private final static ILogEventConsumer _INSTANCE = new SystemOutputConsumer();
      private final static String _TEMPLATE = "[JTEST EXTENSION][{0}]: {1} ";
      private final static MessageFormat _FORMATTER = new MessageFormat( _TEMPLATE );
      /**
       * Captures System.out at class initialization, so a later System.setOut does not redirect
       * this consumer.
       */
      private final static PrintStream _OUT = System.out;

      static ILogEventConsumer getInstance(){
         return _INSTANCE;
      }

      @Override
      public void log( String sMessage, Level level ){
         // MESSAGE text is printed as is, while other levels use the template, e.g. info("x")
         // prints [JTEST EXTENSION][INFO]: x followed by a space.
         if( level == Level.MESSAGE ){
            _OUT.println( sMessage );
            return;
         }

         _OUT.println( _FORMATTER.format( new Object[] { level.getLabel(), sMessage } ) );
      }
   }

   private static class FileOutputConsumer implements ILogEventConsumer{

      private static ILogEventConsumer _INSTANCE;
      private static final String _TEMPLATE = "[{0}][{1}]: {2} ";
      private static final MessageFormat _FORMATTER = new MessageFormat( _TEMPLATE );
      private static final SimpleDateFormat _DATE_FORMAT = new SimpleDateFormat( "MM-dd HH:mm:ss" );
      private final PrintStream _OUT;

      private FileOutputConsumer( String sPath )
            throws FileNotFoundException {
         // Opens in append mode, so an existing file of the same name keeps its content.
         _OUT = new PrintStream( new FileOutputStream( sPath, true ) );
      }

      @Override
      public void log( String sMessage, Level level ){
         // Lines look like [DEBUG][MM-dd HH:mm:ss]: text, and each is flushed at once so the file
         // stays current.
         _OUT.println( _FORMATTER.format( new Object[] { level.getLabel(), formatDate( new Date() ),
               sMessage } ) );
         _OUT.flush();
      }

      /**
       * SimpleDateFormat is not thread-safe, so formatting is synchronized on this consumer.
       */
      private synchronized String formatDate( Date date ){
         return _DATE_FORMAT.format( date );
      }
   }

   /**
    * Drops every message; configure picks it when neither a file nor the console is in use.
    */
   private final static ILogEventConsumer _EMPTY_OUTPUT_CONSUMER = ( sMessage, level ) -> {};
}
