/*
 * Registers MqttProperties as a configuration-properties bean so other beans can inject it.
 */
package pl.lorlevik.logger.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MqttProperties.class)
public class MqttConfig {
}
