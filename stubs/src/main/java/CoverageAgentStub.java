// Stand-in for the coverage agent, which is another program and can't be had here. As a Java agent it
// adds the marker and the two handler fields to three JDK classes while they load, then fills them. Each
// handler prints the notice that the extension hands it and returns false; nothing else.

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

public class CoverageAgentStub {

   /** Internal class name to the public static Object field added to it. */
   private static final Map<String, String> FIELDS = new HashMap<>();
   static {
      FIELDS.put( "java/lang/annotation/IncompleteAnnotationException", "__otelExtensionCommunication" );
      FIELDS.put( "java/rmi/dgc/VMID", "__startsession_handler" );
      FIELDS.put( "java/rmi/StubNotFoundException", "__endsession_handler" );
   }

   public static void premain( String args, Instrumentation instrumentation ) throws Exception {
      instrumentation.addTransformer( new ClassFileTransformer() {
         @Override
         public byte[] transform( ClassLoader loader, String className, Class<?> redefined,
                                  ProtectionDomain domain, byte[] classfile ) {
            String field = FIELDS.get( className );
            return field == null || redefined != null ? null : addField( classfile, field );
         }
      } );
      for( Map.Entry<String, String> entry : FIELDS.entrySet() ) {
         Class<?> clazz = Class.forName( entry.getKey().replace( '/', '.' ) );
         Object value = entry.getValue().endsWith( "_handler" ) ? new Handler() : Boolean.TRUE;
         clazz.getField( entry.getValue() ).set( null, value );
      }
   }

   static byte[] addField( byte[] classfile, String field ) {
      ClassReader reader = new ClassReader( classfile );
      ClassWriter writer = new ClassWriter( reader, 0 );
      reader.accept( new ClassVisitor( Opcodes.ASM9, writer ) {
         @Override
         public void visitEnd() {
            visitField( Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, field, "Ljava/lang/Object;", null, null ).visitEnd();
            super.visitEnd();
         }
      }, 0 );
      return writer.toByteArray();
   }

   /** Receives new Object[]{ span } through equals and prints the span's identifier and map. */
   static class Handler {
      @Override
      public boolean equals( Object argument ) {
         Object span = ( (Object[]) argument )[0];
         try {
            Object map = span.getClass().getMethod( "getSpanAsMap" ).invoke( span );
            System.out.println( "coverage-agent-stub: " + span + " " + map );
         } catch( ReflectiveOperationException e ) {
            e.printStackTrace();
         }
         return false;
      }

      @Override
      public int hashCode() {
         return System.identityHashCode( this );
      }
   }
}
