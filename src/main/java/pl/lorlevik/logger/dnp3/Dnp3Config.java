package pl.lorlevik.logger.dnp3;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds Dnp3Properties unconditionally, even when lorlevik.dnp3.enabled turns the master service
 * off.
 */
@Configuration
@EnableConfigurationProperties(Dnp3Properties.class)
public class Dnp3Config {
}
