/*
 * Creates the directory named by lorlevik.data-dir (default ./data) during environment setup. A
 * blank value skips creation, and an IOException is only printed to stderr, so startup continues
 * without the directory.
 */
package pl.lorlevik.logger.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Runs before the application context is created, so the data directory
 * exists before any bean needs it.
 */
public class DataDirEnvironmentPostProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String dir = environment.getProperty("lorlevik.data-dir", "./data");
        if (dir.isBlank()) {
            return;
        }
        try {
            // createDirectories also builds missing parent directories and succeeds when the
            // directory already exists.
            Files.createDirectories(Path.of(dir));
        } catch (IOException ex) {
            System.err.println("Nie udało się utworzyć katalogu danych (" + dir + "): " + ex.getMessage());
        }
    }
}
