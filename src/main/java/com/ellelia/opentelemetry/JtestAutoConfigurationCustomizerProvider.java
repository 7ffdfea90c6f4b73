/*
 * Plugs a span processor into OpenTelemetry SDK autoconfiguration. The AutoService annotation
 * registers the class as an AutoConfigurationCustomizerProvider, customize adds a tracer-provider
 * hook, and that hook attaches a JtestSpanProcessor to the builder.
 */
package com.ellelia.opentelemetry;

import com.google.auto.service.AutoService;

import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;

@AutoService(AutoConfigurationCustomizerProvider.class)
public class JtestAutoConfigurationCustomizerProvider implements AutoConfigurationCustomizerProvider {

   @Override
   public int order() {
      return 0;
   }

   @Override
   public void customize( AutoConfigurationCustomizer autoConfiguration ) {
      autoConfiguration.addTracerProviderCustomizer( this::configureSdkTracerProvider );
   }

   SdkTracerProviderBuilder configureSdkTracerProvider(
         SdkTracerProviderBuilder tracerProvider, ConfigProperties config) {
      // A new processor is built on each hook call, and each construction logs, counts its thread
      // and sets a system property.
      JtestSpanProcessor jtestSpanProcessor = new JtestSpanProcessor();
      return tracerProvider.addSpanProcessor( jtestSpanProcessor );
   }
}
