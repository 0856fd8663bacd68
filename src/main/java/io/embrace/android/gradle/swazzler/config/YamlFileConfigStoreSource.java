package io.embrace.android.gradle.swazzler.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * YAML file configuration source.
 */
public class YamlFileConfigStoreSource implements IConfigStoreSource {

    /**
     * Config retrieved from file.
     */
    final YamlConfigStoreSource config;

    /**
     * Constructs a {@link YamlFileConfigStoreSource} from the provided file path.  Throws a
     * {@link ConfigStoreException} if there was an error accessing the file.
     *
     * @param path path to YAML config file
     * @throws ConfigStoreException if there was an error accessing or parsing the file
     */
    public YamlFileConfigStoreSource(String path) throws ConfigStoreException {
        try {
            // The file is read whole and decoded with the platform default charset.
            this.config = new YamlConfigStoreSource(new String(Files.readAllBytes(Paths.get(path))));
        }
        catch (IOException e) {
            // Read failures become ConfigStoreException carrying the path; parse errors already
            // surface from YamlConfigStoreSource.
            throw new ConfigStoreException(
                "Encountered IOException while attempting to access YAML config file: " + path,
                e
            );
        }
    }

    @Override
    public Map<String, Object> getConfig() {
        return config.getConfig();
    }

}
