package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Builds a Context the way SwazzlerPlugin does, on a ProjectBuilder project.
 */
public final class Contexts {

    private Contexts() {}

    public static Context newContext(File projectDir) throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        SwazzlerExtension extension = project.getExtensions().create("embrace", SwazzlerExtension.class, project);
        return new Context(configStore, project, extension);
    }
}
