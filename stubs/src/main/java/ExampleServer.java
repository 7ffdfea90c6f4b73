// Stand-in for the application under test: the smallest com.sun.net.httpserver application, so the
// OpenTelemetry Java agent has SERVER spans to make. It answers every path with 200 on four request
// threads until stopped.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class ExampleServer {

   public static void main( String[] args ) throws Exception {
      int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8080;
      HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
      server.createContext( "/", exchange -> {
         byte[] body = ( "ok " + exchange.getRequestURI().getPath() + "\n" ).getBytes( StandardCharsets.UTF_8 );
         exchange.sendResponseHeaders( 200, body.length );
         try( OutputStream out = exchange.getResponseBody() ) {
            out.write( body );
         }
      } );
      server.setExecutor( Executors.newFixedThreadPool( 4 ) );
      server.start();
      System.out.println( "ExampleServer listening on http://127.0.0.1:" + port + "/" );
   }
}
